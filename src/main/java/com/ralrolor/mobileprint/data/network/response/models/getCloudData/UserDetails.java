package com.ralrolor.mobileprint.data.network.response.models.getCloudData;

/**
 * The user who last changed a drive item. Nothing reads its details yet.
 */
public class UserDetails {
}
