package com.ralrolor.mobileprint.data.network.response.models.gmailMessage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A Gmail message part body, both as it sits in a part (with the attachmentId of an attachment)
 * and as the attachment call returns it (with the base64 data).
 */
public class GmailAttachmentObject {
    @SerializedName("attachmentId")
    @Expose
    private String attachmentId;

    @SerializedName("data")
    @Expose
    private String data;

    public String getAttachmentId() {
        return attachmentId;
    }

    public String getData() {
        return data;
    }
}
