/*
 * Lazily creates one shared thread pool and passes tasks to it; after shutdown, the next execute
 * builds a fresh pool.
 */
package com.iqiyi.a.lelink.common;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 共用线程池
 */
public class ThreadPoolManager {

    private static volatile ThreadPoolManager instance;
    private static ThreadPoolExecutor executor;

    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();

    private ThreadPoolManager() {
        // Four core threads over an unbounded queue, so the pool never grows past four threads and
        // long-running tasks such as socket clients can hold later tasks in the queue.
        executor =
                new ThreadPoolExecutor(4, 12, 600, TimeUnit.SECONDS,
                        taskQueue);
    }

    /**
     * Double-checked creation; the volatile field makes the built instance visible to other
     * threads.
     */
    public static ThreadPoolManager getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolManager.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                }
            }
        }
        return instance;
    }

    public synchronized void execute(Runnable run) {
        if (executor == null) {
            executor =
                    new ThreadPoolExecutor(4, 12, 600, TimeUnit.SECONDS,
                            taskQueue);
        }
        executor.execute(run);
    }

    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public synchronized boolean isShutdown() {
        // Reports true when no executor exists, as after shutdown.
        if (executor != null) return executor.isShutdown();
        return true;
    }

}
