package com.ralrolor.mobileprint.data.network.response.models.gmail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One Gmail thread of a list: its id and a snippet of its text.
 */
public class GmailObject {
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("snippet")
    @Expose
    private String snippet;

    public String getId() {
        return id;
    }

    public String getSnippet() {
        return snippet;
    }
}
