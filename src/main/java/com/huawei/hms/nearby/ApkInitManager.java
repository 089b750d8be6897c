/*
 * Keeps a heartbeat check against the install service running, and retries it with a growing delay
 * when it fails. startHeartbeat moves checkHeartbeat onto the core executor. A failure calls
 * scheduleRetry, which posts message 0 to a RetryHandler on the main looper, and that handler
 * calls startHeartbeat again. retryDelayMillis and lastRetryTime carry the backoff state from one
 * scheduleRetry call to the next.
 */
package com.huawei.hms.nearby;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.huawei.hms.support.common.ActivityMgr;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ApkInitManager {
    /**
     * Written once under the class lock in getInstance; volatile so a thread passing the unlocked
     * first check never sees a half-built manager.
     */
    public static volatile ApkInitManager instance;

    /**
     * Delay for the next retry; starts at 2000 ms and scheduleRetry doubles it up to 32000 ms.
     */
    public long retryDelayMillis = 2000;
    public long lastRetryTime;

    /**
     * Bound to the main looper, so retry messages are handled on the main thread.
     */
    public RetryHandler handler = new RetryHandler(this, Looper.getMainLooper());

    public static ApkInitManager getInstance() {
        if (instance == null) {
            synchronized (ApkInitManager.class) {
                if (instance == null) {
                    instance = new ApkInitManager();
                }
            }
        }
        return instance;
    }

    private void checkHeartbeat() {
        try {
            NearbyInstallClient client = new NearbyInstallClient(NearbyContextHolder.getContext());
            com.huawei.b.a.g<Integer> task = client.checkInstall();
            // Exceptions from this call are caught below and lead to a retry; a non-zero result is
            // handled by the branches that follow.
            Integer rst = com.huawei.b.a.j.a(task, 5, TimeUnit.SECONDS);
            if (rst.intValue() != 0) {
                // For 1212 the check is repeated with the current activity when one exists; the
                // task returned by that second call is not examined. Other non-zero codes take no
                // action.
                if (rst.intValue() == 1212) {
                    Activity activity = ActivityMgr.INST.getCurrentActivity();
                    if (activity != null) {
                        NearbyLog.debug("ApkInitManager", "update with current activity.");
                        new NearbyInstallClient(activity).checkInstall();
                    } else {
                        // Keeps at most one pending retry message, so repeated 1212 results while
                        // no activity is shown do not stack timers.
                        if (!handler.hasMessages(0)) {
                            scheduleRetry();
                        }
                        NearbyLog.debug("ApkInitManager", "cp has not any activity, just delay and reTry.");
                    }
                }
            } else {
                NearbyLog.debug("ApkInitManager", "hms core heart beat success.");
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            NearbyLog.debug("ApkInitManager", "hms core heart beat error, " + e.getMessage());
            // Unlike the 1212 path, an exception schedules a retry even if one is already pending.
            scheduleRetry();
        }
    }

    public final void scheduleRetry() {
        long now = SystemClock.uptimeMillis();
        // A gap longer than the 32000 ms cap since the previous call restarts the backoff at 2000
        // ms.
        if (now - lastRetryTime > 16 * 2000) {
            retryDelayMillis = 2000;
        }
        lastRetryTime = now;

        handler.sendEmptyMessageDelayed(0, retryDelayMillis);
        NearbyLog.debug("ApkInitManager", "retryAction delay " + retryDelayMillis);
        // Example with calls close together: the delays run 2000, 4000, 8000, 16000, 32000, and
        // stay at 32000 after that.
        retryDelayMillis = Math.min(retryDelayMillis * 2, 16 * 2000);
    }

    public void startHeartbeat() {
        // Runs checkHeartbeat on the core executor rather than on the caller's thread, which is
        // the main thread when RetryHandler calls it.
        ExecutorsUtil.getCoreExecutor().execute(() -> checkHeartbeat());
    }

    public static class RetryHandler extends Handler {
        /**
         * Held weakly so the handler does not keep the manager reachable; if the manager has been
         * collected, a delivered message does nothing.
         */
        public WeakReference<ApkInitManager> ownerRef;

        public RetryHandler(ApkInitManager owner, Looper looper) {
            super(looper);
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ApkInitManager owner = ownerRef.get();
            if (owner != null) {
                owner.startHeartbeat();
            }
        }
    }
}
