/*
 * Process-wide defaults that each new RetryPolicy reads when it is constructed, so configure
 * affects only policies made after it. The fields are volatile, so values written on one thread
 * are seen by the others.
 */
package org.velreren.network.retry;

/**
 * Defaults for new retry policies, set once from HttpManager's builder.
 */
public class RetryPolicyManager {
    private static final RetryPolicyManager instance = new RetryPolicyManager();

    private volatile int retryTimes = 1;
    private volatile int retryDelay = 0;
    private volatile int threadCount = 4;
    private volatile int timeoutMs = 10 * 1000;
    private volatile boolean threadPoolMode = false;

    public static RetryPolicyManager getInstance() {
        return instance;
    }

    /**
     * @param connectTimeout seconds
     */
    public void configure(int retryTimes, int retryDelay, int threadCount, int connectTimeout, boolean threadPoolMode) {
        this.retryTimes = retryTimes;
        this.retryDelay = retryDelay;
        this.threadCount = threadCount;
        // A timeout of 0 or less keeps the current value, which is 10 seconds unless set earlier.
        // Example: 15 becomes 15,000 ms.
        if (connectTimeout > 0) {
            this.timeoutMs = connectTimeout * 1000;
        }
        this.threadPoolMode = threadPoolMode;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public boolean isThreadPoolMode() {
        return threadPoolMode;
    }
}
