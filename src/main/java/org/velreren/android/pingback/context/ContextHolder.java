/*
 * Keeps one process-wide Context in a static field, and setContext stores only the application
 * context of whatever it receives.
 */
package org.velreren.android.pingback.context;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Holds application context.
 */
public final class ContextHolder {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static void setContext(Context context) {
        // Passing null clears the stored context.
        appContext = (context != null) ? context.getApplicationContext() : null;
    }

    public static Context getContext() {
        return appContext;
    }
}
