/*
 * Lists cache keys and the files under a key, and returns a CacheEditor for a given key.
 */
package com.iqiyi.http.cache;

public interface CacheStore {

    String[] listKeys();

    String[] listFiles(String key);

    CacheEditor edit(String key);
}
