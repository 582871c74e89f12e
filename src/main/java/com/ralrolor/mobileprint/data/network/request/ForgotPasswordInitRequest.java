package com.ralrolor.mobileprint.data.network.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * First step of the password reset: the portal mails a reset link to this address.
 */
public class ForgotPasswordInitRequest {
    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("organizationId")
    @Expose
    private int organizationId;

    public ForgotPasswordInitRequest(String email, int organizationId) {
        this.email = email;
        this.organizationId = organizationId;
    }
}
