/*
 * Routes delayed work to a scheduler taken from the Cable configuration and offers main-thread
 * helpers. The scheduler is fetched lazily once, with double-checked locking on a volatile field,
 * and then kept, so later changes to the configured scheduler are not picked up. DefaultExecutor
 * is a ready-made scheduler backed by a single-thread ScheduledThreadPoolExecutor.
 */
package com.iqiyi.cable.util;

import android.os.Handler;
import android.os.Looper;

import com.iqiyi.cable.CableConfig;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils2 {
    private static volatile CableConfig.Scheduler executor = null;
    /**
     * Bound to the main looper at class load, so postToMainThread runs tasks on the main thread
     * whatever thread calls it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private static CableConfig.Scheduler getExecutor() {
        if (executor == null) {
            synchronized (ThreadUtils2.class) {
                if (executor == null) {
                    executor = CableConfig.getInstance().getScheduler();
                }
            }
        }

        return executor;
    }

    private ThreadUtils2() {
    }

    public static void postDelayed(Runnable r, String name, long delayMillis) {
        getExecutor().postDelayed(r, name, delayMillis);
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static void postToMainThread(Runnable r) {
        mainHandler.post(r);
    }

    public static class DefaultExecutor implements CableConfig.Scheduler {
        private final AtomicInteger threadCounter = new AtomicInteger(1);
        private final ScheduledThreadPoolExecutor scheduler =
                new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        // Threads are named ThreadUtils.Default#1, #2 and so on, numbered per
                        // executor instance.
                        return new Thread(r, "ThreadUtils.Default#" + threadCounter.getAndIncrement());
                    }
                }, new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        // Rejected tasks are logged and dropped without running.
                        CableLog.warn("ThreadPool", "rejectedExecution");
                    }
                });

        @Override
        public void postDelayed(Runnable runnable, String name, long delayMillis) {
            // The name argument is not used here; a zero or negative delay runs the task as soon
            // as the thread is free.
            scheduler.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
        }
    }
}
