package com.ralrolor.mobileprint.data.network.response.models.getAllMail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An Outlook file attachment, its content in base64. AttachmentActivity also builds one by hand
 * to stand for the message body.
 */
public class AttachmentResponse {
    @SerializedName("Name")
    @Expose
    private String name;

    @SerializedName("ContentType")
    @Expose
    private String contentType;

    @SerializedName("ContentBytes")
    @Expose
    private String contentBytes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentBytes() {
        return contentBytes;
    }

    public void setContentBytes(String contentBytes) {
        this.contentBytes = contentBytes;
    }
}
