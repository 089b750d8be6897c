/*
 * Acts as okhttp's Dns and EventListener in one singleton, answering lookups from two per-network
 * caches and refreshing them in the background. lookup serves a fresh cached list first, then asks
 * the system resolver, and falls back to a stale cached list only when that resolver throws
 * UnknownHostException. callFailed and onNetworkChanged start prefetches through
 * DefaultDnsPrefetcher or HttpDnsPrefetcher, depending on dnsMode. Every cache access is keyed by
 * NetworkKeyManager's current key, so switching networks switches cache partitions, and hosts
 * passed to lookup are kept in a 16-entry LRU that drives prefetching after a network change.
 */
package org.velreren.dns;

import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.LruCache;

import okhttp3.Call;
import okhttp3.ConnectionPoolCleaner;
import okhttp3.Dns;
import okhttp3.EventListener;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.velreren.network.DebugLog;
import org.velreren.network.HttpManager;
import org.velreren.network.NetworkChangeReceiver;
import org.velreren.network.utils.NetworkUtils;

public class DnsManager extends EventListener implements Dns, DnsResolver, NetworkChangeListener {
    /**
     * Minimum gap between network-change prefetches, compared against differences of
     * elapsedRealtime values.
     */
    public static final long DNS_PREFETCH_INTERVAL = 300L;
    /**
     * Age after which getCurrentKey rebuilds the key inline instead of in the background.
     */
    public static final long KEY_EXPIRED_INTERVAL = 10 * DateUtils.MINUTE_IN_MILLIS;
    public static final long DNS_CACHE_TTL = DateUtils.MINUTE_IN_MILLIS * 10;
    /**
     * Age after which callFailed treats an entry as stale, regardless of the cache's ttl.
     */
    public static final long EXPIRED_DNS_CACHE_TTL = 2 * DateUtils.SECOND_IN_MILLIS;

    private static final int MAX_RECENT_HOSTS = 16;
    private static final int DNS_MODE_LOCAL = 1;  // 本地解析优先
    /**
     * Reads the HTTP cache first and then the local cache; any value other than these two
     * constants reads only the local cache.
     */
    private static final int DNS_MODE_HTTP = 2;

    /**
     * Starts at 0, which matches neither constant, so getCachedDns consults only localCache until
     * setDnsMode is called.
     */
    private int dnsMode = 0;
    private static volatile DnsManager instance = null;
    private Dns systemResolver;
    private DefaultDnsPrefetcher defaultPrefetcher;
    private HttpDnsPrefetcher httpPrefetcher;
    private ConnectionPoolCleaner listener;
    /**
     * Makes onNetworkChanged discard the first event it receives.
     */
    private boolean skipFirstEvent = true;

    /**
     * Prefetch timestamps in elapsedRealtime milliseconds; lastPrefetchTime throttles
     * onNetworkChanged.
     */
    private AtomicLong lastPrefetchTime = new AtomicLong(0),
            lastHttpPrefetchTime = new AtomicLong(0);
    /**
     * Filled with results from lookup's system resolution and from the default prefetcher.
     */
    private DnsCache localCache = null;
        // newtwork type / hostname -> addresses mapping
    private DnsCache httpCache = null;
    private NetworkKeyManager keyManager;
    /**
     * The last 16 hosts given to lookup, each stored as its own value; its key set becomes the
     * prefetch list after a network change.
     */
    private LruCache<String, String> recentHosts;
    private List<String> ignoredHosts = null;

    /**
     * A ttl of zero or less gives the local cache the ten-minute default, and the HTTP cache
     * always uses the default. Both prefetchers share this class's key manager, so all three agree
     * on which network partition they read and write.
     */
    private DnsManager(long ttlInMillis, Dns systemResolver) {
        if (ttlInMillis > 0) {
            localCache = new DnsCache(ttlInMillis);
        } else {
            localCache = new DnsCache(DnsManager.DNS_CACHE_TTL);
        }
        httpCache = new DnsCache(DnsManager.DNS_CACHE_TTL);

        recentHosts = new LruCache<String, String>(MAX_RECENT_HOSTS);

        this.systemResolver = systemResolver;
        if (this.systemResolver == null) {
            this.systemResolver = new SystemDnsResolver();
        }
        keyManager = new NetworkKeyManager(HttpManager.getInstance().getContext());

        defaultPrefetcher = new DefaultDnsPrefetcher(localCache, this.systemResolver, keyManager);
        httpPrefetcher = new HttpDnsPrefetcher(httpCache, keyManager);

        NetworkChangeReceiver.getInstance().addListener(this);
    }

