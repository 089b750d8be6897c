/*
 * API call for the "nearby.onStopMessageEngine" request that onActivityStop in MessageApiImpl
 * sends. execute writes the reply's error and status codes to the debug log and uses neither the
 * body nor taskSource.
 */
package com.huawei.hms.nearby;

import com.huawei.b.a.h;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.message.StopEngineRequest;

public class StopMessageEngineApiCall extends VoidTaskApiCall<NearbyClient, StopEngineRequest> {
    public StopMessageEngineApiCall(StopEngineRequest request) {
        super("nearby.onStopMessageEngine", request);
    }

    @Override
    public void execute(NearbyClient client, ResponseErrorCode errorCode, String body, h<Void> taskSource) {
        NearbyLog.debug("MessageEngineOnStopTaskApiCall", "get result errorCode=" + errorCode
                .getErrorCode() + " statusCode=" + errorCode.getStatusCode());
    }
}
