package org.velreren.android.debuglog;

import android.annotation.SuppressLint;
import android.util.Log;

@SuppressLint("UseLogDirectly")
public class AndroidLogger implements Logger {
    private static final LogConfig config = new LogConfig();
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
            if (args.length != 0) {
                return String.format(message, args);
            }
            return message;
        }
        String message2;
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        int j = findCallerIndex(ste);
        if (j == -1) {
            j = ste.length - 1;
        }
        String sj = "" + ste[j].getFileName() + ":" + ste[j].getLineNumber() + ") " + message;
        if (args.length != 0) {
            message2 = String.format(sj, args);
        } else {
            message2 = sj;
        }
        return message2;
    }

    // first stack frame from index 3 whose class name does not contain "Log"
    private int findCallerIndex(StackTraceElement[] ste) {
        for (int j = 3; j < ste.length; j++) {
            if (!ste[j].getClassName().contains("Log")) {
                return j;
            }
        }
        return -1;
    }
}
