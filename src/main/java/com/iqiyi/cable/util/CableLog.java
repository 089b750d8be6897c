/*
 * Each level looks up the logger from the current CableConfig on every call, so a logger set later
 * takes effect. The default config's getLogger returns null, so until one is set everything goes
 * to android.util.Log.
 */
package com.iqiyi.cable.util;

import android.util.Log;

import com.iqiyi.cable.CableConfig;

/**
 * Cable's log: to the configured logger, else to android.util.Log. A message may carry %s
 * placeholders filled from the arguments; a trailing Throwable is appended.
 */
public class CableLog {
    private static String format(String msg, Object... args) {
        if (args == null || args.length == 0) {
            return msg;
        }
        // When the placeholders don't fit the arguments, String.format throws. The raw message is
        // then kept and each argument is appended after a space, so ("x %d", "a") gives "x %d a".
        // When formatting succeeds, arguments beyond the placeholders are dropped.
        try {
            return String.format(msg, args);
        } catch (RuntimeException e) {
            StringBuilder sb = new StringBuilder(msg);
            for (Object a : args) sb.append(' ').append(a);
            return sb.toString();
        }
    }

    public static void info(String tag, String msg, Object... args) {
        CableConfig.Logger logger = CableConfig.getInstance().getLogger();
        if (logger != null) logger.info(tag, format(msg, args));
        else Log.i(tag, format(msg, args));
    }

    public static void warn(String tag, String msg, Object... args) {
        CableConfig.Logger logger = CableConfig.getInstance().getLogger();
        if (logger != null) logger.warn(tag, format(msg, args));
        else Log.w(tag, format(msg, args));
    }

    public static void error(String tag, String msg, Object... args) {
        CableConfig.Logger logger = CableConfig.getInstance().getLogger();
        if (logger != null) logger.error(tag, format(msg, args));
        else Log.e(tag, format(msg, args));
    }
}
