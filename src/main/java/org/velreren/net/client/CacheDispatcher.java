/*
 * Runs one maximum-priority thread that drains the cache queue and, for each request, serves a
 * cached entry, moves the request to the network queue, or delivers an error. Cache hits are not
 * parsed on this thread: run hands parseCachedResponse to the shared executor, which builds an
 * HttpResponse from the entry and delivers an intermediate result through ResultCallback2.
 * Requests in ONLY_CACHE mode are never put on the network queue here; they get either an error or
 * the cached data, even when it is expired. cache.initialize() runs once on this thread before the
 * first take.
 */
package org.velreren.net.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

import org.velreren.network.response.HttpResponse;
import org.velreren.network.cache.Cache;
import org.velreren.b.error.ExceptionReporter;
import org.velreren.b.error.RequestException;
import org.velreren.net.executor.ExecutorManager;
import org.velreren.network.DebugLog;
import org.velreren.network.HttpManager;
import org.velreren.network.Request;
import org.velreren.network.Response;

/**
 * Provides a mechanism to process cache and post-to-net requests.
 */
public class CacheDispatcher extends Thread {

    /**
     * Input for run. Every request taken from it ends up in exactly one place: finished, forwarded
     * to networkQueue, or given to the executor or delivery.
     */
    private final BlockingQueue<Request<?>> cacheQueue;
    /**
     * Receives each request that needs a fresh fetch: cache misses, globally expired entries,
     * expired entries while online, and cached data that failed to parse.
     */
    private final BlockingQueue<Request<?>> networkQueue;
    private final Cache cache;
    /**
     * Gets every cache-side result and error. It is called both on this thread (ONLY_CACHE errors)
     * and on executor threads (parsed entries).
     */
    private final ResultCallback2 delivery;
    /**
     * Taken once from ExecutorManager. All cache parsing runs here, so a slow parse does not hold
     * up the queue loop.
     */
    private final Executor executor;
    /**
     * volatile because quit() runs on another thread, and run's interrupt handler must see the new
     * value.
     */
    private volatile boolean quit = false;

    public CacheDispatcher(BlockingQueue<Request<?>> cacheQueue,
        BlockingQueue<Request<?>> networkQueue,
        Cache cache,
        ResultCallback2 platformResultDelivery) {
        this.cacheQueue = cacheQueue;
        this.networkQueue = networkQueue;
        this.cache = cache;
        this.delivery = platformResultDelivery;
        this.executor = ExecutorManager.getInstance().getExecutor();
        // Maximum priority, so that cached answers are routed ahead of other work.
        setPriority(Thread.MAX_PRIORITY);
        setName("CacheDispatcher");
    }

    /**
     * The flag is set before interrupting. If the interrupt landed first, the catch in run could
     * see quit as false and keep looping.
     */
    public void quit() {
        this.quit = true;
        interrupt();
    }

