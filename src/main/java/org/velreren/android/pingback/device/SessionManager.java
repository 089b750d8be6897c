package org.velreren.android.pingback.device;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.velreren.android.pingback.context.ContextHolder;
import org.velreren.android.pingback.internal.PingbackSettings;
import org.velreren.android.pingback.internal.global.GlobalSessionSync;
import org.velreren.android.pingback.internal.global.GlobalVariableProvider;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.utils.AppUtils;

/**
 * To manage session id for pingback
 */
public class SessionManager {

    private SessionManager() {

    }

    /**
     * session id:随机生成的字符串
     */
    private static String sessionId = "";

    /**
     * session 序号:session 超时后 session_seq+1
     */
    private static int sessionSeq = 0;

    /**
     * session 创建时间
     */
    private static long sessionCreateTime = -1;

    /**
     * sid 更新时间
     */
    private static long sidUpdateTime = -1;

    /**
     * session id 与 session seq 的组合
     */
    private static String sessionTag;

    /**
     * recordStartTime 记录的时间
     */
    private static long lastStartTime = 0;

    /**
     * recordStopTime 记录的时间
     */
    private static long lastStopTime = 0;

    /**
     * Non-null once the session data is initialized
     */
    private static volatile Object sessionInitialized = null;

    /**
     * Generate unique session Id for pingback.
     *
     * @return String
     */
    public static String getSessionId() {
        // Returns "" while no context is available, or when a restored bundle carried no id.
        ensureSessionInitialized();
        return sessionId == null ? "" : sessionId;
    }

    /**
     * Sync the value of session identifier
     */
    private static void updateSessionTag() {
        // For example, id "abc" with seq 2 gives "abc.2".
        sessionTag = sessionId + "." + sessionSeq;
    }

    /**
     * Append session seq to the tail of a string
     *
     * @param stringBuilder Target string
     */
    static String withSessionSeq(String value) {
        ensureSessionInitialized();
        return value + "." + sessionSeq;
    }

    static long getSessionCreateTime() {
        ensureSessionInitialized();
        return sessionCreateTime;
    }

    /**
     * To record the start time, used to check whether the session has timed out.
     */
    public static void recordStartTime() {
        // Only records the time. The timeout check runs on stop.
        lastStartTime = System.currentTimeMillis();
    }

    /**
     * Record the stop time and check whether the session has timed out.
     */
    public static void recordStopTime() {
        lastStopTime = System.currentTimeMillis();
        checkSessionTimeout();
    }

    /**
     * The volatile marker is checked twice, so calls after initialization return without locking.
     * Without a context nothing is marked. The next call retries, and the fields keep their
     * defaults ("" id, seq 0, times -1).
     */
    private static void ensureSessionInitialized() {
        if (sessionInitialized != null) {
            return;
        }

        Context context = ContextHolder.getContext();
        if (context == null) {
            return;
        }

        // The main process owns the session. It keeps an existing id, resets the seq to 0, and
        // stamps the create and sid update times with the same instant.
        if (AppUtils.isMainProcess(context)) {
            boolean fromXp = false;
            if (sessionInitialized == null) {
                synchronized (SessionManager.class) {
                    if (sessionInitialized == null) {
                        if (TextUtils.isEmpty(sessionId)) {
                            sessionId = DeviceInfo2.generateRandomId();
                        }
                        sessionCreateTime = System.currentTimeMillis();
                        sidUpdateTime = sessionCreateTime;
                        sessionSeq = 0;
                        sessionInitialized = new Object();
                        fromXp = true;
                    }
                }
            }

            // Only the thread that performed initialization notifies, and it does so outside the
            // lock.
            if (fromXp) {
                GlobalSessionSync.notifySessionChanged(context);
            }
            PingbackLog.info("PingbackManager.SessionManager", "Generated new session data, de: ", sessionId,
                    ", citime: ", sessionCreateTime,
                    ", session seq: ", sessionSeq);
        } else {
            // Registering before the first query means an update published in between still
            // triggers a re-read.
            registerSessionObserver(context);
            if (sessionInitialized == null) {
                synchronized (SessionManager.class) {
                    if (sessionInitialized == null) {
                        restoreSession(GlobalSessionSync.querySession(context));
                        sessionInitialized = new Object();
                    }
                }
            }
        }
    }

    /**
     * Get a snapshot of the session data.
     *
     * @return a session bundle
     */
    public static Bundle getSessionBundle() {
        ensureSessionInitialized();
        // Keys must match those read by restoreSession.
        Bundle bundle = new Bundle();
        bundle.putString("de", sessionId);
        bundle.putLong("citime", sessionCreateTime);
        bundle.putInt("session_seq", sessionSeq);
        bundle.putLong("sid_update_time", sidUpdateTime);
        return bundle;
    }

    /**
     * For Child Process to restore the session data.
     *
     * @param bundle Session data
     */
    private static void restoreSession(Bundle bundle) {
        // A null bundle leaves the current values untouched. Missing keys read as null or 0.
        if (bundle != null) {
            sessionId = bundle.getString("de");
            sessionCreateTime = bundle.getLong("citime");
            sessionSeq = bundle.getInt("session_seq");
            sidUpdateTime = bundle.getLong("sid_update_time");
            updateSessionTag();
        }
    }

    /**
     * <p>In the main process, check whether this session has timed out
     * and increase the session seq if so.</p>
     */
    private static void checkSessionTimeout() {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return;
        }

        // Only the main process advances the seq. Other processes pick it up through the observer.
        if (AppUtils.isMainProcess(context)) {
            // Span in milliseconds: a start at 1000 and a stop at 5000 gives 4000. With no
            // recorded start it is 0 and never counts as a switch.
            long timeSpan = (lastStartTime > 0) ? (lastStopTime - lastStartTime) : 0;
            boolean activitySwitch = lastStartTime > 0 && timeSpan > PingbackSettings.getSessionHotInterval();
            boolean sessionTooOld = System.currentTimeMillis() - sidUpdateTime > PingbackSettings.getSessionTotalInterval();
            // Either condition alone bumps the seq by one and notifies other processes.
            if (sessionTooOld || activitySwitch) {
                sessionSeq += 1;
                sidUpdateTime = System.currentTimeMillis();
                updateSessionTag();
                GlobalSessionSync.notifySessionChanged(context);
            }
        }
    }

    private static ContentObserver sessionObserver = null;

    private static void registerSessionObserver(final Context context) {
        // Main Process do not need to sync
        if (sessionObserver != null || AppUtils.isMainProcess(context)) {
            return;
        }

        synchronized (DeviceInfo2.class) {
            if (sessionObserver != null) {
                return;
            }
            // The main looper makes onChange run on the main thread. The field is assigned before
            // registration, so after a SecurityException it stays set and registration is not
            // retried.
            sessionObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    onChange(selfChange, null);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // Only sync the session data, do not trigger a new session
                    restoreSession(GlobalSessionSync.querySession(context));
                }
            };

            try {
                context.getContentResolver().registerContentObserver(GlobalVariableProvider.getContentUri(context),
                        false, sessionObserver);
            } catch (SecurityException e) {
                PingbackLog.logError("PingbackManager.SessionManager", e);
                PingbackLog.error("PingbackManager.SessionManager", e);
            }
        }
    }
}
