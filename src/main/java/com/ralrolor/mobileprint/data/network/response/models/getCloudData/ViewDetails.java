package com.ralrolor.mobileprint.data.network.response.models.getCloudData;

/**
 * How a folder is shown in OneDrive. Nothing reads its details yet.
 */
public class ViewDetails {
}
