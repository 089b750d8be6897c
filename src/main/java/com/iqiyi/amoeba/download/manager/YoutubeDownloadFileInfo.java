/*
 * Plain holder for one media item's id, title and file type, and its separate audio and video
 * stream URLs with their lengths. The lengths start at 0 and the URLs at null until set. mediaId
 * and title have setters only, and the package-private fields let same-package code read them
 * directly.
 */
package com.iqiyi.amoeba.download.manager;

public class YoutubeDownloadFileInfo {

    String mediaId;
    String title;
    String fileType;
    long audioLength = 0, videoLength = 0;
    String audioUrl, videoUrl;

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public long getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(long audioLength) {
        this.audioLength = audioLength;
    }

    public long getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(long videoLength) {
        this.videoLength = videoLength;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Prints every field, including the full URLs, so the output can be long.
     */
    @Override
    public String toString() {
        return "YoutubeDownloadFileInfo{" +
                "mediaId='" + mediaId + '\'' +
                ", title='" + title + '\'' +
                ", fileType='" + fileType + '\'' +
                ", audioLength=" + audioLength +
                ", videoLength=" + videoLength +
                ", audioUrl='" + audioUrl + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                '}';
    }
}
