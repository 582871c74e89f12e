/*
 * Gson fills this read-only result from the domain lookup's JSON; it has no setters, so a value
 * only changes when the JSON is parsed again.
 */
package com.ralrolor.mobileprint.data.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The organization found for a domain, with how its users sign in.
 */
public class OrganizationDomainResponse {
    /**
     * A missing key leaves this at 0.
     */
    @SerializedName("organizationId")
    @Expose
    private int organizationId;

    @SerializedName("organizationName")
    @Expose
    private String organizationName;

    /**
     * Any flag whose key is missing stays false, so an absent key reads as no self-registration
     * and no identity server sign-in.
     */
    @SerializedName("allowSelfRegistration")
    @Expose
    private boolean allowSelfRegistration;

    @SerializedName("useIdentityServer")
    @Expose
    private boolean useIdentityServer;

    public int getOrganizationId() {
        return organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public boolean getAllowSelfRegistration() {
        return allowSelfRegistration;
    }

    public boolean getUseIdentityServer() {
        return useIdentityServer;
    }
}
