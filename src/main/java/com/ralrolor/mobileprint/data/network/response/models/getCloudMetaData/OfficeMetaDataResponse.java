package com.ralrolor.mobileprint.data.network.response.models.getCloudMetaData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The children of a OneDrive / Office 365 folder, in Microsoft Graph's collection form.
 */
public class OfficeMetaDataResponse {
    @SerializedName("value")
    @Expose
    private List<ValueMetaData> value;

    public List<ValueMetaData> getValue() {
        return value;
    }
}
