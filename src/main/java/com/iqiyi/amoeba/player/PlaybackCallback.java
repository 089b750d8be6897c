package com.iqiyi.amoeba.player;

/**
 * Events a player reports while it plays a track.
 */
public interface PlaybackCallback {

    /**
     * 播放源切换
     *
     * @param playMode
     * @param isFirst
     */
    void onSourceChanged(String playMode, boolean isFirst, boolean shouldReconnect);

    /**
     * 播放完成
     */
    void onCompleted();

    /**
     * 播放状态变化
     */
    void onStateChanged(int position);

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
     * 调整播放位置
     *
     * @param position
     */
    void onSeek(int position);

    /**
     * Called when the status-bar colour should follow the player.
     */
    void applyStatusBarColor(int sampleRate);

}
