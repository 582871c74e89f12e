/*
 * Shows mail results in a RecyclerView and filters them by search text. setData stores the full
 * list and starts the filter. performFiltering builds the matching sublist, and publishResults
 * replaces the contents of the displayed list (the one given to the constructor) and redraws
 * everything. Each row shows the sender name or userID, the subject, the part of the received time
 * before "T", and an attachment icon. A tap reports the message to InboxClickListener.
 */
package com.ralrolor.mobileprint.view.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.network.response.models.getAllMail.GetAllMailResults;

import java.util.ArrayList;
import java.util.List;

/**
 * all mail inbox
 */
public class EmailInboxAdapter extends RecyclerView.Adapter<EmailInboxAdapter.VH> implements Filterable {

    /**
     * This is the displayed list: the constructor's list itself, which publishResults empties and
     * refills, so the caller's list changes with every filter run.
     */
    private ArrayList<GetAllMailResults> getAllMailResults = new ArrayList<>();
    /**
     * This is the unfiltered source for the filter. It starts empty, so any filtering before
     * setData shows nothing.
     */
    private ArrayList<GetAllMailResults> filterLists = new ArrayList<>();
    private InboxClickListener listener;
    private Context context;
    /**
     * userID stands in as both the row title and the search target for messages that have no
     * sender.
     */
    private String userID;

    public EmailInboxAdapter(Context context, ArrayList<GetAllMailResults> getAllMailResults, InboxClickListener listener, String userID) {
        this.context = context;
        this.getAllMailResults = getAllMailResults;
        this.listener = listener;
        this.userID = userID;
    }

    /**
     * The list is kept by reference and then filtered. Filter.filter works asynchronously, so the
     * rows change only once publishResults runs; a null or empty text shows every item.
     */
    public void setData(ArrayList<GetAllMailResults> list, CharSequence text){
        this.filterLists = list;
        getFilter().filter(text);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.inbox_layout, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.apply(position);
    }

    @Override
    public int getItemCount() {
        return getAllMailResults.size();
    }

    @Override
    public Filter getFilter() {
        return exampleFilter;
    }

    private Filter exampleFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            List<GetAllMailResults> filterList = new ArrayList<>();

            Log.d("size", "  constraint  "+ (constraint == null ? 0 : constraint.length()));

            // A null or empty constraint copies the whole source list unfiltered.
            if (constraint == null || constraint.length() == 0){
                filterList.addAll(filterLists);
            }else {
                // The pattern is lower-cased and trimmed, so "  Inv " becomes "inv" and matches a
                // subject "Invoice" or a sender name "Invoicing".
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (GetAllMailResults item : filterLists) {

                    // With a sender, an item matches on the sender name or the subject; the
                    // subject is null-checked but the name is not. Without a sender, the item is
                    // matched against userID, so all such items pass or fail together for a given
                    // pattern.
                    if (item.getFrom() != null){
                        if (item.getFrom().getEmailAddress().getName().toLowerCase().contains(filterPattern)
                                || (item.getSubject() != null && item.getSubject().toLowerCase().contains(filterPattern))) {
                            filterList.add(item);
                        }
                    }else {
                        if (userID.toLowerCase().contains(filterPattern)){
                            filterList.add(item);
                        }
                    }
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = filterList;

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The displayed list is cleared before the matches are added, so items that no longer
            // match disappear.
            getAllMailResults.clear();
            if (results.values != null){
                getAllMailResults.addAll((List<GetAllMailResults>) results.values);
            }
            notifyDataSetChanged();
        }
    };

    class VH extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvDetail, tvTime;
        private TextView tvCount;
        private ImageView attechImageView;

        public VH(@NonNull View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.inbox_title);
            tvDetail = itemView.findViewById(R.id.inbox_detail);
            tvTime = itemView.findViewById(R.id.mail_time);
            tvCount = itemView.findViewById(R.id.inbox_attech);
            attechImageView = itemView.findViewById(R.id.attech_image_view);
        }

        public void apply(int position){
            final GetAllMailResults results = getAllMailResults.get(position);

            // title
            if (results.getFrom() != null){
                tvTitle.setText(results.getFrom().getEmailAddress().getName());
            }else {
                tvTitle.setText(userID);
            }


            // mail detail
            if (results.getSubject() != null){
                tvDetail.setText(results.getSubject());
            }else {
                tvDetail.setText("");
            }


            // mail receive time
            if (results.getReceivedDateTime() != null){
                // indexOf("") is always 0, so the substring runs from the start up to the first
                // "T"; for example, "abcTdef" gives "abc". The value must contain "T", because a
                // secondIndex of -1 makes substring throw.
                int firstIndex = results.getReceivedDateTime().indexOf("");
                int secondIndex = results.getReceivedDateTime().indexOf("T");

                String time = results.getReceivedDateTime().substring(firstIndex, secondIndex);
                tvTime.setText(time);
            }else {
                tvTime.setText("");
            }

            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without
            // attachments line up.
            if (results.getHasAttachments()){
                attechImageView.setVisibility(View.VISIBLE);
            }else {
                attechImageView.setVisibility(View.INVISIBLE);
            }


            // The listener gets the bind-time position, the message id, the attachment flag and
            // the whole result object.
            itemView.setOnClickListener(view -> listener.onClick(position, results.getId(), results.getHasAttachments(), results));

        }
    }

    public interface InboxClickListener{
         void onClick(int position, String id, boolean hasAttach, GetAllMailResults getAllMailResults);
    }
}
