package com.ralrolor.mobileprint.data.network.response.models.gDrive;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One Google Drive v2 file. Stored files have a downloadUrl and a fileSize (a number in a
 * string); Google documents have neither and are fetched through one of their exportLinks.
 * checked is not part of the JSON: it holds the row's tick in the list.
 */
public class GoogleDriveList {
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("mimeType")
    @Expose
    private String mimeType;

    @SerializedName("fileSize")
    @Expose
    private String fileSize;

    @SerializedName("downloadUrl")
    @Expose
    private String downloadUrl;

    @SerializedName("exportLinks")
    @Expose
    private ExportLinksResults exportLinks;

    private transient boolean checked;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public ExportLinksResults getExportLinks() {
        return exportLinks;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
