/*
 * Holds a title, time, path, cover and duration with an optional id. All fields are public, so
 * values that have no setter can still be written directly.
 */
package com.iqiyi.amoeba.common.data;

public class PlayRecord {

    public Long id;
    public String title;
    public long time;
    public String path;
    public String cover;
    public long duration;

    /**
     * Arguments are assigned to the field of the same name, in declaration order.
     */
    public PlayRecord(Long id, String title, long time, String path, String cover, long duration) {
        this.id = id;
        this.title = title;
        this.time = time;
        this.path = path;
        this.cover = cover;
        this.duration = duration;
    }

    public PlayRecord() {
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

    public long getTime() {
        return time;
    }

    public String getPath() {
        return path;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public long getDuration() {
        return duration;
    }
}
