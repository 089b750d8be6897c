package org.velreren.basecore.log;

import android.util.Log;

import java.util.Map;

/**
 * Second output of the base libraries' logs: lines at or above the sink level are written to the
 * platform log under their tag, and named events are written as one line with their parameters.
 */
public final class CoreLogSink {
    private static final String EVENT_TAG = "CoreLogSink";
    private static volatile int level = Log.WARN;

    private CoreLogSink() {
    }

    public static boolean isLoggable(int priority, String tag) {
        return tag != null && priority >= level;
    }

    public static void write(int priority, String tag, String message, Throwable throwable, int hitNum) {
        if (message == null) {
            return;
        }
        String text = throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable);
        Log.println(priority, tag, text);
    }

    public static void report(String event, Map<String, String> params) {
        Log.i(EVENT_TAG, event + " " + params);
    }

    public static void send(String event, Map<String, String> params) {
        report(event, params);
    }
}
