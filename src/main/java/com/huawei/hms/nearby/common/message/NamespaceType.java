/*
 * Holds a namespace and type string pair that can be sent through a Parcel and used as a value
 * key. writeToParcel writes namespace then type, and the Creator reads them back in that order;
 * equals and hashCode are built on the same two fields.
 */
package com.huawei.hms.nearby.common.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

/**
 * 对象类
 */
public class NamespaceType implements Parcelable {

    public static final Creator<NamespaceType> CREATOR = new Creator<NamespaceType>() {
        @Override
        public NamespaceType createFromParcel(Parcel parcel) {
            String namespace = parcel.readString();
            String type = parcel.readString();

            return new NamespaceType(namespace, type);
        }

        @Override
        public NamespaceType[] newArray(int size) {
            return new NamespaceType[size];
        }
    };
    public String namespace;
    public String type;

    public NamespaceType(String namespace, String type) {
        this.namespace = namespace;
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NamespaceType)) {
            return false;
        }
        NamespaceType namespaceType = (NamespaceType) obj;
        // TextUtils.equals treats two null strings as equal, so pairs that both lack a namespace
        // or a type still compare equal.
        return TextUtils.equals(this.namespace, namespaceType.namespace) && TextUtils.equals(this.type, namespaceType.type);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, which keeps the hash consistent with the null-tolerant
        // equals.
        return Objects.hash(namespace, type);
    }

    @Override
    public String toString() {
        return "namespace=" + namespace + ", type=" + type;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(namespace);
        parcel.writeString(type);
    }
}
