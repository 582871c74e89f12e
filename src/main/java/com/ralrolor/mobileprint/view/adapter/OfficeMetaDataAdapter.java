/*
 * Shows ValueMetaData entries in the same row layout as the plain cloud list. An entry without a
 * download URL gets an arrow to move into it; an entry with one gets its size and a checkbox. The
 * adapter tracks checked entries by object identity and restores each checkbox from that set when
 * a row is bound. Checkbox toggles reach MetaDataClickListener.onClick, and row taps reach
 * bodyClickFunctionality along with the bind-time position.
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
import com.ralrolor.mobileprint.data.network.response.models.getCloudMetaData.ValueMetaData;
import com.ralrolor.mobileprint.utils.AppDataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class OfficeMetaDataAdapter extends RecyclerView.Adapter<OfficeMetaDataAdapter.VH> {
    /**
     * The caller's list itself, not a copy; changes made outside show only after the caller
     * notifies the adapter.
     */
    private ArrayList<ValueMetaData> getValueMetaData = new ArrayList<>();
    private Context context;
    private MetaDataClickListener listener;
    /**
     * Membership is by reference identity rather than equals. An entry stays checked only while
     * the same object instance remains in the list, so a newly loaded but equal object starts
     * unchecked.
     */
    private final Set<ValueMetaData> checkedItems = Collections.newSetFromMap(new IdentityHashMap<>());

    public OfficeMetaDataAdapter(Context context, ArrayList<ValueMetaData> getValueMetaData, MetaDataClickListener metaDataClickListener) {
        this.context = context;
        this.getValueMetaData = getValueMetaData;
        this.listener = metaDataClickListener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.office_layout, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.apply(position);
    }

    @Override
    public int getItemCount() {
        return getValueMetaData.size();
    }

    class VH extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private TextView tvDetail;
        private ImageView folderIcon;
        private ImageView arrowIcon;
        private CheckBox checkBox;

        public VH(@NonNull View itemView) {
            super(itemView);
            this.tvTitle = itemView.findViewById(R.id.tv_title);
            this.tvDetail = itemView.findViewById(R.id.tv_detail);
            this.arrowIcon = itemView.findViewById(R.id.arrow_icon);
            this.folderIcon = itemView.findViewById(R.id.folder_icon);
            this.checkBox = itemView.findViewById(R.id.check_box);
        }

        public void apply(int position) {
            final ValueMetaData valueMetaData = getValueMetaData.get(position);
            tvTitle.setText(valueMetaData.getName());

            folderIcon.setImageResource(AppDataUtils.getIcon(valueMetaData.getName()));

            // A null download URL marks a folder-like entry: arrow shown, size and checkbox
            // hidden, so it cannot be checked.
            if (valueMetaData.getMicrosoftGraphDownloadUrl() == null) {
                tvDetail.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                arrowIcon.setVisibility(View.VISIBLE);
            } else {
                tvDetail.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.VISIBLE);
                arrowIcon.setVisibility(View.GONE);
                // The size is formatted by AppDataUtils and shown only for entries that have a
                // download URL.
                String size = AppDataUtils.getDocSize(valueMetaData.getSize());
                tvDetail.setText(size);
            }

            // The previous binding's listener is cleared before the state is restored. Otherwise
            // setChecked would update the set and notify the caller about the entry this recycled
            // row showed before.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(checkedItems.contains(valueMetaData));

            // Updates the identity set first and then reports the entry and its new state to the
            // caller.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        checkedItems.add(valueMetaData);
                    } else {
                        checkedItems.remove(valueMetaData);
                    }
                    listener.onClick(valueMetaData, b);
                }
            });

            // The position is captured at bind time; rows are not rebound here when the list
            // changes.
            itemView.setOnClickListener(view -> listener.bodyClickFunctionality(position, valueMetaData));
        }
    }

    public interface MetaDataClickListener {
        void onClick(ValueMetaData getValueMetaData, boolean isChecked);

        void bodyClickFunctionality(int position, ValueMetaData valueMetaData);
    }
}
