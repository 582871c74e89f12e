package com.ralrolor.mobileprint.data.network.request;

/**
 * Answer of the portal's OAuth authorize call. Nothing reads its content yet.
 */
public class Authorize {
}
