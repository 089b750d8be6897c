package com.huawei.hms.nearby.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.nearby.Preconditions2;

/**
 * Information about the devices being broadcast.
 */
public class ScanEndpointInfo implements Parcelable {
    public static final Parcelable.Creator<ScanEndpointInfo> CREATOR = new Parcelable.Creator<ScanEndpointInfo>() {
        @Override
        public ScanEndpointInfo createFromParcel(Parcel in) {
            // The name is read before the service ID, the order writeToParcel uses. The
            // constructor takes the service ID first, so the arguments are swapped back.
            String endpointName = in.readString();
            String serviceId = in.readString();
            return new ScanEndpointInfo(serviceId, endpointName);
        }

        @Override
        public ScanEndpointInfo[] newArray(int size) {
            return new ScanEndpointInfo[size];
        }
    };
    public String mEndpointName;
    public String mServiceId;

    /**
     * Constructor.
     *
     * @param serviceId Service ID.
     * @param endpointName Endpoint name.
     */
    public ScanEndpointInfo(String serviceId, String endpointName) {
        this.mEndpointName = endpointName;
        this.mServiceId = serviceId;
    }

    /**
     * Gets the human-readable name of broadcast device.
     *
     * @return the human-readable name.
     */
    public String getName() {
        return mEndpointName;
    }

    /**
     * Gets a service ID of the {@link DiscoveryEngine} for searching device.
     *
     * @return Service ID.
     */
    public String getServiceId() {
        return mServiceId;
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
        // Keep this order in step with createFromParcel, which passes the values to the
        // constructor in reversed order.
        dest.writeString(mEndpointName);
        dest.writeString(mServiceId);
    }
}
