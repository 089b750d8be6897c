// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby.transfer;

import com.huawei.hmf.tasks.Task;

import java.util.List;

public abstract class TransferEngine {
    /** The most a bytes payload may hold. */
    public static final int MAX_SIZE_DATA = 32768;

    public abstract Task<Void> sendData(String endpointId, Data data);

    public abstract Task<Void> sendData(List<String> endpointIds, Data data);

    public abstract Task<Void> cancelDataTransfer(long dataId);
}
