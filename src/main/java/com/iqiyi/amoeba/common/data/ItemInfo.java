/*
 * Holds a named item with a title, path, type code, count and cover, with an optional id. The
 * display name uses the name and falls back to the title.
 */
package com.iqiyi.amoeba.common.data;

import android.text.TextUtils;

public class ItemInfo {

    Long id;
    public String title;
    private String name;
    public String path;
    public int type;
    public int count;
    public String cover;

    /**
     * Leaves id and cover null.
     */
    public ItemInfo(String name, String title, int count, String path, int type) {
        this.name = name;
        this.title = title;
        this.count = count;
        this.path = path;
        this.type = type;
    }

    public ItemInfo(Long id, String name, String title, String path, int type, int count, String cover) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.path = path;
        this.type = type;
        this.count = count;
        this.cover = cover;
    }

    public ItemInfo() {
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either one makes this return the title, which
     * may itself be null.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(name) ? title : name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public String getCover() {
        return cover;
    }

}
