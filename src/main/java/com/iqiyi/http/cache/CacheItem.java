/*
 * Extends HttpCache.ResponseInfo with a key and a header map; the protected constructor passes
 * null and zero values up to the superclass.
 */
package com.iqiyi.http.cache;

import java.util.Map;

public class CacheItem extends HttpCache.ResponseInfo {
    private String key;
    private Map<String, String> headers;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getKey() {
        return key;
    }

    protected CacheItem() {
        super(null, null, null, 0L);
    }
}
