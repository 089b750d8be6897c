/*
 * Handles the reply to nearby.unGetMessage. A status code of 0 completes with null, and any other
 * status produces an exception built from that code. This onResult does not touch the manager's
 * records.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.message.UnGetMessageRequest;

public class UnGetMessageTask extends NearbyRequestTask<NearbyClient, UnGetMessageRequest> {

    public UnGetMessageTask(UnGetMessageRequest request) {
        super("nearby.unGetMessage", request);
    }

    @Override
    public void onResult(NearbyClient service, ResponseErrorCode responseErrorCode, String body,
        com.huawei.b.a.h<Void> taskCompletionSource) {
        NearbyLog.debug("UnGetMessageTaskApiCall", "get result " + body);
        int statusCode = responseErrorCode.getStatusCode();
        if (statusCode == 0) {
            taskCompletionSource.a((Void)null);
        } else {
            taskCompletionSource.a(createApiException(statusCode));
        }
    }
}
