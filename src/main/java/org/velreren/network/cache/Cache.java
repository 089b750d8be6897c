package org.velreren.network.cache;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Store of responses by cache key.
 */
public interface Cache {

    /**
     * Called once on the cache thread before the first lookup.
     */
    void initialize();

    /**
     * @param asString whether the caller parses the entry as text
     * @return the entry, or null when there is none
     */
    CacheEntry get(String key, boolean asString);

    void put(String key, CacheEntry entry);

    void remove(String key);

    class CacheEntry {
        public byte[] data;
        public InputStream stream;
        public long contentLength;
        public String etag;
        /** Last-Modified of the answer, in ms. */
        public long lastModified;
        /** Date of the answer on the server, in ms. */
        public long serverDate;
        /** When the entry was stored, in ms. */
        public long cacheTimestamp;
        public Map<String, String> headers = Collections.emptyMap();
        public Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public Map<String, List<String>> multiHeaders = Collections.emptyMap();

        /**
         * @param expiry how long the entry stays fresh, in ms; 0 or less never expires
         */
        public boolean isExpired(long expiry) {
            return expiry > 0 && System.currentTimeMillis() - cacheTimestamp > expiry;
        }
    }
}
