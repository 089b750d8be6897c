/*
 * Model for the single promotion object: version bounds, a channel, an integer ratio, a nested
 * Period and a list of ExchangeRule entries. Unlike the FeatureSwitch entries it is one object,
 * not a list, so ConfigBean holds at most one.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Promotion {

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
     * Null when period is absent.
     */
    @SerializedName("period")
    @Expose
    private Period period;
    /**
     * The key is singular but holds a JSON array; this is null if the key is missing and empty for
     * [].
     */
    @SerializedName("exchange_rule")
    @Expose
    private List<ExchangeRule> exchangeRule = null;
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

    /**
     * Boxed Integer, so null signals a missing ratio.
     */
    public Integer getRatio() {
        return ratio;
    }

    public void setRatio(Integer ratio) {
        this.ratio = ratio;
    }

    public Period getPeriod() {
        return period;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public List<ExchangeRule> getExchangeRule() {
        return exchangeRule;
    }

    public void setExchangeRule(List<ExchangeRule> exchangeRule) {
        this.exchangeRule = exchangeRule;
    }
}
