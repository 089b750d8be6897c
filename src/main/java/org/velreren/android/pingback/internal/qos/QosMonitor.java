/*
 * Receives the pingback queue's lifecycle callbacks and turns each into a pooled counter message
 * posted to a QosHandler on a dedicated background thread, where the counts accumulate in a
 * session. markActive records activity and starts the auto dump tick. After each tick, QosHandler
 * calls back into onDumpTick, which posts the next tick or stops once the queue has been idle too
 * long. dumpQos separately loads stored stats from the database on an executor and merges them by
 * category. It then reports them through QosReporter, or saves them back when no parameter
 * delegate is set. All counters change only on the handler thread, whichever thread calls in.
 */
package org.velreren.android.pingback.internal.qos;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackManager2;
import org.velreren.android.pingback.context.ContextHolder;
import org.velreren.android.pingback.internal.db.QosSQLiteDataSource;
import org.velreren.android.pingback.internal.executor.PingbackExecutorUtil;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.queue.PingbackQueue;
import org.velreren.android.pingback.internal.utils.AppUtils;
import org.velreren.android.pingback.device.PingbackFilter;

public final class QosMonitor implements PingbackQueue {
    private static volatile QosMonitor instance;
    /**
     * One handler for all QoS messages; message 1 is the auto dump tick and the other codes carry
     * counters or samples.
     */
    private static Handler handler;

