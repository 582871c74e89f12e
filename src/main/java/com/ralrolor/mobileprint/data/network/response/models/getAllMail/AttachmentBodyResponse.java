package com.ralrolor.mobileprint.data.network.response.models.getAllMail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A mail message's body (a list holding at most the one body) and its file attachments, as the
 * portal returns them for one Outlook message.
 */
public class AttachmentBodyResponse {
    @SerializedName("body")
    @Expose
    private List<BodyResponse> body;

    @SerializedName("attachments")
    @Expose
    private List<AttachmentResponse> attachments;

    public List<BodyResponse> getBody() {
        return body;
    }

    public List<AttachmentResponse> getAttachments() {
        return attachments;
    }
}
