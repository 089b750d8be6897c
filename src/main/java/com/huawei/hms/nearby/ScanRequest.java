/*
 * Bundles a scan's service string, callback and option. RequestHolder passes the service into the
 * field named endpointId, so that field holds the service, not an endpoint.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.nearby.discovery.ScanEndpointCallback;
import com.huawei.hms.nearby.discovery.ScanOption;

/**
 * Class to cache scan request.
 */
public class ScanRequest {
    public String endpointId;

    public ScanEndpointCallback callback;

    public ScanOption option;

    /**
     * Stores the arguments as given, nulls included.
     */
    public ScanRequest(String endpointId, ScanEndpointCallback callback, ScanOption option) {
        this.endpointId = endpointId;
        this.callback = callback;
        this.option = option;
    }

    public ScanEndpointCallback getCallback() {
        return callback;
    }

    public ScanOption getOption() {
        return option;
    }

    public String getEndpointId() {
        return endpointId;
    }
}
