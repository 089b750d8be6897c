package com.iqiyi.amoeba.player;

/**
 * Events a player reports while it plays a track.
 */
public interface PlaybackCallback {

    /**
     * 字幕状态变化
     *
     * @param path
     * @param inside
     */
    void onSubtitleStateChanged(String path, boolean inside, boolean result);

    /**
     * 首帧显示
     */
    void onShowFirstFrame();

    /**
     * 播放状态变化
     */
    void onStateChanged(int state);

    /**
     * 播放进度或等待时长
     *
     * @param newPosition    事件类型
     * @param trackPosition  数值
     */
    void onProgress(int newPosition, long trackPosition);

    /**
     * 播放中断处理
     *
     * @param errorCode
     */
    void onError(int errorCode, String msg, String url);

    /**
     * 缓冲状态变化
     *
     * @param state
     */
    void onCacheStateChanged(int state);

    /**
     * Called when the decoder has opened, with its decode type.
     */
    void onDecodeOpened(int decodeType);

}
