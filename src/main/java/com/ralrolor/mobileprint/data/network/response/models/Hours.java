package com.ralrolor.mobileprint.data.network.response.models;

/**
 * Structured opening hours of a location. Nothing reads them yet; the plain text fallback in
 * OpenHours is what is shown.
 */
public class Hours {
}
