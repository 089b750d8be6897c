/*
 * Static logging facade: each level method forwards its tag and message parts to the installed
 * ILog, which is DefaultLog by default. DefaultLog writes to Android's Log only while the flag set
 * by setDebug is true, and first joins the message parts into one string. A custom logger receives
 * every call, whatever the flag says.
 */
package org.velreren.video.module.utils;

import android.util.Log;

import androidx.annotation.Keep;

@Keep
public final class LogUtils {
    private LogUtils() {
    }

    private static boolean sDebug;

    public static boolean isDebug() {
        return sDebug;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    private static ILog sLogger = new DefaultLog();

    /**
     * A null logger is ignored, so sLogger is never null and the level methods need no null check.
     */
    public static void setLogger(ILog logger) {
        if (logger != null) {
            sLogger = logger;
        }
    }

    public static void v(String tag, Object... msg) {
        sLogger.v(tag, msg);
    }

    public static void d(String tag, Object... msg) {
        sLogger.d(tag, msg);
    }

    public static void i(String tag, Object... msg) {
        sLogger.i(tag, msg);
    }

    public static void w(String tag, Object... msg) {
        sLogger.w(tag, msg);
    }

    public static void e(String tag, Object... msg) {
        sLogger.e(tag, msg);
    }

    /**
     * Zero parts give an empty string, and one part gives String.valueOf, so a single null prints
     * as "null". With several parts, nulls are skipped and the rest are joined with no separator,
     * e.g. ("id=", null, 7) becomes "id=7".
     */
    private static String joinMsgList(Object... msgList) {
        if (msgList.length == 0) return "";
        if (msgList.length == 1) return String.valueOf(msgList[0]);
        StringBuilder builder = new StringBuilder();
        for (Object next : msgList) {
            if (next != null) {
                try {
                    builder.append(String.valueOf(next));
                } catch (Exception ignore) {
                }
            }
        }
        return builder.toString();
    }


    @Keep
    public interface ILog {
        void v(String tag, Object... msg);

        void d(String tag, Object... msg);

        void i(String tag, Object... msg);

        void w(String tag, Object... msg);

        void e(String tag, Object... msg);
    }

    @Keep
    public static class DefaultLog implements ILog {

        @Override
        public void v(String tag, Object... msg) {
            // The flag is read on every call, so setDebug takes effect immediately for later
            // messages.
            if (isDebug()) {
                Log.v(tag, joinMsgList(msg));
            }
        }

        @Override
        public void d(String tag, Object... msg) {
            if (isDebug()) {
                Log.d(tag, joinMsgList(msg));
            }
        }

        @Override
        public void i(String tag, Object... msg) {
            if (isDebug()) {
                Log.i(tag, joinMsgList(msg));
            }
        }

        @Override
        public void w(String tag, Object... msg) {
            if (isDebug()) {
                Log.w(tag, joinMsgList(msg));
            }
        }

        @Override
        public void e(String tag, Object... msg) {
            if (isDebug()) {
                Log.e(tag, joinMsgList(msg));
            }
        }
    }
}
