/*
 * Model for the default_player object: an integer switch plus a list of DefaultRule entries, both
 * null until Gson finds their keys.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DefaultPlayer {

    @SerializedName("default_switch")
    @Expose
    private Integer defaultSwitch;
    @SerializedName("default_rules")
    @Expose
    private List<DefaultRule> defaultRules = null;

    /**
     * Boxed, so an absent key (null) and a value of 0 are different cases for a caller to handle.
     */
    public Integer getDefaultSwitch() {
        return defaultSwitch;
    }

    public void setDefaultSwitch(Integer defaultSwitch) {
        this.defaultSwitch = defaultSwitch;
    }

    public List<DefaultRule> getDefaultRules() {
        return defaultRules;
    }

    public void setDefaultRules(List<DefaultRule> defaultRules) {
        this.defaultRules = defaultRules;
    }

}
