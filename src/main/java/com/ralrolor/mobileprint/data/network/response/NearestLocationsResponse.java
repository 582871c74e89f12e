/*
 * Wraps the location list in a data field for Gson to fill.
 */
package com.ralrolor.mobileprint.data.network.response;

import com.ralrolor.mobileprint.data.network.response.models.NearestLocationItem;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Envelope of the nearest print locations call.
 */
public class NearestLocationsResponse {
    @SerializedName("data")
    @Expose
    private List<NearestLocationItem> data;

    /**
     * Null when the answer has no data key, not an empty list.
     */
    public List<NearestLocationItem> getData() {
        return data;
    }
}
