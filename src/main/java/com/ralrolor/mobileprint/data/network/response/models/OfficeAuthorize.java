package com.ralrolor.mobileprint.data.network.response.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the portal's Microsoft code exchange: the account's token and e-mail.
 */
public class OfficeAuthorize {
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
