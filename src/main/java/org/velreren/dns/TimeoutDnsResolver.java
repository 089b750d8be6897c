/*
 * Wraps another okhttp Dns so that a lookup gives up after a time limit. The wrapped lookup runs
 * as a FutureTask on a private pool, and the caller waits on it for at most timeoutMs. Hosts in
 * the configured set skip the pool and call the wrapped resolver directly. Interruption, a failed
 * lookup and a timeout are each rethrown as a different exception, with the original as the cause.
 */
package org.velreren.dns;

import android.text.TextUtils;
import android.text.format.DateUtils;

import okhttp3.Dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.velreren.network.DebugLog;
import org.velreren.b.error.HostBlockedException;
import org.velreren.b.error.HostNotAllowedException;
import org.velreren.b.error.HostUnresolvedException;

public class TimeoutDnsResolver implements Dns {

    /**
     * Six seconds, replaced only by a positive constructor timeout.
     */
    private long timeoutMs = 6 * DateUtils.SECOND_IN_MILLIS;
    /**
     * A SynchronousQueue holds no tasks, so each submission needs a free or new thread up to
     * maxSize; otherwise CallerRunsPolicy runs the task on the calling thread.
     */
    private BlockingQueue<Runnable> queue = new SynchronousQueue<Runnable>();
    private Set<String> hosts = null; // 直接解析、不加超时的域名列表
    private Dns fallbackResolver;
    private ThreadPoolExecutor executor;

    /**
     * A null fallback becomes SystemDnsResolver. Threads above coreSize end after 30 s of idle
     * time.
     */
    public TimeoutDnsResolver(final int coreSize,
                              final int maxSize,
                              final long timeoutInMillis,
                              final Set<String> hosts,
                              final Dns fallback) {
        this.hosts = hosts;
        fallbackResolver = fallback;
        if (fallbackResolver == null) {
            fallbackResolver = new SystemDnsResolver();
        }

        executor = new ThreadPoolExecutor(
                coreSize,
                maxSize,
                30,
                TimeUnit.SECONDS,
                queue,
                new ThreadFactory() {
                    AtomicInteger ai = new AtomicInteger(0);
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "TimeoutDns#" + ai.incrementAndGet());
                    }
                },
                new ThreadPoolExecutor.CallerRunsPolicy()
        );

        if (timeoutInMillis > 0) {
            timeoutMs = timeoutInMillis;
        }
    }

    @Override
    public List<InetAddress> lookup(final String host) throws UnknownHostException {
        if (TextUtils.isEmpty(host)) {
            throw new UnknownHostException("Empty hostname");
        }

        // Listed hosts wait with no time limit, and their UnknownHostException passes through
        // unwrapped.
        if (hosts != null && hosts.contains(host)) {
            return fallbackResolver.lookup(host);
        }

        List<InetAddress> addresses;

        try {
            FutureTask<List<InetAddress>> task = new FutureTask<List<InetAddress>>(new Callable<List<InetAddress>>() {
                @Override
                public List<InetAddress> call() throws Exception {
                    DebugLog.log("TimeoutDns: thread = %s", Thread.currentThread().getName());
                    return fallbackResolver.lookup(host);
                }
            });

            // When the pool is saturated, CallerRunsPolicy runs the lookup right here to
            // completion, so the get below returns at once and the time limit does not apply.
            executor.submit(task);
            addresses = task.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            HostBlockedException be = new HostBlockedException("DNS failed for " + host);
            be.initCause(e);
            throw be;
        } catch (ExecutionException e) {
            // The ExecutionException becomes the cause, and it in turn holds whatever the wrapped
            // lookup threw.
            HostUnresolvedException ue = new HostUnresolvedException("DNS failed for " + host);
            ue.initCause(e);
            throw ue;
        } catch (TimeoutException e) {
            // The message reports the limit in effect, for example 6000 ms by default.
            HostNotAllowedException te = new HostNotAllowedException("DNS timeout for "
                    + host + " after " + timeoutMs + " ms.");
            te.initCause(e);
            throw te;
        }

        return addresses;
    }
}
