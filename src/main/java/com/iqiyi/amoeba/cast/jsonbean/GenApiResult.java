/*
 * Generic Gson envelope for replies carrying control, type and version strings plus a typed value.
 * Gson needs the full parameterized type, such as from a TypeToken, to build T; with the raw class
 * the value comes back as a generic map.
 */
package com.iqiyi.amoeba.cast.jsonbean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class GenApiResult<T> {
    @SerializedName("control")
    private String mControl;
    @SerializedName("type")
    private String mType;
    /**
     * Any JSON shape can sit here; its Java type is fixed only by the Type passed to Gson.
     */
    @SerializedName("value")
    private T mValue;
    @SerializedName("version")
    private String mVersion;

    public void setControl(String control) {
        mControl = control;
    }

    public String getControl() {
        return mControl;
    }

    public String getType() {
        return mType;
    }

    public void setType(String Type) {
        mType = Type;
    }

    public void setValue(T value) {
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }


    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }
}
