/*
 * Handles the reply to a cancel request for a message engine. On a result it looks up the pending
 * record by the request's record key, removes that record's runnable from the main-thread poster
 * and drops the record. It then completes the task with null whether or not a record was found.
 * Errors are logged with their error, status and reason, then passed to the base class handler.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.message.CancelMessageEngineRequest;

import java.util.Locale;

public class CancelMessageEngineTaskApiCall extends NearbyRequestTask<NearbyClient, CancelMessageEngineRequest> {

    public CancelMessageEngineRequest request;

    public CancelMessageEngineTaskApiCall(CancelMessageEngineRequest request) {
        super("nearby.onCancelMessageEngine", request);
        this.request = request;
    }

    @Override
    public void onResult(NearbyClient nearbyClient, ResponseErrorCode errorCode, String resp,
                         com.huawei.b.a.h<Void> task) {
        // The record key links this cancel to a runnable queued through MainThreadPoster; removing
        // that callback before dropping the record keeps it from running later if it is still
        // queued.
        final PendingTask pendingTask = this.manager.getRecord(request.getRecordKey());
        if (pendingTask != null) {
            NearbyLog.debug("CancelMessageEngineTaskApiCall", "Cancel messageEngine task success");
            MainThreadPoster.getInstance().removeCallbacks(pendingTask.getTask());
            this.manager.removeRecord(request.getRecordKey());
        } else {
            NearbyLog.error("CancelMessageEngineTaskApiCall", "Can not find the record.");
        }
        // The task completes successfully even when no record exists, so cancelling twice does not
        // fail.
        task.a((Void) null);
    }

    @Override
    public void onError(ResponseErrorCode errorCode, com.huawei.b.a.h<Void> task) {
        NearbyLog.error("CancelMessageEngineTaskApiCall",
                String.format(Locale.ENGLISH,
                        "Cancel message engine fail, errorCode[%d], statusCode[%d], errorReason[%s]",
                        errorCode.getErrorCode(), errorCode.getStatusCode(), errorCode.getErrorReason()));
        super.onError(errorCode, task);
    }
}
