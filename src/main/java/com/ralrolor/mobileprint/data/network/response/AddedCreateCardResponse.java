package com.ralrolor.mobileprint.data.network.response;

import com.ralrolor.mobileprint.data.network.response.models.CreditCard;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the card calls. data is null when the user has no card on file.
 */
public class AddedCreateCardResponse {
    @SerializedName("data")
    @Expose
    private CreditCard data;

    public CreditCard getData() {
        return data;
    }
}
