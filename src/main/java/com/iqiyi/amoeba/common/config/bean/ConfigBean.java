/*
 * Root of the parsed configuration: Gson maps six top-level JSON keys onto nested model objects
 * and one list. Every field stays null when its key is missing, so a caller that reads, for
 * example, getFeatureSwitch() must check for null before going deeper. @Expose only matters when
 * the Gson instance excludes fields without it; all six fields here carry it, so each is still
 * read and written in that mode.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConfigBean {

    @SerializedName("score")
    @Expose
    private Score score;
    @SerializedName("default_player")
    @Expose
    private DefaultPlayer defaultPlayer;
    @SerializedName("lib_upgrade_rule")
    @Expose
    private LibUpgradeRule libUpgradeRule;
    /**
     * Kept as a list in JSON order; an empty JSON array gives an empty list rather than null.
     */
    @SerializedName("download_sites")
    @Expose
    private List<DownloadSite> downloadSites = null;
    @SerializedName("promotion")
    @Expose
    private Promotion promotion;
    @SerializedName("feature_switch")
    @Expose
    private FeatureSwitch featureSwitch;

    public Score getScore() {
        return score;
    }

    public void setScore(Score score) {
        this.score = score;
    }

    public DefaultPlayer getDefaultPlayer() {
        return defaultPlayer;
    }

    public void setDefaultPlayer(DefaultPlayer defaultPlayer) {
        this.defaultPlayer = defaultPlayer;
    }

    public LibUpgradeRule getLibUpgradeRule() {
        return libUpgradeRule;
    }

    public void setLibUpgradeRule(LibUpgradeRule libUpgradeRule) {
        this.libUpgradeRule = libUpgradeRule;
    }

    public List<DownloadSite> getDownloadSites() {
        return downloadSites;
    }

    public void setDownloadSites(List<DownloadSite> downloadSites) {
        this.downloadSites = downloadSites;
    }

    public Promotion getPromotion() {
        return promotion;
    }

    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
    }

    public FeatureSwitch getFeatureSwitch() {
        return featureSwitch;
    }

    public void setFeatureSwitch(FeatureSwitch featureSwitch) {
        this.featureSwitch = featureSwitch;
    }
}
