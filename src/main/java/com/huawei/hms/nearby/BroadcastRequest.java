/*
 * Bundles the four constructor values (an endpoint id, an endpoint name, a ConnectCallback and a
 * BroadcastOption) and hands each back through a getter. The fields are public and non-final, so
 * any holder can replace them after construction.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectCallback;

public class BroadcastRequest {
    public String endpointId;
    public String endpointName;
    public ConnectCallback callback;
    public BroadcastOption option;

    public BroadcastRequest(String endpointId, String endpointName, ConnectCallback callback,
                            BroadcastOption option) {
        this.endpointId = endpointId;
        this.endpointName = endpointName;
        this.callback = callback;
        this.option = option;
    }

    public String getEndpointId() {
        return this.endpointId;
    }

    public String getEndpointName() {
        return this.endpointName;
    }

    public ConnectCallback getCallback() {
        return this.callback;
    }

    public BroadcastOption getBroadcastOption() {
        return this.option;
    }
}
