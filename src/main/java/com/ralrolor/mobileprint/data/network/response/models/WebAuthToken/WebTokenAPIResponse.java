/*
 * Top-level Gson model of a web token reply that pairs the "authResult" object with the
 * "accessToken" object; either getter returns null when its key is absent from the JSON.
 */
package com.ralrolor.mobileprint.data.network.response.models.WebAuthToken;

import com.google.gson.annotations.SerializedName;

public class WebTokenAPIResponse {
    @SerializedName("authResult")
    private AuthResult authResult;
    @SerializedName("accessToken")
    private AccessToken accessToken;

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AuthResult getAuthResult() {
        return authResult;
    }

    public void setAuthResult(AuthResult authResult) {
        this.authResult = authResult;
    }
}
