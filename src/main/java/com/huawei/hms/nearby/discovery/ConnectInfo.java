package com.huawei.hms.nearby.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.nearby.Preconditions2;

/**
 * ConnectInfo class
 */
public class ConnectInfo implements Parcelable {

    public static final Parcelable.Creator<ConnectInfo> CREATOR = new Parcelable.Creator<ConnectInfo>() {
        @Override
        public ConnectInfo createFromParcel(Parcel in) {
            // The parcel holds the auth code first, then the endpoint name, then a byte flag. The
            // constructor takes the name before the auth code, so the arguments are passed in
            // swapped order.
            String authCode = in.readString();
            String endpointName = in.readString();
            // Any nonzero byte reads as true; writeToParcel only writes 1 or 0.
            boolean isRemoteConnect = (in.readByte() != 0) ? true : false;
            return new ConnectInfo(endpointName, authCode, isRemoteConnect);
        }

        @Override
        public ConnectInfo[] newArray(int size) {
            return new ConnectInfo[size];
        }
    };
    public String mAuthToken;
    public String mEndpointName;
    public boolean mIsIncomingConnect;

    /**
     * The argument order is name, then auth code, the reverse of the parcel layout.
     */
    public ConnectInfo(String name, String authCode, boolean isIncomingConnect) {
        mAuthToken = authCode;
        mEndpointName = name;
        mIsIncomingConnect = isIncomingConnect;
    }

    /**
     * get Auth Code.
     *
     * @return Auth Code
     */
    public String getAuthCode() {
        return mAuthToken;
    }

    /**
     * get endpoint Name.
     *
     * @return endpoint Name.
     */
    public String getEndpointName() {
        return mEndpointName;
    }

    /**
     * get isRemoteConnect.
     *
     * @return isRemoteConnect.
     */
    public boolean isRemoteConnect() {
        // This reports the flag stored as mIsIncomingConnect.
        return mIsIncomingConnect;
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
        // Keep this order (auth code, name, flag) in step with createFromParcel.
        dest.writeString(mAuthToken);
        dest.writeString(mEndpointName);
        dest.writeByte((byte) (mIsIncomingConnect ? 1 : 0));
    }
}
