/*
 * Holds the timeouts and retry count of one request, seeded from RetryPolicyManager's defaults
 * when it is constructed. The caller passes each failure to retry, then reads the one-shot flags
 * it set to shape the next attempt. Those flags are cleared at the start of every retry call, but
 * the HTTP DNS switch stays on once set. isDefault tells whether the shared client still fits; any
 * retry or timeout setter ends that.
 */
package org.velreren.network.client;

import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.velreren.b.error.RequestException;
import org.velreren.network.retry.RetryPolicyManager;

/**
 * Timeouts and retries of one request. Each failed attempt is passed to {@link #retry}, which
 * either throws (no retry left) or chooses how the next attempt differs: with the bundled
 * certificates after the first SSL error; with a host resolved by the system after an unknown
 * host, then through HTTP DNS. A retry keeps the request's scheme: it never falls back to http.
 */
public class RetryPolicy {
    private int connectTimeout;
    private int readTimeout;
    private int writeTimeout;
    private int maxRetries;
    private int currentRetryCount = 0;
    /**
     * Fixed at 1, so each retry doubles the connect timeout.
     */
    private final float backoffMultiplier;
    private final int retryCountDelay;
    private boolean retryEnabled = true;
    private boolean timeoutsChanged = false;
    private int attemptCount = 0;

    private boolean certificateRetry = false;
    private boolean httpFallback = false;
    private boolean timeoutHttpRetry = false;
    private boolean systemDnsRetry = false;
    /**
     * Once a second unknown-host failure turns this on, it stays on for every later attempt.
     */
    private boolean httpDnsEnabled = false;
    private int sslFailures = 0;
    private int dnsFailures = 0;

    public RetryPolicy() {
        RetryPolicyManager defaults = RetryPolicyManager.getInstance();
        connectTimeout = defaults.getTimeoutMs();
        readTimeout = defaults.getTimeoutMs();
        writeTimeout = defaults.getTimeoutMs();
        maxRetries = defaults.getRetryTimes();
        retryCountDelay = defaults.getRetryDelay();
        backoffMultiplier = 1f;
    }

    /**
     * True while the shared client fits this request: no retry yet and the default timeouts.
     */
    public boolean isDefault() {
        // Any timeout setter makes this false for good, even one that sets the default value
        // again.
        return currentRetryCount == 0 && !timeoutsChanged;
    }

    public void retry(RequestException error) throws RequestException {
        currentRetryCount++;
        // The timeout grows before the limit check, so it also grows on the call that throws. With
        // the default 10,000 ms it is 20,000 after the first retry and 40,000 after the second.
        // Read and write timeouts do not grow.
        connectTimeout += (int) (connectTimeout * backoffMultiplier);
        // The count is tested after the increment. With maxRetries 1 the first failure is retried
        // and the second is rethrown; with 0 the first failure is rethrown.
        if (!retryEnabled || currentRetryCount > maxRetries) {
            throw error;
        }
        // The flags describe only the next attempt, so each call clears them before it looks at
        // the new cause.
        certificateRetry = false;
        httpFallback = false;
        timeoutHttpRetry = false;
        systemDnsRetry = false;
        // Only the direct cause is inspected. Any cause other than these two retries with no flag
        // set.
        Throwable cause = error.getCause();
        if (cause instanceof SSLException) {
            sslFailures++;
            // Only the first SSL failure switches to the bundled certificates; a later SSL failure
            // retries with no change.
            if (sslFailures == 1) {
                certificateRetry = true;
            }
        } else if (cause instanceof UnknownHostException) {
            dnsFailures++;
            // The first unknown host retries with the system resolver. Every later one turns on
            // HTTP DNS and raises attemptCount.
            if (dnsFailures == 1) {
                systemDnsRetry = true;
            } else {
                httpDnsEnabled = true;
                attemptCount++;
            }
        }
    }

    public boolean isRetry() {
        return currentRetryCount > 0;
    }

    public boolean isExhausted() {
        // True once the last allowed retry has begun, which makes the current attempt the final
        // one.
        return currentRetryCount >= maxRetries;
    }

    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    public int getCurrentTimeout() {
        return connectTimeout;
    }

    public float getBackoffMultiplier() {
        return backoffMultiplier;
    }

    public int getRetryCountDelay() {
        return retryCountDelay;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        timeoutsChanged = true;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        timeoutsChanged = true;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
        timeoutsChanged = true;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public boolean isHttpDnsEnabled() {
        return httpDnsEnabled;
    }

    public boolean shouldRetryWithCertificate() {
        return certificateRetry;
    }

    public boolean shouldFallbackToHttp() {
        return httpFallback;
    }

    public boolean shouldRetryTimeoutWithHttp() {
        return timeoutHttpRetry;
    }

    public boolean shouldRetryWithSystemDns() {
        return systemDnsRetry;
    }
}
