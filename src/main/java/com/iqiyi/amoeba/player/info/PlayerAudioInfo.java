/*
 * Describes one selectable audio option: index, name, description, sub-description, hint and
 * whether it is the current choice, filled by setters and read back by getters.
 */
package com.iqiyi.amoeba.player.info;

public class PlayerAudioInfo {
    private int index;
    private String name;
    private String desc;
    private String hint;
    private String subDesc;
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
    public void setHint(String hint){
        this.hint = hint;
    }
    public String getSubDesc() {
        return subDesc;
    }

    public void setSubDesc(String desc) {
        this.subDesc = desc;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Reports index, desc and selected only; name, hint and subDesc do not appear in the output.
     */
    @Override
    public String toString() {
        return "PlayerSpeedInfo{" +
                "index=" + index +
                ", desc='" + desc + '\'' +
                ", isSelect=" + selected +
                '}';
    }

}
