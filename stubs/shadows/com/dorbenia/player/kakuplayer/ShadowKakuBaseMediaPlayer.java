/*
 * Stands in for the native player of libkaku_media_player behind KakuBaseMediaPlayer, which cannot
 * be had here. It opens the file or http(s) address it is given, or (demux type 1, no file name)
 * reads the media through the handler's download-play calls, reports its length as the duration,
 * walks the player states (preparing, prepared, playing, paused, play end, stop) with a position
 * that follows the (Robolectric) clock and the speed, hands a snapshot of the frame at the
 * position, and calls the handler the engine registered, on the main looper. Register in
 * robolectric.properties:
 * instrumentedPackages=com.dorbenia.player.kakuplayer and
 * shadows=com.dorbenia.player.kakuplayer.ShadowKakuBaseMediaPlayer.
 */
package com.dorbenia.player.kakuplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

@Implements(KakuBaseMediaPlayer.class)
public class ShadowKakuBaseMediaPlayer {

    private static long nextHandle = 1;
    /** The picture size the stand-in reports for every video. */
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;

    private final Handler main = new Handler(Looper.getMainLooper());
    private IKakuPlayerHandler handler;
    private String path;
    private int duration;
    private int state = KakuMediaPlayerState.MPS_Idle;
    private int basePosition;
    private long baseClock;
    private float speed = 1.0f;
    private int demuxType;
    private final ByteArrayOutputStream downloadPlayData = new ByteArrayOutputStream();
    private final Runnable endTask = this::onEnd;

    @Implementation
    protected long native_CreateQiyiLocalPlayer() {
        return nextHandle++;
    }

    @Implementation
    protected void native_DestoryQiyiLocalPlayer(long player) {
        main.removeCallbacks(endTask);
        handler = null;
    }

    @Implementation
    protected boolean native_Initialize(long player, KakuPlayerSettings settings, IKakuPlayerHandler handler) {
        this.handler = handler;
        state = KakuMediaPlayerState.MPS_Initialized;
        return true;
    }

    @Implementation
    protected boolean native_SetContext(long player, Context context) {
        return true;
    }

    @Implementation
    protected void native_SetDemuxType(long player, int type, boolean enabled) {
        demuxType = type;
    }

    /** The bytes the engine hands over for a download-play read. */
    @Implementation
    protected void native_SetDownloadPlayData(long player, byte[] data, int length, boolean isSeek) {
        downloadPlayData.write(data, 0, Math.min(length, data.length));
    }

    @Implementation
    protected void native_PrepareMovie(long player, KakuPlayerMovieParams movie) {
        path = movie.filename;
        basePosition = Math.max(0, movie.start_time);
        setState(KakuMediaPlayerState.MPS_Preparing);
        final String source = path;
        if (MediaFileProbe.isUrl(source) || demuxType == 1 && source.isEmpty()) {
            // network reads run on the player's own thread, as the native demuxer's do
            new Thread(() -> prepared(source.isEmpty() ? readDownloadPlay() : MediaFileProbe.durationMs(source)),
                    "kaku-stand-in").start();
        } else {
            prepared(MediaFileProbe.durationMs(source));
        }
    }

    private void prepared(int duration) {
        this.duration = duration;
        if (duration < 0) {
            main.post(() -> {
                setState(KakuMediaPlayerState.MPS_Error);
                if (handler != null) {
                    handler.OnError(-1, "open failed", path);
                }
            });
            return;
        }
        main.post(() -> {
            if (handler != null && !MediaFileProbe.isAudioOnly(path)) {
                handler.OnVideoSizeChanged(WIDTH, HEIGHT);
            }
            setState(KakuMediaPlayerState.MPS_Prepared);
        });
    }

    @Implementation
    protected int native_GetDuration(long player) {
        return Math.max(duration, 0);
    }

    @Implementation
    protected int native_GetCurrentPlayerTime(long player) {
        return position();
    }

    @Implementation
    protected void native_Start(long player, int startTime) {
        if (duration < 0) {
            return;
        }
        basePosition = Math.max(0, Math.min(startTime, duration));
        play();
        main.post(() -> {
            if (handler != null) {
                handler.OnShowFirstFrame();
            }
        });
    }

    @Implementation
    protected void native_Pause(long player) {
        if (state == KakuMediaPlayerState.MPS_Playing) {
            basePosition = position();
            main.removeCallbacks(endTask);
            setState(KakuMediaPlayerState.MPS_Paused);
        }
    }

    @Implementation
    protected void native_Resume(long player) {
        if (state == KakuMediaPlayerState.MPS_Paused) {
            play();
        }
    }

    @Implementation
    protected void native_Stop(long player) {
        basePosition = position();
        main.removeCallbacks(endTask);
        setState(KakuMediaPlayerState.MPS_Stop);
    }

    @Implementation
    protected void native_Release(long player) {
        main.removeCallbacks(endTask);
        state = KakuMediaPlayerState.MPS_Idle;
    }

