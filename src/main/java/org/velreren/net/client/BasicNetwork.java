/*
 * Sends one HTTP request through a RequestExecutor and turns the outcome into an HttpResponse or a
 * RequestException, retrying under the request's RetryPolicy. performRequest adds query params for
 * GET, notifies listeners, and then loops one attempt at a time. Each attempt adds conditional
 * cache headers and may append a trace id to the URL. It then either returns a cached, streamed,
 * string or byte body, or routes the failure through a catch branch. Retryable failures go to
 * attemptRetry, which throws once the policy gives up, so the loop ends only by returning or
 * throwing.
 */
package org.velreren.net.client;

import android.os.SystemClock;

import org.velreren.network.DebugLog;
import org.velreren.network.Request;
import org.velreren.network.client.RetryPolicy;
import org.velreren.network.cache.Cache;
import org.velreren.b.dns.RequestExecutor;
import org.velreren.b.error.AuthFailureError;
import org.velreren.b.error.ErrorClassifier;
import org.velreren.b.error.RequestException;
import org.velreren.network.response.HttpResponse;
import org.velreren.network.response.HttpResult;
import org.velreren.net.toolbox.ByteArrayPool;
import org.velreren.net.toolbox.DateUtils;
import org.velreren.network.util.HeaderUtils;
import org.velreren.net.toolbox.PooledByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLException;

public class BasicNetwork {

    /**
     * Does the actual transport; execute returns an HttpResult with status, headers and an unread
     * body stream.
     */
    protected final RequestExecutor httpStack;
    /**
     * Registered listeners; performRequest notifies every one of them for each request.
     */
    private final List<RequestFinishedListener> finishedListeners = new CopyOnWriteArrayList<>();
    /**
     * Supplies both the 1024-byte read buffer and the backing store of the output streams in
     * readToBytes and readToString.
     */
    protected final ByteArrayPool byteArrayPool;
    /**
     * When true, each attempt also records System.nanoTime and passes it to the trace id;
     * otherwise 0 is passed.
     */
    private boolean tracingEnabled = false;

    /**
     * Uses a pool sized 4096 for buffer reuse.
     */
    public BasicNetwork(RequestExecutor httpStack) {
        this(httpStack, new ByteArrayPool(4096));
    }

    public BasicNetwork(RequestExecutor httpStack, ByteArrayPool byteArrayPool) {
        this.httpStack = httpStack;
        this.byteArrayPool = byteArrayPool;
    }

