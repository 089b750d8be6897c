/*
 * One netdisk_download entry with the same min_ver, max_ver, channel and ratio fields as Scan,
 * plus js_url and js_md5 strings. Gson fills each field from its key and leaves missing ones null.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NetdiskDownload {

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
     * Held as a plain string; nothing here fetches or validates the address.
     */
    @SerializedName("js_url")
    @Expose
    private String jsUrl;
    /**
     * Stored only; no hash is computed or compared in this class.
     */
    @SerializedName("js_md5")
    @Expose
    private String jsMd5;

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

    /**
     * Null when ratio is absent from the entry.
     */
    public Integer getRatio() {
        return ratio;
    }

    public void setRatio(Integer ratio) {
        this.ratio = ratio;
    }

    public String getJsUrl() {
        return jsUrl;
    }

    public void setJsUrl(String jsUrl) {
        this.jsUrl = jsUrl;
    }

    /**
     * Returns the string exactly as parsed, with no case change.
     */
    public String getJsMd5() {
        return jsMd5;
    }

    public void setJsMd5(String jsMd5) {
        this.jsMd5 = jsMd5;
    }

}
