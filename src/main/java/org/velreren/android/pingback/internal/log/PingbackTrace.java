package org.velreren.android.pingback.internal.log;

/**
 * Logs the setup events of the SDK (key set, manager put/missing) under one tag.
 */
public final class PingbackTrace {
    private static final String TAG = "PingbackManager.Trace";
    private static volatile long startTime;

    private PingbackTrace() {
    }

    public static void init() {
        startTime = System.currentTimeMillis();
    }

    public static void trace(String event, String key) {
        // The time is relative to init, so the order of setup steps is easy to read.
        PingbackLog.debug(TAG, "+", System.currentTimeMillis() - startTime, "ms ", event, ": ", key);
    }
}