    /**
     * Durations reported in HttpResponse come from elapsedRealtime minus requestStart, so they
     * cover all attempts and retries, not just the last one.
     */
    public HttpResponse performRequest(Request<?> request) throws RequestException {
        long requestStart = SystemClock.elapsedRealtime();
        request.getTracker().start();
        if (request.getMethod() == Request.Method.GET) {
            encodeParams(request);
        }
        // Listeners run once per call, before the first attempt. They are not run per retry. The
        // copy-on-write list lets addFinishedListeners run while this loop iterates.
        for (RequestFinishedListener l : finishedListeners) {
            l.onRequestFinished(request);
        }
        // Counts attempts across loop iterations; the first attempt is 1, so markRetry runs from
        // the second attempt on.
        int attemptCount = 0;
        request.getTracker().startNetwork();
        while (true) {
            // Reset for each attempt so that a failure before execute returns never builds a
            // response from the previous attempt's headers.
            Map<String, String> originResponseHeaders = Collections.emptyMap();
            if (attemptCount > 0) {
                request.getTracker().markRetry();
            }
            attemptCount++;
            request.getTracker().addAttempt();
            request.getTracker().setUrl(request.getUrl());
            request.getTracker().setAttemptCount(attemptCount);
            // Snapshot of the retry policy's current state, taken before this attempt runs.
            request.getTracker().setRetryTime(request.getRetryPolicy().getCurrentRetryCount());
            request.getTracker().setConnectTimeout(request.getRetryPolicy().getCurrentTimeout());
            request.getTracker().setBackoff(request.getRetryPolicy().getBackoffMultiplier());
            request.getTracker().setRetryDelay(request
                    .getRetryPolicy()
                    .getRetryCountDelay());
            HttpResult result = null;
            String respString = null;
            byte[] respBytes = null;
            try {
                // A fresh header map per attempt; entries from one attempt never carry over to the
                // next.
                Map<String, String> headers = new HashMap<String, String>();
                addCacheHeaders(headers, request.getCacheEntry());
                // The trace id uses the current retry count together with wall-clock and optional
                // nano timestamps, and the result is stored back as the request URL before execute
                // reads it.
                if (request.getAllowNetwork() && request.getRetryPolicy() != null) {
                    long wallStart = System.currentTimeMillis();
                    request.getTracker().setWallStart(wallStart);
                    long nanoTime = 0;
                    if (tracingEnabled) {
                        nanoTime = System.nanoTime();
                        request.getTracker().setNanoStart(nanoTime);
                    }
                    String newUrl = HeaderUtils.appendTraceId(request.getUrl(), request
                            .getRetryPolicy()
                            .getCurrentRetryCount(), wallStart, nanoTime);
                    request.setUrl(newUrl);
                }
                if (request.getReportLocalAddress()) {
                    headers.put("wsc_header", "wsc");
                }
                // Any IOException from execute leaves result null. In the generic IOException
                // branch that means an immediate throw with no retry, while its subclasses caught
                // above are retried.
                result = httpStack.execute(request, headers);
                int statusCode = result.statusCode;
                originResponseHeaders = result.headers;

                //304 is cache response
                if (statusCode == 304) {
                    // A 304 with no cached entry still returns, but with a null body.
                    Cache.CacheEntry entry = request.getCacheEntry();
                    if (entry == null) {
                        return new HttpResponse(304, (byte[]) null, originResponseHeaders, true, SystemClock
                                .elapsedRealtime() - requestStart, result.etag, result.contentType, result.responseHeaders, result.statusMessage);
                    }

                    // Combine cached and response headers so the response will be complete.
                    entry.responseHeaders.putAll(originResponseHeaders);
                    // The entry's own header map is changed in place, so the cached entry keeps
                    // the merged headers afterwards.
                    return new HttpResponse(304, entry.data, entry.responseHeaders, true, SystemClock
                            .elapsedRealtime() - requestStart, result.etag, result.contentType, result.responseHeaders, result.statusMessage);
                }

                // Cacheable 200 or any 206: the body stream is handed over unread.
                if (request.getShouldCache() && statusCode == 200 || statusCode == 206) {
                    // Java evaluates this as (shouldCache && 200) || 206. The stream is neither
                    // read nor closed here, and its size comes from contentLength.
                    return new HttpResponse(statusCode, result.stream, originResponseHeaders, false, SystemClock
                            .elapsedRealtime() - requestStart, result.contentLength, result.responseHeaders, result.statusMessage);
                }
                // Passes null contents, so the logged size always reads "null" from this call
                // site.
                logSlowRequest(SystemClock.elapsedRealtime() - requestStart, request, null, statusCode);
                // The body is read fully before the status is checked, so an error body reaches
                // the IOException branch below through respString or respBytes.
                if (request.isStringOrJson()) {
                    if (result.stream != null) {
                        respString = readToString(result);
                    } else {
                        respString = "";
                    }
                    if (statusCode >= 200 && statusCode <= 299) {
                        return new HttpResponse(statusCode, respString, originResponseHeaders, false, SystemClock
                                .elapsedRealtime() - requestStart, result.contentLength, result.etag, result.contentType, result.responseHeaders, result.statusMessage);
                    } else {
                        // A plain IOException, so the catch that handles it is the generic
                        // IOException branch, with the body already read.
                        throw new IOException();
                    }
                } else {
                    if (result.stream != null) {
                        respBytes = readToBytes(result);
                    } else {
                        respBytes = new byte[]{};
                    }
                    if (statusCode >= 200 && statusCode <= 299) {
                        return new HttpResponse(statusCode, respBytes, originResponseHeaders, false, SystemClock
                                .elapsedRealtime() - requestStart, result.etag, result.contentType, result.responseHeaders, result.statusMessage);
                    } else {
                        throw new IOException();
                    }
                }
            } catch (OutOfMemoryError e) {

                if (DebugLog.DEBUG) {
                    DebugLog.w("out of memory error and url:%s", request.getUrl());
                }

                // A null result means memory ran out before execute returned (tag 97). Otherwise
                // the error hit while reading the body (tag 98), and the thrown response keeps the
                // status and headers but has no body.
                if (result == null) {
                    request.setErrorTag(97);
                    throw new RequestException("out of memory!", e);
                }
                request.setErrorTag(98);
                HttpResponse response;
                response = new HttpResponse(result.statusCode, (String) null, originResponseHeaders,
                        false, SystemClock.elapsedRealtime() - requestStart, result.contentLength, result.etag,
                        result.contentType, result.responseHeaders, result.statusMessage);
                throw new RequestException(response, e);

            } catch (SocketTimeoutException e) {

                // A nonzero error code already recorded in the request statistics takes precedence
                // over the generic timeout tag 7.
                if (request.getStatistics() != null && request.getStatistics().errorCode != 0) {
                    request.setErrorTag(request.getStatistics().errorCode);
                } else {
                    request.setErrorTag(7);
                }
                // If the policy still allows another attempt this returns normally and the while
                // loop starts the next attempt; otherwise it throws.
                attemptRetry("socket", request, new RequestException("socket timeout!", e));

            } catch (ConnectException ce) {

                request.setErrorTag(5);
                attemptRetry("Connect", request, new RequestException("ConnectException!", ce));

            } catch (UnknownHostException uhe) {

                ErrorClassifier.classifyError(request, uhe);
                attemptRetry("DNS", request, new RequestException("UnknownHostException!", uhe));

            } catch (SSLException ssle) {

                if (DebugLog.DEBUG) {
                    DebugLog.d("SSLException : " + request.getUrl());
                }
                request.setErrorTag(6);
                // Checked before attemptRetry, so tracker code 2 is set only when the policy was
                // already exhausted as this attempt failed.
                if (request.getRetryPolicy().isExhausted()) {
                    request.getTracker().setErrorCode(2);
                }
                attemptRetry("ssl", request, new RequestException("https ssl exception!", ssle));

            } catch (MalformedURLException e) {

                // A bad URL is never retried and escapes as an unchecked exception rather than a
                // RequestException.
                request.setErrorTag(2);
                throw new RuntimeException("Bad URL " + request.getUrl(), e);

            } catch (IOException exception) {

                // Reached for IOExceptions not caught above, including the one thrown for a
                // non-2xx status after the body was read.
                ErrorClassifier.classifyError(request, exception);

                if (request.getRetryPolicy().isExhausted()) {
                    request.getTracker().setErrorCode(3);
                }

                // With no result, execute itself failed, and this branch throws without consulting
                // the retry policy.
                if (result == null) {
                    throw new RequestException(exception);
                }

                int statusCode = result.statusCode;
                if (DebugLog.DEBUG) {
                    DebugLog.w("Unexpected response code %d for %s", statusCode, request
                            .getUrl());
                } else {
                    DebugLog.w("Unexpected response code %d for %s", statusCode, exception.getMessage());
                }

                // Both being null with a result means the failure happened while reading the body;
                // such failures are retried as "network".
                if (respBytes == null && respString == null) {
                    attemptRetry("network", request, new RequestException(exception));
                    continue;
                }

                HttpResponse response;
                if (respBytes != null) {
                    response = new HttpResponse(statusCode, respBytes, originResponseHeaders, false, SystemClock
                            .elapsedRealtime() - requestStart, result.etag, result.contentType, result.responseHeaders, result.statusMessage);
                } else {
                    response = new HttpResponse(statusCode, respString, originResponseHeaders, false, SystemClock
                            .elapsedRealtime() - requestStart, result.contentLength, result.etag, result.contentType, result.responseHeaders, result.statusMessage);
                }

                // 401 and 403 are retried as auth failures; all other 4xx codes fail at once. For
                // example, 404 throws "Client Error 404" with the read body attached.
                if (statusCode == 401 || statusCode == 403) {
                    attemptRetry("auth", request, new AuthFailureError(response));
                } else if (statusCode >= 400 && statusCode <= 499) {
                    throw new RequestException(response, "Client Error " + statusCode);
                } else if (statusCode >= 500 && statusCode <= 599) {
                    // Whether 5xx is retried is decided by the request; for example, a 503 with
                    // retries disabled throws "Server Error(no retry) 503".
                    if (request.shouldRetryServerErrors()) {
                        attemptRetry("server", request, new RequestException(response, "Server Error " + statusCode));
                    } else {
                        throw new RequestException(response, "Server Error(no retry) " + statusCode);
                    }

                } else {
                    // Covers any remaining non-2xx status, such as 1xx or a 3xx other than 304;
                    // these are never retried.
                    throw new RequestException(response, "Error(no retry) " + statusCode);
                }
            }
        }
    }

