package com.iqiyi.amoeba.player;

/**
 * Events a player reports while it plays a track.
 */
public interface PlaybackCallback {

    /**
     * 按mode播放
     *
     * @param playMode
     * @param isFirst
     */
    void onPlay(String playMode, boolean isFirst, boolean shouldReconnect);

    /**
     * 播放完成
     */
    void onPlayComplete();

    /**
     * 停止
     */
    void onStop(int position);

    /**
     * 播放时调整播放位置
     *
     * @param newPosition    调整后的播放位置
     * @param trackPosition 当前播放的总时长
     */
    void onSeek(int newPosition, long trackPosition);

    /**
     * 播放中断处理
     *
     * @param errorCode
     */
    void onError(int errorCode, String msg, String url);

    /**
     * 播放进度
     *
     * @param position
     */
    void onProgress(int position);

    /**
     * Called when the output sample rate changes.
     */
    void onSampleRateChanged(int sampleRate);

}
