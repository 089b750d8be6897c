// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby.discovery;

public abstract class ConnectCallback {
    public abstract void onEstablish(String endpointId, ConnectInfo connectInfo);

    public abstract void onResult(String endpointId, ConnectResult result);

    public abstract void onDisconnected(String endpointId);
}
