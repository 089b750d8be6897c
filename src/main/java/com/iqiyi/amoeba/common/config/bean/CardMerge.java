/*
 * Holds the card_merge settings: two integers and a list of MergeRule entries, each filled by Gson
 * from the matching snake_case key.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardMerge {

    /**
     * Boxed Integer, so a missing post_ratio leaves null; unboxing it to int would throw
     * NullPointerException.
     */
    @SerializedName("post_ratio")
    @Expose
    private Integer postRatio;
    @SerializedName("merge_switch")
    @Expose
    private Integer mergeSwitch;
    @SerializedName("merge_rules")
    @Expose
    private List<MergeRule> mergeRules = null;

    public Integer getPostRatio() {
        return postRatio;
    }

    public void setPostRatio(Integer postRatio) {
        this.postRatio = postRatio;
    }

    public Integer getMergeSwitch() {
        return mergeSwitch;
    }

    public void setMergeSwitch(Integer mergeSwitch) {
        this.mergeSwitch = mergeSwitch;
    }

    /**
     * Returns the stored list itself, so edits by the caller change this bean; it is null when
     * merge_rules was absent.
     */
    public List<MergeRule> getMergeRules() {
        return mergeRules;
    }

    public void setMergeRules(List<MergeRule> mergeRules) {
        this.mergeRules = mergeRules;
    }

}
