/*
 * Gson-mapped script-injection switch. ConfigUtil.getJsInject takes the first entry of the list
 * whose minVer..maxVer range and comma-separated channel fit this app, and then keeps it only if
 * the device's bucket falls below ratio. Only a kept entry makes isJsInjectionOpen true and lets
 * lazyLoadJsInjectionFile download each rule's inject file.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Script injection rules for app versions min_ver..max_ver of a channel.
 */
public class JsInject {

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
     * A boxed Integer so that an absent key stays null, which ConfigUtil.inRatio treats as all
     * devices; a value such as 30 opens device buckets 0 to 29.
     */
    @SerializedName("ratio")
    @Expose
    private Integer ratio;

    /**
     * A null list makes lazyLoadJsInjectionFile return without downloading; null rules and rules
     * with an empty inject file are skipped.
     */
    @SerializedName("inject_rules")
    @Expose
    private List<InjectRule> injectRules;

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

    public List<InjectRule> getInjectRules() {
        return injectRules;
    }

    public void setInjectRules(List<InjectRule> injectRules) {
        this.injectRules = injectRules;
    }

}
