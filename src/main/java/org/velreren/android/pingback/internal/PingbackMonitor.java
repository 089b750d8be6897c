/*
 * Fans every PingbackQueue operation out to a fixed list of queues built once by
 * PingbackQueueFactory.createQueues(1), then to an optional fallback queue. Each call to a listed
 * queue is wrapped, so an exception is logged and reported under that queue's key and the loop
 * moves on to the next queue. The fallback queue's call is not wrapped, so its exceptions reach
 * the caller. One lazily created instance is shared through getInstance. clear acts only on its
 * first call, while the add, remove and update methods keep forwarding afterwards.
 */
package org.velreren.android.pingback.internal;

import java.util.Collections;
import java.util.List;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.exception.PingbackException;
import org.velreren.android.pingback.internal.utils.PingbackBizExceptionUtils;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.queue.PingbackQueue;
import org.velreren.android.pingback.internal.queue.PingbackQueueFactory;

public class PingbackMonitor implements PingbackQueue {

    /**
     * Optional extra queue. When it is non-null, it is called after the listed queues, and its
     * calls have no try/catch.
     */
    private static PingbackQueue fallbackMonitor;
    /**
     * Wrapped as unmodifiable, so the set of queues is fixed once the class has loaded.
     */
    private static final List<PingbackQueue> monitors = Collections.unmodifiableList(PingbackQueueFactory.createQueues(1));
    /**
     * Cached size that serves as the loop bound in every forwarding method.
     */
    private static final int monitorCount = monitors.size();

    /**
     * Marked volatile so that the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile PingbackMonitor instance;
    private boolean destroyed = false;

    public static PingbackMonitor getInstance() {
        // The unsynchronized check skips the lock once the instance exists. The second check
        // inside the lock stops two threads from both constructing one.
        if (instance == null) {
            synchronized (PingbackMonitor.class) {
                if (instance == null) {
                    instance = new PingbackMonitor();
                }
            }
        }
        return instance;
    }

    @Override
    public String getKey() {
        return "MainPingbackMonitor";
    }

    @Override
    public void clear() {
        // A repeated clear returns here without touching any queue.
        if (destroyed) {
            return;
        }
        destroyed = true;
        for (int i = 0; i < monitorCount; i++) {
            PingbackQueue monitor = monitors.get(i);
            try {
                // A failure in one queue does not stop the remaining queues from being cleared.
                monitor.clear();
            } catch (Exception e) {
                reportMonitorError(monitor, e);
            }
        }
        if (fallbackMonitor != null) {
            fallbackMonitor.clear();
        }
    }

    @Override
    public void add(Pingback pingback) {
        int count = monitorCount;
        for (int i = 0; i < count; i++) {
            PingbackQueue monitor = monitors.get(i);
            try {
                monitor.add(pingback);
            } catch (Exception e) {
                reportMonitorError(monitor, e);
            }
        }
        // The fallback runs after all listed queues and outside any try, so an exception here
        // propagates to the caller.
        if (fallbackMonitor != null) {
            fallbackMonitor.add(pingback);
        }
    }

    @Override
    public void addAll(List<Pingback> pingbacks) {
        int count = monitorCount;
        for (int i = 0; i < count; i++) {
            PingbackQueue monitor = monitors.get(i);
            try {
                monitor.addAll(pingbacks);
            } catch (Exception e) {
                reportMonitorError(monitor, e);
            }
        }
        if (fallbackMonitor != null) {
            fallbackMonitor.addAll(pingbacks);
        }
    }

    @Override
    public void addWithPriority(Pingback pingback, int priority) {
        int count = monitorCount;
        for (int i = 0; i < count; i++) {
            PingbackQueue monitor = monitors.get(i);
            try {
                monitor.addWithPriority(pingback, priority);
            } catch (Exception e) {
                reportMonitorError(monitor, e);
            }
        }
        if (fallbackMonitor != null) {
            fallbackMonitor.addWithPriority(pingback, priority);
        }
    }

    @Override
    public void removeAll(List<Pingback> pingbacks) {
        int count = monitorCount;
        for (int i = 0; i < count; i++) {
            PingbackQueue monitor = monitors.get(i);
            try {
                monitor.removeAll(pingbacks);
            } catch (Exception e) {
                reportMonitorError(monitor, e);
            }
        }
        if (fallbackMonitor != null) {
            fallbackMonitor.removeAll(pingbacks);
        }
    }

    @Override
    public void removeWithPriority(Pingback pingback, int priority) {
        int count = monitorCount;
        for (int i = 0; i < count; i++) {
            PingbackQueue monitor = monitors.get(i);
            try {
                monitor.removeWithPriority(pingback, priority);
            } catch (Exception e) {
                reportMonitorError(monitor, e);
            }
        }
        if (fallbackMonitor != null) {
            fallbackMonitor.removeWithPriority(pingback, priority);
        }
    }

    @Override
    public void updateAll(List<Pingback> pingbacks) {
        int count = monitorCount;
        for (int i = 0; i < count; i++) {
            PingbackQueue monitor = monitors.get(i);
            try {
                monitor.updateAll(pingbacks);
            } catch (Exception e) {
                reportMonitorError(monitor, e);
            }
        }
        if (fallbackMonitor != null) {
            fallbackMonitor.updateAll(pingbacks);
        }
    }

    @Override
    public void updateWithPriority(Pingback pingback, int priority) {
        int count = monitorCount;
        for (int i = 0; i < count; i++) {
            PingbackQueue monitor = monitors.get(i);
            try {
                monitor.updateWithPriority(pingback, priority);
            } catch (Exception e) {
                reportMonitorError(monitor, e);
            }
        }
        if (fallbackMonitor != null) {
            fallbackMonitor.updateWithPriority(pingback, priority);
        }
    }

    /**
     * Reports the failure to the error log, the debug log and PingbackBizExceptionUtils. The report key
     * is "PM_Monitor_exception_" plus the queue's key, so each queue's failures can be told apart.
     */
    private void reportMonitorError(PingbackQueue monitor, Exception e) {
        PingbackLog.logError("PingbackManager.PingbackMonitor", new PingbackException(e));
        PingbackLog.error("PingbackManager.PingbackMonitor", e);
        PingbackBizExceptionUtils.report("PM_Monitor_exception_" + monitor.getKey(), "", e, true);
    }
}
