/*
 * One nearby_share entry giving min_ver and max_ver strings, a channel string and an integer
 * ratio.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NearbyShare {

    /**
     * Versions are stored as text, so any range check against them is done by a caller, not here.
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
    /**
     * Boxed Integer; a missing ratio stays null and would throw if unboxed.
     */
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

    public void setRatio(Integer ratio) {
        this.ratio = ratio;
    }

}
