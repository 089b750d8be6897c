/*
 * Gson-mapped bean for one upgrade entry: the app version range, the channel, the target version
 * and its files, each read from the JSON key named in its @SerializedName. Livecast and Netdoctor
 * extend it without adding fields, so all three entry kinds read the same keys.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Player library upgrade for app versions min_ver..max_ver of a channel.
 */
public class Kaku {

    /**
     * Both bounds stay as raw strings, so ordering them against an app version is left to the
     * caller.
     */
    @SerializedName("min_ver")
    @Expose
    private String minVer;

    @SerializedName("max_ver")
    @Expose
    private String maxVer;

    @SerializedName("channel")
    @Expose
    private String channel;

    @SerializedName("version")
    @Expose
    private String version;

    @SerializedName("files")
    @Expose
    private Files files;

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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Files getFiles() {
        return files;
    }

    public void setFiles(Files files) {
        this.files = files;
    }

}
