/*
 * Mutable record of one request's statistics. StatisticsRecorder writes it field by field through
 * package access and hands it whole to CompletionListener callbacks. Request-wide values live in
 * the plain fields, while per-attempt values live in entries, one StatisticsEntry per attempt,
 * appended by addEntry. Each per-attempt setter writes only to the last entry; when no entry
 * exists it logs an error and drops the value. So addEntry has to run before those setters for
 * every attempt.
 */
package org.velreren.b.statistics;

import org.velreren.network.DebugLog;
import org.velreren.b.dns.stats.HttpStatistics;

import java.util.ArrayList;
import java.util.List;

public class RequestStatistics {
    String host = null;
    /**
     * Elapsed-realtime stamps are milliseconds since boot, unaffected by wall-clock changes, and
     * are comparable with each other. For example, responseEndTime 5300 minus startElapsed 5000
     * gives 300 ms. startWallClock is the matching wall-clock time.
     */
    long startElapsed = 0;
    long startWallClock = 0;
    long endElapsed = 0;
    long requestSentTime = 0;
    long connectStartTime = 0;
    long connectEndTime = 0;
    long dnsStartTime = 0;
    long dnsEndTime = 0;
    long responseStartTime = 0;
    long responseEndTime = 0;
    long lastEventTime = 0;
    /**
     * 1 when the request was canceled at the moment its outcome was recorded, else 0.
     */
    int canceledFlag = 0;
    Exception exception = null;
    boolean usedFallback = false;
    boolean retried = false;
    int errorCode = 0;
    long requestSize = 0;
    long responseSize = 0;
    long contentLength = 0;
    String networkStatus = null;
    long lastActivity = 0;
    int statusCode = 0;
    int attemptIndex = 0;
    int priority = 0;
    /**
     * Per-attempt entries in call order; the last element is the current attempt.
     */
    List<StatisticsEntry> entries = new ArrayList<>();
    int connectCount = 0;
    int retryCount = 0;
    int chunkCount = 0;
    /**
     * Set to 1 each time the completion callback is notified.
     */
    int completed = 0;
    long networkStartTime = 0;
    long managerStartTime = 0;
    int stage = 0;
    String url = null;
    int attemptCount = 0;
    float backoff = 0;
    int retryDelay = 0;
    long attemptWallStart = 0;
    long attemptNanoStart = 0;
    boolean fromCache = false;
    int queueSize = 0;
    int activeThreads = 0;
    int poolSize = 0;

    /**
     * Request-wide, unlike the setters below, so it needs no entry.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRetryTime(int retryTime) {
        // With no entry yet, for example before the first addEntry, the value is lost and only an
        // error is logged.
        if (entries == null || entries.size() == 0) {
            DebugLog.error("error to setRetryTime");
            return;
        }
        StatisticsEntry statistics = entries.get(entries.size() - 1);
        statistics.retryTime = retryTime;
    }

    public void setFallback(int fallback) {
        if (entries == null || entries.size() == 0) {
            DebugLog.error("error to setFallback");
            return;
        }
        StatisticsEntry statistics = entries.get(entries.size() - 1);
        statistics.fallback = fallback;
    }

    public void setConnectTimeout(int connectTimeout) {
        if (entries == null || entries.size() == 0) {
            DebugLog.error("error to setConnectTimeout");
            return;
        }
        StatisticsEntry statistics = entries.get(entries.size() - 1);
        statistics.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        if (entries == null || entries.size() == 0) {
            DebugLog.error("error to setReadTimeout");
            return;
        }
        StatisticsEntry statistics = entries.get(entries.size() - 1);
        statistics.readTimeout = readTimeout;
    }

    public void setWriteTimeout(int writeTimeout) {
        if (entries == null || entries.size() == 0) {
            DebugLog.error("error to setWriteTimeout");
            return;
        }
        StatisticsEntry statistics = entries.get(entries.size() - 1);
        statistics.writeTimeout = writeTimeout;
    }

    /**
     * Returns the new entry's zero-based index: 0 on the first call, 1 on the second. The list is
     * recreated if it was nulled.
     */
    public int addEntry() {
        if (entries == null) {
            entries = new ArrayList<>();
        }

        // add a entry
        StatisticsEntry statistics = new StatisticsEntry();
        entries.add(statistics);

        // last index
        return entries.size() - 1;
    }

    /**
     * Attaches the per-attempt HTTP statistics object to the latest entry, replacing any earlier
     * one there.
     */
    public void setStatisticsEntity(HttpStatistics entity) {
        if (entries == null || entries.size() == 0) {
            DebugLog.error("error to setOkHttpStatisticsEntity");
            return;
        }

        // set entity
        StatisticsEntry statistics = entries.get(entries.size() - 1);
        statistics.statisticsEntity = entity;
    }

    /**
     * call对象的hashCode
     */
    public void setCallHashCode(int callHashCode) {
        if (entries == null || entries.size() == 0) {
            DebugLog.error("error to setCallHashCode");
            return;
        }

        // set callHashCode
        StatisticsEntry statistics = entries.get(entries.size() - 1);
        statistics.callHashCode = callHashCode;
    }

    public void setRequestTime(int requestTime) {
        if (entries == null || entries.size() == 0) {
            DebugLog.error("error to setRequestTime");
            return;
        }

        // set requestTime
        StatisticsEntry statistics = entries.get(entries.size() - 1);
        statistics.requestTime = requestTime;
    }
}
