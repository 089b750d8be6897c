/*
 * Performs one request as a Runnable. ThreadPoolDispatcher wraps each queued request in a
 * NetworkTask and runs it on the pool executor. The steps match NetworkDispatcher's per-request
 * work: cancel check, traffic tagging, the BasicNetwork call and the 304 short-circuit.
 * processResponse then parses, conditionally writes the cache and delivers, on the ExecutorManager
 * executor when there is one, otherwise inline. Failures in run are split by exception type, and
 * each reaches delivery.onError with the elapsed time since run began.
 */
package org.velreren.net.client;

import android.annotation.TargetApi;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.concurrent.Executor;

import org.velreren.network.response.HttpResponse;
import org.velreren.network.cache.Cache;
import org.velreren.b.error.ExceptionReporter;
import org.velreren.b.error.RequestException;
import org.velreren.net.executor.ExecutorManager;
import org.velreren.network.DebugLog;
import org.velreren.network.Request;
import org.velreren.network.Response;

public class NetworkTask implements Runnable {

    private final BasicNetwork network;
    private Cache cache;
    private final ResultCallback2 delivery;
    private final Executor executor;
    /**
     * Fixed at construction; each task serves exactly one request.
     */
    private Request<?> request;

    public NetworkTask(Request request, BasicNetwork network, Cache cache, ResultCallback2 delivery) {
        this.request = request;
        this.network = network;
        this.cache = cache;
        this.delivery = delivery;
        this.executor = ExecutorManager.getInstance().getExecutor();
    }

    @Override
    public void run() {
        // Measured when a pool thread starts the task, so the reported elapsed time excludes the
        // time the request spent queued.
        final long startTime = SystemClock.elapsedRealtime();
        HttpResponse httpResponse = null;

        try {
            // Android's Process.setThreadPriority may throw SecurityException, which is handled by
            // the first catch below.
            Process.setThreadPriority(request.getThreadPriority());

            request.getTracker().markRequestSent();

            // The pool thread's name is recorded as a marker, showing which worker ran the
            // request.
            String name = Thread.currentThread().getName();
            request.addMarker(name);
            DebugLog.logInfo("NetworkThreadPool start to run %s, request = %s", name, request.getUrl());

            // If the request was cancelled already, do not perform the network request
            if (request.isCanceled()) {
                // A request cancelled while queued is finished without any network call or
                // delivery.
                request.finish("network-discard-cancelled");
                return;
            }
            tagTraffic(request);
            // Perform the network request
            httpResponse = network.performRequest(request);

            request.addMarker("network-http-complete");

            // A retry time of 1 is recorded whenever the retry policy reports isRetry().
            if (request.getRetryPolicy().isRetry()) {
                request.getTracker().setRetryTime(1);
            }

            // If the server returned 304 AND we delivered a response already,
            // we're done -- don't deliver a second identical response
            if (httpResponse.notModified && request.isAborted()) {
                // The request is finished without delivery, so the earlier response stays the only
                // one the caller sees.
                request.finish("not-modified");
                return;
            }

            // Parsing is handed to a second executor when available, freeing this pool thread.
            // Otherwise it runs inline.
            if (executor != null) {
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
        } catch (SecurityException e) {
            // Delivered directly, not through notifyError; the stack trace is printed only when
            // DebugLog is enabled.
            if (DebugLog.enabled) {
                e.printStackTrace();
            }
            RequestException error = new RequestException(e);
            error.setElapsedTime(SystemClock.elapsedRealtime() - startTime);
            delivery.onError(request, error);
        } catch (RequestException error) {
            // RequestException goes through notifyError, so the request may substitute the error
            // that is delivered.
            error.setElapsedTime(SystemClock.elapsedRealtime() - startTime);
            deliverError(request, error);
        } catch (Exception e) {
            // Any other exception is reported with the possibly null httpResponse, then wrapped
            // and delivered.
            DebugLog.logError(e, "request url=%s,\nUnhandled exception %s", request.getUrl(), e.toString());
            ExceptionReporter.reportException(request, httpResponse, e);
            RequestException error = new RequestException(e);
            error.setElapsedTime(SystemClock.elapsedRealtime() - startTime);
            delivery.onError(request, error);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void tagTraffic(Request<?> request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            TrafficStats.setThreadStatsTag(request.getHostHash());
        }
    }

    /**
     * Same as NetworkDispatcher's processResponse, except that on failure the request is also
     * given an error tag before the wrapped exception is delivered.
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
                // The cache is written only for cacheable requests whose successful,
                // parser-accepted response carries a cache entry and a non-empty key.
                if (request.isCacheable() && response.cacheEntry != null) {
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
            // abort() precedes delivery on every successful parse, whether or not the cache was
            // written.
            request.abort();
            delivery.onResult(request, response);
        } catch (Exception e) {
            request.setErrorTag(99);
            DebugLog.logError(e, "request url=%s,\nUnhandled exception %s", request.getUrl(), e.toString());
            ExceptionReporter.reportException(request, httpResponse, e);
            RequestException error = new RequestException(e);
            delivery.onError(request, error);
        }
    }

    /**
     * Delivers whatever exception notifyError returns in place of the original.
     */
    private void deliverError(Request<?> request, RequestException error) {
        RequestException parseError = request.notifyError(error);
        delivery.onError(request, parseError);
    }
}
