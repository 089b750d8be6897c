// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby.transfer;

import com.huawei.hmf.tasks.Task;

public abstract class TransferEngine {
    public abstract Task<Void> sendData(String endpointId, Data data);

    public abstract Task<Void> cancelDataTransfer(long dataId);
}
