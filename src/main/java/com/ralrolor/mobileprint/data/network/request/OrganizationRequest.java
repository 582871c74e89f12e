package com.ralrolor.mobileprint.data.network.request;

/**
 * The organization code to check. RepositoryImpl puts the name into the JSON itself.
 */
public class OrganizationRequest {
    private String name;

    public OrganizationRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
