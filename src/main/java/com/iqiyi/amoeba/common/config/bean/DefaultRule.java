/*
 * One entry of default_rules, with an integer ratio, a version string and an integer play
 * duration, all set by Gson.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DefaultRule {

    @SerializedName("ratio")
    @Expose
    private Integer ratio;
    /**
     * Version is kept as raw text; this bean does not parse or compare it.
     */
    @SerializedName("version")
    @Expose
    private String version;
    @SerializedName("play_duration")
    @Expose
    private Integer playDuration;

    public Integer getRatio() {
        return ratio;
    }

    public void setRatio(Integer ratio) {
        this.ratio = ratio;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Null when play_duration is missing from the entry.
     */
    public Integer getPlayDuration() {
        return playDuration;
    }

    public void setPlayDuration(Integer playDuration) {
        this.playDuration = playDuration;
    }

}
