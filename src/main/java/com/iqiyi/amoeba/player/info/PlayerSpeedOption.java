/*
 * Holds the same three values as PlayerSpeedInfo, an index, a description and a selected flag,
 * with the same accessors and the same toString format.
 */
package com.iqiyi.amoeba.player.info;

public class PlayerSpeedOption {

    private int index;
    private String desc;
    private boolean selected;


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "PlayerSpeedInfo{" +
                "index=" + index +
                ", desc='" + desc + '\'' +
                ", isSelect=" + selected +
                '}';
    }
}
