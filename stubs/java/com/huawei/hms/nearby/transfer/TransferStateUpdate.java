// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby.transfer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of one payload: status 1 success, 2 failure, 3 in progress.
 */
public class TransferStateUpdate implements Parcelable {
    private final int status;
    private final long dataId;
    private final long bytesTransferred;
    private final long totalBytes;

    public TransferStateUpdate(int status, long dataId, long bytesTransferred, long totalBytes) {
        this.status = status;
        this.dataId = dataId;
        this.bytesTransferred = bytesTransferred;
        this.totalBytes = totalBytes;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeLong(dataId);
        dest.writeLong(bytesTransferred);
        dest.writeLong(totalBytes);
    }

    public static final Creator<TransferStateUpdate> CREATOR = new Creator<TransferStateUpdate>() {
        @Override
        public TransferStateUpdate createFromParcel(Parcel in) {
            return new TransferStateUpdate(in.readInt(), in.readLong(), in.readLong(), in.readLong());
        }

        @Override
        public TransferStateUpdate[] newArray(int size) {
            return new TransferStateUpdate[size];
        }
    };
}
