/*
 * Gson fills the page's items and the token for the next page; both stay null when their keys are
 * missing.
 */
package com.ralrolor.mobileprint.data.network.response.models.gDrive;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of the Google Drive v2 files list.
 */
public class GoogleDriveResults {
    /**
     * Drive leaves this key out on the last page, so null here means there is no further page to
     * request.
     */
    @SerializedName("nextPageToken")
    @Expose
    private String nextPageToken;

    @SerializedName("items")
    @Expose
    private List<GoogleDriveList> items;

    public String getNextPageToken() {
        return nextPageToken;
    }

    public List<GoogleDriveList> getItems() {
        return items;
    }
}
