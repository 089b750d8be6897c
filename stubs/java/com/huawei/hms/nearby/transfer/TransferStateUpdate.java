// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby.transfer;

/**
 * Progress of one payload: status 1 success, 2 failure, 3 in progress.
 */
public class TransferStateUpdate {
    private final long dataId;
    private final int status;
    private final long totalBytes;
    private final long bytesTransferred;

    public TransferStateUpdate(long dataId, int status, long totalBytes, long bytesTransferred) {
        this.dataId = dataId;
        this.status = status;
        this.totalBytes = totalBytes;
        this.bytesTransferred = bytesTransferred;
    }

    public long getDataId() {
        return dataId;
    }

    public int getStatus() {
        return status;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }
}
