/*
 * Holds the outcome of one request: either a parsed result with cache entry, status code, network
 * time and cache validators, or a RequestException with a status code and optional cache key.
 * Instances come only from the static success, error and errorWithCacheKey methods, which pick
 * between the two private constructors, and isSuccess tells the shapes apart by whether error is
 * null.
 */
package org.velreren.network;

import org.velreren.network.cache.Cache;
import org.velreren.network.cache.CacheableResponse;
import org.velreren.b.error.RequestException;

/**
 *
 * @param <T> 返回值的实际类型
 */
public class Response<T> {
    /**
     * 返回的结果
     */
    public final T result;

    /**
     * 缓存相关数据
     */
    public final Cache.CacheEntry cacheEntry;

    /**
     * 仅在请求异常时给出
     */
    public final RequestException error;

    /**
     * For failures Request.execute uses -1 when no HTTP status is available.
     */
    public final int statusCode;

    public final long networkTimeMs;

    //缓存数据请求时间
    public long cacheTimestamp = -1;
    //缓存校验字段
    public String etag = null;

    public String lastModified = null;

    public boolean fromCache = false;

    public boolean intermediate = false;

    public String cacheKey = null;

    /**
     * 用以创建正常响应，有响应数据结果
     *
     * @param result
     * @param cacheEntry 缓存相关数据
     * @return 一次正常的结果
     */
    public static <T> Response<T> success(T result, Cache.CacheEntry cacheEntry, int statusCode,
        long networkTimeMs, long cacheTimestamp, String etag, String lastModified, String cacheKey) {
        return new Response<T>(result, cacheEntry, statusCode, networkTimeMs,
                cacheTimestamp, etag, lastModified, cacheKey);
    }

    /**
     * Like error, but keeps the cache key from a failed HTTP response.
     */
    public static <T> Response<T> errorWithCacheKey(RequestException error, int statusCode, String cacheKey) {
        return new Response<T>(error, statusCode, cacheKey);
    }

    public static <T> Response<T> error(RequestException exception, int statusCode) {
        return new Response<T>(exception, statusCode, null);
    }

    private Response(T result, Cache.CacheEntry cacheEntry, int statusCode, long networkTimeMs,
            long cacheTimestamp, String etag, String lastModified, String cacheKey) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
        this.statusCode = statusCode;
        this.networkTimeMs = networkTimeMs;
        this.cacheTimestamp = cacheTimestamp;
        this.etag = etag;
        this.lastModified = lastModified;
        this.cacheKey = cacheKey;
    }

    /**
     * cacheTimestamp, etag and lastModified keep their defaults of -1, null and null for errors.
     */
    private Response(RequestException exception, int statusCode, String cacheKey) {
        this.result = null;
        this.cacheEntry = null;
        this.error = exception;
        this.statusCode = statusCode;
        this.networkTimeMs = 0;
        this.cacheKey = cacheKey;
    }

    /**
     * Depends only on error, so a success whose result is null still counts as success.
     */
    public boolean isSuccess() {
        return error == null;
    }

    //缓存相关的

    /**
     * 记录从缓存数据请求时间
     *
     * @param cacheTimestamp 缓存时间戳
     */
    public void setCacheTimestamp(long cacheTimestamp) {
        // Forwards the timestamp only to a result that is a CacheableResponse; this object's own
        // cacheTimestamp field is left unchanged.
        if (result != null && result instanceof CacheableResponse) {
            if (DebugLog.DEBUG) {
                DebugLog.debug("Response setCacheTimestame:" + cacheTimestamp);
            }
            ((CacheableResponse) result).setCacheTimestamp(cacheTimestamp);
        }
    }
}
