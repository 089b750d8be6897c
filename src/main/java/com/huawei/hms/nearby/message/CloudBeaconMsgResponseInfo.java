/*
 * Holds one beacon message record from a Gson-mapped response, with attachmentId, namespace, type
 * and value as serialized strings. It also has four state flags (found, new, distance changed,
 * signal changed) that carry no serialized names and are only read through getters here.
 */
package com.huawei.hms.nearby.message;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class CloudBeaconMsgResponseInfo {
    @SerializedName(value = "attachmentId")
    public String mAttachmentId;

    public boolean mIsDistanceChanged;

    public boolean mIsFound;

    public boolean mIsNew;

    public boolean mIsSignalChanged;

    @SerializedName(value = "namespace")
    public String mNamespace;

    @SerializedName(value = "type")
    public String mType;

    @SerializedName(value = "value")
    public String mValue;

    public CloudBeaconMsgResponseInfo() {
    }

    public String getAttachmentId() {
        return mAttachmentId;
    }

    public boolean isDistanceChanged() {
        return mIsDistanceChanged;
    }

    public boolean isFound() {
        return mIsFound;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public boolean isSignalChanged() {
        return mIsSignalChanged;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (object instanceof CloudBeaconMsgResponseInfo) {
            CloudBeaconMsgResponseInfo response = (CloudBeaconMsgResponseInfo) object;
            // Compares only the four serialized strings, with TextUtils.equals treating two nulls
            // as equal. The four flags are ignored, so records that differ only in state compare
            // equal.
            return !(!TextUtils.equals(this.mValue, response.mValue) || !TextUtils.equals(this.mNamespace, response.mNamespace)
                    || !TextUtils.equals(this.mType, response.mType)
                    || !TextUtils.equals(this.mAttachmentId, response.mAttachmentId));
        }
        return false;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        // Hashes the same four strings that equals compares, so equal objects get equal hashes.
        // Objects.hash accepts null fields.
        return Objects.hash(this.mAttachmentId, this.mNamespace, this.mType, this.mValue);
    }
}
