package com.ralrolor.mobileprint.data.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the login call: the session token sent back in the Authorization header.
 */
public class AuthTokenResponse {
    @SerializedName("token")
    @Expose
    private String token;

    public String getToken() {
        return token;
    }
}
