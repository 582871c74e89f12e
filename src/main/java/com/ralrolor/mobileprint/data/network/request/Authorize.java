/*
 * Gson fills the three fields from the portal's JSON; there are no setters or constructor
 * arguments, so nothing else sets them and any key missing from the answer reads as null.
 */
package com.ralrolor.mobileprint.data.network.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the portal's Google code exchange: the account's tokens and e-mail.
 */
public class Authorize {
    @SerializedName("access_token")
    @Expose
    private String accessToken;
    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;
    @SerializedName("email")
    @Expose
    private String email;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getEmail() {
        return email;
    }
}
