/*
 * Gson maps only the entries list; the cursor and has_more keys of the result are skipped, and a
 * missing entries key leaves the list null.
 */
package com.ralrolor.mobileprint.data.network.response.models.dropbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Result of Dropbox's files/list_folder.
 */
public class DropBoxResponse {
    @SerializedName("entries")
    @Expose
    private List<DropBoxEntry> entries;

    public List<DropBoxEntry> getEntries() {
        return entries;
    }
}
