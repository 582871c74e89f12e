/*
 * Lists Dropbox entries in a RecyclerView using the office_layout row. Folders show an arrow.
 * Files show a check box and their formatted size, and their checked state is kept in
 * checkedEntries so that recycled rows redraw it. A row tap goes to DropBoxClickListener.onClick
 * with the bind-time position. A check change updates the set and then calls checkBoxClick.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.network.response.models.dropbox.DropBoxEntry;
import com.ralrolor.mobileprint.utils.AppDataUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DropBoxAdapter extends RecyclerView.Adapter<DropBoxAdapter.VH>{

    private Context context;
    private DropBoxClickListener listener;
    private ArrayList<DropBoxEntry> dataLists;
    /**
     * Checked entries survive row reuse here; lookups rely on DropBoxEntry's equals and hashCode.
     */
    private final Set<DropBoxEntry> checkedEntries = new HashSet<>();

    public DropBoxAdapter(Context context, ArrayList<DropBoxEntry> dataLists, DropBoxClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.dataLists = dataLists;
    }


    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.office_layout, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.apply(position);
    }

    @Override
    public int getItemCount() {
        return dataLists.size();
    }

    class VH extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvDetail;
        private ImageView arrowIcon, folderIcon;
        private CheckBox checkBox;

        public VH(@NonNull View itemView) {
            super(itemView);

            tvTitle =  itemView.findViewById(R.id.tv_title);
            tvDetail = itemView.findViewById(R.id.tv_detail);
            arrowIcon = itemView.findViewById(R.id.arrow_icon);
            folderIcon = itemView.findViewById(R.id.folder_icon);
            checkBox = itemView.findViewById(R.id.check_box);
        }

        public void apply(int position){
            final DropBoxEntry dataValue = dataLists.get(position);

            tvTitle.setText(dataValue.getName());

            // The icon comes from the entry name through AppDataUtils.getIcon, whatever the tag.
            folderIcon.setImageResource(AppDataUtils.getIcon(dataValue.getName()));

            // Only an exact, case-sensitive tag of "folder" is treated as a folder; every other
            // tag is shown as a file. getTag must be non-null.
            if (dataValue.getTag().equals("folder")){
                tvDetail.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                arrowIcon.setVisibility(View.VISIBLE);
            }else {
                tvDetail.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.VISIBLE);
                arrowIcon.setVisibility(View.GONE);
                // The size is formatted only for files; a folder row hides tvDetail but keeps
                // whatever text it last held.
                String docSize = AppDataUtils.getDocSize(dataValue.getSize());
                tvDetail.setText(docSize);
            }

            itemView.setOnClickListener(view -> listener.onClick(position, dataValue));
            // Clearing the listener first stops the restore below from reporting a toggle for the
            // item this recycled row showed before.
            checkBox.setOnCheckedChangeListener(null);
            // The check box is drawn from the set, not from the row's previous state.
            checkBox.setChecked(checkedEntries.contains(dataValue));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedEntries.add(dataValue);
                    } else {
                        checkedEntries.remove(dataValue);
                    }
                    // The listener runs after the set update, so both hold the same checked state.
                    listener.checkBoxClick(dataValue, isChecked);
                }
            });
        }
    }

    public interface DropBoxClickListener{
        void onClick(int id, DropBoxEntry item);
        void checkBoxClick(DropBoxEntry object, boolean isChecked);
    }
}
