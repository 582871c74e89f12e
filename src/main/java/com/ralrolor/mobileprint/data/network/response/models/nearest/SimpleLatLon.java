package com.ralrolor.mobileprint.data.network.response.models.nearest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A position in degrees, sent to look up the nearest organization.
 */
public class SimpleLatLon {
    @SerializedName("lat")
    @Expose
    private double lat;

    @SerializedName("lon")
    @Expose
    private double lon;

    public SimpleLatLon(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
