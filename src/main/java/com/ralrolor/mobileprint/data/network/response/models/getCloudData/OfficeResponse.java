package com.ralrolor.mobileprint.data.network.response.models.getCloudData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A OneDrive / Office 365 folder listing, in Microsoft Graph's collection form.
 */
public class OfficeResponse {
    @SerializedName("value")
    @Expose
    private List<Value> value;

    public List<Value> getValue() {
        return value;
    }
}
