/*
 * Stands in for the Android e-mail app's com.android.email.Utility, which no registry serves:
 * only the date check that EmailService calls.
 */
package com.android.email;

import java.util.Calendar;
import java.util.Date;

public class Utility {

    /**
     * True when the date falls on the current day in the device's time zone.
     */
    public static boolean isDateToday(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }
}
