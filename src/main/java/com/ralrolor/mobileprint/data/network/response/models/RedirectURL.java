package com.ralrolor.mobileprint.data.network.response.models;

/**
 * Answer of the portal's redirect lookup. Nothing reads its content yet.
 */
public class RedirectURL {
}
