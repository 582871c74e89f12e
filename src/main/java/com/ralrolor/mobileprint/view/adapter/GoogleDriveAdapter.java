/*
 * Shows Google Drive entries in a RecyclerView, one row per item of the list handed to the
 * constructor. Folder and ".mp4" entries get an arrow and no checkbox; all other entries get a
 * checkbox and, if known, a size line. Ticking a checkbox writes the checked flag into the shared
 * list entry and reports it through DataClickListener, but only when AppDataUtils.getDocumentType
 * accepts the mime type. Otherwise the row is redrawn, which puts the checkbox back, and a toast
 * is shown. The onBind flag separates checkbox changes made while binding from changes made by the
 * user.
 */
package com.ralrolor.mobileprint.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.network.response.models.gDrive.GoogleDriveList;
import com.ralrolor.mobileprint.utils.AppDataUtils;

import java.util.ArrayList;

public class GoogleDriveAdapter extends RecyclerView.Adapter<GoogleDriveAdapter.VH> {

    private Context context;
    /**
     * Holds the caller's own list reference once the constructor runs, so checked flags set by the
     * holder are visible to the caller without copying.
     */
    private ArrayList<GoogleDriveList> dataLists = new ArrayList<>();
    private DataClickListener listener;

    public GoogleDriveAdapter(Context context, ArrayList<GoogleDriveList> data, DataClickListener dataClickListener) {
        this.context = context;
        this.listener = dataClickListener;
        this.dataLists = data;
    }

    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.office_layout, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull GoogleDriveAdapter.VH holder, int position) {
        holder.apply(position);
    }

    @Override
    public int getItemCount() {
        return dataLists.size();
    }

    class VH extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

        private CheckBox checkBox;
        private ImageView arrowIcon;
        private ImageView folderIcon;
        private TextView tvTitle;
        private TextView tvDetail;
        /**
         * True only while apply runs, so setChecked calls made during binding neither trigger
         * notifyItemChanged nor show the toast.
         */
        private boolean onBind = false;

        public VH(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDetail = itemView.findViewById(R.id.tv_detail);
            arrowIcon = itemView.findViewById(R.id.arrow_icon);
            folderIcon = itemView.findViewById(R.id.folder_icon);
            checkBox = itemView.findViewById(R.id.check_box);
            checkBox.setOnCheckedChangeListener(this);
        }

        public void apply(int position) {
            onBind = true;
            GoogleDriveList gDriveFileList = dataLists.get(position);
            tvTitle.setText(gDriveFileList.getTitle());
            folderIcon.setImageResource(AppDataUtils.getDriveIcon(gDriveFileList.getMimeType()));
            // A mime type containing ".folder" or ".mp4" takes this branch and gets no checkbox,
            // so onCheckedChanged is only driven by other rows.
            if (gDriveFileList.getMimeType().contains(".folder") || gDriveFileList.getMimeType().contains(".mp4")) {
                tvDetail.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                arrowIcon.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                arrowIcon.setVisibility(View.GONE);
                if (gDriveFileList.getFileSize()!=null){
                    tvDetail.setVisibility(View.VISIBLE);
                    // The size string is trimmed, parsed as a float and truncated, e.g. " 2048.7 "
                    // becomes 2048 before formatting; a non-numeric string throws
                    // NumberFormatException.
                    tvDetail.setText(AppDataUtils.getDocSize((int) Float.parseFloat(gDriveFileList.getFileSize().trim())));
                }else {
                    tvDetail.setVisibility(View.GONE);
                }

                // Restores the checkbox from the model. If this changes its state,
                // onCheckedChanged runs with onBind true, so the listener is still told but no
                // redraw is requested.
                checkBox.setChecked(dataLists.get(position).isChecked());
            }
            // The lambda captures this bind's position and item, so it is replaced on every bind
            // to follow recycling.
            itemView.setOnClickListener(view -> listener.onClick(position, gDriveFileList));
            onBind = false;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Uses the holder's current adapter position rather than a bound value, so the change
            // lands on the entry this row shows now.
            int index = getAdapterPosition();
            GoogleDriveList file = dataLists.get(index);
            if (AppDataUtils.getDocumentType(file.getMimeType())) {
                file.setChecked(isChecked);
                dataLists.set(index, file);
                if (!onBind) {
                    notifyItemChanged(index);
                }
                listener.checkBoxClick(index, file, isChecked);
            } else {
                // The model is left untouched here, so the redraw makes apply reset the checkbox
                // to the stored isChecked value and the user's tick is undone.
                if (!onBind) {
                    notifyItemChanged(index);
                    Toast.makeText(context, "File format is not supported for printing", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    public interface DataClickListener {
        void onClick(int position, GoogleDriveList gDriveFileList);
        void checkBoxClick(int position, GoogleDriveList gDriveList, boolean checked);
    }
}
