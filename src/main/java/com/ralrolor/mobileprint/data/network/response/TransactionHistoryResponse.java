/*
 * Gson reads the payments from the response's "data" key into a list, which stays null, not empty,
 * when the key is missing; getData returns that same list.
 */
package com.ralrolor.mobileprint.data.network.response;

import com.ralrolor.mobileprint.data.network.response.models.TransactionHistoryItem;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Envelope of the transaction history call.
 */
public class TransactionHistoryResponse {
    @SerializedName("data")
    @Expose
    private List<TransactionHistoryItem> data;

    public List<TransactionHistoryItem> getData() {
        return data;
    }
}
