package com.ralrolor.mobileprint.data.network.response.models.dropbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One Dropbox metadata entry; the tag is "folder" or "file" (folders have no size).
 * downloadURL is not part of the JSON: it is set once a temporary link has been fetched.
 */
public class DropBoxEntry {
    @SerializedName(".tag")
    @Expose
    private String tag;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("path_lower")
    @Expose
    private String pathLower;

    @SerializedName("size")
    @Expose
    private long size;

    private transient String downloadURL;

    public String getTag() {
        return tag;
    }

    public String getName() {
        return name;
    }

    public String getPathLower() {
        return pathLower;
    }

    public long getSize() {
        return size;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }
}
