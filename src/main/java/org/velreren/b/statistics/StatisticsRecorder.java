/*
 * Collects timings, sizes and flags for one request into a single RequestStatistics, created in
 * the constructor and handed to the CompletionListener. Per-attempt setters and
 * recordAttemptStart/End act on the latest entry, so addAttempt must come first for each attempt.
 * recordResponse and recordError end recording: they fill host, end time, cancel flag and network
 * status, then notify the listener. Listeners that also implement AttemptListener hear each
 * attempt's start and end. The same stats object is passed on every notification, so a listener
 * holding it sees any later writes.
 */
package org.velreren.b.statistics;

import android.os.SystemClock;

import org.velreren.network.NetworkChangeReceiver;
import org.velreren.network.Request;
import org.velreren.b.dns.stats.HttpStatistics;
import org.velreren.network.util.HeaderUtils;

/**
 * Records one request's timings into a single RequestStatistics. Except for setPriority, every
 * setter and mark does nothing when recording is disabled or isStatisticsIgnored() is true.
 */
public class StatisticsRecorder {

    /**
     * Consulted on every call for isStatisticsIgnored, and read for URL and cancel state at
     * completion.
     */
    private Request request;
    private RequestStatistics stats;
    /**
     * May be null; then completion is never reported and notifyCallback leaves completed
     * untouched.
     */
    private CompletionListener callback;
    /**
     * Fixed at construction. When false, only setPriority and the completion notice from
     * recordResponse or recordError still act.
     */
    private boolean enabled = false;

    /**
     * Creates the statistics object up front, so every setter has a target even before start()
     * runs.
     */
    public StatisticsRecorder(Request request, CompletionListener callback, boolean enabled) {
        this.request = request;
        this.callback = callback;
        stats = new RequestStatistics();
        this.enabled = enabled;
    }

