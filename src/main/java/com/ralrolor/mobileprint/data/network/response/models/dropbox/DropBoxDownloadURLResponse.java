/*
 * Gson maps only the link key of the result; the file metadata the call also returns is skipped,
 * and a missing link stays null.
 */
package com.ralrolor.mobileprint.data.network.response.models.dropbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Result of Dropbox's files/get_temporary_link.
 */
public class DropBoxDownloadURLResponse {
    @SerializedName("link")
    @Expose
    private String link;

    public String getLink() {
        return link;
    }
}
