package com.huawei.hms.nearby;

import com.huawei.hms.common.internal.AnyClient;
import com.huawei.hms.nearby.message.BaseRequest;

/**
 * Nearby task
 */
public abstract class NearbyRequestTask<ClientT extends AnyClient, RequestT extends BaseRequest>
    extends VoidTaskApiCall<ClientT, RequestT> {
    /**
     * Callback manager
     */
    public final CallbackRegistry manager;

    /**
     * Constructor.
     *
     * @param service Service name.
     * @param request Request.
     */
    public NearbyRequestTask(String service, RequestT request) {
        super(service, request);
        // Resolved once when the task is built, so subclasses use the registry obtained at
        // construction.
        manager = CallbackRegistry.getInstance();
    }
}
