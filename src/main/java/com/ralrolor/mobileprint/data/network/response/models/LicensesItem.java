/*
 * Read-only Gson model for one license entry: an id, a license type name and id, and the counts
 * quantity and used. It has no setters, so its values come only from Gson, which writes fields
 * directly.
 */
package com.ralrolor.mobileprint.data.network.response.models;

import com.google.gson.annotations.SerializedName;

public class LicensesItem {
    @SerializedName("id")
    private int id;

    @SerializedName("licenseTypeName")
    private String licenseTypeName;

    @SerializedName("licenseTypeId")
    private int licenseTypeId;

    @SerializedName("quantity")
    private int quantity;

    @SerializedName("used")
    private int used;

    public int getId() {
        return id;
    }

    public String getLicenseTypeName() {
        return licenseTypeName;
    }

    public int getLicenseTypeId() {
        return licenseTypeId;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getUsed() {
        return used;
    }
}
