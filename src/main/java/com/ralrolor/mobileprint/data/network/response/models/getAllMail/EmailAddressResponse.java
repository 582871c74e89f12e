package com.ralrolor.mobileprint.data.network.response.models.getAllMail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Display name of an Outlook mail address.
 */
public class EmailAddressResponse {
    @SerializedName("Name")
    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
