/*
 * The singleton builds both pools eagerly. Each pool makes daemon threads named after the pool
 * with a running number, such as NetworkParse#1, so idle pools neither keep the process alive nor
 * hold threads.
 */
package org.velreren.net.executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pools of the network library: one for parsing answers and background lookups, one that
 * runs requests in thread-pool mode.
 */
public class ExecutorManager {
    private static final ExecutorManager instance = new ExecutorManager();

    private final ThreadPoolExecutor executor = create("NetworkParse", 2, 4);
    private final ThreadPoolExecutor threadPoolExecutor = create("NetworkThreadPool", 4, 8);

    public static ExecutorManager getInstance() {
        return instance;
    }

    private static ThreadPoolExecutor create(final String name, int core, int max) {
        // Core and maximum size are both max, and the queue is unbounded. The pool therefore runs
        // up to max tasks at once (4 for parsing, 8 for thread-pool mode) and queues the rest
        // instead of rejecting them.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(max, max, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name + "#" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        // Lets even core threads end after 30 idle seconds.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }
}
