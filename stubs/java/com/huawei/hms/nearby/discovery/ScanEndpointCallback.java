// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby.discovery;

public abstract class ScanEndpointCallback {
    public abstract void onFound(String endpointId, ScanEndpointInfo info);

    public abstract void onLost(String endpointId);
}
