package com.ralrolor.mobileprint.data.network.response.models.box;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Where a Box file's content can be downloaded: the address Box redirects its content call to.
 */
public class BoxDownloadURLResponse {
    @SerializedName("redirectUri")
    @Expose
    private String redirectUri;

    public String getRedirectUri() {
        return redirectUri;
    }
}