    /**
     * Logs only debug builds and only when the request has taken at least 3000 ms since
     * requestStart.
     */
    private void logSlowRequest(long requestLifetime, Request<?> request, byte[] responseContents, int statusCode) {
        if (DebugLog.DEBUG && requestLifetime >= 3000) {
            DebugLog.d("HTTP response for request=<%s> [lifetime=%d], [size=%s], " +
                            "[rc=%d], [retryCount=%s]", request, requestLifetime,
                    responseContents != null ? responseContents.length : "null",
                    statusCode, request.getRetryPolicy().getCurrentRetryCount());
        }
    }

    /**
     * Returns normally to allow another attempt, and throws whatever the retry policy throws when
     * it gives up.
     */
    private static void attemptRetry(String eventName,
                                     Request<?> request, RequestException exception) throws RequestException {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        int maxRetries = request.getMaxRetries();

        try {
            // The policy decides whether to retry and updates its own count and timeout, which the
            // next attempt's tracker snapshot then reads.
            retryPolicy.retry(exception);
        } catch (RequestException e) {
            request.addMarker(
                    String.format("%s-timeout-giveup [timeout=%s]", eventName,
                            maxRetries));
            throw e;
        }
        // The marker labels the request's max retry count as "timeout".
        request.addMarker(String.format("%s-retry [timeout=%s]", eventName, maxRetries));
    }