    @Override
    public void run() {
        // Setup runs on the dispatcher thread rather than the constructing thread, before any
        // lookup.
        cache.initialize();

        while (true) {
            try {
                final Request<?> request = cacheQueue.take();
                request.addMarker("cache-queue-take");

                // A cancelled request is finished without a cache lookup, so neither network nor
                // delivery ever sees it.
                if (request.isCanceled()) {
                    request.finish("cache-discard-canceled");
                    continue;
                }

                // The lookup uses the request's cache key plus its isStringOrJson flag. A null
                // entry is treated as a miss.
                final Cache.CacheEntry entry = cache.get(request.getCacheKey(), request.isStringOrJson());
                if (entry == null) {
                    request.addMarker("cache-miss");
                    // On a miss, only non-ONLY_CACHE requests go to the network. ONLY_CACHE ones
                    // get an intermediate error instead.
                    if (request.getCacheMode() != Request.CacheMode.ONLY_CACHE) {
                        networkQueue.put(request);
                    } else {
                        // The error is flagged intermediate and the tracker is marked
                        // cache-served, matching how a successful cache hit is reported.
                        Response<?> response = Response.error(new RequestException("only cache,but no cache!"), -1);
                        response.intermediate = true;
                        request.getTracker().markCacheServed();
                        delivery.onResult(request, response);
                    }

                    continue;
                }

                // 全局过期处理
                if (HttpManager.getInstance().getStartTime() > 0 && entry.serverDate < HttpManager.getInstance().getStartTime()) {
                    // Reached when HttpManager's start time is positive and later than the entry's
                    // serverDate. For example, start time 1000 and serverDate 900 qualifies, while
                    // a start time of 0 disables the check. The entry is deleted first, so later
                    // lookups for this key miss.
                    cache.remove(request.getCacheKey());
                    if (request.getCacheMode() != Request.CacheMode.ONLY_CACHE) {
                        request.addMarker("cache-hit but global expired! put in net queue and serverDate:" + entry.serverDate);
                        networkQueue.put(request);
                    } else {
                        request.addMarker("cache-hit but global expired! only cache post error and serverDate:" + entry.serverDate);
                        Response<?> response = Response.error(new RequestException("only cache,and global expired!"), -1);
                        response.intermediate = true;
                        request.getTracker().markCacheServed();
                        delivery.onResult(request, response);
                    }

                    continue;
                }

                // From here on the entry is present and newer than the global start time.
                request.addMarker("cache-hit");

                // Parsing is wrapped in a task so that it runs on the executor and this thread can
                // return to the queue immediately.
                final Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if (DebugLog.enabled) {
                            DebugLog.logDebug("http parse in thread %s", Thread.currentThread().getName());
                        }
                        parseCachedResponse(request, entry);
                    }
                };
                // Fresh entries are parsed. Expired entries are still parsed for ONLY_CACHE, or
                // when there is no network (serving stale data). Otherwise they are sent straight
                // to the network without parsing.
                if (!entry.isExpired(request.getCacheExpiry())) {
                    request.addMarker("cache-hit not expired");
                    executor.execute(task);
                } else if (request.getCacheMode() == Request.CacheMode.ONLY_CACHE) {
                    if (DebugLog.enabled) {
                        DebugLog.logDebug("cache expired but only cache, try to parse response and deliver!");
                    }
                    request.addMarker("cache expired but only_cache, try to parse response and deliver!");
                    executor.execute(task);
                } else {
                    // Checks connectivity only for expired non-ONLY_CACHE hits. A failed check
                    // counts as offline, which leads to stale data being served.
                    if (hasNetwork()) {
                        // 已过期且不是only_cache模式，有网络时直接放入网络队列
                        request.addMarker("cache expired and has network and not only cache so no need to parse the cache data, just put into network queue!");
                        networkQueue.put(request);
                    } else {
                        // 已过期，无网络情况
                        request.addMarker("cache expired and not only cache, but no network!");
                        executor.execute(task);
                    }
                }
            } catch (InterruptedException e) {
                // We may have been interrupted because it was time to quit.
                if (quit) {
                    // Exits only if quit() set the flag. An interrupt without it falls through,
                    // and the loop takes the next request.
                    return;
                }
            }
        }
    }

    /**
     * Runs on an executor thread. It builds an HttpResponse from the entry, lets the request parse
     * it, and either delivers the result or handles a parse failure according to cache mode.
     */
    private void parseCachedResponse(Request<?> request, Cache.CacheEntry entry) {
        request.addMarker("cache-hit parse begin");
        HttpResponse httpResponse = null;
        Response<?> response = null;
        try {
            // A streamed entry has no byte array but does have a stream, and it is wrapped with
            // its contentLength. Every other entry is wrapped from its byte data.
            if (entry.data == null && entry.stream != null) {
                httpResponse = new HttpResponse(entry.stream, entry.headers, entry.contentLength);
            } else {
                httpResponse = new HttpResponse(entry.data, entry.headers);
            }
            response = request.parseNetworkResponse(httpResponse);
        } catch (Exception e) {
            request.addMarker("cache-hit but parse with exception");
            ExceptionReporter.reportException(request, httpResponse, e);
            // Outside ONLY_CACHE, a parse failure falls back to the network instead of surfacing
            // an error.
            if (request.getCacheMode() != Request.CacheMode.ONLY_CACHE) {
                request.addMarker("cache-hit but parse exception, mode is not only_cache,so put into network queue!");
                try {
                    // put can block and be interrupted on this executor thread. In that case the
                    // request is finished and the thread's interrupt flag is restored for the
                    // executor.
                    networkQueue.put(request);
                } catch (InterruptedException interruptedException) {
                    // We may have been interrupted because it was time to quit.
                    request.finish("cache-hit and parse exception, add to network queue interrupted");
                    // Restore the interrupt status of the executor thread running this method.
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                request.addMarker("cache-hit but parse exception, mode is only_cache,so post error response!");
                Response<?> errorResponse = Response.error(new RequestException(e), -1);
                errorResponse.intermediate = true;
                request.getTracker().markCacheServed();
                delivery.onResult(request, errorResponse);
            }

            // After a parse failure, the only results are a network retry or an error delivery,
            // never a success delivery.
            return;
        }

        request.addMarker("cache-hit parsed success");
        // A null parse result is still passed to delivery, but without the intermediate flag, the
        // tracker mark or the timestamp.
        if (response != null) {
            response.intermediate = true;
            request.getTracker().markCacheServed();
            // Carries the time the entry was stored, so the consumer can tell cached data from
            // fresh data.
            response.setCacheTimestamp(entry.cacheTimestamp); //读缓存，设置时间戳
        }
        delivery.onResult(request, response);
    }

    /**
     * Asks the platform ConnectivityManager for an available active network. Any exception, such
     * as a missing context, yields false.
     */
    private boolean hasNetwork() {
        boolean present = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) HttpManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable()) {
                present = true;
            }
        } catch (Exception e) {
            present = false;
        }
        return present;
    }
}
