/*
 * Lists email address strings using the login_email_list row layout, with the row icon hidden.
 * Tapping a row passes that row's position and address to the ClickListener given at construction.
 * The list is the caller's own instance and is never copied.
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

public class LoginEmailListAdapter extends RecyclerView.Adapter<LoginEmailListAdapter.VH> {

    private Context context;
    private ArrayList<String> mEmailList = new ArrayList<>();
    private ClickListener listener;
    private static final String STATUS_ERROR = "error";

    public interface ClickListener {
        void onClick(int position, String gmail);
    }

    public LoginEmailListAdapter(Context context, ArrayList<String> emails, ClickListener clickListener) {
        this.context = context;
        // Replaces the empty default with the caller's list reference, so later changes to it by
        // the caller show after a notify call.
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
            // The icon is hidden once per holder, and apply never shows it, so it stays hidden
            // after recycling.
            imgTypeIcon.setVisibility(View.GONE);
        }

        public void apply(int position) {
            String fireEmail = mEmailList.get(position);
            tvPendingTitle.setText(fireEmail);
            // Position and address are captured at bind time; if the list changes without a
            // rebind, the click reports the old values.
            mailLayout.setOnClickListener(v -> {
                listener.onClick(position,fireEmail);
            });
        }
    }
}
