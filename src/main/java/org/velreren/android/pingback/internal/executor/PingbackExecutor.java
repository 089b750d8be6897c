/*
 * Builds ThreadPoolExecutor pools from a Builder, each with a bounded LinkedBlockingQueue and
 * named threads from its own factory, and logs the queue size on every execute. The Builder's
 * thread name serves both as the thread-name prefix and as the log tag. Its allowCoreTimeout flag
 * decides both core-thread timeout and thread priority.
 */
package org.velreren.android.pingback.internal.executor;

import android.text.TextUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.velreren.android.pingback.internal.log.PingbackLog;

class PingbackExecutor extends ThreadPoolExecutor {
    private BlockingQueue<Runnable> queue;
    private String name;

    PingbackExecutor(Builder builder) {
        // The builder's allowCoreTimeout flag also reaches the factory as its priority flag. The
        // rejected handler must be non-null, queueCapacity above zero and maxPoolSize at least
        // corePoolSize, or this constructor throws.
        super(builder.corePoolSize, builder.maxPoolSize, builder.keepAliveTime, builder.keepAliveUnit,
                new LinkedBlockingQueue<Runnable>(builder.queueCapacity),
                new PbThreadFactory(builder.threadName, builder.allowCoreTimeout), builder.rejectedHandler);

        // A pool with no core threads also gets core timeout. ThreadPoolExecutor then needs
        // keepAliveTime above zero, or allowCoreThreadTimeOut throws IllegalArgumentException.
        if (builder.corePoolSize == 0 || builder.allowCoreTimeout) {
            allowCoreThreadTimeOut(true);
        }

        name = builder.threadName;
        // Kept only so execute can read the backlog for its log line.
        queue = getQueue();
    }

    @Override
    public void execute(Runnable command) {
        // The size is read before the command is queued, so it does not count this command.
        PingbackLog.debug("PingbackManager.ExecutorImpl", name, " Queue size: ", queue.size());
        // Threads start up to the core size first, then tasks queue, and extra threads up to the
        // max start only when the queue is full. For example, with core 4, max 6 and capacity
        // 3000, a fifth thread starts only after 3000 tasks wait.
        super.execute(command);
    }

    private static class PbThreadFactory implements ThreadFactory {
        /**
         * Guarded by the synchronized newThread, so concurrent creations never share a number.
         */
        private int threadCount = 0;
        private String namePrefix = "PbThread-";
        private boolean highPriority;

        PbThreadFactory(String namePrefix, boolean highPriority) {
            if (!TextUtils.isEmpty(namePrefix)) {
                this.namePrefix = namePrefix;
            }
            this.highPriority = highPriority;
        }

        @Override
        public synchronized Thread newThread(Runnable r) {
            // A name is the prefix, a hyphen and a counter from zero, e.g. PbSender-0, PbSender-1.
            Thread thread = new Thread(null, r, namePrefix + "-" + threadCount);
            threadCount++;
            // Only a factory flagged high priority gives normal priority; threads of every other
            // pool run at minimum priority.
            thread.setPriority(highPriority ? Thread.NORM_PRIORITY : Thread.MIN_PRIORITY);
            return thread;
        }
    }

    /**
     * The defaults describe one thread, a 30-second keep-alive and 1000 queue slots.
     * rejectedHandler has no default, so setRejectedHandler must be called before construction.
     */
    static class Builder {
        private int corePoolSize = 1;
        private int maxPoolSize = 1;
        private int keepAliveTime = 30;
        private TimeUnit keepAliveUnit = TimeUnit.SECONDS;
        private int queueCapacity = 1000;
        private boolean allowCoreTimeout = false;
        private String threadName = "Pingback";
        private RejectedExecutionHandler rejectedHandler = null;

        Builder setCorePoolSize(int corePoolSize) {
            this.corePoolSize = corePoolSize;
            return this;
        }


        Builder setMaxPoolSize(int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
            return this;
        }

        Builder setKeepAlive(int keepAliveTime, TimeUnit keepAliveUnit) {
            this.keepAliveTime = keepAliveTime;
            this.keepAliveUnit = keepAliveUnit;
            return this;
        }

        Builder setQueueCapacity(int queueCapacity) {
            this.queueCapacity = queueCapacity;
            return this;
        }

        Builder setRejectedHandler(RejectedExecutionHandler rejectedHandler) {
            this.rejectedHandler = rejectedHandler;
            return this;
        }

        Builder setThreadName(String threadName) {
            this.threadName = threadName;
            return this;
        }

        Builder setAllowCoreTimeout(boolean allowCoreTimeout) {
            this.allowCoreTimeout = allowCoreTimeout;
            return this;
        }
    }
}
