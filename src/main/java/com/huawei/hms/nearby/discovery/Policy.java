package com.huawei.hms.nearby.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.nearby.Preconditions2;

import java.util.Objects;

/**
 * This class corresponds to different network topologies used to broadcast/scan and
 * send/receive: MESH, P2P and STAR.
 */
public final class Policy implements Parcelable {
    /**
     * Represent a valid integer value of the policy, which is used to connect to all devices to
     * broadcasting/scan.
     */
    public static final int MESH = 1;

    /**
     * Represents a valid integer value of the policy, which is used to connect only one device to
     * broadcasting/scan.
     */
    public static final int P2P = 2;

    /**
     * Represent a valid integer value of the policy, which is used to connect multiple devices to
     * broadcasting/scan.
     */
    public static final int STAR = 3;

    /**
     * This Policy represents broadcasting/scan with all remote devices.
     */
    public static final Policy POLICY_MESH = new Policy(MESH);

    /**
     * This Policy represents one-to-one data transfer.
     */
    public static final Policy POLICY_P2P = new Policy(P2P);

    /**
     * This Policy represents one-to-many data transfer.
     */
    public static final Policy POLICY_STAR = new Policy(STAR);

    /**
     * CREATOR.
     */
    public static final Parcelable.Creator<Policy> CREATOR = new Parcelable.Creator<Policy>() {
        @Override
        public Policy createFromParcel(Parcel in) {
            // Only the topology int is in the parcel, so reading creates a new instance rather
            // than returning a shared constant.
            int topology = in.readInt();
            return new Policy(topology);
        }

        @Override
        public Policy[] newArray(int size) {
            return new Policy[size];
        }
    };
    /**
     * This initial value is always replaced, because the only constructor assigns the field.
     */
    public int mTopology = MESH;

    /**
     * Constructor.
     *
     * @param topology topologies
     */
    public Policy(int topology) {
        // Any int is accepted. Values other than 1, 2 and 3 are kept as they are and print as
        // POLICY_UNKNOWN.
        this.mTopology = topology;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Policy)) {
            return false;
        }

        Policy others = (Policy) obj;
        // Equality is by topology value, so new Policy(MESH) equals POLICY_MESH. Compare with
        // equals, not ==.
        return mTopology == others.mTopology;
    }

    @Override
    public int hashCode() {
        // The int is boxed, so the hash is the topology value itself; for example, 2 for P2P.
        return Objects.hashCode(mTopology);
    }

    @Override
    public String toString() {
        if (mTopology == MESH) {
            return "POLICY_MESH";
        }
        if (mTopology == P2P) {
            return "POLICY_P2P";
        }
        if (mTopology == STAR) {
            return "POLICY_STAR";
        }

        return "POLICY_UNKNOWN";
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
        dest.writeInt(mTopology);
    }
}
