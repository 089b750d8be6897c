/*
 * Runs one worker thread that takes requests from a shared queue, performs each through
 * BasicNetwork, and hands the HttpResponse to the shared executor. There processResponse parses
 * it, may write it to the cache, and delivers it via ResultCallback2. When not paused, the worker
 * polls with a timeout, and after an empty poll it asks its FinishListener whether it may stop, so
 * idle workers can leave the pool. While paused, it blocks on take. quit() sets the volatile flag
 * and interrupts; the interrupt path then calls pool.onFinish() before returning.
 */
package org.velreren.net.client;

import android.annotation.TargetApi;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.velreren.network.response.HttpResponse;
import org.velreren.network.cache.Cache;
import org.velreren.b.error.ExceptionReporter;
import org.velreren.b.error.RequestException;
import org.velreren.net.executor.ExecutorManager;
import org.velreren.network.DebugLog;
import org.velreren.network.Request;
import org.velreren.network.Response;

/**
 * Provides a thread for performing network dispatch from a queue of requests.
 */
public class NetworkDispatcher extends Thread {

    /**
     * Shared with the other workers; each request is taken by exactly one worker.
     */
    private final BlockingQueue<Request<?>> queue;
    private final BasicNetwork network;
    private final Cache cache;
    private final ResultCallback2 delivery;
    /**
     * Taken from ExecutorManager. If it is null, parsing runs inline on this worker.
     */
    private final Executor executor;
    private volatile boolean quit = false;
    /**
     * Read at the top of each loop iteration, so a change takes effect on the next wait, not
     * during a poll already in progress.
     */
    private boolean paused = false;
    /**
     * How long an unpaused worker waits for work before asking the pool whether it can stop. For
     * example, after 20 idle seconds canDie is consulted.
     */
    private int timeoutSeconds = 20;
    /**
     * Decides whether an idle worker may exit, and is notified when a worker quits via interrupt.
     */
    private FinishListener pool;

    public NetworkDispatcher(FinishListener pool,
        BlockingQueue<Request<?>> queue,
        BasicNetwork network,
        Cache cache,
        ResultCallback2 platformResultDelivery, int i) {
        this.queue = queue;
        this.network = network;
        this.cache = cache;
        this.delivery = platformResultDelivery;
        this.pool = pool;
        this.executor = ExecutorManager.getInstance().getExecutor();
        // The index i only distinguishes worker thread names.
        setName("NetworkDispatcher#" + i);
    }

    public void quit() {
        this.quit = true;
        interrupt();
    }

    public void setPaused(boolean value) {
        this.paused = value;
    }

    public boolean isPaused() {
        return this.paused;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void tagTraffic(Request<?> request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Tags sockets opened on this thread with the request's host hash, so TrafficStats
            // attributes the traffic per host.
            TrafficStats.setThreadStatsTag(request.getHostHash());
        }
    }

    @Override
    public void run() {
        while (true) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);

            // Taken before the queue wait, so the elapsed time reported on errors includes time
            // spent blocked in take or poll.
            final long startTime = SystemClock.elapsedRealtime();

            final Request<?> request;
            HttpResponse httpResponse = null;

            try {
                // Take a request from the queue
                if (paused) {
                    request = queue.take();
                } else {
                    request = queue.poll(timeoutSeconds, TimeUnit.SECONDS);
                }

                if (request != null) {
                    // Records how many requests were still waiting behind this one.
                    request.getTracker().setQueueSize(queue.size());
                }
            } catch (InterruptedException e) {
                // We may have been interrupted because it was time to quit.
                if (quit) {
                    pool.onFinish();
                    return;
                }
                // An interrupt without quit is ignored and the worker waits again.
                continue;
            }

