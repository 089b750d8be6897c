/*
 * Carries an iBeacon identity across a Parcel: a UUID string plus a major and a minor value, each
 * with a flag telling whether it is present. The Creator and writeToParcel share a fixed
 * five-field layout, and equals and hashCode use the same five fields, so equal instances hash
 * alike.
 */
package com.huawei.hms.nearby.common.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

/**
 * iBeacon 信息类
 */
public class IBeaconInfo implements Parcelable {

    public static final Creator<IBeaconInfo> CREATOR = new Creator<IBeaconInfo>() {
        @Override
        public IBeaconInfo createFromParcel(Parcel parcel) {
            String uuid = parcel.readString();
            // Flags travel as ints, so any positive value reads as present, while writeToParcel
            // only writes 1 or 0.
            boolean isIncludeMajor = parcel.readInt() > 0;
            int major = parcel.readInt();
            boolean isIncludeMinor = parcel.readInt() > 0;
            int minor = parcel.readInt();

            // writeInt sign-extends a short, so this cast restores it exactly; for example, a
            // major of -2 is written as int -2 and cast back to -2.
            return new IBeaconInfo(uuid, isIncludeMajor, (short) major, isIncludeMinor, (short) minor);
        }

        @Override
        public IBeaconInfo[] newArray(int size) {
            return new IBeaconInfo[size];
        }
    };
    public String uuid;
    public boolean isIncludeMajor;
    public short major;
    public boolean isIncludeMinor;
    public short minor;

    public IBeaconInfo(String uuid, Short major, Short minor) {
        this.uuid = uuid;

        // A null major leaves the field at its default 0 with the flag false, so an absent value
        // is still written to the parcel as 0.
        if (major == null) {
            this.isIncludeMajor = false;
        } else {
            this.isIncludeMajor = true;
            this.major = major;
        }

        if (minor == null) {
            this.isIncludeMinor = false;
        } else {
            this.isIncludeMinor = true;
            this.minor = minor;
        }
    }

    /**
     * Because the Short arguments are unboxed, a null major or minor here throws
     * NullPointerException, even when its flag is false.
     */
    public IBeaconInfo(String uuid, boolean isIncludeMajor, Short major, boolean isIncludeMinor, Short minor) {
        this.uuid = uuid;
        this.isIncludeMajor = isIncludeMajor;
        this.major = major;
        this.isIncludeMinor = isIncludeMinor;
        this.minor = minor;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IBeaconInfo)) {
            return false;
        }
        IBeaconInfo info = (IBeaconInfo) obj;
        // major and minor are compared even when their flags are false; two instances built from
        // null by the first constructor both hold 0 there, so they still match.
        return TextUtils.equals(this.uuid, info.uuid) && isIncludeMajor == info.isIncludeMajor
            && major == info.major && isIncludeMinor == info.isIncludeMinor && minor == info.minor;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, isIncludeMajor, major, isIncludeMinor, minor);
    }

    @Override
    public String toString() {
        return "uuid=" + this.uuid + ", major=" + this.major + ", minor=" + this.minor;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uuid);
        parcel.writeInt(isIncludeMajor ? 1 : 0);
        parcel.writeInt(major);
        parcel.writeInt(isIncludeMinor ? 1 : 0);
        parcel.writeInt(minor);
    }
}
