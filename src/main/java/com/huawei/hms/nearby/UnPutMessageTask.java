/*
 * Handles the reply to nearby.unPutMessage by dropping the message from the manager, then
 * completing with null for status 0 or with an exception built from any other status.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.message.UnPutMessageRequest;

public class UnPutMessageTask extends NearbyRequestTask<NearbyClient, UnPutMessageRequest> {
    public final UnPutMessageRequest request;

    public UnPutMessageTask(UnPutMessageRequest request) {
        super("nearby.unPutMessage", request);
        this.request = request;
    }

    @Override
    public void onResult(NearbyClient service, ResponseErrorCode responseErrorCode, String body,
        com.huawei.b.a.h<Void> taskCompletionSource) {
        NearbyLog.debug("UnputMessageTaskApiCall", "SDK onResult:" + responseErrorCode + " body:" + body);
        // Removal happens whatever the status, so a failed unput still drops the message from the
        // manager.
        manager.remove(request.getMessage());
        int status = responseErrorCode.getStatusCode();
        if (status == 0) {
            taskCompletionSource.a((Void)null);
        } else {
            taskCompletionSource.a(createApiException(status));
        }
    }
}