    static {
        // Started once at class load and never stopped.
        HandlerThread handlerThread = new HandlerThread("pb-qos-handler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new QosHandler(handlerThread.getLooper());
    }

    /**
     * Double-checked locking; the volatile field keeps other threads from seeing a partly built
     * instance.
     */
    public static QosMonitor getInstance() {
        if (instance == null) {
            synchronized (QosMonitor.class) {
                if (instance == null) {
                    instance = new QosMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Milliseconds between auto dump ticks.
     */
    private long dumpDelay = 5000;
    /**
     * Idle time in milliseconds after which a tick stops the auto dump instead of posting the next
     * one.
     */
    private long maxIdle = 10 * 1000;

    private boolean enabled = true;
    /**
     * -1 means no activity has been recorded yet, which onDumpTick treats as active and keeps
     * ticking.
     */
    private long lastActive = -1L;
    /**
     * True while no tick chain has been started by markActive, so the next markActive starts one.
     */
    private boolean autoDumpPending = true;

    private QosMonitor() {
    }

    @Override
    public void clear() {
        if (!enabled) {
            return;
        }
        if (PingbackLog.isEnabled()) {
            PingbackLog.verbose("PingbackManager.QosMonitor", "Starting");
        }
        markActive();
        // Message 3 refreshes the current session if it already holds data.
        handler.sendMessage(handler.obtainMessage(3));
    }

    @Override
    public void add(Pingback pingback) {
        if (!enabled) {
            return;
        }
        markActive();
        // Only a non-null pingback is counted, and always as total (1) in the type-0 bucket rather
        // than per type.
        if (pingback != null) {
            // total
            sendEvent(0, 1, 1);
        }
        if (PingbackLog.isEnabled()) {
            PingbackLog.verbose("PingbackManager.QosMonitor", "Adding pingback ", pingback);
        }
    }

    @Override
    public void removeAll(List<Pingback> pingbacks) {
        if (!enabled) {
            return;
        }
        markActive();
        String pbString = "0";
        // A request success (13) is counted once per non-empty batch. Each pingback then adds a
        // success to its own type bucket, a delay record if it has a creation time, and its retry
        // count to retry.
        if (pingbacks != null && !pingbacks.isEmpty()) {
            // request succeeded
            sendEvent(0, 13, 1);
            pbString = buildUuidList(pingbacks);
            for (Pingback pb : pingbacks) {
                int type = QosSession.indexOf(pb);
                // success
                sendEvent(type, 4, 1);
                if (pb.getCreateTime() > 0) {
                    recordDelay(pb);
                }
                // Retries are added by their number, e.g. a pingback with a retry count of 3 adds
                // 3 to retry.
                int retryCount = pb.getRetryCount();
                if (retryCount > 0) {
                    if (PingbackLog.isEnabled()) {
                        PingbackLog.verbose("PingbackManager.QosMonitor",
                                "Update Retry when succeeded "
                                , pb.getUuidString(), " @ ", retryCount);
                    }
                    // retry
                    sendEvent(type, 5, retryCount);
                }
            }
        }
        if (PingbackLog.isEnabled()) {
            PingbackLog.verbose("PingbackManager.QosMonitor", "Pingback succeeded ", pbString);
        }
    }

    @Override
    public void updateAll(List<Pingback> pingbackList) {
        if (!enabled) {
            return;
        }
        markActive();
        String pbString = "0";
        // A request failure (14) is counted once per non-empty batch on type 0, not per pingback.
        if (pingbackList != null && !pingbackList.isEmpty()) {
            pbString = buildUuidList(pingbackList);
            // request failed
            sendEvent(0, 14, 1);
        }
        if (PingbackLog.isEnabled()) {
            PingbackLog.verbose("PingbackManager.QosMonitor", "Pingback fail ", pbString);
        }
    }

    /**
     * Counts one failure (6) in the pingback's type bucket; the type argument is only logged.
     */
    @Override
    public void removeWithPriority(Pingback pingback, int type) {
        if (!enabled) {
            return;
        }
        // fail
        sendEvent(QosSession.indexOf(pingback), 6, 1);
        if (PingbackLog.isEnabled()) {
            PingbackLog.verbose("PingbackManager.QosMonitor",
                    "Retrying ", pingback.getUuidString(), " @ ", type);
        }
    }

    /**
     * Adds the retries already spent, then one discard (7), which applyCount also adds to fail;
     * the priority argument is not used in counting.
     */
    @Override
    public void updateWithPriority(Pingback pingback, int priority) {
        if (!enabled) {
            return;
        }
        int type = QosSession.indexOf(pingback);
        int retryCount = pingback.getRetryCount();
        if (retryCount > 0) {
            // retry
            sendEvent(type, 5, retryCount);
            if (PingbackLog.isEnabled()) {
                PingbackLog.verbose("PingbackManager.QosMonitor",
                        "Update Retry when DISCARD ",
                        pingback.getUuidString(), " @ ", retryCount);
            }
        }
        // discard
        sendEvent(type, 7, 1);
        if (PingbackLog.isEnabled()) {
            PingbackLog.verbose("PingbackManager.QosMonitor",
                    "Discard pingback ", pingback.getUuidString());
        }
    }

    /**
     * Counts one send (8) per pingback in that pingback's own type bucket.
     */
    @Override
    public void addAll(List<Pingback> pingbackList) {
        if (!enabled) {
            return;
        }
        String pbString = "0";
        if (pingbackList != null && !pingbackList.isEmpty()) {
            pbString = buildUuidList(pingbackList);
            for (Pingback pb : pingbackList) {
                int type = QosSession.indexOf(pb);
                // send
                sendEvent(type, 8, 1);
            }
        }
        if (PingbackLog.isEnabled()) {
            PingbackLog.verbose("PingbackManager.QosMonitor", "Pingback beforeSend ", pbString);
        }
    }

    /**
     * Counts handled (9) plus exactly one of delay (3) or instant (2) per pingback, so for
     * pingbacks seen here handled equals delay plus instant.
     */
    @Override
    public void addWithPriority(Pingback pingback, int priority) {
        if (!enabled) {
            return;
        }
        markActive();
        // A null pingback still marks activity but counts nothing.
        if (pingback == null) {
            return;
        }
        int type = QosSession.indexOf(pingback);
        // handled
        sendEvent(type, 9, 1);
        if (pingback.isDelayed()) {
            sendEvent(type, 3, 1);
        } else {
            sendEvent(type, 2, 1);
        }
        if (PingbackLog.isEnabled()) {
            PingbackLog.verbose("PingbackManager.QosMonitor",
                    "Handling pingback [", priority, "]@thread-",
                    Thread.currentThread().getId(),
                    " ", pingback.getUuidString());
        }
    }

    /**
     * Both overloads count one request (10) per call, whatever the argument.
     */
    public void onRequest(List<Pingback> list) {
        if (!enabled) {
            return;
        }
        // request
        sendEvent(0, 10, 1);
    }

    public void onRequest(Pingback pingback) {
        if (!enabled) {
            return;
        }
        // request
        sendEvent(0, 10, 1);
    }

    /**
     * Posts message 4; the handler applies and recycles the sample only when count is positive.
     */
    public void sendSample(int count, int time, int size, int totalTime, int maxTime) {
        if (!enabled) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(4,
                QosHandler.CountSample.obtain(count, time, size, totalTime, maxTime)));
    }

    public void recordDelay(Pingback pingback) {
        if (!enabled) {
            return;
        }
        // Milliseconds from creation to now, e.g. a pingback created 1200 ms ago gives 1200.
        long duration = System.currentTimeMillis() - pingback.getCreateTime();
        long delayDuration = 0;
        // The full duration is also reported as delay only when both filter checks pass; otherwise
        // delay stays 0 and the handler counts just the elapsed time.
        if (PingbackFilter.isInvalidPingback(pingback) && PingbackFilter.isTypeTwenty(pingback)) {
            delayDuration = duration;
        }
        handler.sendMessage(handler.obtainMessage(6,
                QosHandler.TimeRecord.obtain(duration, delayDuration)));
    }

    /**
     * Message 2 with a pooled CountEvent; the handler adds count to the counter chosen by index in
     * the type's stats.
     */
    private void sendEvent(int type, int index, int count) {
        handler.sendMessage(handler.obtainMessage(2,
                QosHandler.CountEvent.obtain(type, index, count)));
    }

    public void updateRetry(int retry) {
        markActive();
        // Carried in arg1 instead of a pooled object; the handler keeps only the first positive
        // value per session as initCount.
        handler.sendMessage(handler.obtainMessage(5, retry, -1));
    }

    public void dumpQos() {
        if (!enabled) {
            return;
        }
        // Stops here unless AppUtils accepts the current process.
        if (!AppUtils.isProcessValid(ContextHolder.getContext())) {
            return;
        }
        // Database work runs on the misc executor, off the QoS handler thread.
        PingbackExecutorUtil.executeMisc(new Runnable() {
            @Override
            public void run() {
                QosSQLiteDataSource db = new QosSQLiteDataSource(ContextHolder.getContext());
                List<QosStats> allStatsCache = db.load();
                if (allStatsCache == null || allStatsCache.isEmpty()) {
                    return;
                }
                // Rows sharing a category are merged into one record, e.g. rows for A, A and B
                // yield two records; each loaded row is deleted as it is merged.
                Map<String, QosStats> statsMap = new HashMap<String, QosStats>(3);
                for (QosStats stats : allStatsCache) {
                    String key = stats.category;
                    QosStats merged = null;
                    if (!statsMap.containsKey(key)) {
                        merged = new QosStats();
                        merged.category = key;
                        statsMap.put(key, merged);
                    } else {
                        merged = statsMap.get(key);
                    }
                    if (merged != null) {
                        merged.merge(stats);
                    }
                    db.delete(stats);
                }
                if (statsMap.isEmpty()) return;
                // With no parameter delegate, the merged records are written back, leaving one row
                // per category for a later dump to load again.
                if (PingbackManager2.getDefaultParameterDelegate() == null) {
                    PingbackLog.warn("PingbackManager.QosMonitor",
                            "Qos Data not delivering");
                    for (Map.Entry<String, QosStats> entry : statsMap.entrySet()) {
                        QosStats stats = entry.getValue();
                        stats.computeAverages();
                        db.save(stats);
                    }
                } else {
                    for (Map.Entry<String, QosStats> entry : statsMap.entrySet()) {
                        QosStats stats = entry.getValue();
                        // Averages are computed on each merged record just before it is reported
                        // or saved.
                        stats.computeAverages();
                        QosReporter.report(stats);
                    }
                }
            }
        });
    }

    @Override
    public String getKey() {
        return "QosMonitor";
    }

    /**
     * Builds log text only: with logging off it returns a count, e.g. "total count - 3"; otherwise
     * it lists uuids, and deleteCharAt drops the trailing comma. Every caller passes a non-empty
     * list.
     */
    private String buildUuidList(List<Pingback> pingbacks) {
        if (!PingbackLog.isEnabled()) {
            return "total count - " + pingbacks.size();
        }
        StringBuilder sb = new StringBuilder(pingbacks.size());
        sb.append(", uuids: [");
        for (Pingback pb : pingbacks) {
            sb.append(pb.getUuidString()).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Runs on the handler thread after each tick. Idleness beyond maxIdle, e.g. 12000 ms since the
     * last activity against 10000, cancels ticks and marks a restart pending; otherwise the next
     * tick is posted dumpDelay later. Synchronized with markActive so a restart and a stop do not
     * interleave.
     */
    synchronized void onDumpTick() {
        if (lastActive != -1L
                && (System.currentTimeMillis() - lastActive) > maxIdle) {
            cancelAutoDump();
            autoDumpPending = true;
        } else {
            handler.sendEmptyMessageDelayed(1, dumpDelay);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Only the first call after a stop schedules a tick; later calls just update lastActive.
     */
    private synchronized void markActive() {
        lastActive = System.currentTimeMillis();
        if (autoDumpPending) {
            scheduleAutoDump();
            autoDumpPending = false;
        }
    }

    private void scheduleAutoDump() {
        // hasMessages keeps a second tick chain from being queued while one tick is already
        // pending.
        if (handler.hasMessages(1)) {
            PingbackLog.verbose("PingbackManager.QosMonitor",
                    "Auto dump is started");
        } else {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, dumpDelay);
            PingbackLog.verbose("PingbackManager.QosMonitor",
                    "Scheduling auto dump ");
        }
    }

    /**
     * Drops any queued tick and lets the next markActive start a fresh chain.
     */
    public synchronized void cancelAutoDump() {
        autoDumpPending = true;
        handler.removeMessages(1);
        PingbackLog.verbose("PingbackManager.QosMonitor",
                "Auto dump is canceled");
    }
}
