/*
 * Maps a files object keyed by two ABI names into two lists; the keys contain hyphens, which a
 * Java field name cannot, so @SerializedName supplies them.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Files {

    @SerializedName("armeabi-v7a")
    @Expose
    private List<ArmeabiV7a> armeabiV7a = null;
    /**
     * Null when the arm64-v8a key is absent.
     */
    @SerializedName("arm64-v8a")
    @Expose
    private List<Arm64V8a> arm64V8a = null;

    public List<ArmeabiV7a> getArmeabiV7a() {
        return armeabiV7a;
    }

    public void setArmeabiV7a(List<ArmeabiV7a> armeabiV7a) {
        this.armeabiV7a = armeabiV7a;
    }

    public List<Arm64V8a> getArm64V8a() {
        return arm64V8a;
    }

    public void setArm64V8a(List<Arm64V8a> arm64V8a) {
        this.arm64V8a = arm64V8a;
    }

}
