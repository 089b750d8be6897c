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

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <T> Task<T> forException(Exception e) {
        Task<T> task = new Task<>();
        task.setException(e);
        return task;
    }

    public synchronized void setResult(T result) {
        this.result = result;
        this.complete = true;
        for (OnSuccessListener<T> l : successListeners) {
            l.onSuccess(result);
        }
    }

    public synchronized void setException(Exception e) {
        this.exception = e;
        this.complete = true;
        for (OnFailureListener l : failureListeners) {
            l.onFailure(e);
        }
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

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
