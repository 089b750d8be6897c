/*
 * Stand-in for the Debug logger of the CyberLink UPnP library (org.cybergarage.util.Debug), which no
 * package registry serves: only the members the app calls, written to android.util.Log.
 */
package org.cybergarage.util;

import android.util.Log;

public final class Debug {
    private static final String TAG = "CyberGarage";

    private Debug() {
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(p);
        }
        return sb.toString();
    }

    public static void d(String tag, String... msg) {
        Log.d(tag, join(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String tag, String... msg) {
        Log.w(tag, join(msg));
    }

    public static void message(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
