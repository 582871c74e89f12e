package com.ralrolor.mobileprint.data.network.response;

import com.ralrolor.mobileprint.data.network.response.models.TransactionHistoryItem;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the add money call: success is false when the charge was declined, and data is the
 * new transaction otherwise.
 */
public class NewTransactionResponse {
    @SerializedName("success")
    @Expose
    private boolean success;

    @SerializedName("data")
    @Expose
    private TransactionHistoryItem data;

    public boolean isSuccess() {
        return success;
    }

    public TransactionHistoryItem getData() {
        return data;
    }
}
