/*
 * Gson-mapped entry of the config's download-site list, holding a search engine and a list of
 * sites. ConfigUtil.getProperDownloadSite passes minVer, maxVer and channel to firstMatch, so the
 * first entry whose range and channel fit this app is used. Empty bounds leave a side open, and
 * channel is a comma list or "*". There is no ratio field, so no per-device percentage applies.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Web download sites and search engine for app versions min_ver..max_ver of a channel.
 */
public class DownloadSite {

    @SerializedName("min_ver")
    @Expose
    private String minVer;

    @SerializedName("max_ver")
    @Expose
    private String maxVer;

    @SerializedName("channel")
    @Expose
    private String channel;

    @SerializedName("search_engine")
    @Expose
    private String searchEngine;

    @SerializedName("sites")
    @Expose
    private List<Site> sites;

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

    public String getSearchEngine() {
        return searchEngine;
    }

    public void setSearchEngine(String searchEngine) {
        this.searchEngine = searchEngine;
    }

    public List<Site> getSites() {
        return sites;
    }

    public void setSites(List<Site> sites) {
        this.sites = sites;
    }

}
