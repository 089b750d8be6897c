package com.iqiyi.amoeba.common.data;

/**
 * A row of the QSV_INFO table: a .qsv file, its size and the title shown for it. titleHidden is a
 * Boolean and stays null after the no-argument constructor; isTitleHidden() reads null as false.
 */
public class RecentItem {

    Long id;
    private String path;
    private long fileSize;
    private String title;
    private Boolean titleHidden;

    public RecentItem(Long id, String path, long fileSize, String title, Boolean titleHidden) {
        this.id = id;
        this.path = path;
        this.fileSize = fileSize;
        this.title = title;
        this.titleHidden = titleHidden;
    }

    public RecentItem() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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

    public void setTitleHidden(boolean titleHidden) {
        this.titleHidden = titleHidden;
    }
}
