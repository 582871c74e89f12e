/*
 * Shows Gmail messages in a RecyclerView by their snippet and filters them by search text. setData
 * stores the full list and starts the filter. performFiltering collects the messages whose snippet
 * contains the text, and publishResults copies them into the displayed list and redraws. A tap
 * reports the position and message id to GmailClickListener.
 */
package com.ralrolor.mobileprint.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.network.response.models.gmail.GmailObject;

import java.util.ArrayList;
import java.util.List;

public class GmailMessageAdapter extends RecyclerView.Adapter<GmailMessageAdapter.VH> implements Filterable {

    /**
     * This is the displayed list: the constructor's own list, which publishResults clears and
     * refills, so the caller's list changes with each filter run.
     */
    private ArrayList<GmailObject> getAllGmailResults = new ArrayList<>();
    /**
     * This is the unfiltered source. It stays empty until setData is called, so filtering before
     * then shows nothing.
     */
    private ArrayList<GmailObject> filterLists = new ArrayList<>();
    private GmailClickListener listener;
    private Context context;

    public GmailMessageAdapter(Context context, ArrayList<GmailObject> getAllGmailResults, GmailClickListener listener) {
        this.context = context;
        this.getAllGmailResults = getAllGmailResults;
        this.listener = listener;
    }

    /**
     * The list is kept by reference and filtered with the given text. The filter finishes
     * asynchronously, so the rows update only once publishResults runs.
     */
    public void setData(ArrayList<GmailObject> list, CharSequence text){
        this.filterLists = list;
        getFilter().filter(text);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.gmail_message_layout, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.apply(position);
    }

    @Override
    public int getItemCount() {
        return getAllGmailResults.size();
    }

    @Override
    public Filter getFilter() {
        return exampleFilter;
    }

    private Filter exampleFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            List<GmailObject> filterList = new ArrayList<>();

            // A null or empty constraint shows every message from the source list.
            if (constraint == null || constraint.length() == 0){
                filterList.addAll(filterLists);
            }else {
                // The pattern is lower-cased and trimmed, so "  Hello " becomes "hello" and
                // matches a snippet "Hello there".
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (GmailObject item : filterLists) {
                    // Matching is a case-insensitive substring test on the snippet alone, and
                    // every snippet must be non-null.
                    if (item.getSnippet().toLowerCase().contains(filterPattern)) {
                        filterList.add(item);
                    }
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = filterList;

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The displayed list is emptied first so that messages which no longer match disappear
            // before the matches are added.
            getAllGmailResults.clear();
            getAllGmailResults.addAll((List<GmailObject>) results.values);
            // The whole list is redrawn, because the filter can change any number of rows.
            notifyDataSetChanged();
        }
    };

    class VH extends RecyclerView.ViewHolder {
        private TextView tvTitle;

        public VH(@NonNull View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.inbox_title);
        }

        public void apply(int position){
            final GmailObject results = getAllGmailResults.get(position);

            // title
            tvTitle.setText(results.getSnippet());

            // Only the bind-time position and the message id reach the listener, not the message
            // object.
            itemView.setOnClickListener(view -> listener.onGmailClick(position, results.getId()));
        }
    }

    public interface GmailClickListener{
        void onGmailClick(int position, String id);
    }
}
