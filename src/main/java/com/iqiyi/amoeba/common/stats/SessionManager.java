/*
 * Keeps a per-process pingback session made of a random id, a creation time and a sequence number.
 * In the main process the values are generated once, and GlobalSessionSync is told of the change.
 * Other processes query the stored Bundle and restore from it. They also register a
 * ContentObserver on GlobalVariableProvider's URI, which restores the session again whenever it
 * changes. Every public getter calls ensureSession first, and a non-null initMarker means this
 * process is already set up.
 */
package com.iqiyi.amoeba.common.stats;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.velreren.android.pingback.internal.global.GlobalVariableProvider;

public class SessionManager {
    private static String sessionDe = "";
    private static int sessionSeq = 0;
    private static long sessionCreateTime = -1;
    private static long sessionUpdateTime = -1;
    private static String sessionId;

    /**
     * Set once this process has created or restored its session; volatile, so the unsynchronized
     * check at the top of ensureSession sees it.
     */
    private static volatile Object initMarker;

    private static ContentObserver sessionObserver;

    /**
     * Maps null to empty, because restoreSession stores Bundle.getString's null when the "de" key
     * is missing.
     */
    public static String getSessionDe() {
        ensureSession();
        String de = sessionDe;
        return de == null ? "" : de;
    }

    /**
     * Example: de "abc" with seq 0 gives "abc.0". Only restoreSession calls this, so sessionId
     * stays unset in the main process.
     */
    private static void buildSessionId() {
        sessionId = sessionDe + "." + sessionSeq;
    }

    /**
     * Returns -1 while no context is available, because ensureSession then leaves the defaults in
     * place.
     */
    public static long getSessionCreateTime() {
        ensureSession();
        return sessionCreateTime;
    }

    @SuppressLint("RestrictedApi")
    private static void ensureSession() {
        if (initMarker != null) {
            return;
        }
        Context ctx = org.velreren.android.pingback.context.ContextHolder.getContext();
        // Nothing is marked here, so a later call retries once a context exists.
        if (ctx == null) {
            return;
        }
        if (org.velreren.android.pingback.internal.utils.AppUtils.isMainProcess(ctx)) {
            boolean needStore = false;
            if (initMarker == null) {
                // The lock is the pingback library's SessionManager class, so it is shared with
                // any code that synchronizes on that class.
                synchronized (org.velreren.android.pingback.device.SessionManager.class) {
                    if (initMarker == null) {
                        // An existing id is kept, and only the times and the sequence are reset.
                        if (TextUtils.isEmpty(sessionDe)) {
                            sessionDe = org.velreren.android.pingback.device.DeviceInfo2.generateRandomId();
                        }
                        sessionCreateTime = System.currentTimeMillis();
                        sessionUpdateTime = sessionCreateTime;
                        sessionSeq = 0;
                        initMarker = new Object();
                        needStore = true;
                    }
                }
            }
            // Only the thread that did the creation notifies, so other processes are told once per
            // process start.
            if (needStore) {
                org.velreren.android.pingback.internal.global.GlobalSessionSync.notifySessionChanged(ctx);
            }
            org.velreren.android.pingback.internal.log.PingbackLog.info("AMB_PING_SessionManager", "Generated new session data, de: ", sessionDe, ", citime: ", sessionCreateTime, ", session seq: ", sessionSeq);
        } else {
            // The observer is registered before the first query, so changes made after that query
            // are still picked up.
            registerObserver(ctx);
            if (initMarker == null) {
                synchronized (org.velreren.android.pingback.device.SessionManager.class) {
                    if (initMarker == null) {
                        // If the query returns null, restoreSession does nothing and the defaults
                        // stay. The marker is still set, so real values arrive only through the
                        // observer.
                        Bundle session = org.velreren.android.pingback.internal.global.GlobalSessionSync.querySession(ctx);
                        restoreSession(session);
                        initMarker = new Object();
                    }
                }
            }
        }
    }

    /**
     * Missing keys fall back to the Bundle defaults: a null id and 0 for the numbers.
     */
    private static void restoreSession(Bundle bundle) {
        if (bundle != null) {
            sessionDe = bundle.getString("de");
            sessionCreateTime = bundle.getLong("citime");
            sessionSeq = bundle.getInt("session_seq");
            sessionUpdateTime = bundle.getLong("sid_update_time");
            buildSessionId();
        }
    }

    private static void registerObserver(final Context context) {
        if (sessionObserver != null) {
            return;
        }
        if (org.velreren.android.pingback.internal.utils.AppUtils.isMainProcess(context)) {
            return;
        }
        // This lock is a different class from the one ensureSession uses, so it serializes
        // observer registration only.
        synchronized (org.velreren.android.pingback.device.DeviceInfo2.class) {
            if (sessionObserver != null) {
                return;
            }
            sessionObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    // Forwards to the Uri variant, so both callback forms re-read the session.
                    onChange(selfChange, null);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // Runs on the main looper and re-queries the whole session; the Uri that
                    // changed is not used.
                    Bundle session = org.velreren.android.pingback.internal.global.GlobalSessionSync.querySession(context);
                    restoreSession(session);
                }
            };
            try {
                context.getContentResolver().registerContentObserver(GlobalVariableProvider.getContentUri(context), false, sessionObserver);
            } catch (SecurityException e) {
                // If logging is enabled the exception propagates. Otherwise it is only logged, and
                // since sessionObserver stays set, registration is not retried.
                if (org.velreren.android.pingback.internal.log.PingbackLog.isEnabled()) {
                    throw e;
                } else {
                    org.velreren.android.pingback.internal.log.PingbackLog.error("AMB_PING_SessionManager", e);
                }
            }
        }
    }
}