            if (request == null) {
                // Only an empty, timed-out poll reaches here. If the pool allows it, the loop
                // breaks and the thread ends; otherwise the worker keeps polling.
                if (pool.canDie(this)) {
                    if (DebugLog.enabled) {
                        DebugLog.logDebug("NetWorkDispatcher Can Die and Name is %s", this.getName());
                    }

                    break;
                }
                if (DebugLog.enabled) {
                    DebugLog.logDebug("NetWorkDispatcher Can't Die and Name is %s", this.getName());
                }
                continue;
            }
            try {
                // Applies the request's own priority for the network call and parsing on this
                // thread.
                Process.setThreadPriority(request.getThreadPriority());
                request.addMarker("network-queue-take");

                // Marked before the cancel check, so cancelled requests also get a sent timestamp.
                request.getTracker().markRequestSent();

                // If the request was cancelled already, do not perform the network request
                if (request.isCanceled()) {
                    // Cancelled requests are finished here and never reach the network or
                    // delivery.
                    request.finish("network-discard-cancelled");
                    continue;
                }

                // Tagging must happen before performRequest, since tags apply to sockets created
                // afterwards.
                tagTraffic(request);
                // Perform the network request
                httpResponse = network.performRequest(request);
                request.addMarker("network-http-complete");

                // Whenever the retry policy reports isRetry(), the tracker records a retry time of
                // 1.
                if (request.getRetryPolicy().isRetry()) {
                    request.getTracker().setRetryTime(1);
                }

                // If the server returned 304 AND we delivered a response already,
                // we're done -- don't deliver a second identical response
                if (httpResponse.notModified && request.isAborted()) {
                    request.finish("not-modified");
                    continue;
                }

                // With an executor, the worker is free for the next request while parsing runs
                // elsewhere. Without one, parsing blocks this worker.
                if (executor != null) {
                    // httpResponse is reassigned every iteration, so the task captures final
                    // copies.
                    final Request<?> localRequest = request;
                    final HttpResponse localHttpResponse = httpResponse;

                    final Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            if (DebugLog.enabled) {
                                DebugLog.logDebug("http parse in thread %s", Thread.currentThread().getName());
                            }
                            processResponse(localRequest, localHttpResponse);
                        }
                    };
                    executor.execute(task);
                } else {
                    processResponse(request, httpResponse);
                }
            } catch (RequestException error) {
                // RequestException goes through notifyError, which lets the request replace the
                // error before delivery.
                error.setElapsedTime(SystemClock.elapsedRealtime() - startTime);
                deliverError(request, error);
            } catch (Exception e) {
                // Other failures are reported with the partial httpResponse and wrapped. They
                // bypass notifyError and are delivered directly.
                DebugLog.logError(e, "request url=%s,\nUnhandled exception %s", request.getUrl(), e.toString());
                ExceptionReporter.reportException(request, httpResponse, e);
                RequestException error = new RequestException(e);
                error.setElapsedTime(SystemClock.elapsedRealtime() - startTime);
                delivery.onError(request, error);
            }
        }
    }

    /**
     * Runs on an executor thread or inline. It parses, writes to the cache only for successful,
     * parser-accepted results with a cache entry and a non-empty key, then aborts the request and
     * delivers the response.
     */
    private void processResponse(Request request, HttpResponse httpResponse) {
        try {
            request.getTracker().markResponseStart();
            Response response = request.parseNetworkResponse(httpResponse);
            request.addMarker("network-parse-complete");

            request.getTracker().markResponseEnd();

            // Write to cache if applicable
            if (response.isSuccess()
                && (request.getParser() == null || request.getParser().isValid(response.result))) {
                // Non-cacheable requests, and responses without a cache entry, are delivered
                // without any cache write.
                if (request.isCacheable() && response.cacheEntry != null) {
                    // An empty or null key skips the write, so nothing is stored under a blank
                    // key.
                    if (!TextUtils.isEmpty(request.getCacheKey())) {
                        cache.put(request.getCacheKey(), response.cacheEntry);
                        request.addMarker("network-cache-written");
                    } else {
                        request.addMarker("network-cache key is null!");
                    }

                } else {
                    request.addMarker("network-cache-not-write, no-cache request");
                }
            } else {
                request.addMarker("network-cache-not-write, not success response");
            }

            // Called before delivery on every path that parsed successfully, whether or not the
            // cache was written.
            request.abort();
            delivery.onResult(request, response);
        } catch (Exception e) {
            // Failures in parsing, caching or delivery are wrapped and delivered without an
            // elapsed time and without notifyError.
            DebugLog.logError(e, "request url=%s,\nUnhandled exception %s", request.getUrl(), e.toString());
            ExceptionReporter.reportException(request, httpResponse, e);
            RequestException error = new RequestException(e);
            delivery.onError(request, error);
        }
    }

    /**
     * notifyError may return a different exception, and that one is delivered.
     */
    private void deliverError(Request<?> request, RequestException error) {
        RequestException parseError = request.notifyError(error);
        delivery.onError(request, parseError);
    }
}
