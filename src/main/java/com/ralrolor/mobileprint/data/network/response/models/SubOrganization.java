package com.ralrolor.mobileprint.data.network.response.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A sub-organization a new user can register under. SubOrganizationsDeserializer maps it by these
 * names.
 */
public class SubOrganization {
    @SerializedName("id")
    @Expose
    private long id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("isDefault")
    @Expose
    private boolean isDefault;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
