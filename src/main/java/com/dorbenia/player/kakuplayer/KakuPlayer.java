/*
 * Player that sits between native callbacks and the app's handler. Initialize stores the app's
 * IKakuPlayerHandler and registers this object with the native side in its place. Each On* method
 * copies the stored handler into a local once, checks it for null and forwards the call unchanged.
 * Because Release clears the handler, events that arrive after Release are dropped. Playback
 * control itself is inherited from KakuBaseMediaPlayer.
 */
package com.dorbenia.player.kakuplayer;

import android.content.Context;

/**
 * KakuPlayer播放器，将底层回调转发给应用设置的处理器
 */
public class KakuPlayer extends  KakuBaseMediaPlayer implements IKakuPlayerHandler{

    /**
     * App handler that callbacks are forwarded to; null before Initialize and after Release.
     */
    private IKakuPlayerHandler mHd = null;

    public KakuPlayer(){
        super();
    }

    /**
     * Changes the caller's app_info: on return its handler field points at this player, not at the
     * app's handler. The swap must happen before super.Initialize, which passes app_info.handler
     * to native code.
     */
    public boolean Initialize(KakuPlayerAppInfo app_info, Context context){
        mHd = app_info.handler;
        app_info.handler = this;
        return super.Initialize(app_info, context);
    }

    /**
     * The handler is cleared only after the native release, so callbacks raised during that
     * release can still reach the app.
     */
    public void Release()
    {
        super.Release();
        mHd = null;
    }

    public void Sleep(boolean isSerface) {
        super.Sleep(isSerface);
    }

    public void OnSeekSuccess(int msec) {
        // Reading mHd once into a local means a concurrent Release cannot null it between the
        // check and the call. The same pattern repeats in every callback below.
        IKakuPlayerHandler hd = mHd;
        if(hd != null){
            hd.OnSeekSuccess(msec);
        }
    }

    public void OnPlayerStateChanged(int state){
        IKakuPlayerHandler hd = mHd;
        if(hd != null){
            hd.OnPlayerStateChanged(state);
        }
    }

    public void OnVideoRenderAreaChanged(int x, int y, int w, int h) {
        IKakuPlayerHandler hd = mHd;
        if(hd != null){
            hd.OnVideoRenderAreaChanged(x, y, w, h);
        }
    }

    @Override
    public void OnPictureDestRectChanged(int x, int y, int w, int h)
    {
        IKakuPlayerHandler hd = mHd;
        if(hd != null){
            hd.OnPictureDestRectChanged(x, y, w, h);
        }
    }



    public void OnVideoSizeChanged(int width, int height){
        IKakuPlayerHandler hd = mHd;
        if(hd != null){
            hd.OnVideoSizeChanged(width, height);
        }
    }

    public void OnDecodeOpened(int codecinfo)
    {
        IKakuPlayerHandler hd = mHd;
        if(hd != null){
            hd.OnDecodeOpened(codecinfo);
        }
    }

    public void OnDecoderClosed(int codecinfo)
    {
        IKakuPlayerHandler hd = mHd;
        if(hd != null){
            hd.OnDecoderClosed(codecinfo);
        }
    }

    public void OnPlayerCallback(int type, String info){
        IKakuPlayerHandler hd = mHd;
        if(hd != null) {
            hd.OnPlayerCallback(type, info);
        }
    }

    public void OnCacheStateChanged(int state) {
        IKakuPlayerHandler hd = mHd;
        if(hd != null) {
            hd.OnCacheStateChanged(state);
        }
    }

    public void OnRenderCreated(String name){
        IKakuPlayerHandler hd = mHd;
        if(hd != null) {
            hd.OnRenderCreated(name);
        }
    }
    public void OnCodecLack(String name){
        IKakuPlayerHandler hd = mHd;
        if(hd != null) {
            hd.OnCodecLack(name);
        }
    }
    public void OnError(int code, String msg, String more){
        IKakuPlayerHandler hd = mHd;
        if(hd != null) {
            hd.OnError(code, msg, more);
        }
    }
    public void OnSubtitleStateChange(String fn, int status, boolean exist, boolean embedded, boolean selected) {
        IKakuPlayerHandler hd = mHd;
        if(hd != null) {
            hd.OnSubtitleStateChange(fn, status, exist, embedded, selected);
        }
    }

    public void OnShowFirstFrame() {
        IKakuPlayerHandler hd = mHd;
        if(hd != null) {
            hd.OnShowFirstFrame();
        }
    }

    /**
     * With no app handler the player gets 0 from this read callback, 0 from the seek callback and
     * an empty string from the info callback.
     */
    public int OnDownloadPlayRead(int bufLen) {
        IKakuPlayerHandler hd = mHd;
        if(hd != null) {
            return hd.OnDownloadPlayRead(bufLen);
        }
        return 0;
    }

    public double OnDownloadPlaySeek(double pos) {
        IKakuPlayerHandler hd = mHd;
        if(hd != null) {
            return hd.OnDownloadPlaySeek(pos);
        }
        return 0;
    }

    public String OnDownloadPlayInfo(int type, String info) {
        IKakuPlayerHandler hd = mHd;
        if(hd != null) {
            return hd.OnDownloadPlayInfo(type, info);
        }
        return "";
    }

    @Override
    public void OnSnapShot(byte[] frame, int w, int h, int subsampling) {
        IKakuPlayerHandler hd = mHd;
        if(hd != null) {
            hd.OnSnapShot(frame, w, h, subsampling);
        }
    }

}
