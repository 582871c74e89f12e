/*
 * Gson writes the seven fields into the registration JSON under the names in their annotations;
 * the constructor is the only place they are set.
 */
package com.ralrolor.mobileprint.data.network.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the self-registration call. subOrganizationId is -1 when the organization has none.
 */
public class RegistrationRequest {
    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("firstName")
    @Expose
    private String firstName;

    @SerializedName("lastName")
    @Expose
    private String lastName;

    @SerializedName("userName")
    @Expose
    private String userName;

    @SerializedName("password")
    @Expose
    private String password;

    @SerializedName("organizationId")
    @Expose
    private int organizationId;

    /**
     * Declared long while organizationId is an int; both go out as plain JSON numbers.
     */
    @SerializedName("subOrganizationId")
    @Expose
    private long subOrganizationId;

    /**
     * Arguments follow the field order; the password goes into the body as given, with no hashing
     * here.
     */
    public RegistrationRequest(String email, String firstName, String lastName, String userName, String password,
                               int organizationId, long subOrganizationId) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.userName = userName;
        this.password = password;
        this.organizationId = organizationId;
        this.subOrganizationId = subOrganizationId;
    }
}
