/*
 * Resolves hosts in the background with an HttpDnsResolver and stores the results in a
 * DnsCacheWriter under NetworkKeyManager's current key. prefetchAsync submits one pool task per
 * host. prefetchAllAsync sends the whole list as a single resolveDomains call in one task, then
 * writes each returned host separately. The optional DnsCallback is called on the pool thread, and
 * an IOException from the resolver becomes onFailure for every host that task covered.
 */
package org.velreren.dns;

import android.os.Process;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.velreren.network.DebugLog;
import org.velreren.b.i.request.HttpDnsResolver;
import org.velreren.net.executor.ExecutorManager;

public class HttpDnsPrefetcher {

    private DnsCacheWriter cacheWriter;
    /**
     * Built with fixed constructor arguments and used for both single and batch lookups by every
     * task of this prefetcher.
     */
    private HttpDnsResolver httpResolver = new HttpDnsResolver(
            "203.0.113.10",
            "hd.cloud.example",
            "YOUR_APP_ID",
            0);

    private NetworkKeyManager keyManager;

    private ThreadPoolExecutor executor = ExecutorManager.getInstance().getExecutor();

    public HttpDnsPrefetcher(DnsCacheWriter cacheWriter, NetworkKeyManager km) {
        this.cacheWriter = cacheWriter;
        this.keyManager = km;
    }

    public void prefetch(final String host) {
        prefetchAsync(host, null);
    }

    /**
     * A null or empty host is ignored with no callback. The key is read after resolution, so
     * results land under whichever network is current at that point.
     */
    public void prefetchAsync(final String host, final DnsCallback callback) {
        if (TextUtils.isEmpty(host)) {
            return;
        }

        executor.execute(new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                DebugLog.log("start to get http dns for %s", host);

                try {
                    List<InetAddress> addresses = httpResolver.resolveDomainIps(host);
                    String key = keyManager.getCurrentKey();
                    // Without a list or a cache writer, the host is reported as failed, even when
                    // the resolver answered.
                    if (addresses != null && cacheWriter != null) {
                        cacheWriter.put(key, host, addresses);
                        if (callback != null) {
                            callback.onSuccess(host, addresses);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(host);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(host);
                    }
                }

                DebugLog.log("finished getting http dns for %s", host);
            }
        });
    }

    /**
     * DnsManager passes a new ArrayList built from an LruCache snapshot, so later changes to
     * recent hosts do not affect a batch already queued.
     */
    public void prefetchAll(List<String> hosts) {
        prefetchAllAsync(hosts, null);
    }

    /**
     * A null or empty list is dropped without any callbacks.
     */
    public void prefetchAllAsync(final List<String> hosts, final DnsCallback callback) {
        if (hosts == null || hosts.isEmpty()) {
            return;
        }

        executor.execute(new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                DebugLog.log("start to get multi http dns");

                try {
                    Map<String, List<InetAddress>> result = httpResolver.resolveDomains(hosts);
                    String key = keyManager.getCurrentKey();

                    if (result != null && !result.isEmpty() && cacheWriter != null) {
                        // Only hosts present in the result map get a callback; a requested host
                        // that the map leaves out gets neither onSuccess nor onFailure.
                        for (String host : result.keySet()) {
                            List<InetAddress> addresses = result.get(host);
                            if (addresses != null) {
                                cacheWriter.put(key, host, addresses);
                                if (callback != null) {
                                    callback.onSuccess(host, addresses);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure(host);
                                }
                            }
                        }
                    } else {
                        // A null or empty map, or a missing cache writer, reports failure for
                        // every requested host.
                        if (callback != null) {
                            for (String host : hosts) {
                                callback.onFailure(host);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        // Both failure paths iterate over the requested list rather than the
                        // result map.
                        for (String host : hosts) {
                            callback.onFailure(host);
                        }
                    }
                }

                DebugLog.log("finished multi http dns");
            }
        });
    }
}
