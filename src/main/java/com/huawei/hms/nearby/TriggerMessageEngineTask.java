/*
 * Handles the reply to a nearby.onTriggerMessageEngine request for one picker id. On a result, the
 * pending task stored under that id gets priority 1. On an error, the record for the id is removed
 * before the superclass handles the error.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.message.TriggerMessageEngineRequest;

public class TriggerMessageEngineTask extends NearbyRequestTask<NearbyClient, TriggerMessageEngineRequest> {
    public TriggerMessageEngineRequest request;

    public TriggerMessageEngineTask(TriggerMessageEngineRequest request) {
        super("nearby.onTriggerMessageEngine", request);
        this.request = request;
    }

    @Override
    public void onResult(NearbyClient service, ResponseErrorCode responseErrorCode, String body,
                            com.huawei.b.a.h<Void> taskCompletionSource) {
        // A missing record is logged, but the call still completes as a success.
        PendingTask pendingTask = this.manager.getPickerCallback(request.getPickerId());
        if (pendingTask != null) {
            NearbyLog.debug("TriggerMessageEngineTaskApiCall", "MsgEngine Trigger success");
            pendingTask.setPriority(1);
        } else {
            NearbyLog.error("TriggerMessageEngineTaskApiCall", "Can not find the record.");
        }
        taskCompletionSource.a((Void)null);
    }

    @Override
    public void handleError(ResponseErrorCode responseErrorCode, com.huawei.b.a.h<Void> taskCompletionSource) {
        manager.remove(request.getPickerId());
        super.handleError(responseErrorCode, taskCompletionSource);
    }
}