    /**
     * Turns a cached entry into conditional headers so the server can answer 304, which
     * performRequest then serves from the entry.
     */
    private void addCacheHeaders(Map<String, String> headers, Cache.CacheEntry entry) {
        if (entry == null) {
            return;
        }
        if (entry.etag != null) {
            headers.put("If-None-Match", entry.etag);
        }
        // A lastModified of 0 or less counts as unknown, and no If-Modified-Since header is sent.
        if (entry.lastModified > 0) {
            headers.put("If-Modified-Since",
                    DateUtils.formatDate(new Date(entry.lastModified)));
        }
    }

    private byte[] readToBytes(HttpResult result) throws IOException,
            RequestException {
        // Pre-sized from contentLength cast to int; a length above Integer.MAX_VALUE would wrap.
        PooledByteArrayOutputStream bytes = new PooledByteArrayOutputStream(byteArrayPool, (int) result.contentLength);
        InputStream in = null;
        byte[] buffer = null;
        try {
            in = result.stream;
            if (in == null) {
                throw new RequestException(
                        "responseToBytes with empty InputStream");
            }
            // Copies through a 1024-byte pooled buffer until read returns -1.
            buffer = byteArrayPool.getBuf(1024);
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The finally block still runs after this, closing the stream and handing the buffer
            // back to the pool.
            return bytes.toByteArray();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    DebugLog.e("Error occured when calling consumingContent");
                }
            }
            // Runs on success and on failure, so the pooled buffer goes back even when read
            // throws.
            byteArrayPool.returnBuf(buffer);
            bytes.close();
        }
    }

    private String readToString(HttpResult result) throws IOException,
            RequestException {
        // Same read loop as readToBytes; only the final conversion differs.
        PooledByteArrayOutputStream bytes = new PooledByteArrayOutputStream(byteArrayPool, (int) result.contentLength);
        InputStream in = null;
        byte[] buffer = null;
        try {
            in = result.stream;
            if (in == null) {
                throw new RequestException("responseToString with empty InputStream");
            }
            buffer = byteArrayPool.getBuf(1024);
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Converted with the output stream's toString, which is given no explicit charset
            // here.
            return bytes.toString();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    DebugLog.e("Error occured when calling consumingContent");
                }
            }
            byteArrayPool.returnBuf(buffer);
            bytes.close();
        }
    }

    /**
     * Listeners added here are seen by the next call to performRequest.
     */
    public void addFinishedListeners(List<RequestFinishedListener> finishedListeners) {
        this.finishedListeners.addAll(finishedListeners);
    }

    /**
     * Appends the params to the URL as query parameters, unescaped. For example, "h/p" with
     * {a=1} becomes "h/p?a=1", "h/p?x=2" becomes "h/p?x=2&a=1", and "h/p?" becomes "h/p?a=1".
     */
    private static void encodeParams(Request<?> request) {
        // Params are fetched before the method check; POST and empty or null params leave the URL
        // unchanged.
        Map<String, String> params = request.getParams();
        if (request.getMethod() == Request.Method.POST) {
            return;
        }
        if (params == null || params.size() == 0) {
            return;
        }
        StringBuilder tempUrl = new StringBuilder(request.getUrl());
        if (!request.getUrl().contains("?")) {
            tempUrl.append("?");
        } else {
            if (!request.getUrl().endsWith("?")) {
                tempUrl.append("&");
            }
        }
        for (Map.Entry<String, String> keyvalue : params.entrySet()) {
            tempUrl.append(keyvalue.getKey());
            tempUrl.append('=');
            tempUrl.append(keyvalue.getValue());
            tempUrl.append('&');

        }
        // Every pair is followed by '&', so the last one is dropped; for {a=1} the builder holds
        // "h/p?a=1&" before this step.
        if (tempUrl.toString().endsWith("&")) {
            tempUrl.deleteCharAt(tempUrl.length() - 1);
        }
        request.setUrl(tempUrl.toString());
    }

    /**
     * Takes effect on the next attempt of any request that passes through this instance.
     */
    public void setTracingEnabled(boolean enabled) {
        tracingEnabled = enabled;
    }

}
