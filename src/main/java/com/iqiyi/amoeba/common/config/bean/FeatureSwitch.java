/*
 * Gathers the feature_switch object, where every key maps to a JSON array of entries for one
 * feature, and each array becomes a typed list. The Scan, NearbyShare, NetdiskDownload,
 * OnlinePlayShare and Screencast entry types each carry min_ver, max_ver, channel and ratio, so
 * one feature can hold several such entries. Every field starts null and stays null when its key
 * is absent, while an empty array yields an empty list, so callers must tell those two cases apart
 * where it matters.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeatureSwitch {

    /**
     * A list lets one feature carry several entries, for example two Scan entries with different
     * channel values.
     */
    @SerializedName("scan")
    @Expose
    private List<Scan> scan = null;
    @SerializedName("web_download")
    @Expose
    private List<WebDownload> webDownload = null;
    @SerializedName("youtube_download")
    @Expose
    private List<YoutubeDownload> youtubeDownload = null;
    @SerializedName("netdisk_download")
    @Expose
    private List<NetdiskDownload> netdiskDownload = null;
    @SerializedName("nearby_share")
    @Expose
    private List<NearbyShare> nearbyShare = null;
    @SerializedName("screencast")
    @Expose
    private List<Screencast> screencast = null;
    @SerializedName("js_inject")
    @Expose
    private List<JsInject> jsInject = null;
    @SerializedName("online_play_share")
    @Expose
    private List<OnlinePlayShare> onlinePlayShare = null;
    @SerializedName("site_import_export")
    @Expose
    private List<SiteImportExport> siteImportExport = null;

    /**
     * Returns the list Gson built, not a copy.
     */
    public List<Scan> getScan() {
        return scan;
    }

    public void setScan(List<Scan> scan) {
        this.scan = scan;
    }

    public List<WebDownload> getWebDownload() {
        return webDownload;
    }

    public void setWebDownload(List<WebDownload> webDownload) {
        this.webDownload = webDownload;
    }

    public List<YoutubeDownload> getYoutubeDownload() {
        return youtubeDownload;
    }

    public void setYoutubeDownload(List<YoutubeDownload> youtubeDownload) {
        this.youtubeDownload = youtubeDownload;
    }

    public List<NetdiskDownload> getNetdiskDownload() {
        return netdiskDownload;
    }

    public void setNetdiskDownload(List<NetdiskDownload> netdiskDownload) {
        this.netdiskDownload = netdiskDownload;
    }

    public List<NearbyShare> getNearbyShare() {
        return nearbyShare;
    }

    public void setNearbyShare(List<NearbyShare> nearbyShare) {
        this.nearbyShare = nearbyShare;
    }

    public List<Screencast> getScreencast() {
        return screencast;
    }

    public void setScreencast(List<Screencast> screencast) {
        this.screencast = screencast;
    }

    /**
     * Null when js_inject is absent; no default entries are supplied.
     */
    public List<JsInject> getJsInject() {
        return jsInject;
    }

    public void setJsInject(List<JsInject> jsInject) {
        this.jsInject = jsInject;
    }

    public List<OnlinePlayShare> getOnlinePlayShare() {
        return onlinePlayShare;
    }

    public void setOnlinePlayShare(List<OnlinePlayShare> onlinePlayShare) {
        this.onlinePlayShare = onlinePlayShare;
    }

    /**
     * Like the other getters, this does no filtering by version or channel; that is left to the
     * caller.
     */
    public List<SiteImportExport> getSiteImportExport() {
        return siteImportExport;
    }

    public void setSiteImportExport(List<SiteImportExport> siteImportExport) {
        this.siteImportExport = siteImportExport;
    }
}
