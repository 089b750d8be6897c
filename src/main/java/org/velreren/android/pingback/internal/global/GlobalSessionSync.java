package org.velreren.android.pingback.internal.global;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import org.velreren.android.pingback.internal.log.PingbackLog;

/**
 * Shares the session across processes through GlobalVariableProvider: the main process
 * announces a change, the others read the session back.
 */
public final class GlobalSessionSync {
    private static final String TAG = "PingbackManager.GlobalSessionSync";

    private GlobalSessionSync() {
    }

    /**
     * Wakes the session observers registered on the provider's uri in other processes.
     */
    public static void notifySessionChanged(Context context) {
        if (context == null) {
            return;
        }
        try {
            context.getContentResolver().notifyChange(GlobalVariableProvider.getContentUri(context), null);
        } catch (RuntimeException e) {
            PingbackLog.error(TAG, e);
        }
    }

    /**
     * The session held by the main process, or null when the provider cannot be reached.
     */
    public static Bundle querySession(Context context) {
        if (context == null) {
            return null;
        }
        Uri uri = GlobalVariableProvider.getContentUri(context);
        try {
            return context.getContentResolver().call(uri, GlobalVariableProvider.METHOD_QUERY_SESSION, null, null);
        } catch (RuntimeException e) {
            PingbackLog.error(TAG, e);
            return null;
        }
    }
}
