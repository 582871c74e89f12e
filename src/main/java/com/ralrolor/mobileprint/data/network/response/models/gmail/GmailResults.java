package com.ralrolor.mobileprint.data.network.response.models.gmail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of the Gmail threads list; nextPageToken is absent on the last page.
 */
public class GmailResults {
    @SerializedName("threads")
    @Expose
    private List<GmailObject> threads;

    @SerializedName("nextPageToken")
    @Expose
    private String nextPageToken;

    public List<GmailObject> getThreads() {
        return threads;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}
