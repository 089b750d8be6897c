/*
 * Holds one set of OAID, VAID and AAID values together with the SDK init result, a support flag, a
 * timestamp and a sign, and carries it through JSON, a Parcel and merge. merge folds another
 * instance's filled fields into this one, so partial results from several sources add up.
 * computeSign hashes the build fingerprint, the app version and the SDK version. A stored sign
 * that differs from the current one makes isFingerprintChanged report the record as stale.
 */
package org.velreren.video.util.oaid;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import org.velreren.video.DeviceIdProvider;
import org.velreren.video.crypto.HashUtils;
import org.velreren.video.util.PackageInfoHelper;

public class OaidInfo implements Parcelable {

    /**
     * OAID SDK 初始化结果
     * */
    public int sdkInitResult = -1;
    /**
     * 是否支持OAID
     * */
    public boolean isSupport = false;
    public String oaid = "";
    public String vaid = "";
    public String aaid = "";
    public long timeStamp = -1;
    public String sdkSign = "";

    public OaidInfo() {}

    /**
     * Missing keys fall back to the opt defaults: 0 and false for the first two fields, empty IDs,
     * and -1 for timeStamp. Output from toString reads back into the same fields.
     */
    public OaidInfo(JSONObject jsonObj) {
        sdkInitResult = jsonObj.optInt("sdkInitResult");
        isSupport = jsonObj.optBoolean("isSupport");
        oaid = jsonObj.optString("oaid");
        vaid = jsonObj.optString("vaid");
        aaid = jsonObj.optString("aaid");
        timeStamp = jsonObj.optLong("timeStamp", -1);
        sdkSign = jsonObj.optString("sdkSign", "");
    }

    /**
     * Fields are read in the same order writeToParcel writes them. Changing one order without the
     * other shifts every later field. isSupport travels as an int, with 1 meaning true.
     */
    public void readFromParcel(Parcel source) {
        sdkInitResult = source.readInt();
        isSupport = source.readInt() > 0;
        oaid = source.readString();
        vaid = source.readString();
        aaid = source.readString();
        timeStamp = source.readLong();
        sdkSign = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sdkInitResult);
        dest.writeInt(isSupport ? 1 : 0);
        dest.writeString(oaid);
        dest.writeString(vaid);
        dest.writeString(aaid);
        dest.writeLong(timeStamp);
        dest.writeString(sdkSign);
    }

    public OaidInfo(Parcel source) {
        readFromParcel(source);
    }

    public static final Creator<OaidInfo> CREATOR = new Creator<OaidInfo>() {
        public OaidInfo createFromParcel(Parcel source) {
            return new OaidInfo(source);
        }

        public OaidInfo[] newArray(int size) {
            return new OaidInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 有效则表示有OAID、VAID或AAID
     */
    protected boolean isValid() {
        // OaidManager.parseOaidInfo discards a saved record that fails this test, so a record with
        // only a VAID still counts as valid.
        return !TextUtils.isEmpty(oaid) || !TextUtils.isEmpty(vaid) || !TextUtils.isEmpty(aaid);
    }

    /**
     * A field from other replaces this one only if it holds a value: IDs and sign when non-empty,
     * init result and timestamp when above zero. For example, merging {oaid "", vaid "v"} into
     * {oaid "a"} keeps "a" and takes "v". Returns null when other is null, otherwise this.
     */
    protected OaidInfo merge(OaidInfo other) {
        if (other == null) {
            return null;
        }
        try {
            if (!TextUtils.isEmpty(other.oaid)) {
                this.oaid = other.oaid;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (!TextUtils.isEmpty(other.vaid)) {
                this.vaid = other.vaid;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (!TextUtils.isEmpty(other.aaid)) {
                this.aaid = other.aaid;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (other.sdkInitResult > 0) {
                this.sdkInitResult = other.sdkInitResult;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // isSupport is recomputed from the merged oaid, not copied, so after a merge it is true
        // exactly when an OAID is present.
        this.isSupport = !TextUtils.isEmpty(this.oaid);
        try {
            if (!TextUtils.isEmpty(other.sdkSign)) {
                this.sdkSign = other.sdkSign;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (other.timeStamp > 0) {
                this.timeStamp = other.timeStamp;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sdkInitResult", sdkInitResult);
            jsonObject.put("isSupport", isSupport);
            jsonObject.put("oaid", oaid);
            jsonObject.put("vaid", vaid);
            jsonObject.put("aaid", aaid);
            jsonObject.put("timeStamp", timeStamp);
            jsonObject.put("sdkSign", sdkSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 检查当前标记是否与保存的标记不同
     * 
     * @return 是否不同
     */
    public boolean isFingerprintChanged(Context context) {
        // A record saved before a system update or an app upgrade carries a different sign and so
        // reads as changed.
        return !TextUtils.equals(computeSign(context), this.sdkSign);
    }

    /**
     * 根据系统指纹、应用信息和SDK版本计算标记
     * 
     * @return 标志
     */
    public static String computeSign(Context context) {
        // When the build fingerprint is empty, the release version string is used as the system
        // part of the hash input.
        String fingerprint = android.text.TextUtils.isEmpty(android.os.Build.FINGERPRINT) ? android.os.Build.VERSION.RELEASE : android.os.Build.FINGERPRINT;
        String sign = PackageInfoHelper.getVersionName(context) + "_" + PackageInfoHelper.getVersionCode(context) + "_" + DeviceIdProvider.getSdkVersion();
        return HashUtils.hash((TextUtils.isEmpty(fingerprint) ? Build.VERSION.RELEASE : fingerprint) + "_" + sign);
    }
}
