/*
 * Runs a background-priority thread that takes requests from its queue and submits each, wrapped
 * in a PingbackTask with this dispatcher's network and delivery, to ExecutorManager's pingback
 * executor. The thread stops only when quit() has set the flag and the interrupt reaches the
 * blocked take.
 */
package org.velreren.net.client;

import android.os.Process;

import java.util.concurrent.BlockingQueue;

import org.velreren.net.executor.ExecutorManager;
import org.velreren.network.DebugLog;
import org.velreren.network.Request;

/**
 * 将Pingback请求分发到线程池执行
 */
public class PingbackDispatcher extends Thread {

    private final BlockingQueue<Request<?>> queue;
    private final BasicNetwork network;
    private final ResultCallback2 delivery;
    private volatile boolean quit = false;

    public PingbackDispatcher(BlockingQueue<Request<?>> queue,
        BasicNetwork network,
        ResultCallback2 platformResultDelivery) {
        this.queue = queue;
        this.network = network;
        this.delivery = platformResultDelivery;

        setName("PingbackDispatcher");
    }

    public void quit() {
        this.quit = true;
        interrupt();
    }

    @Override
    public void run() {
        try {
            // Lowering the priority can throw SecurityException. The thread then keeps its current
            // priority and still runs.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        } catch (SecurityException e) {
            if (DebugLog.enabled) {
                e.printStackTrace();
            }
        }
        while (true) {
            try {
                try {
                    // Blocks until a request arrives; this thread does no network work itself.
                    final Request<?> request = queue.take();
                    if (request != null) {
                        ExecutorManager.getInstance().getPingbackExecutor().execute(new PingbackTask(request, network, delivery));
                    }
                } catch (InterruptedException e) {
                    // We may have been interrupted because it was time to quit.
                    if (quit) {
                        return;
                    }
                    // An interrupt without quit set is ignored, and the loop waits for the next
                    // request.
                    continue;
                }

            } catch (Exception e) {
                if (DebugLog.enabled) {
                    DebugLog.logWarn("other bussiness runnable exception:%s", e.getLocalizedMessage());
                }
            }
        }
    }
}
