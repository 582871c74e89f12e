/*
 * Gson fills this read-only message summary; the received time stays a string, so any date parsing
 * happens outside this class.
 */
package com.ralrolor.mobileprint.data.network.response.models.getAllMail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One Outlook mail message, with the Outlook REST API's capitalised keys (the same keys
 * GetAllMailResponse names).
 */
public class GetAllMailResults {
    @SerializedName("Id")
    @Expose
    private String id;

    @SerializedName("Subject")
    @Expose
    private String subject;

    /**
     * Null when the message JSON has no From object.
     */
    @SerializedName("From")
    @Expose
    private FromResponse from;

    /**
     * ISO 8601, e.g. "2020-05-04T10:15:00Z".
     */
    @SerializedName("ReceivedDateTime")
    @Expose
    private String receivedDateTime;

    /**
     * A missing HasAttachments key leaves this false, the same as for a message without
     * attachments.
     */
    @SerializedName("HasAttachments")
    @Expose
    private boolean hasAttachments;

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public FromResponse getFrom() {
        return from;
    }

    public String getReceivedDateTime() {
        return receivedDateTime;
    }

    public boolean getHasAttachments() {
        return hasAttachments;
    }
}
