package com.ralrolor.mobileprint.data.network.response;

/**
 * Answer of the organization check. Only its status code is used: 2xx means the organization
 * exists.
 */
public class OrganizationResponse {
}
