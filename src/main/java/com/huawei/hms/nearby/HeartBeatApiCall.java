/*
 * Sends the "nearby.hmsCoreHeartBeat" call and reports the response's error code as its Integer
 * result, on both the response path and the error path.
 */
package com.huawei.hms.nearby;

import com.huawei.b.a.h;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.message.BaseRequest;

/**
 * HeartBeatTaskApiCall
 */
public class HeartBeatApiCall extends BaseTaskApiCall<NearbyClient, BaseRequest, Integer> {

    public HeartBeatApiCall(BaseRequest request) {
        super("nearby.hmsCoreHeartBeat", request);
    }

    @Override
    public void onResponse(NearbyClient nearbyClient, ResponseErrorCode errorCode, String errorReason,
        h<Integer> task) {
        task.a(errorCode.getErrorCode());
    }

    @Override
    public void handleError(ResponseErrorCode errorCode, h<Integer> taskCompletionSource) {
        // Error code 1212 skips the base error handling; every code, 1212 included, is then passed
        // on as the result.
        if (errorCode.getErrorCode() != 1212) {
            super.handleError(errorCode, taskCompletionSource);
        }
        taskCompletionSource.a(errorCode.getErrorCode());
    }
}
