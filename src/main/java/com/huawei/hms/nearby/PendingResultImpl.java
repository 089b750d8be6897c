/*
 * Adapts a Task-producing TaskCall to the PendingResult API in two ways. Blocking await calls
 * start the task and wait on a one-shot latch, while callback registration delivers the result
 * through a CallbackHandler on a chosen Looper. The await-path listener stores the result in a
 * shared field and releases the latch, and timeouts set the canceled flag, which stops a late
 * result from being stored there. Every await or setResultCallback invokes the TaskCall afresh.
 * Each instance owns its own thread pool for callback-path listeners.
 */
package com.huawei.hms.nearby;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.tasks.core.Task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PendingResultImpl<T extends Result> extends PendingResult<T> {
    /**
     * One-shot: once counted down it stays open, so a second await restarts the TaskCall yet
     * returns at once with whatever result is stored.
     */
    public CountDownLatch latch = new CountDownLatch(1);
    /**
     * Set when a timed wait expires or the callback timeout fires; onTaskResult then skips storing
     * a result.
     */
    public AtomicBoolean canceled = new AtomicBoolean();
    public TaskCall<T> taskCall;
    public BlockingQueue taskQueue = new LinkedBlockingQueue(100);
    public ExecutorService executor;
    public T result = null;

    /**
     * When all 8 threads are busy and the 100-slot queue is full, DiscardOldestPolicy drops the
     * oldest waiting job to admit the new one.
     */
    public PendingResultImpl(TaskCall<T> callReference) {
        // Core 2, max 8 threads, with all threads exiting after 30 s idle. ThreadPoolExecutor
        // grows past core only when the queue is full, so 100 jobs wait before a third thread
        // starts.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 8, 30L, TimeUnit.SECONDS, this.taskQueue, Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
        pool.allowCoreThreadTimeOut(true);
        this.executor = pool;
        this.taskCall = callReference;
    }

    public T await() {
        NearbyLog.debug("PendingResultImpl", "await");
        // Blocking the main looper would freeze the UI, so calls from it are refused before any
        // task starts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            NearbyLog.error("PendingResultImpl", "await in main thread");
            throw new IllegalStateException("await must not be called on the UI thread");
        } else {
            return this.awaitOnAnyThread();
        }
    }

    public final T awaitOnAnyThread() {
        NearbyLog.debug("PendingResultImpl", "awaitOnAnyThread");
        this.checkTaskCall();
        this.startTask();

        try {
            // An interrupt ends the wait early and returns whatever result is set, possibly null.
            // The interrupt flag is restored.
            this.latch.await();
        } catch (InterruptedException interruptedException) {
            NearbyLog.error("PendingResultImpl", "await in anythread InterruptedException");
            Thread.currentThread().interrupt();
        }

        return this.result;
    }

    public final void checkTaskCall() {
        if (this.taskCall == null) {
            NearbyLog.error("PendingResultImpl", "messages client or TaskCall is null");
            throw new IllegalArgumentException("TaskCall must not be null.");
        }
    }

    public final void startTask() {
        this.taskCall.call().addTaskListener((task) -> {
            this.onTaskResult(task);
        });
    }

    private void onTaskResult(Task<T> taskResult) {
        // A null task or an expired timed wait leaves result unchanged, but the latch is still
        // released so no waiter hangs.
        if (taskResult != null && !this.canceled.get()) {
            this.result = taskResult.getResult();
        }

        this.latch.countDown();
    }

    public T await(long timeout, TimeUnit unit) {
        NearbyLog.debug("PendingResultImpl", "await timeout: " + timeout + "unit: " + unit.toString());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            NearbyLog.error("PendingResultImpl", "await in main thread");
            throw new IllegalStateException("await must not be called on the UI thread");
        } else {
            return this.awaitOnAnyThread(timeout, unit);
        }
    }

    public final T awaitOnAnyThread(long timeout, TimeUnit unit) {
        NearbyLog.debug("PendingResultImpl", "awaitOnAnyThread timeout: " + timeout + "unit: " + unit.toString());
        this.checkTaskCall();
        this.startTask();

        try {
            // For example, await(2, SECONDS) on a task that finishes after 3 s returns null, and
            // isCanceled then reports true; the late result is not stored.
            if (!this.latch.await(timeout, unit)) {
                this.canceled.set(true);
            }
        } catch (InterruptedException interruptedException) {
            NearbyLog.error("PendingResultImpl", "await in anythread InterruptedException");
            Thread.currentThread().interrupt();
        }

        return this.result;
    }

    public void cancel() {
        throw new UnsupportedOperationException("cancel is not implemented.");
    }

    public boolean isCanceled() {
        return this.canceled.get();
    }

    public void setResultCallback(ResultCallback<T> callback) {
        this.setResultCallback(Looper.getMainLooper(), callback);
    }

    public void setResultCallback(Looper looper, ResultCallback<T> callback) {
        NearbyLog.debug("PendingResultImpl", "setResultCallback");
        // A null looper means the registering thread's looper, so the result comes back on that
        // thread.
        Looper looperNew = looper == null ? Looper.myLooper() : looper;
        CallbackHandler callbackHandler = new CallbackHandler(looperNew);
        this.checkTaskCall();
        // The listener runs on this instance's pool and only hands the result to the handler, so
        // onResult itself runs on the chosen looper.
        this.taskCall.call().addTaskListener(this.executor, (task) -> {
            this.deliverTaskResult(callbackHandler, callback, task);
        });
    }

    private void deliverTaskResult(CallbackHandler callbackHandler, ResultCallback<T> callback, Task<T> taskResult) {
        // A null task keeps the earlier stored result, possibly null, and that value is still
        // delivered.
        if (taskResult != null) {
            this.result = taskResult.getResult();
        }

        callbackHandler.postResult(callback, this.result);
    }

    /**
     * Always delivers on the main looper; the deadline counts from registration, e.g. 2 SECONDS
     * becomes a message 3 delayed by 2000 ms.
     */
    public void setResultCallback(ResultCallback<T> callback, long timeout, TimeUnit unit) {
        NearbyLog.debug("PendingResultImpl", "setResultCallback");
        CallbackHandler callbackHandler = new CallbackHandler(Looper.getMainLooper());
        this.checkTaskCall();
        this.taskCall.call().addResultListener(this.executor, (result) -> {
            this.deliverResult(callbackHandler, callback, result);
        });
        // message 3 fires the timeout unless a result removes it first
        callbackHandler.sendMessageDelayed(Message.obtain(callbackHandler, 3, new Pair(callback, this.result)), unit.toMillis(timeout));
    }

    private void deliverResult(CallbackHandler callbackHandler, ResultCallback<T> callback, T result) {
        // Each registration builds its own CallbackHandler, so this removes only this
        // registration's pending timeout.
        callbackHandler.removeMessages(3);
        this.result = result;
        callbackHandler.postResult(callback, this.result);
    }

    public static interface TaskCall<T extends Result> {
        Task<T> call();
    }

    public final class CallbackHandler extends Handler {
        public CallbackHandler(Looper looper) {
            super(looper);
        }

        public void postResult(ResultCallback<T> callback, T result) {
            this.sendMessage(this.obtainMessage(1, new Pair(callback, result)));
        }

        public void dispatchResult(ResultCallback<T> callback, T result) {
            callback.onResult(result);
        }

        /**
         * What 1 carries a (callback, result) pair to deliver; what 3 is the timeout, which gives
         * the callback null and marks the result canceled; other codes are ignored.
         */
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case 1:
                if (msg.obj instanceof Pair) {
                    Pair<ResultCallback<T>, T> resultPair = (Pair)msg.obj;
                    this.dispatchResult((ResultCallback)resultPair.first, (T)resultPair.second);
                } else {
                    NearbyLog.error("PendingResultImpl", "EXECUTE_CALLBACK_MSG message has wrong msg.obj instance");
                }
                break;
            case 3:
                Pair<ResultCallback<T>, T> wrongPair;
                if (msg.obj instanceof Pair) {
                    wrongPair = (Pair)msg.obj;
                    ((ResultCallback)wrongPair.first).onResult((Result)null);
                    PendingResultImpl.this.canceled.set(true);
                } else {
                    NearbyLog.error("PendingResultImpl", "TASK_CALL_TIMEOUT_MSG message has wrong msg.obj instance");
                }
            }

        }
    }
}
