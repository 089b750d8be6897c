/*
 * Resolves hosts in the background through a supplied okhttp Dns and stores the results in a
 * DnsCacheWriter under NetworkKeyManager's current network key. Each host becomes its own task on
 * the ExecutorManager pool, so callers return at once and prefetchAll fans out one task per host.
 * Results reach the optional DnsCallback on the pool thread: onSuccess after the cache write, and
 * onFailure when the lookup throws UnknownHostException or nothing can be stored.
 */
package org.velreren.dns;

import android.os.Process;
import android.text.TextUtils;

import okhttp3.Dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.velreren.network.DebugLog;
import org.velreren.net.executor.ExecutorManager;

public class DefaultDnsPrefetcher {

    private DnsCacheWriter cacheWriter;
    private Dns systemResolver;
    private NetworkKeyManager keyManager;

    /**
     * Taken from ExecutorManager's singleton when the object is built; every task this class
     * submits runs on it.
     */
    private ThreadPoolExecutor executor = ExecutorManager.getInstance().getExecutor();

    public DefaultDnsPrefetcher(DnsCacheWriter cacheWriter, Dns resolver, NetworkKeyManager km) {
        this.cacheWriter = cacheWriter;
        this.systemResolver = resolver;
        this.keyManager = km;
    }

    public void prefetch(final String host) {
        prefetchAsync(host, null);
    }

    /**
     * A null or empty host is dropped with no callback. The key is read after the lookup finishes,
     * so a network change during a slow lookup files the result under the new key.
     */
    public void prefetchAsync(final String host, final DnsCallback callback) {
        if (TextUtils.isEmpty(host)) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Lowers the priority of the pool thread itself, and the setting stays on that
                // thread for later tasks.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                DebugLog.log("start to get default dns for %s", host);

                // With no resolver, nothing is looked up, cached or reported to the callback.
                if (systemResolver != null) {
                    try {
                        List<InetAddress> addresses = systemResolver.lookup(host);
                        String key = keyManager.getCurrentKey();
                        // A null list or a missing cache writer counts as failure, even when the
                        // lookup itself returned addresses.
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

                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFailure(host);
                        }
                    }
                }

                DebugLog.log("finished getting default dns for %s", host);
            }
        });
    }

    /**
     * Each host is submitted separately, so the callback may run concurrently on several pool
     * threads, once for each host whose task reaches a result.
     */
    public void prefetchAll(Set<String> hosts, DnsCallback callback) {
        if (hosts == null || hosts.isEmpty()) {
            return;
        }

        Iterator<String> it = hosts.iterator();
        while (it.hasNext()) {
            prefetchAsync(it.next(), callback);
        }
    }
}
