/*
 * Renders EmailList entries in a RecyclerView, each row showing either its title text or its
 * image. An entry titled exactly "Other" shows its title as text, and every other entry shows the
 * drawable returned by getImage. A tap reports the position and title to ClickListener.
 */
package com.ralrolor.mobileprint.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.network.response.models.EmailList;

import java.util.ArrayList;

public class EmailListAdapter extends RecyclerView.Adapter<EmailListAdapter.VH> {

    private static final String STATUS_ERROR = "error";

    private ArrayList<EmailList> mEmailList = new ArrayList<>();
    private ClickListener listener;
    private Context context;

    public EmailListAdapter(Context context, ArrayList<EmailList> mEmailList, ClickListener listener) {
        this.context = context;
        this.mEmailList = mEmailList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.email_list, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.apply(position);
    }

    @Override
    public int getItemCount() {
        return mEmailList.size();
    }


    class VH extends RecyclerView.ViewHolder {

        private ImageView imgTypeIcon;
        private TextView tvPendingTitle;

        public VH(View itemView) {
            super(itemView);

            imgTypeIcon = itemView.findViewById(R.id.email_icon);
            tvPendingTitle = itemView.findViewById(R.id.email_title);
        }

        public void apply(int position) {

            final EmailList printerHistory = mEmailList.get(position);

            // The comparison is exact and case-sensitive, and getTitle must not be null; for
            // example, "other" would show the image instead.
            if (printerHistory.getTitle().equals("Other")){
                tvPendingTitle.setText(printerHistory.getTitle());
                // Both views get their visibility set in each branch, so a reused row never keeps
                // the text or image of the item it showed before.
                tvPendingTitle.setVisibility(View.VISIBLE);
                imgTypeIcon.setVisibility(View.GONE);
            }else {
                tvPendingTitle.setVisibility(View.GONE);
                imgTypeIcon.setVisibility(View.VISIBLE);
                setTitleImage(printerHistory);
            }

            // The title is passed along with the position, so the listener can tell entries apart
            // without holding the list.
            itemView.setOnClickListener(view -> listener.onClick(position,printerHistory.getTitle()));
        }

        private void setTitleImage(EmailList data) {
            // getImage must return a drawable resource id, since setImageResource takes one.
            imgTypeIcon.setImageResource(data.getImage());
        }
    }

    public interface ClickListener {
        void onClick(int id,String title);
    }
}
