/*
 * Holds one static Context for the process; getContext returns the last value passed to
 * setContext, or null before any call.
 */
package org.velreren.android.pingback.context;

import android.annotation.SuppressLint;
import android.content.Context;

public final class PingbackContextHolder {
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;

    private PingbackContextHolder() {
    }

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context;
    }
}
