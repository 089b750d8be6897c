/*
 * Holds the one executor shared by background work in this package. Its threads are daemon threads
 * named DeviceIdWorker, and it takes tasks from an unbounded queue. A thread lives only while
 * there is work, plus 30 idle seconds.
 */
package org.velreren.video.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Background pool of the device-id code (file writes, OAID and app-info collection).
 */
public final class ThreadUtils {
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DeviceIdWorker");
            // Daemon threads do not keep the JVM alive while tasks are still queued or running.
            thread.setDaemon(true);
            return thread;
        }
    });

    static {
        // Lets even the core thread end after 30 idle seconds, so an idle pool holds no thread and
        // the next task starts a fresh one.
        executor.allowCoreThreadTimeOut(true);
    }

    private ThreadUtils() {
    }

    public static ExecutorService getExecutor() {
        return executor;
    }
}
