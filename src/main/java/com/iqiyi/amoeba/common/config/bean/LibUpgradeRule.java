/*
 * Maps the lib_upgrade_rule object onto three lists keyed kaku, netdoctor and livecast, each
 * holding entries of a same-named type.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LibUpgradeRule {

    /**
     * Each list is null if its key is missing and empty for an empty JSON array.
     */
    @SerializedName("kaku")
    @Expose
    private List<Kaku> kaku = null;
    @SerializedName("netdoctor")
    @Expose
    private List<Netdoctor> netdoctor = null;
    @SerializedName("livecast")
    @Expose
    private List<Livecast> livecast = null;

    public List<Kaku> getKaku() {
        return kaku;
    }

    public void setKaku(List<Kaku> kaku) {
        this.kaku = kaku;
    }

    public List<Netdoctor> getNetdoctor() {
        return netdoctor;
    }

    public void setNetdoctor(List<Netdoctor> netdoctor) {
        this.netdoctor = netdoctor;
    }

    /**
     * Returns the live list, so changes by the caller are seen by every holder of this bean.
     */
    public List<Livecast> getLivecast() {
        return livecast;
    }

    public void setLivecast(List<Livecast> livecast) {
        this.livecast = livecast;
    }

}
