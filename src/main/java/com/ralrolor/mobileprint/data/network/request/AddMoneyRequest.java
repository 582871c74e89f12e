package com.ralrolor.mobileprint.data.network.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Amount to charge to the user's stored card, in the organization's currency.
 */
public class AddMoneyRequest {
    @SerializedName("amount")
    @Expose
    private double amount;

    public AddMoneyRequest(double amount) {
        this.amount = amount;
    }
}
