/*
 * Caches at most one scan request and one broadcast request. Each setter replaces the previous
 * one, and each clear method sets it to null.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.ScanEndpointCallback;
import com.huawei.hms.nearby.discovery.ScanOption;

/**
 * Class to hold request.
 */
public class RequestHolder {
    public ScanRequest scanRequest;

    public BroadcastRequest broadcastRequest;

    public void setScanRequest(String service, ScanEndpointCallback callback, ScanOption option) {
        // The service string is stored in the ScanRequest field named endpointId.
        this.scanRequest = new ScanRequest(service, callback, option);
    }

    public ScanRequest getScanRequest() {
        return scanRequest;
    }

    public void clearBroadcastRequest() {
        this.broadcastRequest = null;
    }

    public void clearScanRequest() {
        this.scanRequest = null;
    }

    public void setBroadcastRequest(String service, String endpointName, ConnectCallback callback,
        BroadcastOption broadcastOption) {
        // Overwrites any earlier broadcast request; nothing of the old one is kept.
        this.broadcastRequest =
            new BroadcastRequest(service, endpointName, callback, broadcastOption);
    }

    public BroadcastRequest getBroadcastRequest() {
        return broadcastRequest;
    }
}
