/*
 * One screencast entry: version bounds, channel and ratio as in Scan, plus a list of PeerVersion
 * entries and a valid_date string. The date is kept as raw text and is not parsed into a date type
 * here, so its format is whatever the JSON holds.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Screencast {

    @SerializedName("min_ver")
    @Expose
    private String minVer;
    @SerializedName("max_ver")
    @Expose
    private String maxVer;
    @SerializedName("channel")
    @Expose
    private String channel;
    @SerializedName("ratio")
    @Expose
    private Integer ratio;
    /**
     * Null if peer_version is absent; Gson keeps the array order.
     */
    @SerializedName("peer_version")
    @Expose
    private List<PeerVersion> peerVersion = null;
    @SerializedName("valid_date")
    @Expose
    private String validDate;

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

    /**
     * Returned unparsed; comparing it with the current date is up to the caller.
     */
    public String getValidDate() {
        return validDate;
    }

    public void setValidDate(String validDate) {
        this.validDate = validDate;
    }

    public List<PeerVersion> getPeerVersion() {
        return peerVersion;
    }

    public void setPeerVersion(List<PeerVersion> peerVersion) {
        this.peerVersion = peerVersion;
    }
}