    /**
     * Double-checked locking on the volatile field builds a single instance with the ten-minute
     * ttl and a SystemDnsResolver.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            synchronized (DnsManager.class) {
                if (instance == null) {
                    instance = new DnsManager();
                }
            }
        }

        return instance;
    }

    private DnsManager() {
        this(DNS_CACHE_TTL, new SystemDnsResolver());
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Recorded before any lookup, so hosts that fail to resolve still join the prefetch list.
        recentHosts.put(hostname, hostname);
        List<InetAddress> addresses = null;
        boolean searched = false;
        String key = keyManager.getCurrentKey();

        // Fresh entries only; dnsMode decides which caches are consulted and in what order.
        addresses = getCachedDns(key, hostname, false);
        if (addresses != null && addresses.size() > 0) {
            return addresses;
        }

        try {
            addresses = systemLookup(hostname);
        } catch (UnknownHostException e) {
            // Only an UnknownHostException from the system resolver reaches this stale fallback.
            // searched marks the result so that stale data is not written back as fresh.
            addresses = getCachedDns(key, hostname, true);
            searched = true;
            if (addresses == null) {
                DebugLog.log("no expired dns cache.");
                throw e;
            }
        }

        // Only fresh system results are stored, and always in localCache whatever the mode; an
        // empty list is returned without being cached.
        if (!searched && addresses != null && addresses.size() > 0 && key != null) {
            updateLocalCache(hostname, addresses);
        }

        return addresses;
    }

    @Override
    public void callFailed(Call call, IOException e) {
        // Reacts only to timeouts, refused connections and unresolved hosts; other IO failures
        // leave the caches alone.
        if (e instanceof SocketTimeoutException
                || e instanceof ConnectException
                || e instanceof UnknownHostException) {

            String key = keyManager.getCurrentKey();
            String host = call.request().url().host();

            if (ignoredHosts != null) {
                for (String item : ignoredHosts) {
                    // Substring match: an ignored entry example.com also skips api.example.com.
                    if (item != null && host.contains(item)) {
                        DebugLog.log("ignore callFailed for %s", host);
                        return;
                    }
                }
            }

            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(host)) {
                // An unresolved host is refetched only when no fresh cached list exists, since a
                // fresh list means the cache was not the cause.
                if (e instanceof UnknownHostException) {
                    List<InetAddress> addresses = getCachedDns(key, host, false);
                    if (addresses != null) {
                        return;
                    }
                    DebugLog.verbose("callFailed, UnknownHostException, prefetch for %s : %s", key, host);
                    if (dnsMode != DNS_MODE_HTTP) {
                        prefetchDefault(host);
                    } else {
                        prefetchHttp(host);
                    }
                } else {
                    // For timeouts and refused connections, a refetch happens only when the mode's
                    // cache entry is older than two seconds; a host that was never cached yields
                    // false, so nothing is prefetched.
                    if (dnsMode != DNS_MODE_HTTP && localCache.isExpired(key, host)) {
                        DebugLog.verbose("callFailed, local dns cache expired, prefetch for %s : %s", key, host);
                        prefetchDefault(host);
                    } else if (dnsMode == DNS_MODE_HTTP && httpCache.isExpired(key, host)) {
                        DebugLog.verbose("callFailed, http dns cache expired, prefetch for %s : %s", key, host);
                        prefetchHttp(host);
                    } else {
                        DebugLog.verbose("callFailed, but dns cache is new for %s : %s", key, host);
                    }
                }
            }
        }
    }

    /**
     * Returns null when no consulted cache has a usable list; with ifExpired true, lists past
     * their ttl are returned as well.
     */
    private List<InetAddress> getCachedDns(String key, String host, boolean ifExpired) {
        List<InetAddress> addresses;

        if (dnsMode == DNS_MODE_HTTP) {
            addresses = httpCache.get(key, host, ifExpired);
            if (addresses != null) {
                DebugLog.verbose("get dns from http dns cache for %s : %s", key, host);
                return addresses;
            }

            addresses = localCache.get(key, host, ifExpired);
            if (addresses != null) {
                DebugLog.verbose("get dns from local dns cache for %s : %s", key, host);
                return addresses;
            }
        } else if (dnsMode == DNS_MODE_LOCAL) {
            addresses = localCache.get(key, host, ifExpired);
            if (addresses != null) {
                DebugLog.verbose("get dns from local cache for %s : %s", key, host);
                return addresses;
            }

            addresses = httpCache.get(key, host, ifExpired);
            if (addresses != null) {
                DebugLog.verbose("get dns from http dns cache for %s : %s", key, host);
                return addresses;
            }
        } else {
            addresses = localCache.get(key, host, ifExpired);
            if (addresses != null) {
                DebugLog.verbose("get dns from local dns cache for %s : %s", key, host);
                return addresses;
            }
        }

        return null;
    }

