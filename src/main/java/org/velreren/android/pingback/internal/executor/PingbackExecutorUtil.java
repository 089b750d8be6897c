package org.velreren.android.pingback.internal.executor;

import java.util.List;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackDedup;
import org.velreren.android.pingback.PingbackManager;
import org.velreren.android.pingback.internal.PingbackMonitor;
import org.velreren.android.pingback.internal.db.PingbackSaveCallback;
import org.velreren.android.pingback.internal.db.PingbackStore;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.sender.PingbackSendCallback;
import org.velreren.android.pingback.internal.sender.RequestFactory;

/**
 * Static entry points that route work to the shared pools of PingbackExecutorFactory.
 */
public class PingbackExecutorUtil {

    public static void setDatabase(PingbackStore database) {
        PingbackExecutorFactory.setDatabase(database);
    }

    public static void setFallbackDatabase(PingbackStore fallbackDatabase) {
        PingbackExecutorFactory.setFallbackDatabase(fallbackDatabase);
    }


    /**
     * Schedule a normal priority task that will be pushed into the scheduler pool
     *
     * @param run runnable, sender chain
     */
    public static void executeSend(Runnable run) {
        executeWithPriority(run, false);
    }

    /**
     * Schedule task with priority
     *
     * @param run  runnable, sender chain
     * @param high if true, uses the high priority Executor, otherwise the scheduler Executor
     *             see <code>PingbackExecutorFactory.highPoolConfig()</code> for more info
     */
    public static void executeWithPriority(Runnable run, boolean high) {
        if (high) {
            PingbackExecutorFactory.highExecutor().execute(run);
        } else {
            PingbackExecutorFactory.schedulerExecutor().execute(run);
        }
    }

    /**
     * Schedule task in process executor
     *
     * @param run data process runnable
     */
    public static void executeProcess(Runnable run) {
        PingbackExecutorFactory.processExecutor().execute(run);
    }

    /**
     * Schedule miscellaneous task
     *
     * @param run runnable
     */
    public static void executeMisc(Runnable run) {
        PingbackExecutorFactory.miscExecutor().execute(run);
    }

    /**
     * Sends a list of pingbacks
     *
     * @param pingbacks     pingbacks
     * @param sendCallback  send callback
     */
    public static void sendPingbacks(final List<Pingback> pingbacks, final PingbackSendCallback sendCallback) {
        // Null or empty input does nothing, and sendCallback is never called.
        if (pingbacks == null || pingbacks.isEmpty()) return;
        // Wrapped in PingbackTask so the sender pool's reject handler can recover the list and
        // save it instead of losing it.
        PingbackExecutorFactory.senderExecutor().execute(new PingbackTask(pingbacks) {
            @Override
            public void run() {
                PingbackMonitor.getInstance().addAll(pingbacks);
                int size = pingbacks.size();
                // The same timestamp is written to the start and done logs so the two lines can be
                // paired.
                long currentTimeMillis = System.currentTimeMillis();
                if (PingbackLog.isEnabled()) {
                    PingbackLog.verbose("PingbackManager.PingbackExecutorUtil", "[senderExecutor][", currentTimeMillis,
                            "] Start sending pingbacks count: ", size);
                }

                // A single pingback that is already recorded as sent is skipped, otherwise it is recorded
                if (size == 1 &&
                        PingbackManager.getExistingInstance() != null &&
                        PingbackManager.getExistingInstance().getDedupRecords() != null &&
                        PingbackDedup.isOptimized(pingbacks.get(0))) {
                    // A duplicate returns before sendAll, so sendCallback is not called for it.
                    // Lists of more than one pingback never go through this check.
                    if (PingbackDedup.isDuplicate(PingbackManager.getExistingInstance().getDedupRecords(), pingbacks.get(0))) {
                        return;
                    }
                    // Recorded before sendAll, so it counts as sent whatever the send outcome is.
                    PingbackDedup.record(PingbackManager.getExistingInstance().getDedupRecords(), pingbacks.get(0));
                }

                RequestFactory.sendAll(pingbacks, sendCallback);
                if (PingbackLog.isEnabled()) {
                    PingbackLog.verbose("PingbackManager.PingbackExecutorUtil", "[senderExecutor][", currentTimeMillis,
                            "] Done sending pingbacks count: ", size);
                }
            }
        });
    }

    /**
     * Save pingback into database
     *
     * @param pingback pingback
     * @param store    database
     */
    public static void savePingback(final Pingback pingback, final PingbackStore store) {
        // Null store or pingback is ignored silently; no task is queued.
        if (store == null || pingback == null) {
            return;
        }
        PingbackExecutorFactory.dbExecutor().execute(new PingbackTask(pingback) {
            @Override
            public void run() {
                int result = store.insertAll(pingbacks);
                // Each pingback is recycled after insertAll whatever it returned, so callers must
                // not use it after passing it here.
                for (Pingback pb : pingbacks) {
                    pb.recycle();
                }
                PingbackLog.verbose("PingbackManager.PingbackExecutorUtil", "[databaseExecutor] Saved pingback count ", String.valueOf(result));
            }
        });
    }

    /**
     * Save a batch of pingbacks into database
     *
     * @param pingbacks        pingbacks
     * @param store            db store
     * @param saveBatchCallback the callback that monitor insert result with pingbacks
     */
    public static void savePingbacks(final List<Pingback> pingbacks, final PingbackStore store,
                                     final PingbackSaveCallback saveBatchCallback) {
        // This failure callback runs on the caller's thread, and pingbacks may be null in it.
        // Non-empty input gets its callback later on a db thread.
        if (store == null || pingbacks == null || pingbacks.isEmpty()) {
            if (saveBatchCallback != null) {
                saveBatchCallback.onSaveFailed(pingbacks, "null datasource or null pingbacks");
            }
            return;
        }

        PingbackExecutorFactory.dbExecutor().execute(new PingbackTask(pingbacks) {
            @Override
            public void run() {
                int result = store.insertAll(pingbacks);
                // Zero or less counts as failure. Any positive count, even if smaller than the
                // list, reports the whole list as saved. Unlike savePingback, nothing is recycled
                // here.
                if (result <= 0) {
                    if (saveBatchCallback != null) {
                        saveBatchCallback.onSaveFailed(pingbacks, "save failed");
                    }
                } else {
                    if (saveBatchCallback != null) {
                        saveBatchCallback.onSaved(pingbacks);
                    }
                }
                PingbackLog.verbose("PingbackManager.PingbackExecutorUtil", "[databaseExecutor] Saved pingback count ", String.valueOf(result));
            }
        });
    }

}
