package com.ralrolor.mobileprint.data.network.response.models.gmailMessage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A Gmail message: a snippet of its text and its payload, the top MIME part.
 */
public class MessageObject {
    @SerializedName("snippet")
    @Expose
    private String snippet;

    @SerializedName("payload")
    @Expose
    private PartResponse payload;

    public String getSnippet() {
        return snippet;
    }

    public PartResponse getPayload() {
        return payload;
    }
}
