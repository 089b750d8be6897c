/*
 * Requests the nearby service by calling nearby.getNearbyService and wraps the reply in an
 * IntentResult that carries the return code. Because it is a BindServiceTaskApiCall, its success
 * never starts the heartbeat in BaseTaskApiCall.
 */
package com.huawei.hms.nearby;

import android.content.Intent;
import android.os.Parcelable;

import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.common.StubServiceRequest;

public class BindServiceTaskApiCall extends BaseTaskApiCall<NearbyClient, StubServiceRequest, IntentResult> {

    public BindServiceTaskApiCall(StubServiceRequest request) {
        super("nearby.getNearbyService", request);
    }

    @Override
    public void execute(NearbyClient client, ResponseErrorCode errorCode, String resp, com.huawei.b.a.h<IntentResult> tcs) {
        NearbyLog.debug("BindServiceTaskApiCall", "onResult:" + errorCode);
        int rtnCode = errorCode.getErrorCode();
        Parcelable parcelable = errorCode.getParcelable();
        // An Intent attached to the response takes priority; otherwise the decompressed response
        // string is wrapped instead.
        if (parcelable instanceof Intent) {
            IntentResult result = new IntentResult(rtnCode, (Intent) parcelable);
            tcs.a(result);
        } else {
            IntentResult result = new IntentResult(rtnCode, resp);
            tcs.a(result);
        }
    }
}
