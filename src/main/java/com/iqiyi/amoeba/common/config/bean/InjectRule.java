/*
 * Holds one inject rule read from JSON: a list of inject_sites strings and three plain strings,
 * inject_file, inject_ua and inject_file_md5.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InjectRule {

    /**
     * Entries are kept as given; no matching or normalising of sites happens in this bean.
     */
    @SerializedName("inject_sites")
    @Expose
    private List<String> injectSites = null;
    @SerializedName("inject_file")
    @Expose
    private String injectFile;
    @SerializedName("inject_ua")
    @Expose
    private String injectUa;
    /**
     * Only stored here; the bean never computes or checks an MD5 itself.
     */
    @SerializedName("inject_file_md5")
    @Expose
    private String injectFileMd5;

    public List<String> getInjectSites() {
        return injectSites;
    }

    public void setInjectSites(List<String> injectSites) {
        this.injectSites = injectSites;
    }

    public String getInjectFile() {
        return injectFile;
    }

    public void setInjectFile(String injectFile) {
        this.injectFile = injectFile;
    }

    public String getInjectFileMd5() {
        return injectFileMd5;
    }

    public void setInjectFileMd5(String injectFileMd5) {
        this.injectFileMd5 = injectFileMd5;
    }

    /**
     * Null when inject_ua is absent, which a caller must treat separately from an empty string.
     */
    public String getInjectUa() {
        return injectUa;
    }

    public void setInjectUa(String injectUa) {
        this.injectUa = injectUa;
    }

}
