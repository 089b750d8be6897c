/*
 * Callbacks an app supplies to hear from the player: state, seek, geometry, decoder, render,
 * cache, error, subtitle, first-frame and snapshot events. The three OnDownloadPlay methods return
 * values to the player: an amount to read, a seek position and an info string. KakuPlayer returns
 * 0, 0 and an empty string for these when no app handler is set.
 */
package com.dorbenia.player.kakuplayer;

public interface IKakuPlayerHandler {

    int                 OnDownloadPlayRead(int bufLen);         //下载sdk通过本回调告知App读取多少数据
    double              OnDownloadPlaySeek(double pos);         //下载sdk通知Seek到绝对位置
    String              OnDownloadPlayInfo(int type, String info);            //Seek/缓冲等状态回到

    /**
     * 定位完成
     * @param msec
     */
    void                OnSeekSuccess(int msec);

    /**
     * 状态改变
     * @param state
     */
    void                OnPlayerStateChanged(int state);

    /**
     * Both rect callbacks use left, top, right, bottom order, though KakuPlayer names the same
     * parameters x, y, w, h.
     */
    void                OnVideoRenderAreaChanged(int left, int top, int right, int bottom);
    void                OnPictureDestRectChanged(int left, int top, int right, int bottom);

    void                OnVideoSizeChanged(int width, int height);

    void                OnDecodeOpened(int codecinfo);
    void                OnDecoderClosed(int codecinfo);

    void                OnPlayerCallback(int type, String info);
    void                OnCacheStateChanged(int state);

    void				OnRenderCreated(String render_name);

    void				OnCodecLack(String lacked_codec_name);

    void                OnError(int code, String msg, String more);

    /**
     * 字幕加载状态
     * @param fn
     * @param status
     * @param exist
     * @param embedded
     * @param selected
     */
    void                 OnSubtitleStateChange(String fn, int status, boolean exist, boolean embedded, boolean selected);

    /**
     * 首帧显示
     */
    void                OnShowFirstFrame();

    void                OnSnapShot(byte[] frame, int w, int h, int subsampling);
}
