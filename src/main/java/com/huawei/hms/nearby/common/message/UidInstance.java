/*
 * Holds a uid string with an optional instance string and sends them through a Parcel in a
 * variable-length layout. The constructor sets isIncludeInstance only when an instance is given.
 * writeToParcel writes the instance only under that flag, and the Creator reads it only when the
 * flag it reads is positive.
 */
package com.huawei.hms.nearby.common.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

/**
 * uid 类
 */
public class UidInstance implements Parcelable {
    public static final Parcelable.Creator<UidInstance> CREATOR = new Parcelable.Creator<UidInstance>() {
        @Override
        public UidInstance createFromParcel(Parcel parcel) {
            String uid = parcel.readString();
            boolean isIncludeInstance = parcel.readInt() > 0;
            String instance = null;
            // The instance string is in the parcel only when the flag is set, so reading it
            // without the flag would consume the next value's data. For ("u1", null) the parcel
            // holds "u1" then 0, and the object is rebuilt with a null instance and the flag
            // false.
            if (isIncludeInstance) {
                instance = parcel.readString();
            }

            return new UidInstance(uid, instance);
        }

        @Override
        public UidInstance[] newArray(int size) {
            return new UidInstance[size];
        }
    };
    public String uid;
    public String instance;
    public boolean isIncludeInstance;

    public UidInstance(String uid, String instance) {
        this.uid = uid;

        if (instance == null) {
            this.isIncludeInstance = false;
        } else {
            this.isIncludeInstance = true;
            this.instance = instance;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof UidInstance)) {
            return false;
        }

        UidInstance uidInstance = (UidInstance) object;
        // The flag is compared as well as the instance, since both fields are public and can be
        // set independently.
        return TextUtils.equals(this.uid, uidInstance.uid) && TextUtils.equals(this.instance, uidInstance.instance)
            && this.isIncludeInstance == uidInstance.isIncludeInstance;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, isIncludeInstance, instance);
    }

    @Override
    public String toString() {
        return "uid=" + uid + ", instance=" + instance;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uid);
        parcel.writeInt(isIncludeInstance ? 1 : 0);
        if (isIncludeInstance) {
            parcel.writeString(instance);
        }
    }
}
