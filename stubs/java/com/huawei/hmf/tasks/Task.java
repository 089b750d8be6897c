// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hmf.tasks;

/**
 * Result of an asynchronous HMS call (hmf tasks). Listeners added after completion run at once.
 */
public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final java.util.List<OnSuccessListener<T>> successListeners = new java.util.ArrayList<>();
    private final java.util.List<OnFailureListener> failureListeners = new java.util.ArrayList<>();
    private final java.util.List<Runnable> completeListeners = new java.util.ArrayList<>();

    /**
     * Listeners run right here, on whichever thread completes the task and while it holds this
     * task's lock, in the order they were added. The HMS Task posts listeners added without an
     * executor to the main thread instead.
     */
    synchronized void setResult(T result) {
        this.result = result;
        this.complete = true;
        for (OnSuccessListener<T> l : successListeners) {
            l.onSuccess(result);
        }
        completeListeners.forEach(Runnable::run);
    }

    synchronized void setException(Exception e) {
        this.exception = e;
        this.complete = true;
        for (OnFailureListener l : failureListeners) {
            l.onFailure(e);
        }
        completeListeners.forEach(Runnable::run);
    }

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (complete) {
            if (exception == null) {
                listener.onSuccess(result);
            }
        } else {
            successListeners.add(listener);
        }
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        if (complete) {
            if (exception != null) {
                listener.onFailure(exception);
            }
        } else {
            failureListeners.add(listener);
        }
        return this;
    }

    /** The task the continuation returns, once this one has completed, becomes the result. */
    public <R> Task<R> continueWithTask(Continuation<T, Task<R>> continuation) {
        TaskCompletionSource<R> source = new TaskCompletionSource<>();
        Runnable next = () -> {
            try {
                continuation.then(this)
                        .addOnSuccessListener(source::setResult)
                        .addOnFailureListener(source::setException);
            } catch (Exception e) {
                source.setException(e);
            }
        };
        synchronized (this) {
            if (!complete) {
                completeListeners.add(next);
                return source.getTask();
            }
        }
        next.run();
        return source.getTask();
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
