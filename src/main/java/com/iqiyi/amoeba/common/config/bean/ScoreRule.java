/*
 * One score_rules entry: version and mkey strings, three integers (ratio, need_reset and
 * market_score) and a nested ScoreCond read from score_cond. Gson builds the ScoreCond object only
 * when that key is present, so getScoreCond() can return null even when the rule exists.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ScoreRule {

    @SerializedName("version")
    @Expose
    private String version;
    @SerializedName("mkey")
    @Expose
    private String mkey;
    @SerializedName("ratio")
    @Expose
    private Integer ratio;
    /**
     * Integer flag; a missing key yields null rather than 0.
     */
    @SerializedName("need_reset")
    @Expose
    private Integer needReset;
    @SerializedName("market_score")
    @Expose
    private Integer marketScore;
    @SerializedName("score_cond")
    @Expose
    private ScoreCond scoreCond;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns mkey exactly as parsed.
     */
    public String getMkey() {
        return mkey;
    }

    public void setMkey(String mkey) {
        this.mkey = mkey;
    }

    public Integer getRatio() {
        return ratio;
    }

    public void setRatio(Integer ratio) {
        this.ratio = ratio;
    }

    public Integer getNeedReset() {
        return needReset;
    }

    public void setNeedReset(Integer needReset) {
        this.needReset = needReset;
    }

    public Integer getMarketScore() {
        return marketScore;
    }

    public void setMarketScore(Integer marketScore) {
        this.marketScore = marketScore;
    }

    /**
     * Returns the same nested object, so setting values on it changes this rule.
     */
    public ScoreCond getScoreCond() {
        return scoreCond;
    }

    public void setScoreCond(ScoreCond scoreCond) {
        this.scoreCond = scoreCond;
    }
}
