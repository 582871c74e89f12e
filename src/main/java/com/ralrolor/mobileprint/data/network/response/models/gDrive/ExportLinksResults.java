/*
 * Maps a JSON object whose keys are MIME types to one string field per type, so a caller can pick
 * an export format by calling that format's getter. Gson matches each key through @SerializedName,
 * because keys such as "application/pdf" contain slashes and dots that a Java field name cannot
 * hold. Any format the response leaves out stays null, so a caller must null-check the entry it
 * chooses before using it.
 */
package com.ralrolor.mobileprint.data.network.response.models.gDrive;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ExportLinksResults {

    @SerializedName("application/rtf")
    @Expose
    private String applicationRtf;
    @SerializedName("application/vnd.oasis.opendocument.text")
    @Expose
    private String applicationVndOasisOpendocumentText;
    @SerializedName("text/html")
    @Expose
    private String textHtml;
    @SerializedName("application/pdf")
    @Expose
    private String applicationPdf;
    @SerializedName("application/epub+zip")
    @Expose
    private String applicationEpubZip;
    @SerializedName("application/zip")
    @Expose
    private String applicationZip;
    /**
     * The Word document key is spelled out in full, so this field and its accessors carry the long
     * camel-cased name.
     */
    @SerializedName("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
    @Expose
    private String applicationVndOpenxmlformatsOfficedocumentWordprocessingmlDocument;

    /**
     * Gson ignores JSON keys not listed in this class, such as other MIME types, rather than
     * failing the parse.
     */
    @SerializedName("text/plain")
    @Expose
    private String textPlain;

    public String getApplicationRtf() {
        return applicationRtf;
    }

    public void setApplicationRtf(String applicationRtf) {
        this.applicationRtf = applicationRtf;
    }

    public String getApplicationVndOasisOpendocumentText() {
        return applicationVndOasisOpendocumentText;
    }

    public void setApplicationVndOasisOpendocumentText(String applicationVndOasisOpendocumentText) {
        this.applicationVndOasisOpendocumentText = applicationVndOasisOpendocumentText;
    }

    public String getTextHtml() {
        return textHtml;
    }

    public void setTextHtml(String textHtml) {
        this.textHtml = textHtml;
    }

    public String getApplicationPdf() {
        return applicationPdf;
    }

    public void setApplicationPdf(String applicationPdf) {
        this.applicationPdf = applicationPdf;
    }

    public String getApplicationEpubZip() {
        return applicationEpubZip;
    }

    public void setApplicationEpubZip(String applicationEpubZip) {
        this.applicationEpubZip = applicationEpubZip;
    }

    public String getApplicationZip() {
        return applicationZip;
    }

    public void setApplicationZip(String applicationZip) {
        this.applicationZip = applicationZip;
    }

    public String getApplicationVndOpenxmlformatsOfficedocumentWordprocessingmlDocument() {
        return applicationVndOpenxmlformatsOfficedocumentWordprocessingmlDocument;
    }

    public void setApplicationVndOpenxmlformatsOfficedocumentWordprocessingmlDocument(String applicationVndOpenxmlformatsOfficedocumentWordprocessingmlDocument) {
        this.applicationVndOpenxmlformatsOfficedocumentWordprocessingmlDocument = applicationVndOpenxmlformatsOfficedocumentWordprocessingmlDocument;
    }

    public String getTextPlain() {
        return textPlain;
    }

    public void setTextPlain(String textPlain) {
        this.textPlain = textPlain;
    }

}
