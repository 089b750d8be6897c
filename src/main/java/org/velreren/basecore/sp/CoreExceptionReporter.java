package org.velreren.basecore.sp;

import android.util.Log;

/**
 * Reports exceptions caught inside the base libraries: they are logged with their stack trace and
 * never rethrown.
 */
public final class CoreExceptionReporter {
    private static final String TAG = "CoreExceptionReporter";

    private CoreExceptionReporter() {
    }

    public static void report(Throwable throwable) {
        if (throwable != null) {
            Log.w(TAG, throwable.toString(), throwable);
        }
    }
}
