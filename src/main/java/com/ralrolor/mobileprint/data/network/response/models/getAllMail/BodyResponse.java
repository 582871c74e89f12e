package com.ralrolor.mobileprint.data.network.response.models.getAllMail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An Outlook message body: ContentType "HTML" or "Text", and the content itself.
 */
public class BodyResponse {
    @SerializedName("ContentType")
    @Expose
    private String contentType;

    @SerializedName("Content")
    @Expose
    private String content;

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }
}
