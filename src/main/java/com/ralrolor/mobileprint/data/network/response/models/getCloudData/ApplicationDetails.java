package com.ralrolor.mobileprint.data.network.response.models.getCloudData;

/**
 * The application that last changed a drive item. Nothing reads its details yet.
 */
public class ApplicationDetails {
}
