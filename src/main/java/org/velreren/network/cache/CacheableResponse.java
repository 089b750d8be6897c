package org.velreren.network.cache;

/**
 * A parsed result that wants to know when the cached answer it came from was stored.
 */
public interface CacheableResponse {
    void setCacheTimestamp(long cacheTimestamp);
}
