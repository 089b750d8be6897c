// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby.transfer;

public abstract class DataCallback {
    public abstract void onReceived(String endpointId, Data data);

    public abstract void onTransferUpdate(String endpointId, TransferStateUpdate update);
}
