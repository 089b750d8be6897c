/*
 * Keeps one cached address list together with the elapsedRealtime time of its last update. The
 * list is judged against two ages: maxAge for serving it, and a fixed two seconds for staleness.
 */
package org.velreren.dns;

import android.os.SystemClock;

import java.net.InetAddress;
import java.util.List;

import org.velreren.network.DebugLog;

public class DnsCacheEntry {
    private List<InetAddress> addresses;
    private long maxAge = 0L;
    private long timestamp = 0L;

    /**
     * A ttl of zero or less falls back to DnsManager.DNS_CACHE_TTL, which is ten minutes.
     */
    public DnsCacheEntry(long ttl) {
        if (ttl > 0) {
            maxAge = ttl;
        } else {
            maxAge = DnsManager.DNS_CACHE_TTL;
        }

        addresses = null;
    }

    public synchronized void update(long timestamp, List<InetAddress> addresses) {
        this.timestamp = timestamp;
        this.addresses = addresses;
    }

    /**
     * Past maxAge, the list is returned only when ifExpired is true, even if it is empty. Within
     * maxAge, an empty list becomes null. Example: with maxAge 600000, an update at 1000000 and a
     * read at 1700000, the age is 700000, so the entry counts as expired.
     */
    public List<InetAddress> get(boolean ifExpired) {
        if (addresses != null && SystemClock.elapsedRealtime() - timestamp > maxAge) {
            if (ifExpired) {
                DebugLog.verbose("DNS cache expired for %s, but ignore expired, still return.", addresses);
                return addresses;
            } else {
                return null;
            }
        }

        return (addresses != null && addresses.size() > 0) ? addresses : null;
    }

    /**
     * Independent of maxAge: an entry last updated more than 2000 ms ago is stale.
     */
    public boolean isStale() {
        return SystemClock.elapsedRealtime() - timestamp > DnsManager.EXPIRED_DNS_CACHE_TTL;
    }
}
