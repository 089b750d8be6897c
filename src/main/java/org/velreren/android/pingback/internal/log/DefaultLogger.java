/*
 * Writes pingback log messages to android.util.Log at the matching priority. The enabled flag is
 * static, so all instances share it, and no log method reads it; gating is left to callers.
 * Messages built from several arguments reuse one StringBuilder per thread.
 */
package org.velreren.android.pingback.internal.log;

import org.velreren.android.pingback.logger.PingbackLogger;

final class DefaultLogger implements PingbackLogger {
    private static boolean enabled = false;

    private static ThreadLocal<StringBuilder> builders = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return createBuilder();
        }

        protected StringBuilder createBuilder() {
            return new StringBuilder();
        }
    };

    private static void applyEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Zero arguments give "", and one gives String.valueOf, so a null prints "null". More
     * arguments are concatenated with nulls skipped: ("id: ", 5) gives "id: 5" and ("a", null,
     * "b") gives "ab".
     */
    private static String format(Object... args) {
        if (args.length == 0) {
            return "";
        } else if (args.length == 1) {
            return String.valueOf(args[0]);
        }
        StringBuilder builder = builders.get();
        if (builder == null) {
            builder = new StringBuilder();
        } else {
            // Clears text left over from this thread's previous call before appending.
            builder.setLength(0);
        }
        for (Object arg: args) {
            if (arg != null) {
                builder.append(arg);
            }
        }
        return builder.toString();
    }

    @Override
    public void setEnabled(boolean enabled) {
        applyEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void logVerbose(String tag, Object... args) {
        android.util.Log.v(tag, format(args));
    }


    @Override
    public void logDebug(String tag, Object... args) {
        android.util.Log.d(tag, format(args));
    }

    @Override
    public void logInfo(String tag, Object... args) {
        android.util.Log.i(tag, format(args));
    }

    @Override
    public void logWarn(String tag, Object... args) {
        android.util.Log.w(tag, format(args));
    }

    @Override
    public void logWarning(String tag, Throwable e) {
        android.util.Log.w(tag, e);
    }

    @Override
    public void logError(String tag, Throwable e) {
        android.util.Log.e(tag, "Error: ", e);
    }

    @Override
    public void logError(String tag, Object... args) {
        android.util.Log.e(tag, format(args));
    }
}
