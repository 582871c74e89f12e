/*
 * Shows Gmail message parts as attachment rows in a RecyclerView, each with its filename and a
 * check box. The adapter keeps the checked parts in its own set so that recycled rows redraw the
 * right state. Each toggle goes to AttachmentClickListener.onClick after the set is updated, and
 * each row tap goes to bodyClickFunctionality with the bind-time position.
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
import com.ralrolor.mobileprint.data.network.response.models.gmailMessage.PartResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GmailAttachmentAdapter extends RecyclerView.Adapter<GmailAttachmentAdapter.VH>{

    private Context context;
    private ArrayList<PartResponse> getAttachmentResponse = new ArrayList<>();
    private AttachmentClickListener listener;
    /**
     * Checked parts are held here across row reuse; contains and remove depend on PartResponse's
     * equals and hashCode.
     */
    private final Set<PartResponse> checkedParts = new HashSet<>();

    public GmailAttachmentAdapter(Context context, ArrayList<PartResponse> getAttachmentResponse, AttachmentClickListener listener) {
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
            final PartResponse attachmentResponse = getAttachmentResponse.get(position);

            // The row shows the part's filename.
            tvTitle.setText(attachmentResponse.getFilename());
            // The previous listener is removed first, so restoring the state below does not report
            // a toggle for the item this row showed before.
            checkBox.setOnCheckedChangeListener(null);
            // The check state comes from the set, so scrolling a part back into view keeps the
            // user's choice.
            checkBox.setChecked(checkedParts.contains(attachmentResponse));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedParts.add(attachmentResponse);
                    } else {
                        checkedParts.remove(attachmentResponse);
                    }
                    // The set is updated before the callback, so the listener sees a consistent
                    // checked set.
                    listener.onClick(attachmentResponse, isChecked);
                }
            });

            // A row tap sends the position captured at bind time together with the part.
            itemView.setOnClickListener(view -> listener.bodyClickFunctionality(position, attachmentResponse));
        }
    }

    /**
     * The host implements both callbacks: onClick for check toggles with the new state, and
     * bodyClickFunctionality for taps on the row body.
     */
    public interface AttachmentClickListener{
        void onClick(PartResponse attachmentResponseId, boolean check);
        void bodyClickFunctionality(int position, PartResponse attachmentResponseId);
    }
}