    /** A negative time asks for the exact position -msec (the player screen seeks that way). */
    @Implementation
    protected void native_SeekTo(long player, int msec, boolean updatePlayState) {
        boolean playing = state == KakuMediaPlayerState.MPS_Playing;
        basePosition = Math.max(0, Math.min(Math.abs(msec), Math.max(duration, 0)));
        baseClock = SystemClock.uptimeMillis();
        if (playing) {
            scheduleEnd();
        }
        final int target = basePosition;
        main.post(() -> {
            if (handler != null) {
                handler.OnSeekSuccess(target);
            }
        });
    }

    @Implementation
    protected void native_SetSpeed(long player, float speed) {
        basePosition = position();
        baseClock = SystemClock.uptimeMillis();
        this.speed = speed > 0 ? speed : 1.0f;
        if (state == KakuMediaPlayerState.MPS_Playing) {
            scheduleEnd();
        }
    }

    @Implementation
    protected void native_SetWindow(long player, Surface surface) {
        // nothing is drawn
    }

    /** Stream 0 is the audio stream; a video file has its picture as stream 1. */
    @Implementation
    protected int native_GetStreamCount(long player, boolean subtitle) {
        if (subtitle || path == null) {
            return 0;
        }
        return MediaFileProbe.isAudioOnly(path) ? 1 : 2;
    }

    @Implementation
    protected KakuPlayerStreamInfo native_GetStreamInfo(long player, int index, boolean subtitle) {
        KakuPlayerStreamInfo info = new KakuPlayerStreamInfo();
        if (index == 0) {
            info.type = KakuPlayerStreamType.STREAM_TYPE_AUDIO;
            info.channels = 2;
            info.samplerate = 44100;
        } else {
            info.type = KakuPlayerStreamType.STREAM_TYPE_VIDEO;
            info.width = 1280;
            info.height = 720;
            info.fps = 25;
        }
        return info;
    }

    @Implementation
    protected KakuPlayerStreamIndex native_GetCurrentStreamIndex(long player, boolean subtitle) {
        KakuPlayerStreamIndex index = new KakuPlayerStreamIndex();
        index.audio_index = 0;
        index.video_index = path != null && !MediaFileProbe.isAudioOnly(path) ? 1 : -1;
        index.subtitle_index = -1;
        return index;
    }

    @Implementation
    protected String native_GetVersion(long player) {
        return "java-stand-in";
    }

    /** The frame at the position, as RGBA bytes of the video's size (an audio file has none). */
    @Implementation
    protected void native_SnapShot(long player) {
        byte[] frame = path == null || MediaFileProbe.isAudioOnly(path) ? null
                : MediaFileProbe.frame(path, position(), WIDTH, HEIGHT);
        IKakuPlayerHandler h = handler;
        if (frame != null && h != null) {
            h.OnSnapShot(frame, WIDTH, HEIGHT, 0);
        }
    }

    /**
     * Reads the start of the media through the engine's download-play calls (its size, then data
     * as it arrives, until the header is in or the engine's time-out passes) and probes it.
     */
    private int readDownloadPlay() {
        IKakuPlayerHandler h = handler;
        downloadPlayData.reset();
        try {
            long size = new JSONObject(h.OnDownloadPlayInfo(0, "")).optLong("file_size");
            long waits = new JSONObject(h.OnDownloadPlayInfo(1, "")).optLong("time_out") / 20;
            while (handler == h && downloadPlayData.size() < MediaFileProbe.HEAD) {
                int n = h.OnDownloadPlayRead(MediaFileProbe.HEAD - downloadPlayData.size());
                if (n == -2 && waits-- > 0) {
                    Thread.sleep(20); // nothing there yet
                } else if (n <= 0) {
                    break;
                }
            }
            return downloadPlayData.size() == 0 ? -1 : MediaFileProbe.durationMs(downloadPlayData.toByteArray(), size);
        } catch (JSONException | InterruptedException | RuntimeException e) {
            return -1;
        }
    }

    /** The speed the player runs at now. */
    public float getSpeed() {
        return speed;
    }

    public int getState() {
        return state;
    }

    private void play() {
        baseClock = SystemClock.uptimeMillis();
        setState(KakuMediaPlayerState.MPS_Playing);
        scheduleEnd();
    }

    private int position() {
        if (state != KakuMediaPlayerState.MPS_Playing) {
            return basePosition;
        }
        long elapsed = (long) ((SystemClock.uptimeMillis() - baseClock) * speed);
        return (int) Math.min(Math.max(duration, 0), basePosition + elapsed);
    }

    private void scheduleEnd() {
        main.removeCallbacks(endTask);
        long left = (long) ((duration - basePosition) / speed);
        main.postDelayed(endTask, Math.max(0, left));
    }

    private void onEnd() {
        if (state == KakuMediaPlayerState.MPS_Playing) {
            basePosition = Math.max(duration, 0);
            setState(KakuMediaPlayerState.MPS_PlayEnd);
        }
    }

    private void setState(int newState) {
        state = newState;
        if (handler != null) {
            handler.OnPlayerStateChanged(newState);
        }
    }
}
