package com.ralrolor.mobileprint.data.network.response.models.box;

/**
 * Answer of the portal's Box authorization code exchange. Nothing reads its content yet.
 */
public class BoxAuthorize {
}
