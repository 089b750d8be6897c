/*
 * Handles the reply to nearby.unGetPendingMessage for one pending-intent request, clearing local
 * records and completing with null or an exception built from the status code.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.message.UnGetMsgPendingIntentRequest;

public class UnGetMsgPendingIntentTask extends
    NearbyRequestTask<NearbyClient, UnGetMsgPendingIntentRequest> {
    public UnGetMsgPendingIntentRequest request;

    public UnGetMsgPendingIntentTask(UnGetMsgPendingIntentRequest request) {
        super("nearby.unGetPendingMessage", request);
        this.request = request;
    }

    @Override
    public void onResult(NearbyClient service, ResponseErrorCode responseErrorCode, String body,
        com.huawei.b.a.h<Void> taskCompletionSource) {
        NearbyLog.debug("UnGetMsgPendingIntentTaskApiCall", "get result " + body);
        // The request record is removed before the status is checked, so it is dropped even when
        // the call fails.
        manager.remove(request);
        int result = responseErrorCode.getStatusCode();
        if (result == 0) {
            // Only on success is the callback session for the request's session key dropped from
            // CallbackRegistry; on failure it stays registered.
            CallbackRegistry.getInstance().removeSession(request.getSessionKey());
            taskCompletionSource.a((Void)null);
        } else {
            taskCompletionSource.a(createApiException(result));
        }
    }
}
