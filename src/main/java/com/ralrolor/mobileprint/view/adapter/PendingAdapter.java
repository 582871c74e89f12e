/*
 * Lists pending print jobs. Each row shows the file name, its extension, a date and a collapsible
 * details panel with ready or problem status, release code, remaining time and page count. Tapping
 * the row toggles the panel and swaps the background, text colors and type icon to their expanded
 * variants. The delete area asks DeleteJobListener to delete the job by id and position.
 * setPendingJobs replaces the list and deleteItem removes one entry, and each is followed by a
 * full refresh.
 */
package com.ralrolor.mobileprint.view.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.network.response.models.PendingJob;

import java.util.ArrayList;
import java.util.List;

public class PendingAdapter extends RecyclerView.Adapter<PendingAdapter.VH> {

    /**
     * Status that selects the problem display instead of the ready display; compared ignoring
     * case.
     */
    private static final String STATUS_ERROR = "error";

    /**
     * After setPendingJobs runs this is always the adapter's own copy, not the caller's list.
     */
    private ArrayList<PendingJob> pendingJobs = new ArrayList<>();
    private Context context;
    private DeleteJobListener listener;

    public PendingAdapter(Context context, DeleteJobListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * A null argument is ignored and the current rows stay. Otherwise the items are copied, so
     * later changes to the caller's list do not touch the rows until the next call.
     */
    public void setPendingJobs(List<PendingJob> items) {
        if (items != null) {
            this.pendingJobs = new ArrayList<>(items);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_jobs, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.apply(position);
    }

    @Override
    public int getItemCount() {
        return pendingJobs.size();
    }

    /**
     * Expects the index that onJobDelete reported; an out-of-range index makes ArrayList.remove
     * throw. The full refresh rebinds the rows, so their click handlers capture the shifted
     * positions.
     */
    public void deleteItem(int index) {
        pendingJobs.remove(index);
        notifyDataSetChanged();
    }

    class VH extends RecyclerView.ViewHolder {

        private ImageView imgTypeIcon;
        private TextView tvPendingTitle;
        private TextView tvType;
        private TextView tvDate;
        private ViewGroup layoutSimpleItem;
        private ViewGroup layoutPendingItemDetails;
        private ImageView imgReadyOrProblem;
        private TextView tvReadyOrProblem;
        private TextView tvItemPage;
        private TextView tvLocked;
        private TextView tvItemTime;
        private FrameLayout deleteJobFrameLayout;

        public VH(@NonNull View itemView) {
            super(itemView);

            this.imgTypeIcon = itemView.findViewById(R.id.imgTypeIcon);
            this.tvPendingTitle = itemView.findViewById(R.id.tvPendingTitle);
            this.tvType = itemView.findViewById(R.id.tvType);
            this.tvDate = itemView.findViewById(R.id.tvDate);
            this.layoutSimpleItem = itemView.findViewById(R.id.layoutSimpleItem);
            this.layoutPendingItemDetails = itemView.findViewById(R.id.layoutPendingItemDetails);
            this.imgReadyOrProblem = itemView.findViewById(R.id.imgReadyOrProblem);
            this.tvReadyOrProblem = itemView.findViewById(R.id.tvReadyOrProblem);
            this.tvItemPage = itemView.findViewById(R.id.tvItemPage);
            this.tvLocked = itemView.findViewById(R.id.tvLocked);
            this.tvItemTime = itemView.findViewById(R.id.tvItemTime);
            this.deleteJobFrameLayout = itemView.findViewById(R.id.delete_job_frame_layout);
        }

        /**
         * Every bind starts the row collapsed, since a recycled holder may have been left expanded
         * by an earlier item.
         */
        public void apply(int position) {

            final PendingJob pendingJob = pendingJobs.get(position);
            setTitleImage(pendingJob, false);
            tvPendingTitle.setText(pendingJob.getSimpleFileName());
            // For example, "pdf" shows as ".pdf"; a null or empty type clears the label, because
            // TextUtils.isEmpty covers both.
            String typeOfFile = pendingJob.getTypeOfFile();
            if (!TextUtils.isEmpty(typeOfFile)) {
                tvType.setText("." + typeOfFile);
            } else {
                tvType.setText("");
            }

            tvDate.setText(pendingJob.getPrettyDate());

            final Resources resources = context.getResources();
            // Resets the collapsed look (black texts, white background, hidden details) before the
            // status-specific parts are set.
            setTextsColor(resources.getColor(android.R.color.black));
            layoutPendingItemDetails.setVisibility(View.GONE);
            layoutSimpleItem.setBackgroundColor(resources.getColor(android.R.color.white));

            // A null status makes equalsIgnoreCase return false, so such a job is shown as ready
            // for printing.
            if (STATUS_ERROR.equalsIgnoreCase(pendingJob.getStatus())) {
                imgReadyOrProblem.setImageDrawable(resources.getDrawable(R.drawable.problem_occured));
                tvReadyOrProblem.setText(resources.getString(R.string.problem_occured));
                tvReadyOrProblem.setTextColor(resources.getColor(R.color.problem_occured_color));
            } else {
                imgReadyOrProblem.setImageDrawable(resources.getDrawable(R.drawable.checked));
                tvReadyOrProblem.setText(resources.getString(R.string.item_ready_printing));
                tvReadyOrProblem.setTextColor(resources.getColor(R.color.item_ready_printing_color));
            }

            tvLocked.setText(pendingJob.getReleaseCode());
            tvItemTime.setText(pendingJob.getRemainTime());
            // For example, 3 pages gives "3 " followed by the plural string; 1 and also 0 take the
            // singular string, because only counts above 1 choose the plural.
            tvItemPage.setText(String.valueOf(pendingJob.getNumPages())
                    .concat(" ")
                    .concat(resources.getString(pendingJob.getNumPages() > 1 ? R.string.pages : R.string.page)));

            // The expanded state lives only in the panel's visibility. Each tap flips it, and
            // rebinding the row collapses it again.
            layoutSimpleItem.setOnClickListener(v -> {

                if (layoutPendingItemDetails.getVisibility() == View.VISIBLE) {
                    layoutPendingItemDetails.setVisibility(View.GONE);
                    layoutSimpleItem.setBackgroundColor(resources.getColor(android.R.color.white));
                    setTextsColor(resources.getColor(android.R.color.black));
                    setTitleImage(pendingJob, false);
                } else {
                    layoutPendingItemDetails.setVisibility(View.VISIBLE);
                    layoutSimpleItem.setBackgroundColor(resources.getColor(R.color.pending_item_expanded));
                    setTextsColor(resources.getColor(android.R.color.white));
                    setTitleImage(pendingJob, true);
                }

            });

            // Only reports the job id and bind-time position; removing the row is left to
            // deleteItem.
            deleteJobFrameLayout.setOnClickListener(v -> listener.onJobDelete(pendingJob.getJobId(), position));
        }

        /**
         * Only the title, release code and type get this color; the other texts keep their own
         * colors.
         */
        private void setTextsColor(int webColor) {
            tvPendingTitle.setTextColor(webColor);
            tvLocked.setTextColor(webColor);
            tvType.setTextColor(webColor);
        }

        private void setTitleImage(PendingJob pendingJob, boolean isItemExpanded) {
            // Case-sensitive match: "png" and "jpg" get the picture icon, while "PNG" or "jpeg"
            // get the file icon. The white variants are used when expanded so they show against
            // the expanded background.
            if ("png".equals(pendingJob.getTypeOfFile()) || "jpg".equals(pendingJob.getTypeOfFile())) {
                imgTypeIcon.setImageDrawable(
                        isItemExpanded ? context.getResources().getDrawable(R.drawable.picture_white) : context.getResources().getDrawable(R.drawable.picture));
            } else {
                imgTypeIcon.setImageDrawable(
                        isItemExpanded ? context.getResources().getDrawable(R.drawable.file_cell_white) : context.getResources().getDrawable(R.drawable.file_cell));
            }
        }
    }

    public interface DeleteJobListener {
        void onJobDelete(long jobId, int position);
    }
}
