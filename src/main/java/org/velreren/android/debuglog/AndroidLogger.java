/*
 * Implements Logger by writing each message through android.util.Log at the matching level. All
 * five level methods share formatMessage. When the static showCallerInfo flag is set, it walks the
 * current stack to the first frame outside any class whose name contains "Log" and puts that
 * frame's file name and line number before the message. Arguments are applied with String.format
 * only when at least one is given.
 */
package org.velreren.android.debuglog;

import android.annotation.SuppressLint;
import android.util.Log;

@SuppressLint("UseLogDirectly")
public class AndroidLogger implements Logger {
    private static final LogConfig config = new LogConfig();
    /**
     * Shared by every instance; while false, formatMessage skips the stack walk entirely.
     */
    static boolean showCallerInfo = false;

    @Override
    public void debug(String tag, String message, Object... args) {
        Log.d(tag, formatMessage(message, args));
    }

    @Override
    public void error(String tag, String message, Object... args) {
        errorWithCause(null, tag, message, args);
    }

    public void errorWithCause(Throwable cause, String tag, String message, Object... args) {
        Log.e(tag, formatMessage(message, args));
    }
    @Override
    public void warn(String tag, String message, Object... args) {
        Log.w(tag, formatMessage(message, args));
    }

    @Override
    public void info(String tag, String message, Object... args) {
        Log.i(tag, formatMessage(message, args));
    }

    @Override
    public void verbose(String tag, String message, Object... args) {
        Log.v(tag, formatMessage(message, args));
    }

    private String formatMessage(String message, Object... args) {
        if (!showCallerInfo) {
            // With no arguments the message is returned untouched, so a literal '%' in it is never
            // parsed. LogDispatcher always calls with no arguments.
            if (args.length != 0) {
                return String.format(message, args);
            }
            return message;
        }
        String formatted;
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        int callerIndex = findCallerIndex(ste);
        if (callerIndex == -1) {
            // No frame qualified, so the outermost frame is used instead.
            callerIndex = ste.length - 1;
        }
        String withCaller = "" + ste[callerIndex].getFileName() + ":" + ste[callerIndex].getLineNumber() + ") " + message;
        if (args.length != 0) {
            formatted = String.format(withCaller, args);
        } else {
            formatted = withCaller;
        }
        return formatted;
    }

    // first stack frame from index 3 whose class name does not contain "Log"
    private int findCallerIndex(StackTraceElement[] ste) {
        // Callers whose own class name contains "Log" are passed over as well, so their output
        // names a frame further out.
        for (int j = 3; j < ste.length; j++) {
            if (!ste[j].getClassName().contains("Log")) {
                return j;
            }
        }
        return -1;
    }
}
