package com.ralrolor.mobileprint.data.network.response.models.WebAuthToken;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the portal's Dropbox code exchange: the account's token and e-mail.
 */
public class DropBoxAuthorize {
    @SerializedName("access_token")
    @Expose
    private String accessToken;
    @SerializedName("email")
    @Expose
    private String email;

    public String getAccessToken() {
        return accessToken;
    }

    public String getEmail() {
        return email;
    }
}
