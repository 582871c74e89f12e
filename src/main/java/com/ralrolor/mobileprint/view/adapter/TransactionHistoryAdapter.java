/*
 * Shows payment transactions, one row each with date, amount, payment record id and payment
 * source. The amount is formatted as currency through the shared LocaleUtils instance. setItems
 * replaces the whole list and refreshes every row; until it is called the list is empty.
 */
package com.ralrolor.mobileprint.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.network.response.models.TransactionHistoryItem;
import com.ralrolor.mobileprint.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

public class TransactionHistoryAdapter extends RecyclerView.Adapter<TransactionHistoryAdapter.VH> {

    private Context context;
    /**
     * Starts empty, so the list shows no rows until setItems supplies data.
     */
    private List<TransactionHistoryItem> items = new ArrayList<>();

    public TransactionHistoryAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the given list itself rather than a copy. It must not be null, because getItemCount
     * calls size on it. Later outside changes appear only after another refresh.
     */
    public void setItems(List<TransactionHistoryItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.item_transaction_history, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.applyItem(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class VH extends RecyclerView.ViewHolder {

        private TextView tvTime;
        private TextView tvAmount;
        private TextView tvId;
        private TextView tvPlatform;
        private View separator;

        public VH(@NonNull View itemView) {
            super(itemView);

            this.tvTime = itemView.findViewById(R.id.tvTime);
            this.tvAmount = itemView.findViewById(R.id.tvAmount);
            this.tvId= itemView.findViewById(R.id.tvId);
            this.tvPlatform = itemView.findViewById(R.id.tvPlatform);
            this.separator = itemView.findViewById(R.id.separator);
        }

        public void applyItem(int position) {

            final TransactionHistoryItem transactionHistoryItem = items.get(position);
            tvTime.setText(transactionHistoryItem.getPrettyDate());
            // The amount is passed through LocaleUtils' formatCurrency rather than shown as a raw
            // number.
            tvAmount.setText(LocaleUtils.getInstance().formatCurrency(transactionHistoryItem.getAmount()));
            // The numeric record id is turned into text, because setText with an int would be read
            // as a string resource id.
            tvId.setText(String.valueOf(transactionHistoryItem.getPaymentRecordId()));
            tvPlatform.setText(transactionHistoryItem.getPaymentSource());
            // The separator is made visible on every row, including the last one.
            separator.setVisibility(View.VISIBLE);

        }
    }
}
