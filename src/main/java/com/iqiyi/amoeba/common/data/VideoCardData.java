/*
 * A card that also keeps its own list of tasks. The constructors without a title derive it from
 * the directory through MediaFileUtils.getFolderName. toString reports the list size instead of
 * its contents.
 */
package com.iqiyi.amoeba.common.data;

import com.iqiyi.amoeba.common.util.MediaFileUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoCardData extends CardData {

    private List<DownloadTask> videos;

    public VideoCardData() {
    }

    /**
     * Leaves the list null until addVideo is first called.
     */
    public VideoCardData(String directory, int cardType) {
        this.fullDirectory = directory;
        this.title = MediaFileUtils.getFolderName(directory);
        this.cardType = cardType;
    }

    @Override
    public String toString() {
        // Prints 0 both for a null list and for an empty one.
        return "VideoCardData{" +
                "mVideoList=" + (videos == null ? 0 : videos.size()) +
                ", fullDirectory='" + fullDirectory + '\'' +
                ", title='" + title + '\'' +
                ", cardType=" + cardType +
                '}';
    }

    /**
     * Stores the caller's list itself, so later addVideo calls append to that same list.
     */
    public VideoCardData(String directory, int cardType, List<DownloadTask> videos) {
        this.fullDirectory = directory;
        this.title = MediaFileUtils.getFolderName(directory);
        this.cardType = cardType;
        this.videos = videos;
    }

    public VideoCardData(String directory, String title, int cardType) {
        this.fullDirectory = directory;
        this.title = title;
        this.cardType = cardType;
    }

    public List<DownloadTask> getVideos() {
        return videos;
    }

    /**
     * Ignores a null item and creates the list on first use, so getVideos stays null until
     * something is added.
     */
    public void addVideo(DownloadTask item) {
        if (item == null) {
            return;
        }

        if (videos == null) {
            videos = new ArrayList<>();
            videos.add(item);
        } else {
            videos.add(item);
        }
    }
}
