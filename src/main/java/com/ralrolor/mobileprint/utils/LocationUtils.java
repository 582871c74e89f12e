package com.ralrolor.mobileprint.utils;

import com.ralrolor.eprint.ppl.client.util.Util;

/**
 * Distance texts, as the legacy client writes them in the unit chosen in the application's
 * settings.
 */
public class LocationUtils {

    public static String formatDistance(float meters) {
        return Util.formatDistance(meters);
    }
}
