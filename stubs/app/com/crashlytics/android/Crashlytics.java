/*
 * Stand-in for Crashlytics (com.crashlytics.sdk.android, no registry serves it). Crash reports go
 * nowhere: logged exceptions only reach the device log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
