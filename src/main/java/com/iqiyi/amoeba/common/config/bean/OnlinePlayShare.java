/*
 * One online_play_share entry holding the usual version bounds, channel and ratio, plus two
 * integer flags, need_encrypt and need_show_title. Every field is either a boxed Integer or a
 * String, so each stays null when its key is absent.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OnlinePlayShare {

    @SerializedName("min_ver")
    @Expose
    private String minVer;
    @SerializedName("max_ver")
    @Expose
    private String maxVer;
    @SerializedName("channel")
    @Expose
    private String channel;
    /**
     * An Integer rather than a boolean, so the JSON carries a number here, and a missing key gives
     * null rather than 0.
     */
    @SerializedName("need_encrypt")
    @Expose
    private Integer needEncrypt;
    @SerializedName("need_show_title")
    @Expose
    private Integer needShowTitle;
    @SerializedName("ratio")
    @Expose
    private Integer ratio;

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

    public Integer getNeedEncrypt() {
        return needEncrypt;
    }

    public void setNeedEncrypt(Integer needEncrypt) {
        this.needEncrypt = needEncrypt;
    }

    /**
     * Callers must null-check before comparing, since unboxing null throws NullPointerException.
     */
    public Integer getNeedShowTitle() {
        return needShowTitle;
    }

    public void setNeedShowTitle(Integer needShowTitle) {
        this.needShowTitle = needShowTitle;
    }

    public Integer getRatio() {
        return ratio;
    }

    public void setRatio(Integer ratio) {
        this.ratio = ratio;
    }

}
