/*
 * Writes formatted job-manager messages to the Android log under one fixed tag and copies each one
 * into a shared in-memory ring buffer, which JobManager.toString appends to its dump. Every method
 * checks the debug flag first. The formatting methods report any exception from String.format to
 * CoreExceptionReporter instead of passing it to the caller.
 */
package org.velreren.basecore.job;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import org.velreren.android.debuglog.LogRingBuffer;
import org.velreren.basecore.sp.CoreExceptionReporter;

/**
 * Internal logging class that uses {@link android.util.Log}; it only logs when debugging is enabled.
 */
@SuppressLint("UseLogDirectly")
public class JobLog {

    /**
     * Copied once from JobManagerConfig.debug when the class loads; this is a primitive copy, so
     * later changes to that config field are not seen here.
     */
    private static boolean	debugEnabled	= JobManagerConfig.debug;

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Sized for 300 entries and written by every logging method whenever debug is on, so it keeps
     * a recent history that JobManager.toString prints.
     */
    static LogRingBuffer logBuffer = new LogRingBuffer(300);

    public static void logDebug(String msg, Object... params) {
        if (isDebugEnabled()) {
            // A null or empty message skips formatting, logcat and the ring buffer.
            if (TextUtils.isEmpty(msg)){
                return;
            }
            try {
                msg = String.format(msg, params);
                Log.d("JobManager_JqLog", msg);
                logBuffer.append("JobManager_JqLog", "D", msg);
            } catch (Exception e) {
                CoreExceptionReporter.report(e);
            }
        }
    }

    /**
     * The message is not formatted or checked for emptiness; logcat gets the caller's tag, but the
     * ring buffer entry still uses the fixed JobManager_JqLog tag.
     */
    public static void logDebugTag(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.d(tag, msg);
            logBuffer.append("JobManager_JqLog", "D", msg);
        }
    }

    public static void logException(Throwable t, String msg, Object... params) {
        if (isDebugEnabled()) {
            if (TextUtils.isEmpty(msg)){
                return;
            }
            try {
                msg = String.format(msg, params);
                Log.d("JobManager_JqLog", msg, t);
                // Logcat gets the throwable at debug level, while the buffer entry is marked E and
                // holds the message, a newline and the stack trace as text.
                logBuffer.append("JobManager_JqLog", "E", msg+"\n"+Log.getStackTraceString(t));
            } catch (Exception e) {
                CoreExceptionReporter.report(e);
            }
        }
    }

    public static void logError(String msg, Object... params) {
        if (isDebugEnabled()) {
            if (TextUtils.isEmpty(msg)){
                return;
            }
            try {
                msg = String.format(msg, params);
                Log.d("JobManager_JqLog", msg);
                logBuffer.append("JobManager_JqLog", "E", msg);
            } catch (Exception e) {
                CoreExceptionReporter.report(e);
            }

        }
    }
}
