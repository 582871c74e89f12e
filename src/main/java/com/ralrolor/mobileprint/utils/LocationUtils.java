package com.ralrolor.mobileprint.utils;

import com.ralrolor.mobileprint.RalrolorApplication;

import java.util.Locale;

/**
 * Distance texts in the unit chosen in RalrolorApplication: 2 means miles, anything else
 * kilometres.
 */
public class LocationUtils {
    private static final float METERS_PER_MILE = 1609f;
    private static final float FEET_PER_METER = 3.28084f;

    /**
     * Below one mile the distance is shown in feet, below one kilometre in metres. Miles and
     * kilometres above 999 show as "999+": 2414 m gives "1.50 mi" or "2.41 km", 500 m gives
     * "1640.42 ft" or "500.00 m".
     */
    public static String formatDistance(float meters) {
        float value = meters;
        String units = "m";
        if (RalrolorApplication.getInstance().getDistanceUnit() == 2) {
            if (meters >= METERS_PER_MILE) {
                value = meters / METERS_PER_MILE;
                units = "mi";
            } else {
                value = meters * FEET_PER_METER;
                units = "ft";
            }
        } else if (meters >= 1000) {
            value = meters / 1000;
            units = "km";
        }
        boolean large = value > 999 && (units.equals("mi") || units.equals("km"));
        return (large ? "999+" : String.format(Locale.getDefault(), "%.2f", value)) + " " + units;
    }
}
