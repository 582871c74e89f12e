package com.ralrolor.mobileprint.data.network.response.models.gmailMessage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One header of a Gmail message part, e.g. name "From".
 */
public class HeaderResponse {
    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("value")
    @Expose
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
