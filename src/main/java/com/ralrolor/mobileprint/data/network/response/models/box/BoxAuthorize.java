package com.ralrolor.mobileprint.data.network.response.models.box;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the portal's Box authorization code exchange: the account's e-mail.
 */
public class BoxAuthorize {
    @SerializedName("email")
    @Expose
    private String email;

    public String getEmail() {
        return email;
    }
}
