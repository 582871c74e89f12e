package com.ralrolor.mobileprint.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date texts shown on screen, in the same MM/dd/yyyy form as the job and history lists.
 */
public class DateUtils {
    private static final String DATE_PATTERN = "MM/dd/yyyy";

    /**
     * The month is zero-based, as Calendar and DatePicker give it: (2020, 0, 31) gives
     * "01/31/2020".
     */
    public static String getPrettyDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(calendar.getTime());
    }
}
