/*
 * Turns an HttpResponse into a Cache.CacheEntry. The body is kept as bytes, and a text-only body
 * is encoded with the charset that parseCharset reads from the Content-Type header. The ETag, Date
 * and Last-Modified facts are copied alongside the time of storing. parseCharset and toCharset
 * both fall back to UTF-8, so a missing header or an unknown charset name still yields bytes.
 */
package org.velreren.network.utils;

import android.text.TextUtils;

import java.util.Map;

import org.velreren.net.toolbox.DateUtils;
import org.velreren.network.cache.Cache;
import org.velreren.network.response.HttpResponse;

/**
 * Reads the cache facts and the charset from a raw answer.
 */
public final class ResponseUtils {
    private static final String DEFAULT_CHARSET = "UTF-8";

    private ResponseUtils() {
    }

    /**
     * Quotes are stripped first so that charset="utf-8" resolves. A name Charset.forName rejects
     * as illegal or unsupported (both IllegalArgumentException subclasses) falls back to UTF-8
     * instead of throwing.
     */
    private static java.nio.charset.Charset toCharset(String name) {
        try {
            return java.nio.charset.Charset.forName(name.replace("\"", ""));
        } catch (IllegalArgumentException e) {
            return java.nio.charset.Charset.forName(DEFAULT_CHARSET);
        }
    }

    /**
     * The entry to store for an answer; null when the answer has no body bytes to keep.
     */
    public static Cache.CacheEntry parseCacheEntry(HttpResponse response) {
        if (response == null || (response.bytes == null && response.text == null)) {
            return null;
        }
        Map<String, String> headers = response.headers;
        Cache.CacheEntry entry = new Cache.CacheEntry();
        // Raw bytes win over text, and only a text-only answer is encoded, so contentLength is the
        // byte count, not the character count.
        entry.data = response.bytes != null ? response.bytes : response.text.getBytes(toCharset(parseCharset(headers)));
        entry.contentLength = entry.data.length;
        entry.etag = response.etag;
        entry.serverDate = DateUtils.parseDate(headers.get("Date"));
        entry.lastModified = DateUtils.parseDate(headers.get("Last-Modified"));
        // Local storing time on this device, kept apart from the server's own Date header.
        entry.cacheTimestamp = System.currentTimeMillis();
        entry.headers = headers;
        // entry.headers keeps the same map object, while responseHeaders receives a copy of its
        // mappings at this moment.
        entry.responseHeaders.putAll(headers);
        entry.multiHeaders = response.responseHeaders;
        return entry;
    }

    /**
     * The charset named in Content-Type, or UTF-8.
     */
    public static String parseCharset(Map<String, String> headers) {
        if (headers == null) {
            return DEFAULT_CHARSET;
        }
        String contentType = null;
        // The loop does not stop at a match, so when keys differ only in case, the last
        // Content-Type in iteration order wins.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                contentType = header.getValue();
            }
        }
        if (!TextUtils.isEmpty(contentType)) {
            // For "text/html; charset=GBK" the parts are "text/html" and " charset=GBK". The
            // second splits into ["charset", "GBK"], so "GBK" is returned. A parameter with no '='
            // or with two of them is skipped.
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=");
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return pair[1].trim();
                }
            }
        }
        return DEFAULT_CHARSET;
    }
}
