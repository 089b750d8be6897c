/*
 * Holds a name with a long time value and an optional id.
 */
package com.iqiyi.amoeba.common.data;

public class HistoryItem {

    Long id;
    public String name;
    public long time;

    public HistoryItem(Long id, String name, long time) {
        this.id = id;
        this.name = name;
        this.time = time;
    }

    /**
     * Leaves id null.
     */
    public HistoryItem(String name, long time) {
        this.name = name;
        this.time = time;
    }

    public HistoryItem() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

}
