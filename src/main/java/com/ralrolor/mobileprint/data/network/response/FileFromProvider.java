package com.ralrolor.mobileprint.data.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Outcome for one provider file sent for printing, in the order of the request list.
 */
public class FileFromProvider {
    @SerializedName("success")
    @Expose
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
