package com.ralrolor.mobileprint.data.network.response.models.gmailMessage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A Gmail message part (the payload and each of its parts). An attachment part has a file name,
 * and its body an attachmentId to fetch the data with.
 */
public class PartResponse {
    @SerializedName("mimeType")
    @Expose
    private String mimeType;

    @SerializedName("filename")
    @Expose
    private String filename;

    @SerializedName("headers")
    @Expose
    private List<HeaderResponse> headers;

    @SerializedName("body")
    @Expose
    private GmailAttachmentObject body;

    @SerializedName("parts")
    @Expose
    private List<PartResponse> parts;

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public List<HeaderResponse> getHeaders() {
        return headers;
    }

    public GmailAttachmentObject getBody() {
        return body;
    }

    public List<PartResponse> getParts() {
        return parts;
    }
}
