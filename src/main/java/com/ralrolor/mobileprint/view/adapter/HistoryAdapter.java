/*
 * Shows print history entries as rows that start collapsed, with a white background, black text
 * and dark icons. Tapping a row toggles a details panel with the date and a page/copy summary.
 * While expanded, the row uses the expanded highlight colour, white text and white icons.
 * Expansion state lives only in the views, and apply always resets it, so a rebound or recycled
 * row is always shown collapsed.
 */
package com.ralrolor.mobileprint.view.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.network.response.models.HistoryItem;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.VH> {
    private Context context;
    /**
     * Starts empty so getItemCount returns 0 until setHistoryItems supplies data.
     */
    private List<HistoryItem> historyItems = new ArrayList<>();

    public HistoryAdapter(Context context) {
        this.context=context;
    }

    /**
     * Swaps in the caller's list as given and redraws every row, so any expanded row collapses
     * again.
     */
    public void setHistoryItems(List<HistoryItem> historyItems) {
        this.historyItems = historyItems;
        notifyDataSetChanged();
    }


    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_jobs, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryAdapter.VH holder, int position) {
        holder.apply(position);
    }

    @Override
    public int getItemCount() {
        return historyItems.size();
    }

    class VH extends RecyclerView.ViewHolder {
        private ImageView imgTypeIcon;
        private TextView tvPendingTitle;
        private TextView tvType;
        private TextView tvDate;
        private ViewGroup layoutSimpleItem;
        private ViewGroup layoutHistoryItemDetails;
        private TextView tvHistoryDate;
        private TextView tvItemPageAndCopy;

        public VH(@NonNull View itemView) {
            super(itemView);
            imgTypeIcon=itemView.findViewById(R.id.imgTypeIcon);
            tvPendingTitle=itemView.findViewById(R.id.tvPendingTitle);
            tvType=itemView.findViewById(R.id.tvType);
            tvDate=itemView.findViewById(R.id.tvDate);
            layoutSimpleItem=itemView.findViewById(R.id.layoutSimpleItem);
            layoutHistoryItemDetails=itemView.findViewById(R.id.layoutHistoryItemDetails);
            tvHistoryDate=itemView.findViewById(R.id.tvHistoryDate);
            tvItemPageAndCopy=itemView.findViewById(R.id.tvItemPageAndCopy);
        }

        public void apply(int position) {
            HistoryItem item = historyItems.get(position);
            // Resets to the collapsed icon first, because a recycled holder may still show the
            // white icon from an expanded row.
            setTitleImage(item, false);
            tvPendingTitle.setText(item.getSimpleFileName());
            String typeOfFile = item.getTypeOfFile();
            // A type such as "pdf" is shown as ".pdf"; null or empty shows nothing.
            if (!TextUtils.isEmpty(typeOfFile)) {
                tvType.setText("." + typeOfFile);
            } else {
                tvType.setText("");
            }

            tvDate.setText(item.getPrettyDate());
            tvHistoryDate.setText(item.getPrettyDate());
            Resources res = context.getResources();
            // Together with the next two lines, this forces the collapsed look on every bind.
            layoutHistoryItemDetails.setVisibility(View.GONE);
            layoutSimpleItem.setBackgroundColor(res.getColor(android.R.color.white));
            setTextsColor(res.getColor(android.R.color.black));
            // Uses plural resources only for counts above 1, so 1 page and 3 copies read "1 page,
            // 3 copies", and a count of 0 also takes the singular string.
            tvItemPageAndCopy.setText(String.valueOf(item.getNumPages()) + " " +
                    res.getString(item.getNumPages()>1?R.string.pages:R.string.page) + ", " +
                    String.valueOf(item.getCopies())+" "+res.getString(item.getCopies()>1?R.string.copys:R.string.copy));

            // Decides the direction by reading the details panel's current visibility, so the view
            // itself is the only record of expansion.
            layoutSimpleItem.setOnClickListener(v -> {
                if (layoutHistoryItemDetails.getVisibility() == View.VISIBLE) {
                    setTitleImage(item, false);
                    layoutHistoryItemDetails.setVisibility(View.GONE);
                    layoutSimpleItem.setBackgroundColor(res.getColor(android.R.color.white));
                    setTextsColor(res.getColor(android.R.color.black));
                } else {
                    setTitleImage(item, true);
                    layoutHistoryItemDetails.setVisibility(View.VISIBLE);
                    layoutSimpleItem.setBackgroundColor(res.getColor(R.color.pending_item_expanded));
                    setTextsColor(res.getColor(android.R.color.white));
                }
            });
        }

        private void setTitleImage(HistoryItem item, boolean expanded) {
            // Only the exact lowercase types "png" and "jpg" get the picture icon; "PNG" or "jpeg"
            // fall through to the file icon.
            if ("png".equals(item.getTypeOfFile()) || "jpg".equals(item.getTypeOfFile())) {
                imgTypeIcon.setImageDrawable(expanded ? context.getResources().getDrawable(R.drawable.picture_white) : context.getResources().getDrawable(R.drawable.picture));
            } else {
                imgTypeIcon.setImageDrawable(expanded ? context.getResources().getDrawable(R.drawable.file_cell_white) : context.getResources().getDrawable(R.drawable.file_cell));
            }
        }

        /**
         * Only the three summary-line texts are recoloured; tvHistoryDate and tvItemPageAndCopy
         * keep their layout colours.
         */
        private void setTextsColor(int color) {
            tvPendingTitle.setTextColor(color);
            tvDate.setTextColor(color);
            tvType.setTextColor(color);
        }
    }
}
