package com.ralrolor.mobileprint.data.network.response.models.WebAuthToken;

/**
 * Answer of the portal's Dropbox authorize call. Nothing reads its content yet.
 */
public class DropBoxAuthorize {
}
