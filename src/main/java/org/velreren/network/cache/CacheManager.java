package org.velreren.network.cache;

/**
 * Holds the cache that HttpManager set up, for code outside the request path.
 */
public final class CacheManager {
    private static volatile Cache cache;

    private CacheManager() {
    }

    public static void setCache(Cache value) {
        cache = value;
    }

    public static Cache getCache() {
        return cache;
    }
}
