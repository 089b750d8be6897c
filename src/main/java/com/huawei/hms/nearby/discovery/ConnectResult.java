package com.huawei.hms.nearby.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.nearby.Preconditions2;
import com.huawei.hms.support.api.client.Status;

/**
 * ConnectResult class
 */
public final class ConnectResult implements Parcelable {
    /**
     * CREATOR Constant.
     */
    public static final Parcelable.Creator<ConnectResult> CREATOR = new Parcelable.Creator<ConnectResult>() {
        @Override
        public ConnectResult createFromParcel(Parcel source) {
            // Status is read with its own class loader to match writeParcelable in writeToParcel.
            // A status written as null reads back as null.
            Status status = source.readParcelable(Status.class.getClassLoader());
            return new ConnectResult(status);
        }

        @Override
        public ConnectResult[] newArray(int size) {
            return new ConnectResult[size];
        }
    };
    public Status mStatus;

    /**
     * The status is stored as given, null included.
     */
    public ConnectResult(Status status) {
        mStatus = status;
    }

    /**
     * get result status
     *
     * @return result status
     */
    public Status getStatus() {
        return this.mStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *     May be 0 or {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Preconditions2.checkNotNull(dest);
        dest.writeParcelable(mStatus, flags);
    }
}
