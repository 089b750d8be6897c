/*
 * Holds resolved addresses in two levels, network key then host name, and each leaf is a
 * DnsCacheEntry that tracks its own age. DnsManager keeps one instance for system lookups and one
 * for the HTTP resolver, and the prefetchers write into them through DnsCacheWriter. Reads and
 * writes go through ConcurrentHashMap, and putIfAbsent settles races when two threads create the
 * same key or host slot at once.
 */
package org.velreren.dns;

import android.os.SystemClock;
import android.text.TextUtils;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DnsCache implements DnsCacheWriter {

    /**
     * The outer map is keyed by network key and the inner maps by host name; the outer map starts
     * with capacity 2.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, DnsCacheEntry>> cacheMap;
    /**
     * Copied into each DnsCacheEntry when the entry is created, so changing it affects only hosts
     * cached afterwards.
     */
    private long ttl = 0L;

    public DnsCache(long ttl) {
        cacheMap = new ConcurrentHashMap<>(2);
        this.ttl = ttl;
    }

    /**
     * Returns null for an empty key or for an unknown key or host; otherwise the entry decides,
     * and it returns addresses past their ttl only when ifStale is true.
     */
    public List<InetAddress> get(String key, String host, boolean ifStale) {
        List<InetAddress> addresses = null;

        if (!TextUtils.isEmpty(key)) {
            ConcurrentHashMap<String, DnsCacheEntry> hostsMap = cacheMap.get(key);
            if (hostsMap != null) {
                DnsCacheEntry entry = hostsMap.get(host);
                if (entry != null) {
                    addresses = entry.get(ifStale);
                }
            }
        }

        return addresses;
    }

    @Override
    public void put(String key, String host, List<InetAddress> addresses) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(host)) {
            return;
        }

        ConcurrentHashMap<String, DnsCacheEntry> hostsMap = cacheMap.get(key);
        if (hostsMap == null) {
            hostsMap = new ConcurrentHashMap<String, DnsCacheEntry>();
            // If another thread inserted a map first, putIfAbsent returns that map and it is used
            // instead, so no write is lost in a discarded map.
            ConcurrentHashMap<String, DnsCacheEntry> exist = cacheMap.putIfAbsent(key, hostsMap);
            if (exist != null) {
                hostsMap = exist;
            }
        }

        DnsCacheEntry entry = hostsMap.get(host);
        if (entry == null) {
            entry = new DnsCacheEntry(ttl);
            DnsCacheEntry exist = hostsMap.putIfAbsent(host, entry);
            if (exist != null) {
                entry = exist;
            }
        }

        // The entry is stamped with elapsedRealtime, which keeps counting through deep sleep and
        // ignores wall-clock changes.
        entry.update(SystemClock.elapsedRealtime(), addresses);
    }

    /**
     * Returns false when the host was never cached, so callers treat a missing entry as not stale.
     */
    public boolean isExpired(String key, String host) {
        ConcurrentHashMap<String, DnsCacheEntry> hostsMap = cacheMap.get(key);
        if (hostsMap != null) {
            DnsCacheEntry entry = hostsMap.get(host);
            if (entry != null) {
                return entry.isStale();
            }
        }

        return false;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }
}
