package com.iqiyi.amoeba.common.data;

/**
 * selected is a Boolean and stays null after the no-argument constructor, so unboxing
 * getSelected() without a check throws NullPointerException. duration defaults to 0.
 * As a row of the QSV_INFO table it holds a .qsv file's path, size and the title shown for it;
 * titleHidden stays null like selected, and isTitleHidden() reads null as false.
 */
public class RecentItem {

    Long id;
    private String name;
    private long duration;
    private String path;
    private Boolean selected;
    private long fileSize;
    private String title;
    private Boolean titleHidden;

    public RecentItem(Long id, String name, long duration, String path, Boolean selected) {
        this.id = id;
        this.name = name;
        this.duration = duration;
        this.path = path;
        this.selected = selected;
    }

    public RecentItem() {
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

    public void setName(String name) {
        this.name = name;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getTitleHidden() {
        return titleHidden;
    }

    public boolean isTitleHidden() {
        return titleHidden != null && titleHidden;
    }

    public void setTitleHidden(Boolean titleHidden) {
        this.titleHidden = titleHidden;
    }
}
