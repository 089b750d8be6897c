/*
 * Forwards pingback log calls to android.util.Log, first joining the varargs message parts into
 * one string. concatString reuses a per-thread StringBuilder, so threads logging at the same time
 * never share a buffer. The debug flag is a static field, so every instance reads and writes the
 * same value.
 */
package org.velreren.android.pingback.internal.logger;

import android.util.Log;

import org.velreren.android.pingback.logger.IPingbackLogger;

final class AndroidLogger implements IPingbackLogger {
    private static ThreadLocal<StringBuilder> mStringBuilderThreadLocal = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder();
        }
    };
    /**
     * Static, so setDebug on any instance changes isDebug for all of them.
     */
    private static boolean sIsDebug = false;
    
    private static String concatString(Object... msg) {
        if (msg.length == 0) {
            return "";
        }
        
        // A single part goes through String.valueOf, so a lone null logs as "null".
        if (msg.length == 1) {
            return String.valueOf(msg[0]);
        }

        StringBuilder b = mStringBuilderThreadLocal.get();
        
        if (b == null) {
            b = new StringBuilder();
        } else {
            b.setLength(0);
        }
        
        // With several parts, null parts are dropped: ("a", null, 1) logs "a1".
        for (Object m : msg) {
            if (m != null) {
                try {
                    b.append(String.valueOf(m));
                } catch (Exception e) {
                    // If a part's toString throws, the error is logged and the remaining parts are
                    // still appended.
                    PingbackLog.e("PingbackAndroidLogger", e);
                }
            }
        }

        return b.toString();
    }
    
    private static void setDebugStatic(boolean isDebug) {
        sIsDebug = isDebug;
    }
    
    @Override
    public void d(String tag, Object... msg) {
        Log.d(tag, concatString(msg));
    }

    @Override
    public void e(String tag, Throwable e) {
        Log.e(tag, "Error: ", e);
    }

    @Override
    public void e(String tag, Object... msg) {
        Log.e(tag, concatString(msg));
    }

    @Override
    public void i(String tag, Object... msg) {
        Log.i(tag, concatString(msg));
    }

    @Override
    public boolean isDebug() {
        return sIsDebug;
    }

    @Override
    public void setDebug(boolean isDebug) {
        setDebugStatic(isDebug);
    }


    @Override
    public void v(String tag, Object... msg) {
        Log.v(tag, concatString(msg));
    }

    @Override
    public void w(String tag, Throwable e) {
        Log.w(tag, e);
    }

    @Override
    public void w(String tag, Object... msg) {
        Log.w(tag, concatString(msg));
    }
}
