/*
 * Runs one thread that moves requests from its queue into ExecutorManager's ThreadPoolExecutor,
 * wrapping each in a NetworkTask built with this dispatcher's network, cache and delivery. After
 * each submission it records the remaining queue size, the active thread count and the pool size,
 * on the request's tracker and as a marker.
 */
package org.velreren.net.client;

import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.velreren.network.cache.Cache;
import org.velreren.net.executor.ExecutorManager;
import org.velreren.network.DebugLog;
import org.velreren.network.Request;

/**
 * Dispatches requests to the thread pool network executor
 */
public class ThreadPoolDispatcher extends Thread {

    private final BlockingQueue<Request<?>> queue;
    private final BasicNetwork network;
    private final Cache cache;
    private final ResultCallback2 delivery;
    private volatile boolean quit = false;

    public ThreadPoolDispatcher(BlockingQueue<Request<?>> queue,
        BasicNetwork network,
        Cache cache,
        ResultCallback2 delivery) {
        this.queue = queue;
        this.network = network;
        this.cache = cache;
        this.delivery = delivery;

        setName("NetworkTPDispatcher");
    }

    public void quit() {
        this.quit = true;
        interrupt();
    }

    @Override
    public void run() {
        // Only this dispatching thread gets this priority. Each NetworkTask later sets its own
        // request's priority on its pool thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);

        final ThreadPoolExecutor executor = ExecutorManager.getInstance().getThreadPoolExecutor();
        while (true) {
            // Checked before every take, so a quit() arriving between iterations ends the loop
            // without waiting for another request.
            if (quit) {
                return;
            }
            try {
                final Request<?> request = queue.take();
                request.addMarker("network-queue-take");
                // Submission comes before the statistics are read, so the counts reflect the pool
                // after this task was handed over.
                executor.execute(new NetworkTask(request, network, cache, delivery));

                // The backlog still waiting in this dispatcher's queue, not in the executor's
                // internal queue.
                int serialQueueCount = queue.size();
                request.getTracker().setQueueSize(serialQueueCount); // 异步队列数
                int activeCount = executor.getActiveCount(); // 异步线程中，正在执行的task
                int poolSize = executor.getPoolSize(); //线程池内所有的
                request.getTracker().setActiveThreads(activeCount); // 异步线程
                request.getTracker().setPoolSize(poolSize); // 线程池资源数
                request.addMarker("queue size = " + serialQueueCount + ", active = " + activeCount + ", current = " +poolSize);
                DebugLog.logDebug("NetworkThreadPool queue size = %s, active = %s, current = %s", serialQueueCount,
                    activeCount, poolSize);
            } catch (InterruptedException e) {
                // We may have been interrupted because it was time to quit.
                if (quit) {
                    // Without quit set, an interrupt is ignored and the loop continues.
                    return;
                }
            } catch (Exception e) {
                // Other failures, such as a rejected submission, are printed and the loop
                // continues. The request taken in that iteration is not put back.
                e.printStackTrace();
            }
        }
    }
}
