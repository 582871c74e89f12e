/*
 * Stand-in for Fabric (io.fabric.sdk.android, no registry serves it). Starting the kits does
 * nothing: there is no crash reporting service behind them.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
