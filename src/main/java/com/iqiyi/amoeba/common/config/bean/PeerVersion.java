/*
 * Gson-mapped pair read from the dev_type and min_ver keys, both kept as strings, so comparing
 * min_ver with a receiver's reported version is left to the caller.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The lowest version a cast receiver of this device type must run.
 */
public class PeerVersion {

    @SerializedName("dev_type")
    @Expose
    private String devType;

    @SerializedName("min_ver")
    @Expose
    private String minVer;

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getMinVer() {
        return minVer;
    }

    public void setMinVer(String minVer) {
        this.minVer = minVer;
    }

}
