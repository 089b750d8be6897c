/*
 * Contract for a media player backed by native code, grouped as setup (Initialize, decoder and
 * demux choice), lifecycle (PrepareMovie, Start, Pause, Resume, Stop, Release), output targets
 * (surface, window, rect, rotation, VR) and stream, subtitle, audio and snapshot controls.
 * KakuBaseMediaPlayer implements each method by passing its arguments to native code along with
 * its player handle. Events come back through the IKakuPlayerHandler given to Initialize.
 */
package com.dorbenia.player.kakuplayer;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

public interface IKakuPlayer {

    int GetVideoScale();
    void SetVideoScale(int nmode);

    void SetVRFov(float fov);
    void SetVROffset(float offset);

    void SetDecoderType(int type);
    void SetDemuxType(int type, boolean enabled);


    /**
     * Returns true only when both the native initialization and the context hand-off succeed. The
     * implementation runs both steps even if the first one fails.
     */
    boolean Initialize(KakuPlayerAppInfo info, Context context);
    void PrepareMovie(KakuPlayerMovieParams movie);
    int GetDuration();
    int GetTime();
    void Start(int seekTime);
    void Pause();
    void Resume();
    void Stop();
    /**
     * The implementation zeros its native handle here, so GetNativePlayerID returns 0 afterwards.
     */
    void Release();


    void SetSurface(Surface surface);
    void SetWindow(SurfaceHolder ho);
    void SetVideoRect(int left, int top, int right, int bottom);
    void SetRotateFlip(int rotate, int flip, int enable_vr);

    void SetDapOn(boolean dapOn);

    void SetSpeed(float speed);

    void LoadSubtitle(String path, String lang);

    void SetSubtitleProperty(KakuPlayerSubtitleParam sp);

    void SetLogLevel(int loglevel);

    void Zoom(int magnif);

    long GetNativePlayerID();

    /**
     * 选择流对象
     */
    void SelectStream(int nStreamType, boolean u8, int i32);
    void AppendAudioStream(String path);

    /**
     * 获取流信息
     */
    KakuPlayerStreamInfo GetStreamInfo(int i32, boolean type);
    KakuPlayerStreamIndex GetCurrentStreamIndex(boolean type);

    /**
     * 获取流的个数
     */
    int GetStreamCount(boolean u8);
    void EnableStream(boolean u8, int nFlag);

    void SetVROn(boolean vr);
    void EnableVRHeadView(boolean u8);

    void SeekTo(int msec, boolean update_play_state);

    /**
     * 设置缓存超时时间
     * @param timeout 缓存超时时间
     */
    void SetCacheTimeout(int timeout);

    String InvokePlayerCommand(int command_type, String param);
    void SnapShot();

    void SetDownloadPlayData(byte[] data, int len, boolean isSeek);

    void Sleep(boolean isSerface);
    void Wakeup();

    void SetMute(boolean mute);
    void SetVolume(int leftVolume, int rightVolume);

    /**
     * 当前配置sdk版本
     */
    String GetVersion();
}
