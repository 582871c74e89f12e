/*
 * Gson maps only the street key; any other address keys in the JSON are skipped, and a missing
 * street stays null.
 */
package com.ralrolor.mobileprint.data.network.response.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Postal address of a print location.
 */
public class Adress {
    @SerializedName("street")
    @Expose
    private String street;

    public String getStreet() {
        return street;
    }
}
