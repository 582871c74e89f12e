/*
 * Holds the "authResult" object of a web token response as Gson fills it from JSON, and exposes
 * its three string fields through plain getters and setters.
 */
package com.ralrolor.mobileprint.data.network.response.models.WebAuthToken;

import com.google.gson.annotations.SerializedName;

public class AuthResult {
    /**
     * Kept as a String rather than a boolean, so callers compare the raw text Gson read; a missing
     * key leaves it null.
     */
    @SerializedName("authenticated")
    private String authenticated;
    @SerializedName("returnURL")
    private String returnURL;
    @SerializedName("providerName")
    private String providerName;

    public String getAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(String authenticated) {
        this.authenticated = authenticated;
    }

    public String getReturnURL() {
        return returnURL;
    }

    public void setReturnURL(String returnURL) {
        this.returnURL = returnURL;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

}
