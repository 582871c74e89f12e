/*
 * Shows cloud drive entries (Value items) in a RecyclerView. An entry without a download URL is
 * shown as a folder with an arrow; an entry with one shows its size and a checkbox. Row taps and
 * checkbox toggles go to a DataClickListener supplied by the caller. The adapter keeps its own set
 * of checked entries, so a recycled row gets the right checkbox state each time it is bound again.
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
import com.ralrolor.mobileprint.data.network.response.models.getCloudData.Value;
import com.ralrolor.mobileprint.utils.AppDataUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class OfficeAdapter extends RecyclerView.Adapter<OfficeAdapter.VH> {

    /**
     * Holds the caller's list itself rather than a copy, so outside changes to it appear only
     * after the caller notifies the adapter.
     */
    private ArrayList<Value> dataLists = new ArrayList<>();
    private Context context;
    private DataClickListener listener;
    /**
     * Checked entries, matched through Value's equals and hashCode. The set outlives individual
     * rows, and apply reads it to restore each checkbox.
     */
    private final Set<Value> checkedItems = new HashSet<>();

    public OfficeAdapter(Context context, ArrayList<Value> dataItems, DataClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.dataLists = dataItems;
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
        return dataLists.size();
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
            final Value dataValue = dataLists.get(position);
            tvTitle.setText(dataValue.getName());

            folderIcon.setImageResource(AppDataUtils.getIcon(dataValue.getName()));

            // The old listener is removed first. Otherwise setChecked would fire the listener left
            // over from the row's previous binding, which would add or remove that other entry and
            // report it to the caller.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(checkedItems.contains(dataValue));

            // An entry with no download URL gets an arrow and no size or checkbox, so only entries
            // that have a URL can be selected.
            if (dataValue.getMicrosoftGraphDownloadUrl() == null) {
                tvDetail.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                arrowIcon.setVisibility(View.VISIBLE);
            } else {
                tvDetail.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.VISIBLE);
                arrowIcon.setVisibility(View.GONE);

                String size = AppDataUtils.getDocSize(dataValue.getSize());
                tvDetail.setText(size);
            }

            // Captures the position as it was at bind time and passes it to the listener along
            // with the entry.
            itemView.setOnClickListener(view -> listener.onClick(position, dataValue));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The set is updated before the listener is told, so the caller already sees
                    // the new checked state when it reacts.
                    if (isChecked) {
                        checkedItems.add(dataValue);
                    } else {
                        checkedItems.remove(dataValue);
                    }
                    listener.checkBoxClick(dataValue, isChecked);
                }
            });

        }
    }

    public interface DataClickListener {
        void onClick(int position, Value dataValue);

        void checkBoxClick(Value dataValue, boolean isChecked);
    }
}
