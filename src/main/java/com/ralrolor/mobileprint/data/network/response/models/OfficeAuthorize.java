package com.ralrolor.mobileprint.data.network.response.models;

/**
 * Answer of the portal's Office 365 authorize call. Nothing reads its content yet.
 */
public class OfficeAuthorize {
}
