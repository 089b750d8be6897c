/*
 * Carries one message record from a Gson-mapped response. The serialized names msgData, msgId,
 * msgSeq and msgTag fill the matching fields, while mIsFound has no serialized-name annotation and
 * is read through isFound.
 */
package com.huawei.hms.nearby.message;

import com.google.gson.annotations.SerializedName;
import com.huawei.hms.nearby.NearbyLog;

public class CloudAppMsgResponseInfo implements Cloneable {
    private static final String TAG = "CloudAppMsgResponseInfo";

    @SerializedName(value = "msgData")
    public String mMsgData;

    @SerializedName(value = "msgId")
    public int mMsgId;

    @SerializedName(value = "msgSeq")
    public int mMsgSeq;

    @SerializedName(value = "msgTag")
    public String mMsgTag;

    public boolean mIsFound;

    public boolean isFound() {
        return mIsFound;
    }

    public String getMsgData() {
        return mMsgData;
    }

    public int getMsgId() {
        return mMsgId;
    }

    public int getMsgSeq() {
        return mMsgSeq;
    }

    public String getMsgTag() {
        return mMsgTag;
    }

    @Override
    public CloudAppMsgResponseInfo clone() {
        CloudAppMsgResponseInfo cloneMsgResp = null;
        try {
            // super.clone makes a field-by-field copy, so the copy shares the same String
            // references for data and tag.
            cloneMsgResp = (CloudAppMsgResponseInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // On this exception the failure is only logged and the method returns null, so a
            // caller must allow for a null result.
            NearbyLog.debug(TAG, "Clone Exception!");
        }
        return cloneMsgResp;
    }
}
