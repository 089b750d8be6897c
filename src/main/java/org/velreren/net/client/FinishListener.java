package org.velreren.net.client;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.velreren.network.Request;
import org.velreren.network.cache.Cache;

/**
 * The request queue: requests that may use the cache go through the cache thread first, the
 * others straight to the network threads (or to the thread pool in thread-pool mode). It hears
 * when each request finishes and when a network thread ends.
 */
public class FinishListener {
    private final Cache cache;
    private final BasicNetwork network;
    private final int threadCount;
    private final boolean threadPoolMode;
    private final ResultCallback2 delivery = new ResultCallback2();
    private final PriorityBlockingQueue<Request<?>> cacheQueue = new PriorityBlockingQueue<>();
    private final PriorityBlockingQueue<Request<?>> networkQueue = new PriorityBlockingQueue<>();
    private final Set<Request<?>> currentRequests = new HashSet<>();
    private final AtomicInteger sequence = new AtomicInteger(0);
    private final AtomicInteger liveDispatchers = new AtomicInteger(0);
    private final AtomicInteger dispatcherIndex = new AtomicInteger(0);
    private CacheDispatcher cacheDispatcher;
    private ThreadPoolDispatcher threadPoolDispatcher;

    /**
     * @param connectTimeout seconds; the network threads take their own idle time
     * @param threadPoolMode run requests on the shared pool instead of own network threads
     */
    public FinishListener(Cache cache, BasicNetwork network, int connectTimeout, int threadCount, boolean threadPoolMode) {
        this.cache = cache;
        this.network = network;
        this.threadCount = threadCount > 0 ? threadCount : 1;
        this.threadPoolMode = threadPoolMode;
    }

    public void start() {
        // The queue threads never end on their own; as daemons they do not keep a process alive.
        cacheDispatcher = new CacheDispatcher(cacheQueue, networkQueue, cache, delivery);
        cacheDispatcher.setDaemon(true);
        cacheDispatcher.start();
        if (threadPoolMode) {
            threadPoolDispatcher = new ThreadPoolDispatcher(networkQueue, network, cache, delivery);
            threadPoolDispatcher.setDaemon(true);
            threadPoolDispatcher.start();
        } else {
            for (int i = 0; i < threadCount; i++) {
                startNetworkDispatcher();
            }
        }
    }

    private void startNetworkDispatcher() {
        liveDispatchers.incrementAndGet();
        NetworkDispatcher dispatcher = new NetworkDispatcher(this, networkQueue, network, cache, delivery,
                dispatcherIndex.incrementAndGet());
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    public void dispatch(Request<?> request) {
        request.setListener(this);
        synchronized (currentRequests) {
            currentRequests.add(request);
        }
        request.setSequence(sequence.incrementAndGet());
        request.addMarker("add-to-queue");
        if (!threadPoolMode && liveDispatchers.get() < threadCount) {
            startNetworkDispatcher();
        }
        if (request.isCacheable()) {
            cacheQueue.add(request);
        } else {
            networkQueue.add(request);
        }
    }

    /**
     * Called by Request.finish.
     */
    public void onFinish(Request<?> request) {
        synchronized (currentRequests) {
            currentRequests.remove(request);
        }
    }

    /**
     * Called by a network thread that quits.
     */
    public void onFinish() {
        liveDispatchers.decrementAndGet();
    }

    /**
     * An idle network thread may end as long as another one stays.
     */
    public boolean canDie(NetworkDispatcher dispatcher) {
        while (true) {
            int live = liveDispatchers.get();
            if (live <= 1) {
                return false;
            }
            if (liveDispatchers.compareAndSet(live, live - 1)) {
                return true;
            }
        }
    }
}
