package com.ralrolor.mobileprint.data.network.response.models.box;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A Box folder listing, in Box's own item collection form.
 */
public class BoxResponse {
    @SerializedName("entries")
    @Expose
    private List<BoxEntry> entries;

    public List<BoxEntry> getEntries() {
        return entries;
    }
}
