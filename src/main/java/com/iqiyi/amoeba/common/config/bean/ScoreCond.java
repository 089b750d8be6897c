/*
 * Conditions nested in a ScoreRule under score_cond: four boxed integers, play_duration,
 * transfer_times, interval and limit.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ScoreCond {

    @SerializedName("play_duration")
    @Expose
    private Integer playDuration;
    @SerializedName("transfer_times")
    @Expose
    private Integer transferTimes;
    /**
     * No unit is fixed here; the value is whatever number the JSON holds.
     */
    @SerializedName("interval")
    @Expose
    private Integer interval;
    /**
     * Null when limit is absent, which differs from 0 and must be checked before unboxing.
     */
    @SerializedName("limit")
    @Expose
    private Integer limit;

    /**
     * Returns the boxed value as parsed; no default is substituted.
     */
    public Integer getPlayDuration() {
        return playDuration;
    }

    public void setPlayDuration(Integer playDuration) {
        this.playDuration = playDuration;
    }

    public Integer getTransferTimes() {
        return transferTimes;
    }

    public void setTransferTimes(Integer transferTimes) {
        this.transferTimes = transferTimes;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }
}
