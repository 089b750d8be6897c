/*
 * Logger that writes each call to logcat at that call's own priority and drops calls below the set
 * level. The level starts at VERBOSE, the lowest Log priority, so everything prints until setLevel
 * raises it.
 */
package org.velreren.android.debuglog;

import android.util.Log;

/**
 * Logger for one call on one thread: lines below its level are dropped.
 */
class ThreadLogger implements Logger {
    private int level = Log.VERBOSE;

    void setLevel(int level) {
        this.level = level;
    }

    private void print(int priority, String tag, String message, Object... args) {
        if (priority >= level) {
            // The message is formatted only when arguments are given, so a message with a literal
            // '%' and no args prints as it is. With args, message is a String.format pattern:
            // ("n=%d", 3) prints n=3.
            Log.println(priority, tag, args.length != 0 ? String.format(message, args) : message);
        }
    }

    @Override
    public void verbose(String tag, String message, Object... args) {
        print(Log.VERBOSE, tag, message, args);
    }

    @Override
    public void info(String tag, String message, Object... args) {
        print(Log.INFO, tag, message, args);
    }

    @Override
    public void debug(String tag, String message, Object... args) {
        print(Log.DEBUG, tag, message, args);
    }

    @Override
    public void warn(String tag, String message, Object... args) {
        print(Log.WARN, tag, message, args);
    }

    @Override
    public void error(String tag, String message, Object... args) {
        print(Log.ERROR, tag, message, args);
    }
}