    /**
     * Also stamps both start times, overwriting any set earlier by start().
     */
    public void recordRequestSize(long requestSize) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.startWallClock = System.currentTimeMillis();
        stats.startElapsed = SystemClock.elapsedRealtime();
        stats.requestSize = requestSize;
    }

    /**
     * Unlike the other methods, this still notifies the callback when recording is disabled, with
     * only the host filled in. Only isStatisticsIgnored() suppresses it.
     */
    public void recordResponse() {
        if(this.request.isStatisticsIgnored()) {
            return;
        }

        // Host is filled before the enabled check, so a listener gets it even when recording is
        // off. It also replaces any value given to setHost.
        stats.host = HeaderUtils.getHost(request.getUrl());
        if (!enabled) {
            notifyCallback();
            return ;
        }
        stats.endElapsed = SystemClock.elapsedRealtime();
        // Cancel state is read at this moment, so a cancel after this call is not reflected.
        stats.canceledFlag = this.request.isCanceled() ? 1 : 0;
        // The network status name comes from the shared NetworkChangeReceiver at completion time,
        // not from when the request started.
        stats.networkStatus = NetworkChangeReceiver.getInstance().getStatusName();
        notifyCallback();
    }

    /**
     * Follows the same path as recordResponse, including notifying the listener when recording is
     * disabled, but also stores the exception. Every call notifies the listener, as recordResponse
     * does.
     */
    public void recordError(Exception e) {
        if(this.request.isStatisticsIgnored()) {
            return;
        }

        stats.host = HeaderUtils.getHost(request.getUrl());
        if (!enabled) {
            notifyCallback();
            return ;
        }
        stats.endElapsed = SystemClock.elapsedRealtime();
        stats.canceledFlag = this.request.isCanceled() ? 1 : 0;
        stats.exception = e;
        stats.networkStatus = NetworkChangeReceiver.getInstance().getStatusName();
        notifyCallback();
    }

    public void markRequestSent() {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        // Stamps use elapsedRealtime, so differences between them give millisecond durations that
        // clock changes don't distort.
        stats.requestSentTime = SystemClock.elapsedRealtime();
    }

    public void markFallback() {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.usedFallback = true;
    }

    public void markRetry() {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.retried = true;
    }

    public void markConnectStart() {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        // Paired with markConnectEnd; for example, connectEndTime 1200 minus connectStartTime 1150
        // gives a 50 ms connect.
        stats.connectStartTime = SystemClock.elapsedRealtime();
    }

    public void markConnectEnd() {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.connectEndTime = SystemClock.elapsedRealtime();
    }

    public void markDnsStart() {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.dnsStartTime = SystemClock.elapsedRealtime();
    }

    public void markDnsEnd() {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.dnsEndTime = SystemClock.elapsedRealtime();
    }

    public void markResponseStart() {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.responseStartTime = SystemClock.elapsedRealtime();
    }

    public void markResponseEnd() {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.responseEndTime = SystemClock.elapsedRealtime();
    }

    public void markLastEvent() {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        // lastEventTime is also written by recordFailure, so it holds whichever of the two ran
        // last.
        stats.lastEventTime = SystemClock.elapsedRealtime();
    }

    public void setErrorCode(int errorCode) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.errorCode = errorCode;
    }

    /**
     * Unlike recordError, this only stores the exception and stamps lastEventTime. It sets no
     * endElapsed and does not notify the listener, and a later call overwrites the exception.
     */
    public void recordFailure(Exception e) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.lastEventTime = SystemClock.elapsedRealtime();
        stats.exception = e;
    }

    public void setStatisticsEntity(HttpStatistics entity) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        // Lands in the latest entry, so addAttempt has to come first.
        stats.setStatisticsEntity(entity);
    }

    public void setResponseSize(long responseSize) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.responseSize = responseSize;
    }

    public void setContentLength(long contentLength) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.contentLength = contentLength;
    }

    public void setStatusCode(int statusCode) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.statusCode = statusCode;
    }

    /**
     * Goes to the latest entry and is dropped if addAttempt has not added one.
     */
    public void setFallbackFlag(int fallback) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.setFallback(fallback);
    }

    public void setRetryTime(int retryTime) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        // Goes to the latest entry, like setFallbackFlag, and is dropped when none exists.
        stats.setRetryTime(retryTime);
    }

    /**
     * Not gated by enabled or isStatisticsIgnored(), so the priority is always stored.
     */
    public void setPriority(int priority) {
        stats.setPriority(priority);
    }

    public void setConnectCount(int connectCount) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.connectCount = connectCount;
    }

    public void setChunkCount(int chunkCount) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.chunkCount = chunkCount;
    }

    /**
     * Overwritten with 1 by notifyCallback whenever a listener is notified.
     */
    public void setCompleted(int completed) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.completed = completed;
    }

    /**
     * Sets completed before notifying, so the listener sees 1; with no callback nothing changes.
     */
    private void notifyCallback() {
        if (callback != null) {
            stats.completed = 1;
            callback.onComplete(stats);
        }
    }

    /**
     * Call after addAttempt so the hash lands in the new entry. The listener receives the
     * entry count, one more than that index. For example, the first attempt has index 0 and the
     * listener gets 1.
     */
    public void recordAttemptStart(int attemptId, int callHashCode) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        // attemptIndex keeps only the latest attempt id; each call replaces the previous one.
        stats.attemptIndex = attemptId;
        stats.setCallHashCode(callHashCode);
        if (callback instanceof AttemptListener) {
            ((AttemptListener) callback).onAttemptStart(stats, stats.entries.size());
        }
    }

    /**
     * Stores requestTime in the latest entry and passes the listener entries.size(), the same
     * count recordAttemptStart gave if no entry was added in between.
     */
    public void recordAttemptEnd(int attemptId, int requestTime) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.attemptIndex = attemptId;
        stats.setRequestTime(requestTime);
        if (callback instanceof AttemptListener) {
            ((AttemptListener) callback).onAttemptEnd(stats, stats.entries.size());
        }
    }

    /**
     * Timeout setters write to the latest entry and are dropped when none exists.
     */
    public void setConnectTimeout(int connectTimeout) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.setConnectTimeout(connectTimeout);
    }

    public void setReadTimeout(int readTimeout) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.setReadTimeout(readTimeout);
    }

    public void setWriteTimeout(int writeTimeout) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.setWriteTimeout(writeTimeout);
    }

    /**
     * Adds a new statistics entry and returns its index, or -1 when recording is off.
     */
    public int addAttempt() {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return -1;
        }
        return this.stats.addEntry();
    }

    public void setHost(String host) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        // Replaced by the host parsed from the URL when recordResponse or recordError runs.
        stats.host = host;
    }

    public void setRequestTime(int requestTime) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.setRequestTime(requestTime);
    }

    /**
     * Stamps the start of the request on the network path.
     */
    public void start() {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        // Both clocks are stamped together, so a wall-clock start can be reported while durations
        // come from elapsed time.
        stats.startWallClock = System.currentTimeMillis();
        stats.startElapsed = SystemClock.elapsedRealtime();
    }

    public void startNetwork() {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        // Uses the same clock as startElapsed, so networkStartTime minus startElapsed is the
        // milliseconds between start() and this call.
        stats.networkStartTime = SystemClock.elapsedRealtime();
    }

    public void setStartTime(long startTime) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        // Stored as given rather than read from a clock, so its time base is whatever the caller
        // passes; the same holds for setWallStart and setNanoStart.
        stats.managerStartTime = startTime;
    }

    /**
     * 0 for a dispatched request, 1 for one run on the caller's thread.
     */
    public void setStage(int stage) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.stage = stage;
    }

    public void setUrl(String url) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.url = url;
    }

    public void setAttemptCount(int attemptCount) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.attemptCount = attemptCount;
    }

    public void setBackoff(float backoff) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.backoff = backoff;
    }

    public void setRetryDelay(int retryDelay) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.retryDelay = retryDelay;
    }

    public void setWallStart(long wallStart) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.attemptWallStart = wallStart;
    }

    public void setNanoStart(long nanoStart) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.attemptNanoStart = nanoStart;
    }

    public void markCacheServed() {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.fromCache = true;
    }

    public void setQueueSize(int queueSize) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        // queueSize, activeThreads and poolSize hold whatever snapshot the caller passes, and each
        // call replaces the previous value.
        stats.queueSize = queueSize;
    }

    public void setActiveThreads(int activeThreads) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.activeThreads = activeThreads;
    }

    public void setPoolSize(int poolSize) {
        if (!enabled || this.request.isStatisticsIgnored()) {
            return;
        }
        stats.poolSize = poolSize;
    }
}
