package com.huawei.hms.nearby.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.nearby.Preconditions2;

import java.util.Objects;

/**
 * A broadcastOption for the broadcasting.
 * <p>It is passed to {@link DiscoveryEngine#startBroadcasting}.
 */
public final class BroadcastOption implements Parcelable {
    public static final Parcelable.Creator<BroadcastOption> CREATOR = new Parcelable.Creator<BroadcastOption>() {
        @Override
        public BroadcastOption createFromParcel(Parcel source) {
            return new BroadcastOption(source);
        }

        @Override
        public BroadcastOption[] newArray(int size) {
            return new BroadcastOption[size];
        }
    };
    public Policy mPolicy;

    /**
     * A null policy falls back to POLICY_MESH, so mPolicy is non-null after either constructor and
     * equals can call it directly.
     */
    public BroadcastOption(Policy policy) {
        mPolicy = Policy.POLICY_MESH;
        if (policy != null) {
            mPolicy = policy;
        }
    }

    /**
     * The parcel holds the single policy that writeToParcel writes. A null there also falls back
     * to POLICY_MESH.
     */
    public BroadcastOption(Parcel source) {
        mPolicy = Policy.POLICY_MESH;
        Policy policy = source.readParcelable(Policy.class.getClassLoader());
        if (policy != null) {
            mPolicy = policy;
        }
    }

    /**
     * Obtain the policy of this option.
     */
    public Policy getPolicy() {
        return mPolicy;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof BroadcastOption)) {
            return false;
        }
        BroadcastOption option = (BroadcastOption) object;

        // Policies compare by topology value, so two options built from separate Policy instances
        // with the same topology are equal.
        return mPolicy.equals(option.mPolicy);
    }

    @Override
    public int hashCode() {
        // The hash follows the policy alone, matching equals.
        return Objects.hashCode(this.mPolicy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *     May be 0 or {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Preconditions2.checkNotNull(dest);
        dest.writeParcelable(mPolicy, flags);
    }

    /**
     * Builder for {@link BroadcastOption}.
     */
    public static final class Builder {
        /**
         * This stays null unless it is copied or set; build() then turns null into POLICY_MESH.
         */
        public Policy mPolicy;

        /**
         * Constructor.
         */
        public Builder() {
            this(null);
        }

        /**
         * Constructor.
         */
        public Builder(BroadcastOption option) {
            // A null option leaves the builder empty, which builds a POLICY_MESH option.
            if (option != null) {
                mPolicy = option.mPolicy;
            }
        }

        /**
         * Set different network topologies.
         *
         * @param policy Policy, network topologies.
         * @return Builder.
         */
        public Builder setPolicy(Policy policy) {
            this.mPolicy = policy;
            return this;
        }

        /**
         * Create option object.
         *
         * @return BroadcastOption.
         */
        public BroadcastOption build() {
            return new BroadcastOption(mPolicy);
        }
    }
}
