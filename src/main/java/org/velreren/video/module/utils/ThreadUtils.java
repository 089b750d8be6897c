/*
 * Static facade that runs tasks on a replaceable IThreadPool, either at once or after a delay,
 * passing a tag along with each task. By default it uses DefaultThreadPool, one
 * ScheduledThreadPoolExecutor shared by every caller until setThreadPool installs another pool.
 */
package org.velreren.video.module.utils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public class ThreadUtils {
    private ThreadUtils() {
    }

    private static IThreadPool sThreadPool = new DefaultThreadPool();

    /**
     * Null is ignored, so sThreadPool always holds a pool.
     */
    public static void setThreadPool(IThreadPool threadPool) {
        if (threadPool != null) {
            sThreadPool = threadPool;
        }
    }

    public static void execute(@NonNull Runnable runnable, String tag) {
        sThreadPool.execute(runnable, tag);
    }

    public static void execute(@NonNull Runnable runnable, long delay, String tag) {
        sThreadPool.execute(runnable, delay, tag);
    }

    @Keep
    public interface IThreadPool {

        void execute(@NonNull Runnable runnable, String tag);

        void execute(@NonNull Runnable runnable, long delay, String tag);
    }

    @Keep
    public static class DefaultThreadPool implements IThreadPool {
        /**
         * Counter for thread names that starts at 1, so threads are named DefaultThreadPool#1,
         * DefaultThreadPool#2 and so on.
         */
        private final AtomicInteger index = new AtomicInteger(1);

        /**
         * With a core size of 0, no worker is started up front; ScheduledThreadPoolExecutor starts
         * one when a task is queued.
         */
        private final ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(
                0,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        return new Thread(runnable, "DefaultThreadPool#" + index.getAndIncrement());
                    }
                },
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        LogUtils.w("DefaultThreadPool", "rejectedExecution");
                    }
                }
        );

        @Override
        public void execute(@NonNull Runnable runnable, String tag) {
            // This pool does not use the tag.
            mExecutor.execute(runnable);
        }

        @Override
        public void execute(@NonNull Runnable runnable, long delay, String tag) {
            // The delay is in milliseconds; for example, 500 runs the task about half a second
            // later.
            mExecutor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        }
    }
}
