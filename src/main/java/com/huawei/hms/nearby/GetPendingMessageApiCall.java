/*
 * Sends the "nearby.getPendingMessage" call with the request and an attached PendingIntent. A
 * response status code of zero takes the success path, and any other code is turned into an API
 * exception built from that code; errors are logged before the base class handles them.
 */
package com.huawei.hms.nearby;

import android.app.PendingIntent;

import com.huawei.b.a.h;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.message.GetMsgPendingIntentRequest;

/**
 * Api call that requests the pending-intent message.
 */
public class GetPendingMessageApiCall extends NearbyRequestTask<NearbyClient, GetMsgPendingIntentRequest> {

    public GetPendingMessageApiCall(GetMsgPendingIntentRequest request, PendingIntent pendingIntent) {
        super("nearby.getPendingMessage", request);
        setParcelable(pendingIntent);
    }

    @Override
    public void onResponse(NearbyClient nearbyClient, ResponseErrorCode errorCode, String errorReason,
        h<Void> task) {
        if (errorCode.getStatusCode() == 0) {
            task.a((Void) null);
        } else {
            task.a(createApiException(errorCode.getStatusCode()));
        }
    }

    @Override
    public void handleError(ResponseErrorCode errorCode, h<Void> taskCompletionSource) {
        int errCode = errorCode.getErrorCode();
        // The reason text is looked up from the error code only for the debug log; the base
        // handler still receives the original error code object.
        String errReason = StatusCode.getStatusCode(errCode);
        NearbyLog.debug("GetMsgPendingIntentTaskApiCall", "SDK onRecv err code: " + errCode + " status reason: " + errReason);
        super.handleError(errorCode, taskCompletionSource);
    }
}
