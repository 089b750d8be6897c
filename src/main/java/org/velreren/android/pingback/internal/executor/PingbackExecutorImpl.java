/*
 * Runs pingback work on a ThreadPoolExecutor built from a PingbackExecutorConfig. With default
 * settings, that executor has one low-priority thread fed by a bounded queue of 1000 tasks. The
 * config is a fluent builder that the constructor reads once. execute logs the current queue
 * length and then hands the task to the standard pool, which calls the configured rejection
 * handler once the queue is full. The nested factory names each thread and sets its priority.
 */
package org.velreren.android.pingback.internal.executor;

import android.text.TextUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.velreren.android.pingback.internal.logger.PingbackLog;

class PingbackExecutorImpl extends ThreadPoolExecutor {
    private static final String TAG = "PingbackManager.ExecutorImpl";

    /**
     * The same queue object passed to super, kept so execute can log its size.
     */
    private BlockingQueue<Runnable> mInternalQueue;
    private String mName;

    PingbackExecutorImpl(final PingbackExecutorConfig executorConfig) {
        super(
                executorConfig.corePoolSize,
                executorConfig.maxPoolSize,
                executorConfig.aliveTime,
                executorConfig.aliveTimeUnit,
                new LinkedBlockingQueue<Runnable>(executorConfig.maxinumQueueSize),
                new PingbackThreadFactory(executorConfig.namePrefix),
                executorConfig.rejectedExecutionHandler);
        mName = executorConfig.namePrefix;
        mInternalQueue = getQueue();
    }

    @Override
    public void execute(final Runnable command) {
        // The size is read before the command is enqueued, so it excludes this command.
        PingbackLog.d(TAG, mName, " Queue size: ", mInternalQueue.size());
        super.execute(command);
    }

    private static class PingbackThreadFactory implements ThreadFactory {
        private String mName =  "PbThread-";
        /**
         * Each factory keeps its own counter, so each executor numbers its threads from 0.
         */
        private int mThreadCounter = 0;

        PingbackThreadFactory(final String name) {
            if (!TextUtils.isEmpty(name)) {
                mName = name;
            }
        }

        @Override
        public Thread newThread(final Runnable r) {
            // With the default prefix this gives Pingback-0, then Pingback-1; the PbThread-
            // fallback is used only for a null or empty prefix.
            Thread thread = new Thread(null, r, mName + "-" + mThreadCounter);
            mThreadCounter += 1;
            // Minimum priority lets pingback threads yield to the app's own threads.
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }

    static class PingbackExecutorConfig {
        /**
         * The idle timeout applies only to threads above corePoolSize, and with the default sizes
         * of 1 and 1 there are none.
         */
        private int aliveTime = 30;
        private TimeUnit aliveTimeUnit = TimeUnit.SECONDS;
        private int corePoolSize = 1;
        private String namePrefix = "Pingback";
        private RejectedExecutionHandler rejectedExecutionHandler = null;
        private int maxPoolSize = 1;
        /**
         * Becomes the LinkedBlockingQueue capacity and must be positive, or the queue constructor
         * throws.
         */
        private int maxinumQueueSize = 1000;

        PingbackExecutorConfig alive(final int aliveTime, final TimeUnit aliveTimeUnit) {
            this.aliveTime = aliveTime;
            this.aliveTimeUnit = aliveTimeUnit;
            return this;
        }

        PingbackExecutorConfig corePoolSize(final int corePoolSize) {
            this.corePoolSize = corePoolSize;
            return this;
        }

        PingbackExecutorConfig maxPoolSize(final int size) {
            this.maxPoolSize = size;
            return this;
        }

        PingbackExecutorConfig maxinumQueueSize(final int maxinumQueueSize) {
            this.maxinumQueueSize = maxinumQueueSize;
            return this;
        }

        PingbackExecutorConfig namePrefix(final String namePrefix) {
            this.namePrefix = namePrefix;
            return this;
        }

        PingbackExecutorConfig rejectedExecutionHandler(RejectedExecutionHandler rejectedExecutionHandler) {
            this.rejectedExecutionHandler = rejectedExecutionHandler;
            return this;
        }
    }
}
