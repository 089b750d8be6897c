/*
 * Serializable description of one video: title, duration, cover, album and play urls, thumbnail,
 * summary, sort time, a free flag and extra text, with an optional id. All fields are public; the
 * getters and setters read and write the same fields.
 */
package com.iqiyi.amoeba.common.data;

import java.io.Serializable;

public class VideoInfo implements Serializable {

    public Long id;
    public String title;
    public long duration;
    public String cover;
    public String albumUrl;
    public String playUrl;
    public String thumbnail;
    public String summary;
    public long sortTime;

    public boolean free;
    public String extra;

    /**
     * Each argument is assigned to the field of the same name, in declaration order, with free and
     * extra last.
     */
    public VideoInfo(Long id, String title, long duration, String cover, String albumUrl, String playUrl, String thumbnail, String summary, long sortTime, boolean free, String extra) {
        this.id = id;
        this.title = title;
        this.duration = duration;
        this.cover = cover;
        this.albumUrl = albumUrl;
        this.playUrl = playUrl;
        this.thumbnail = thumbnail;
        this.summary = summary;
        this.sortTime = sortTime;
        this.free = free;
        this.extra = extra;
    }

    /**
     * Leaves every field at its default: null references, zero numbers and free set to false.
     */
    public VideoInfo() {
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getSummary() {
        return summary;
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

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDuration() {
        return duration;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getAlbumUrl() {
        return albumUrl;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public long getSortTime() {
        return sortTime;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Returns the public free field, so a direct write to that field changes the result.
     */
    public boolean isFree() {
        return free;
    }
}
