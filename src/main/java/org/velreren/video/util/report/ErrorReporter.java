package org.velreren.video.util.report;

import java.util.HashMap;
import java.util.Map;

import org.velreren.basecore.log.CoreLogSink;
import org.velreren.basecore.sp.CoreExceptionReporter;

/**
 * Reports a failure of the device-id code under a tag, with optional extra facts.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void report(Throwable error, String tag, Map<String, String> extra) {
        Map<String, String> params = extra == null ? new HashMap<String, String>() : new HashMap<>(extra);
        params.put("error", String.valueOf(error));
        CoreLogSink.report(tag, params);
        CoreExceptionReporter.report(error);
    }
}
