/*
 * Gson-mapped description of one site read from the name, url, icon and size_limit keys, with
 * setters for filling it in code.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One web download site; size_limit is null when the site sets none.
 */
public class Site {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("icon")
    @Expose
    private String icon;

    /**
     * Boxed Integer so an absent or null size_limit stays null instead of becoming 0; unboxing
     * getSizeLimit() without a null check would throw.
     */
    @SerializedName("size_limit")
    @Expose
    private Integer sizeLimit;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Integer getSizeLimit() {
        return sizeLimit;
    }

    public void setSizeLimit(Integer sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

}
