/*
 * Lazily builds and caches one shared pool for each kind of pingback work: sending, send
 * scheduling, high-priority scheduling, database writes, preprocessing and miscellaneous tasks.
 * Each getter uses double-checked locking on the class, so a pool is created once, by whichever
 * caller first needs it. When a pool's queue is full, its handler takes the pingbacks of a
 * rejected PingbackTask and queues each one on the database pool through
 * PingbackExecutorUtil.savePingback, choosing the fallback store or the main store per pingback.
 * The database pool's own handler reports and logs the drop instead of saving.
 */
package org.velreren.android.pingback.internal.executor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.exception.PingbackException;
import org.velreren.android.pingback.device.PingbackListFilter;
import org.velreren.android.pingback.executor.ExecutorProvider;
import org.velreren.android.pingback.internal.db.PingbackStore;
import org.velreren.android.pingback.internal.utils.PingbackBizExceptionUtils;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.storage.MmkvPingbackStore;

class PingbackExecutorFactory {
    /**
     * These are volatile so that a getter's unlocked first null check sees either null or a fully
     * built pool.
     */
    private static volatile ThreadPoolExecutor senderExecutor;
    private static volatile ThreadPoolExecutor schedulerExecutor;
    private static volatile ThreadPoolExecutor highExecutor;
    private static volatile ThreadPoolExecutor dbExecutor;
    private static volatile ThreadPoolExecutor processExecutor;
    private static volatile Executor miscExecutor;
    private static ExecutorProvider executorProvider;
    private static PingbackStore databaseStore;
    /**
     * Volatile for the double-checked creation in fallbackStoreOrCreate; setFallbackDatabase can
     * replace it at any time.
     */
    private static volatile PingbackStore fallbackStore;

    /**
     * Minus one marks the count as not yet read. Every caller of initProcessorCount runs inside a
     * getter's synchronized block.
     */
    private static int processorCount = -1;

    /**
     * Must be set before any rejection happens, because savePingback returns without saving when
     * the store is null, so rejected pingbacks that are not on the custom list would be lost.
     */
    public static void setDatabase(PingbackStore database) {
        databaseStore = database;
    }

    public static void setFallbackDatabase(PingbackStore fallbackDatabase) {
        fallbackStore = fallbackDatabase;
    }

    private static PingbackStore fallbackStoreOrCreate() {
        // The volatile field is read once into a local, so the fast path costs a single read. The
        // second read inside the lock stops two threads from both creating a store.
        PingbackStore store = fallbackStore;
        if (store == null) {
            synchronized (PingbackExecutorFactory.class) {
                store = fallbackStore;
                if (store == null) {
                    // Runs only when a custom-list pingback is rejected and no fallback store was
                    // supplied.
                    store = new MmkvPingbackStore();
                    fallbackStore = store;
                }
            }
        }
        return store;
    }

    private PingbackExecutorFactory() {

    }

    // Sender executor, runs pingback sending tasks
    static ThreadPoolExecutor senderExecutor() {
        // The unlocked check is the fast path once the pool exists. The locked re-check keeps two
        // racing callers from building two pools, and every getter below follows the same pattern.
        if (senderExecutor == null) {
            synchronized (PingbackExecutorFactory.class) {
                if (senderExecutor == null) {
                    senderExecutor = new PingbackExecutor(senderPoolConfig());
                }
            }
        }
        return senderExecutor;
    }

    // Pingback send task scheduler, a single thread pool
    static ThreadPoolExecutor schedulerExecutor() {
        if (schedulerExecutor == null) {
            synchronized (PingbackExecutorFactory.class) {
                if (schedulerExecutor == null) {
                    schedulerExecutor = new PingbackExecutor(schedulerPoolConfig());
                }
            }
        }
        return schedulerExecutor;
    }

    /**
     * High priority executor, used by PingbackExecutorUtil instead of schedulerExecutor when high priority is
     * requested. It keeps no core thread and runs at most one thread.
     *
     * @return priority executor
     */
    static ThreadPoolExecutor highExecutor() {
        if (highExecutor == null) {
            synchronized (PingbackExecutorFactory.class) {
                if (highExecutor == null) {
                    highExecutor = new PingbackExecutor(highPoolConfig());
                }
            }
        }
        return highExecutor;
    }

    // Db executor, runs database tasks
    static ThreadPoolExecutor dbExecutor() {
        if (dbExecutor == null) {
            synchronized (PingbackExecutorFactory.class) {
                if (dbExecutor == null) {
                    dbExecutor = new PingbackExecutor(dbPoolConfig());
                }
            }
        }
        return dbExecutor;
    }

