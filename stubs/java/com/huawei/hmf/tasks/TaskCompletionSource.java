// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hmf.tasks;

/**
 * Completes the task it hands out.
 */
public class TaskCompletionSource<T> {
    private final Task<T> task = new Task<>();

    public void setResult(T result) {
        task.setResult(result);
    }

    public void setException(Exception e) {
        task.setException(e);
    }

    public Task<T> getTask() {
        return task;
    }
}
