package com.ralrolor.mobileprint.data.network.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the login call. The first value is what the user typed as user name (or the user name
 * an SSO token came with).
 */
public class LoginRequest {
    @SerializedName("userName")
    @Expose
    private String userName;

    @SerializedName("password")
    @Expose
    private String password;

    @SerializedName("organization")
    @Expose
    private String organization;

    public LoginRequest(String userName, String password, String organization) {
        this.userName = userName;
        this.password = password;
        this.organization = organization;
    }
}