    // Misc Executor, uses the provider's executor if there is one
    static Executor miscExecutor() {
        if (miscExecutor == null) {
            synchronized (PingbackExecutorFactory.class) {
                if (miscExecutor == null) {
                    // The provider is consulted only on this first creation. A provider returning
                    // null leads to the built-in misc pool, and once miscExecutor is cached a
                    // later provider has no effect.
                    if (executorProvider != null) {
                        miscExecutor = executorProvider.getExecutor();
                    }
                    if (miscExecutor == null) {
                        miscExecutor = new PingbackExecutor(miscPoolConfig());
                    }
                }
            }
        }
        return miscExecutor;
    }

    /**
     * Process Executor, for pingback preprocessing tasks
     */
    static ThreadPoolExecutor processExecutor() {
        if (processExecutor == null) {
            synchronized (PingbackExecutorFactory.class) {
                if (processExecutor == null) {
                    processExecutor = new PingbackExecutor(processPoolConfig());
                }
            }
        }
        return processExecutor;
    }

    // Processor count clamped to [2, 4]
    private static void initProcessorCount() {
        if (processorCount <= 0) {
            // For example, 8 cores give 4, 1 core gives 2 and 3 cores stay 3.
            processorCount = Runtime.getRuntime().availableProcessors();
            if (processorCount < 2) {
                processorCount = 2;
            } else if (processorCount > 4) {
                processorCount = 4;
            }
        }
    }

    private static PingbackExecutor.Builder senderPoolConfig() {
        initProcessorCount();
        // With processorCount 4 this pool has 4 core and 6 max threads; the two extra threads
        // start only after 3000 tasks are queued.
        return new PingbackExecutor.Builder()
                .setCorePoolSize(processorCount)
                .setMaxPoolSize(processorCount + 2)
                .setKeepAlive(30, TimeUnit.SECONDS)
                .setThreadName("PbSender")
                .setQueueCapacity(3000)
                .setRejectedHandler(saveOnRejectHandler);
    }

    private static PingbackExecutor.Builder schedulerPoolConfig() {
        // Core equals max at one thread, so scheduled tasks run strictly one at a time in
        // submission order.
        return new PingbackExecutor.Builder()
                .setCorePoolSize(1)
                .setMaxPoolSize(1)
                .setKeepAlive(30, TimeUnit.SECONDS)
                .setThreadName("PbScheduler")
                .setQueueCapacity(3000)
                .setRejectedHandler(saveOnRejectHandler);
    }

    /**
     * High priority pool: no core thread, idle threads expire after 30s, at most one thread,
     * queue capacity 3000, threads at normal priority.
     *
     * @return priority executor config
     */
    private static PingbackExecutor.Builder highPoolConfig() {
        // With no core threads, ThreadPoolExecutor still starts a worker when a task is queued and
        // none is running. Tasks therefore run one at a time, and the worker exits after 30 idle
        // seconds.
        return new PingbackExecutor.Builder()
                .setCorePoolSize(0)
                .setMaxPoolSize(1)
                .setKeepAlive(30, TimeUnit.SECONDS)
                .setThreadName("PbHigh")
                .setAllowCoreTimeout(true)
                .setQueueCapacity(3000)
                .setRejectedHandler(saveOnRejectHandler);
    }

    private static PingbackExecutor.Builder miscPoolConfig() {
        // Built only when no provider executor is available. Core equals max, so at most two misc
        // tasks run at once.
        return new PingbackExecutor.Builder()
                .setCorePoolSize(2)
                .setMaxPoolSize(2)
                .setKeepAlive(30, TimeUnit.SECONDS)
                .setThreadName("PbMisc")
                .setQueueCapacity(3000)
                .setRejectedHandler(saveOnRejectHandler);
    }

    private static PingbackExecutor.Builder processPoolConfig() {
        initProcessorCount();
        // With processorCount 2 both sizes are 2 and the pool never grows; with 4 it can reach 4
        // threads once the queue is full.
        return new PingbackExecutor.Builder()
                .setCorePoolSize(2)
                .setMaxPoolSize(processorCount)
                .setKeepAlive(30, TimeUnit.SECONDS)
                .setQueueCapacity(3000)
                .setThreadName("PbProcess")
                .setRejectedHandler(saveOnRejectNoPreprocessHandler);
    }

