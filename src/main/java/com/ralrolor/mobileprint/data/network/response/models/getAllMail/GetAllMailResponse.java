/*
 * Gson model of one page of a mail listing, in which the "value" array becomes a list of
 * GetAllMailResults and "@odata.nextLink" holds the link to the next page, if there is one. The
 * capitalized single-message keys are kept as raw Object values, so their type is whatever Gson
 * produces for an untyped field.
 */
package com.ralrolor.mobileprint.data.network.response.models.getAllMail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetAllMailResponse {
    @SerializedName("@odata.nextLink")
    @Expose
    private String odataNextLink;
    /**
     * Starts null and stays null if the "value" key is missing, so getGetAllMailResults may return
     * null rather than an empty list.
     */
    @SerializedName("value")
    @Expose
    private List<GetAllMailResults> value = null;
    /**
     * Typed Object, so Gson fills it with a String, Double, Boolean, map or list depending on the
     * JSON value, and callers must check or cast the type.
     */
    @SerializedName("BodyPreview")
    @Expose
    private Object bodyPreview;
    @SerializedName("HasAttachments")
    @Expose
    private Object hasAttachments;
    @SerializedName("From")
    @Expose
    private Object from;

    @SerializedName("IsRead")
    @Expose
    private Object isRead;
    @SerializedName("Subject")
    @Expose
    private Object subject;

    @SerializedName("ReceivedDateTime")
    @Expose
    private Object receivedDateTime;

    @SerializedName("Id")
    @Expose
    private Object id;

    public List<GetAllMailResults> getGetAllMailResults() {
        return value;
    }

    public void setGetAllMailResults(List<GetAllMailResults> value) {
        this.value = value;
    }

    public String getOdataNextLink() {
        return odataNextLink;
    }

    public void setOdataNextLink(String odataNextLink) {
        this.odataNextLink = odataNextLink;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }


    public Object getReceivedDateTime() {
        return receivedDateTime;
    }

    public void setReceivedDateTime(Object receivedDateTime)
    {
        this.receivedDateTime = receivedDateTime;
    }

    public Object getFrom() {
        return from;
    }

    public void setFrom(Object from) {
        this.from = from;
    }

    public Object getIsRead() {
        return isRead;
    }

    public void setIsRead(Object isRead) {
        this.isRead = isRead;
    }

    public Object getSubject() {
        return subject;
    }

    public void setSubject(Object subject)
    {
        this.subject = subject;
    }

    public Object getBodyPreview()
    {
        return bodyPreview;
    }

    public void setBodyPreview(Object bodyPreview)
    {
        this.bodyPreview = bodyPreview;
    }


    public Object getHasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(Object hasAttachments) {
        this.hasAttachments = hasAttachments;
    }


}
