/*
 * Shows mail attachments in a RecyclerView, one row per AttachmentResponse with its name and a
 * check box. The adapter keeps the checked entries in its own set, so a recycled row redraws the
 * right check state for the item it now shows. Each check change and each row tap is reported to
 * the AttachmentClickListener passed to the constructor. The list is kept by reference, so
 * getItemCount and apply both read the caller's list.
 */
package com.ralrolor.mobileprint.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.network.response.models.getAllMail.AttachmentResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.VH>{

    private Context context;
    private ArrayList<AttachmentResponse> getAttachmentResponse = new ArrayList<>();
    private AttachmentClickListener listener;
    /**
     * Checked attachments are kept here rather than in the rows, because row views are reused for
     * other items; contains and remove depend on AttachmentResponse's equals and hashCode.
     */
    private final Set<AttachmentResponse> checkedAttachments = new HashSet<>();

    public AttachmentAdapter(Context context, ArrayList<AttachmentResponse> getAttachmentResponse, AttachmentClickListener listener) {
        this.context = context;
        this.getAttachmentResponse = getAttachmentResponse;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.attachment_layout, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.apply(position);
    }

    @Override
    public int getItemCount() {
        return getAttachmentResponse.size();
    }

    class VH extends RecyclerView.ViewHolder{
        private TextView tvTitle;
        private CheckBox checkBox;

        public VH(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.title);
            checkBox = itemView.findViewById(R.id.check_box);
        }

        public void apply(int position){
            final AttachmentResponse attachmentResponse = getAttachmentResponse.get(position);

            tvTitle.setText(attachmentResponse.getName());
            // The old listener is cleared first so that setChecked below does not fire the
            // callback left from the item this recycled row showed before, which would alter the
            // set and notify the listener for the wrong item.
            checkBox.setOnCheckedChangeListener(null);
            // Restores the check state from the set, so a row scrolled back into view shows what
            // the user chose.
            checkBox.setChecked(checkedAttachments.contains(attachmentResponse));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedAttachments.add(attachmentResponse);
                    } else {
                        checkedAttachments.remove(attachmentResponse);
                    }
                    // The set is updated before the listener is told, so the listener can rely on
                    // it already holding the new state.
                    listener.onClick(attachmentResponse, isChecked);
                }
            });

            // A tap on the row body passes the position as it was at bind time, together with the
            // item itself.
            itemView.setOnClickListener(view -> listener.bodyClickFunctionality(position, attachmentResponse));
        }
    }

    /**
     * The host implements both callbacks: onClick for check box toggles with the new state, and
     * bodyClickFunctionality for taps elsewhere on the row.
     */
    public interface AttachmentClickListener{
        void onClick(AttachmentResponse attachmentResponseId, boolean check);
        void bodyClickFunctionality(int position, AttachmentResponse attachmentResponseId);
    }
}
