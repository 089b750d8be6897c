/*
 * Builds Task objects that fail with ApiException, and provides checkAndRun, which runs work on
 * one shared single-thread executor after a permission check. Failed tasks from checkAndRun carry
 * an ApiException: a RemoteStatusException is converted by its own toApiException, and any other
 * exception becomes status 8 carrying its message.
 */
package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.client.Status;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NearbyTasks {
    /**
     * A single thread, so all checkAndRun work, including the restore calls in
     * NearbyConnectionState, runs one task at a time in submission order.
     */
    public static ExecutorService executor
            = Executors.newSingleThreadExecutor();

    public static <TResult> Task<TResult> fromException(Exception e) {
        if (e instanceof RemoteStatusException) {
            return Tasks.fromException(((RemoteStatusException) e).toApiException());
        } else {
            return Tasks.fromException(new ApiException(new Status(8, e.getMessage())));
        }
    }

    public static <TResult> Task<TResult> checkAndRun(final Context context,
                                final int minApiLevel, final Callable<TResult> callable) {
        return Tasks.callInBackground(executor, () -> {
            final int hmsStatus
                    = PermissionCheck.checkPermissions(context, minApiLevel);
            // A failed permission check is reported as 8054 whenever Bluetooth is off or absent,
            // whichever check failed. Otherwise the check's own status is used.
            if (hmsStatus != 0) {
                if (!StatusUtil.isBluetoothEnabled()) {
                    throw new ApiException(new Status(8054,
                            StatusCode.getStatusCode(8054)));
                } else {
                    throw new ApiException(new Status(hmsStatus, StatusCode.getStatusCode(hmsStatus)));
                }
            }
            return callable.call();
        }).continueWithTask((task) -> {
            // ApiExceptions pass through untouched. Other failures, including those thrown by
            // callable, are converted by fromException.
            if (!task.isSuccessful() && !(task.getException() instanceof ApiException)) {
                return fromException(task.getException());
            }
            return task;
        });
    }

    public static <TResult> Task<TResult> failedTask(int statusCode) {
        return failedTaskWithMessage(statusCode, StatusCode.getStatusCode(statusCode));
    }

    public static <TResult> Task<TResult> failedTaskWithMessage(int statusCode, String message) {
        TaskCompletionSource<TResult> tcs = new TaskCompletionSource<>();
        tcs.setException(new ApiException(new Status(statusCode, message)));
        return tcs.getTask();
    }

    public static Task<Void> successfulVoidTask() {
        TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        tcs.setResult((Void) null);
        return tcs.getTask();
    }
}
