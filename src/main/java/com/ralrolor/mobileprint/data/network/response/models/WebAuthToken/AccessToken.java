package com.ralrolor.mobileprint.data.network.response.models.WebAuthToken;

import com.google.gson.annotations.SerializedName;

/**
 * Token the identity server hands out for a validated gid, with the user it belongs to. SSO login
 * sends it as the password.
 */
public class AccessToken {
    @SerializedName("accessToken")
    private String accessToken;
    @SerializedName("userName")
    private String userName;

    public String getAccessToken() {
        return accessToken;
    }

    public String getUserName() {
        return userName;
    }
}
