/*
 * Builds thread pools whose threads carry a readable name and log uncaught exceptions, and keeps
 * one shared pool for core work that is created on first use. getCoreExecutor is synchronized, so
 * concurrent first callers get the same instance.
 */
package com.huawei.hms.nearby;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorsUtil {
    public static ExecutorService coreExecutor;

    public static ExecutorService createNamedPool(int size, int maxSize, String namePrefix) {
        return createPool(size, maxSize, new NamedThreadFactory(namePrefix));
    }

    public static ExecutorService createPool(int size, int maxSize, ThreadFactory factory) {
        // Core and maximum size are both maxSize and the queue is unbounded, so at most maxSize
        // threads run and extra tasks wait; allowCoreThreadTimeOut lets idle threads end after 60
        // seconds.
        ExecutorService executor = new ThreadPoolExecutor(maxSize, maxSize, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue(), factory);
        ((ThreadPoolExecutor)executor).allowCoreThreadTimeOut(true);
        return executor;
    }

    public static synchronized ExecutorService getCoreExecutor() {
        if (coreExecutor == null) {
            // Threads are named Nearby-Sdk-Core-1, -2 and so on, with at most three running at
            // once.
            coreExecutor = createNamedPool(1, 3, "Nearby-Sdk-Core");
        }
        return coreExecutor;
    }

    public static class NamedThreadFactory implements ThreadFactory {
        private static final String TAG = "ExecutorsUtil";

        public final String namePrefix;

        public final AtomicInteger threadNumber = new AtomicInteger(1);

        public NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, this.namePrefix + "-" + this.threadNumber.getAndIncrement());
            // The handler only logs, so an exception that escapes a task ends that thread with a
            // warning instead of reaching the default handler.
            t.setUncaughtExceptionHandler((worker, e) -> NearbyLog.warn(TAG, t.getName() + " UncaughtException, " + e.getMessage()));
            return t;
        }
    }
}
