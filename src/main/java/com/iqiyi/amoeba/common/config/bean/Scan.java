/*
 * One scan entry with min_ver, max_ver and channel strings and an integer ratio, all filled by
 * Gson and left null when their keys are absent.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Scan {

    /**
     * Kept as text, so values such as "10" and "9" are not ordered numerically by anything in this
     * class.
     */
    @SerializedName("min_ver")
    @Expose
    private String minVer;
    @SerializedName("max_ver")
    @Expose
    private String maxVer;
    @SerializedName("channel")
    @Expose
    private String channel;
    @SerializedName("ratio")
    @Expose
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

    /**
     * Plain assignment with no range check, so any integer, including a negative one, is accepted.
     */
    public void setRatio(Integer ratio) {
        this.ratio = ratio;
    }

}
