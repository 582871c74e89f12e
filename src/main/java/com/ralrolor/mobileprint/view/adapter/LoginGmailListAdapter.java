/*
 * Lists address strings in the same login_email_list row layout, with the icon hidden. Tapping a
 * row hands its position and address to GmailClickListener.onGmailClick. The adapter reads the
 * caller's list directly and keeps no copy.
 */
package com.ralrolor.mobileprint.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;

import java.util.ArrayList;

public class LoginGmailListAdapter extends RecyclerView.Adapter<LoginGmailListAdapter.VH> {

    private Context context;
    private ArrayList<String> mEmailList = new ArrayList<>();
    private GmailClickListener listener;
    private static final String STATUS_ERROR = "error";

    public interface GmailClickListener {
        void onGmailClick(int position, String gmail);
    }

    public LoginGmailListAdapter(Context context, ArrayList<String> emails, GmailClickListener clickListener) {
        this.context = context;
        // Keeps the caller's list instance, so additions by the caller appear only once they
        // notify the adapter.
        this.mEmailList = emails;
        this.listener = clickListener;
    }

    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.login_email_list, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.apply(position);
    }

    @Override
    public int getItemCount() {
        return mEmailList.size();
    }

    class VH extends RecyclerView.ViewHolder {

        private ImageView imgTypeIcon;
        private TextView tvPendingTitle;
        private LinearLayout mailLayout;

        public VH(@NonNull View itemView) {
            super(itemView);
            imgTypeIcon = itemView.findViewById(R.id.email_icon);
            tvPendingTitle = itemView.findViewById(R.id.email_title);
            mailLayout = itemView.findViewById(R.id.email_list_layout);
            // Done in the constructor, so every holder, including recycled ones, keeps the icon
            // hidden.
            imgTypeIcon.setVisibility(View.GONE);
        }

        public void apply(int position) {
            String gmail = mEmailList.get(position);
            tvPendingTitle.setText(gmail);
            // Rebuilt on each bind so the captured position and address match the row's current
            // content.
            mailLayout.setOnClickListener(v -> {
                listener.onGmailClick(position, gmail);
            });
        }
    }
}
