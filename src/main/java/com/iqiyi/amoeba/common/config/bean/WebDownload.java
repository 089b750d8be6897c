/*
 * Holds the same four Gson-mapped settings under min_ver, max_ver, channel and ratio, read and
 * written only through plain accessors. @Expose matters only for a Gson instance built to skip
 * fields without it.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WebDownload {

    @Expose
    @SerializedName("min_ver")
    private String minVer;

    @Expose
    @SerializedName("max_ver")
    private String maxVer;

    @Expose
    @SerializedName("channel")
    private String channel;

    /**
     * A missing or null ratio key leaves this boxed Integer null instead of 0, so a caller must
     * check it before unboxing.
     */
    @Expose
    @SerializedName("ratio")
    private Integer ratio;

    public String getMinVer() {
        return minVer;
    }

    public void setMinVer(String minVer) {
        this.minVer = minVer;
    }

    public String getMaxVer() {
        return maxVer;
    }

    public void setMaxVer(String maxVer) {
        this.maxVer = maxVer;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public Integer getRatio() {
        return ratio;
    }

    public void setRatio(Integer ratio) {
        this.ratio = ratio;
    }
}
