/*
 * Mutable holder for the per-episode settings passed to Cupid.initCupidEpisode and then to
 * jniInitCupidEpisode. The constructor sets all eleven fields at once, and each field has a getter
 * and a setter for changes before that call. Neither the constructor nor the setters check values:
 * nulls, negatives and out-of-range codes are stored as given. Coded values such as playSource are
 * raw ints, not enums, so the caller converts, for example passing
 * CupidPlaySource.PLAY_SOURCE_HOT_CHANNEL.value(), which is 2.
 */
package com.velreren.cupid.model;

public class CupidEpisodeParam {
    private int pageType;
    private int playbackScene;
    /**
     * Stored as a short, so an int value needs a cast, as in (short) 1.
     */
    private short userType;
    private boolean isOfflineVideo;
    private boolean isVipVideo;
    private boolean isDownloading;
    /**
     * May be null; it is kept and returned unchanged.
     */
    private String episodeId;
    private int videoStartOffset;
    private int videoDefinition;
    /**
     * Plain int with no check against CupidPlaySource codes, so any int is accepted.
     */
    private int playSource;
    private long lastVideoTimestamp;

    /**
     * Arguments are positional and several neighbours share a type (videoStartOffset,
     * videoDefinition and playSource are all int; the three flags are all boolean), so a swapped
     * pair still compiles and silently stores the wrong values.
     */
    public CupidEpisodeParam(int pageType, int playbackScene, short userType, boolean isOfflineVideo, boolean isVipVideo, boolean isDownloading,
                             String episodeId, int videoStartOffset, int videoDefinition, int playSource, long lastVideoTimestamp) {
        this.pageType = pageType;
        this.playbackScene = playbackScene;
        this.userType = userType;
        this.isOfflineVideo = isOfflineVideo;
        this.isVipVideo = isVipVideo;
        this.isDownloading = isDownloading;
        this.episodeId = episodeId;
        this.videoStartOffset = videoStartOffset;
        this.videoDefinition = videoDefinition;
        this.playSource = playSource;
        this.lastVideoTimestamp = lastVideoTimestamp;
    }

    public int getPageType() {
        return pageType;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    public int getPlaybackScene() {
        return playbackScene;
    }

    public void setPlaybackScene(int playbackScene) {
        this.playbackScene = playbackScene;
    }

    public short getUserType() {
        return userType;
    }

    public void setUserType(short userType) {
        this.userType = userType;
    }

    public boolean isOfflineVideo() {
        return isOfflineVideo;
    }

    public void setIsOfflineVideo(boolean isOfflineVideo) {
        this.isOfflineVideo = isOfflineVideo;
    }

    public boolean isVipVideo() {
        return isVipVideo;
    }

    public void setIsVipVideo(boolean isVipVideo) {
        this.isVipVideo = isVipVideo;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setIsDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public int getVideoStartOffset() {
        return videoStartOffset;
    }

    public void setVideoStartOffset(int videoStartOffset) {
        this.videoStartOffset = videoStartOffset;
    }

    public int getVideoDefinition() {
        return videoDefinition;
    }

    public void setVideoDefinition(int videoDefinition) {
        this.videoDefinition = videoDefinition;
    }

    public int getPlaySource() {
        return playSource;
    }

    public void setPlaySource(int playSource) {
        this.playSource = playSource;
    }

    /**
     * Held as a long; no unit or conversion is applied here.
     */
    public long getLastVideoTimestamp() {
        return lastVideoTimestamp;
    }

    public void setLastVideoTimestamp(long lastVideoTimestamp) {
        this.lastVideoTimestamp = lastVideoTimestamp;
    }
}
