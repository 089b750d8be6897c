/*
 * Base for remote calls that produce no result value: it fixes ResultT to Void and inherits
 * request compression and error handling from BaseTaskApiCall.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.common.internal.AnyClient;
import com.huawei.hms.nearby.message.BaseRequest;

public abstract class VoidTaskApiCall<ClientT extends AnyClient,
        RequestT extends BaseRequest> extends BaseTaskApiCall<ClientT, RequestT, Void> {
    public VoidTaskApiCall(String method, RequestT request) {
        super(method, request);
    }
}