    private List<InetAddress> systemLookup(String hostname) throws UnknownHostException {
        DebugLog.log("get dns by system lookup for %s", hostname);
        return systemResolver.lookup(hostname);
    }

    private void updateLocalCache(String hostname, List<InetAddress> addresses) {
        // Reads the key again, which may differ from the one lookup used if it changed in between;
        // a null or empty key skips the write.
        String key = keyManager.getCurrentKey();

        if (!TextUtils.isEmpty(key)) {
            DebugLog.log("update dns cache for %s : %s", key, hostname);
            localCache.put(key, hostname, addresses);
        }
    }

    @Override
    public void onNetworkChanged(NetworkUtils.NetworkStatus status) {
        if (skipFirstEvent) {
            skipFirstEvent = false;
            return;
        }

        // Other statuses change neither the key nor the caches.
        if (status == NetworkUtils.NetworkStatus.MOBILE_4G
                || status == NetworkUtils.NetworkStatus.MOBILE_3G
                || status == NetworkUtils.NetworkStatus.WIFI) {

            long now = SystemClock.elapsedRealtime();
            // The key is updated before the throttle check, so even a throttled event moves
            // lookups to the new network's partition, unless the key was rebuilt within the last
            // 30 seconds.
            keyManager.updateKey(now, status);

            // A throttled event also skips the listener notification below.
            if (now - lastPrefetchTime.get() < DNS_PREFETCH_INTERVAL) {
                DebugLog.log("prefetch dns too frequently, ignore it.");
                return;
            }

            lastPrefetchTime.set(now);

            if (dnsMode == DNS_MODE_HTTP) {
                // HTTP mode resolves the recent hosts in one batch call; otherwise each host gets
                // its own system lookup task.
                ArrayList<String> list = new ArrayList<String>(recentHosts.snapshot().keySet());
                prefetchHttpAll(list);
            } else {
                prefetchAll(recentHosts.snapshot().keySet(), null);
            }

            // Called once the prefetches are queued, not once they finish.
            if (listener != null) {
                listener.onNetworkChanged();
            }
        }
    }

    public void prefetchDefault(final String host) {
        defaultPrefetcher.prefetch(host);
    }

    public void prefetchAll(final Set<String> hosts, final DnsCallback callback) {
        lastPrefetchTime.set(SystemClock.elapsedRealtime());
        defaultPrefetcher.prefetchAll(hosts, callback);
    }

    public void prefetchHttp(final String host) {
        httpPrefetcher.prefetch(host);
    }

    public void prefetchHttpAll(final List<String> hosts) {
        lastHttpPrefetchTime.set(SystemClock.elapsedRealtime());
        httpPrefetcher.prefetchAll(hosts);
    }

    /**
     * Replaces the resolver that lookup uses; the default prefetcher keeps the resolver it was
     * given at construction.
     */
    public void setSystemResolver(Dns resolver) {
        systemResolver = resolver;
    }

    public void setCacheTtl(long ttlInMillis) {
        // The new ttl applies only to the local cache, and only to entries created after this
        // call.
        localCache.setTtl(ttlInMillis);
    }

    public void setListener(ConnectionPoolCleaner l) {
        listener = l;
    }

    /**
     * 设置本地为主还是http为主
     */
    public void setDnsMode(int mode) {
        // Expects DNS_MODE_LOCAL (1) or DNS_MODE_HTTP (2); any other value reads only the local
        // cache and prefetches through the system resolver.
        dnsMode = mode;
    }

    public void setIgnoredHosts(List<String> hosts) {
        ignoredHosts = hosts;
    }

    @Override
    public List<InetAddress> resolve(String host) {
        // Never performs a lookup; returns null when no fresh cached list exists.
        return getCachedDns(keyManager.getCurrentKey(), host, false);
    }
}
