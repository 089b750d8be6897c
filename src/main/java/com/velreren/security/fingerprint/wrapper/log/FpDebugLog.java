/*
 * Routes SDK log calls. A configured logger gets every message under the tag, whatever the debug
 * flag is. Without one, messages go to logcat only while debug is set.
 */
package com.velreren.security.fingerprint.wrapper.log;

import android.util.Log;

/**
 * The fingerprint SDK's log: goes to the configured IFingerPrintDebugLog, or to logcat while
 * debugging is on and no log is configured.
 */
public final class FpDebugLog {
    private static final String TAG = "FingerPrint";
    private static volatile IFingerPrintDebugLog logger;
    private static volatile boolean debug;

    private FpDebugLog() {
    }

    public static void setLogger(IFingerPrintDebugLog log) {
        logger = log;
    }

    public static void setIsDebug(boolean isDebug) {
        debug = isDebug;
        // The flag is passed only to the logger present now, and a logger set later is not told
        // it, so setLogger should come before setIsDebug.
        IFingerPrintDebugLog l = logger;
        if (l != null) {
            l.setDebug(isDebug);
        }
    }

    public static void log(Object... message) {
        IFingerPrintDebugLog l = logger;
        if (l != null) {
            l.log(TAG, message);
        } else if (debug) {
            StringBuilder sb = new StringBuilder();
            for (Object o : message) {
                // Throwables become their full stack trace; other values, null included, go
                // through String.valueOf.
                sb.append(o instanceof Throwable ? Log.getStackTraceString((Throwable) o) : String.valueOf(o));
            }
            Log.d(TAG, sb.toString());
        }
    }
}
