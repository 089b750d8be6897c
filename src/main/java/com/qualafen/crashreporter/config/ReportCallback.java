package com.qualafen.crashreporter.config;

import org.json.JSONObject;

/**
 * The app's hooks into crash reporting.
 */
public interface ReportCallback {
    /**
     * Extra data to put into the report, read when the crash happens.
     *
     * @param message     the crash message
     * @param collectLogs whether the configuration asks for logs in the report
     * @param type        the crash type, {@link com.qualafen.crashreporter.CrashReporter#TYPE_JAVA}
     */
    JSONObject getDynamicInfo(String message, boolean collectLogs, int type);

    /**
     * Called with the built report before it is stored and uploaded.
     */
    void onCrash(JSONObject report, int type, String message);

    /**
     * True keeps the crash from the previous uncaught-exception handler (the process lives on).
     */
    boolean consumesCrash();
}