    private static PingbackExecutor.Builder dbPoolConfig() {
        initProcessorCount();
        // Same sizing as the sender pool but with a larger queue, because each pingback saved on
        // rejection from the other pools becomes its own task here.
        return new PingbackExecutor.Builder()
                .setCorePoolSize(processorCount)
                .setMaxPoolSize(processorCount + 2)
                .setKeepAlive(30, TimeUnit.SECONDS)
                .setThreadName("PbDb")
                .setQueueCapacity(10000)
                .setRejectedHandler(new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        // Never thrown; it is only passed to the report and to the log.
                        RejectedExecutionException exception = new RejectedExecutionException();
                        String summary = "";
                        // Pingbacks rejected here are not saved, because savePingback would submit
                        // them to this same full pool. Only PingbackTasks are reported; other
                        // runnables are just logged.
                        if (r instanceof PingbackTask) {
                            // The summary is lt plus the list size. For the first pingback it then
                            // adds the t, ct, rpage and rseat params joined by |, the same url
                            // params joined by #, and @ with the url. A batch of 3 gives
                            // lt3|...#...@url, and a missing key appends the text null.
                            StringBuilder sb = new StringBuilder();
                            List<Pingback> pingbackList = ((PingbackTask) r).getPingbacks();
                            if (pingbackList != null) {
                                sb.append("lt");
                                sb.append(pingbackList.size());
                                if (pingbackList.size() > 0) {
                                    Pingback pb = pingbackList.get(0);
                                    if (pb != null) {
                                        Map<String, String> param = pb.getParams();
                                        if (param != null && !param.isEmpty()) {
                                            sb.append("|");
                                            sb.append(param.get("t"));
                                            sb.append("|");
                                            sb.append(param.get("ct"));
                                            sb.append("|");
                                            sb.append(param.get("rpage"));
                                            sb.append("|");
                                            sb.append(param.get("rseat"));
                                        }
                                        Map<String, String> urlParam = pb.getUrlParams();
                                        if (urlParam != null && !urlParam.isEmpty()) {
                                            sb.append("#");
                                            sb.append(urlParam.get("t"));
                                            sb.append("#");
                                            sb.append(urlParam.get("ct"));
                                            sb.append("#");
                                            sb.append(urlParam.get("rpage"));
                                            sb.append("#");
                                            sb.append(urlParam.get("rseat"));
                                        }
                                        sb.append("@");
                                        sb.append(pb.getUrl());
                                    }
                                }
                            }
                            summary = sb.toString();
                            PingbackBizExceptionUtils.report("PM_PingbackDropped", summary, exception, true);
                        }
                        PingbackLog.logError("PingbackManager.PingbackExecutorFactory", new PingbackException(summary, exception));
                    }
                });
    }

    /**
     * Static finals are set during class initialization, before any getter can build a config.
     * This handler serves the sender, scheduler, high and misc pools. It runs on the thread that
     * called execute and only queues save tasks, so the rejected runnable itself never runs and
     * its pingbacks are saved, not sent.
     */
    private static final RejectedExecutionHandler saveOnRejectHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            PingbackLog.verbose("PingbackManager.PingbackExecutorFactory", "Rejected: saving rejected pingbacks.");
            // Runnables that are not PingbackTasks are dropped after the log line, since there are
            // no pingbacks to recover from them.
            if (r instanceof PingbackTask) {
                List<Pingback> rejectedPbs = ((PingbackTask) r).getPingbacks();
                if (rejectedPbs == null || rejectedPbs.isEmpty()) {
                    return;
                }
                // Each pingback becomes a separate database task, so 50 rejected pingbacks queue
                // 50 single-item inserts.
                for (Pingback pb : rejectedPbs) {
                    // Custom-list pingbacks go to the fallback store, which is created on demand;
                    // all others go to databaseStore.
                    if (PingbackListFilter.isInCustomList(pb)) {

                        PingbackExecutorUtil.savePingback(pb, fallbackStoreOrCreate());
                    } else {
                        PingbackExecutorUtil.savePingback(pb, databaseStore);
                    }
                }
            }
        }
    };

    /**
     * Used only by the process pool. Apart from the applyParams step, it routes pingbacks just as
     * saveOnRejectHandler does.
     */
    private static final RejectedExecutionHandler saveOnRejectNoPreprocessHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            PingbackLog.verbose("PingbackManager.PingbackExecutorFactory", "Rejected: saving rejected pingbacks (without preprocess).");
            if (r instanceof PingbackTask) {
                List<Pingback> rejectedPbs = ((PingbackTask) r).getPingbacks();
                if (rejectedPbs == null || rejectedPbs.isEmpty()) {
                    return;
                }
                for (Pingback pb : rejectedPbs) {
                    // Unlike saveOnRejectHandler, applyParams() is called on each pingback before it is
                    // saved.
                    pb.applyParams();
                    if (PingbackListFilter.isInCustomList(pb)) {
                        PingbackExecutorUtil.savePingback(pb, fallbackStoreOrCreate());
                    } else {
                        PingbackExecutorUtil.savePingback(pb, databaseStore);
                    }
                }
            }
        }
    };
}
