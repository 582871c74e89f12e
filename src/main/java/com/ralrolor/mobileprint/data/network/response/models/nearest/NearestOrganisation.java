package com.ralrolor.mobileprint.data.network.response.models.nearest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The organization closest to a position; name is its code, as typed on the organization screen.
 */
public class NearestOrganisation {
    @SerializedName("name")
    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
