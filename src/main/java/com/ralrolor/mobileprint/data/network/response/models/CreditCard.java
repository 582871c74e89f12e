package com.ralrolor.mobileprint.data.network.response.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The card on file, as far as it may be shown.
 */
public class CreditCard {
    @SerializedName("last4")
    @Expose
    private String last4;

    public String getLast4() {
        return last4;
    }
}
