/*
 * Model for the score object: an integer switch and a list of ScoreRule entries, each rule
 * carrying its own ScoreCond.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Score {

    @SerializedName("score_switch")
    @Expose
    private Integer scoreSwitch;
    @SerializedName("score_rules")
    @Expose
    private List<ScoreRule> scoreRules = null;

    public Integer getScoreSwitch() {
        return scoreSwitch;
    }

    public void setScoreSwitch(Integer scoreSwitch) {
        this.scoreSwitch = scoreSwitch;
    }

    /**
     * Null when score_rules is missing; an empty array gives an empty list.
     */
    public List<ScoreRule> getScoreRules() {
        return scoreRules;
    }

    public void setScoreRules(List<ScoreRule> scoreRules) {
        this.scoreRules = scoreRules;
    }

}
