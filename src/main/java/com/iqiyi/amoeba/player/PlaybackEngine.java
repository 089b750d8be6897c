/*
 * Wraps a native player object behind the API that the playback screen drives. play creates a
 * fresh player through initPlayer, picks a subtitle font, then prepares the movie in one of two
 * ways: by file name, or, for network sources with a nonzero play type, from bytes that the
 * download-play callbacks feed in. Native callbacks for state, cache, error, subtitle, decoder and
 * first-frame events become Messages with codes 1001 to 1006, which EventHandler hands to the
 * static PlaybackCallback on its own looper. For download playback, prepareDownloadPlay starts a
 * task on a worker thread, onResourceProgress records the total length and OnDownloadPlayRead
 * pulls chunks from the task into the player. A timer posts an error if no length has arrived.
 * Audio and subtitle lists are built from the native stream table plus side-loaded files, and
 * entries are matched by description substring.
 */
package com.iqiyi.amoeba.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.player.download.NetdiskPlayerDownloadTask;
import com.iqiyi.amoeba.player.download.PlayerDownloadTask;
import com.iqiyi.amoeba.player.font.FontManager;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.info.PlayerAudioInfo;
import com.iqiyi.amoeba.player.info.PlayerTrackInfo;
import com.iqiyi.amoeba.player.resource.ResourceData;
import com.iqiyi.amoeba.player.util.PlayLauncher;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.iqiyi.octopus.ResourceResult;
import com.dorbenia.player.kakuplayer.IKakuPlayer;
import com.dorbenia.player.kakuplayer.IKakuPlayerHandler;
import com.dorbenia.player.kakuplayer.KakuPlayer;
import com.dorbenia.player.kakuplayer.KakuPlayerAppInfo;
import com.dorbenia.player.kakuplayer.KakuPlayerInitParams;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;
import com.dorbenia.player.kakuplayer.KakuPlayerMovieParams;
import com.dorbenia.player.kakuplayer.KakuPlayerSettings;
import com.dorbenia.player.kakuplayer.KakuPlayerStreamIndex;
import com.dorbenia.player.kakuplayer.KakuPlayerStreamInfo;
import com.dorbenia.player.kakuplayer.KakuPlayerSubtitleParam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PlaybackEngine implements ResourceListener, IKakuPlayerHandler {
    private static final String TAG = "AMB_PLAY_LocalPlayer";

    public static final String libDir = StoragePaths.getRootDir() + "lib/";

    private SurfaceView surfaceView;
    /**
     * Null before the first initPlayer and after release. initPlayer replaces it with a new
     * instance and passes this object as the handler for its callbacks.
     */
    private IKakuPlayer nativePlayer = null;
    /**
     * Built in the constructor with the no-argument Handler constructor, so it is bound to the
     * looper of the constructing thread. Native callbacks post Messages here and EventHandler
     * turns them into PlaybackCallback calls on that looper.
     */
    private Handler eventHandler;
    private PlayInfo playInfo = null;
    /**
     * Static, so it is shared by every engine. Each constructor overwrites it, so events from any
     * engine's EventHandler go to the callback given most recently. initPlayer casts it to
     * Context, so it has to be a Context subclass such as an Activity.
     */
    private static PlaybackCallback callback;

    /**
     * Supplied through setRunHandler. stop posts pollRunnable on it and removes the deferred seek
     * from it. OnDownloadPlayRead posts delayReadingRunnable on it. While it is null, the deferred
     * seek is not posted.
     */
    private Handler runHandler = null;

    public enum VideoOrientation {
        Video_LANDSCAPE,
        Video_PORTRAIT,
    }

    private String fontPath = "";
    private String defaultFontPath = "";
    /**
     * Shared by the audio and subtitle loaders. It holds the native stream index of the current
     * track, -1 after a side-loaded file is appended or loaded, and -2 from the constructor until
     * a loader or selection runs.
     */
    private int currentTrackIndex;
    private List<PlayerTrackInfo> subtitles;
    /**
     * Static, so the saved index outlives the engine instance. It is written by saveTrackIndexes
     * and saveCurrentStreamIndexes and read by restoreForeground. Its default before any save is
     * 0, not -1, so restoreForeground would still select stream 0.
     */
    private static int savedSubtitleIndex;
    private List<PlayerAudioInfo> audioTracks;
    /**
     * Static audio counterpart of savedSubtitleIndex. It is read by restoreForeground and by
     * openDolbyAudio when nothing is appended. A value of -1 skips the reselection.
     */
    private static int savedAudioIndex;
    private int videoWidth;
    private int videoHeight;
    /**
     * Set once a library load has succeeded: the versioned file through loadFullPumaLibrary, or
     * the bundled library in loadPuma's else branch. While it is true, loadPuma and
     * loadFullPumaLibrary skip the load.
     */
    public static boolean loadFullPuma = false;
    /**
     * Set after the bundled library has been loaded in the signature-valid branch of loadPuma, so
     * later calls skip System.loadLibrary. Cleared when that branch throws.
     */
    public static boolean loadSimplePuma = false;
    private boolean prepared = false;

    /**
     * Last state received in OnPlayerStateChanged. stop sets it to -1 before calling Stop, so the
     * waiting thread cannot see a stale 64. seekTo compares it with 8 to decide whether to defer a
     * seek during download play.
     */
    private int playerState = -1;

    /**
     * Time at which Stop was issued. The waiting thread in stop measures elapsed time from it to
     * pick which progress code to report.
     */
    private long stopTimeMillis = 0;
    private String currentUrl = "";
    private String mediaPath;

    /**
     * Interval in milliseconds at which pollRunnable reposts itself and at which stop's waiting
     * thread reschedules it.
     */
    private static long pollDelayMillis = 50;

    /**
     * The task feeding download play. It is non-null only between prepareDownloadPlay's worker
     * thread and stopDownload. OnDownloadPlayRead and OnDownloadPlaySeek refuse to work without
     * it.
     */
    private PlayerDownloadTask downloadingTask = null;

    /**
     * Last position requested by OnDownloadPlaySeek. It is returned unchanged to the native
     * player, while the task receives it truncated to a long.
     */
    private double downloadSeekPos = 0;
    /**
     * Seek target stored by seekTo when a download read has to be interrupted first.
     * delayReadingSeek uses it together with seekAccurate.
     */
    private int seekProgress;

    private boolean seekAccurate;
    private HttpURLConnection downloadConnection = null;

    /**
     * Total resource length from onResourceProgress. Zero means unknown: OnDownloadPlayRead then
     * returns -2, and the online timer reports error -11. stopDownload and resetDownloadState set
     * it back to 0.
     */
    private long fileLength = 0;
    /**
     * Path of the .ambtemp file written next to the cache target. stopDownload deletes it when it
     * exists.
     */
    private String tempFilePath = "";
    private File cacheFile = null;
    /**
     * Listener set by prepareDownloadPlay. onResourceProgress calls onClose on it once, when the
     * first nonzero total length arrives.
     */
    private PlayerCloseListener downloadCallback = null;
    /**
     * Chosen by setPlayType or prepareDownloadPlay. In prepareDownloadPlay, 1 selects the player
     * DownloadTask class and any other value selects NetdiskPlayerDownloadTask. In play, 0 makes
     * even network paths open by file name.
     */
    private int playTaskType = 0;
    /**
     * One-shot gate for downloadCallback. onResourceProgress clears it after the first
     * notification and resetDownloadState sets it again.
     */
    private boolean progressCallbackEnabled = true;
    /**
     * Guards the stop of downloadingTask so that a second path does not stop the same task while a
     * stop is already running. It is used by prepareDownloadPlay and stopDownload.
     */
    private boolean cancellingDownload = false;
    /**
     * Guards cancelOnlineTimer against cancelling the same timer twice. The timer task calls
     * cancelOnlineTimer from the timer thread while stop may call it from another thread.
     */
    private boolean cancellingTimer = false;

    public void setPlayType(int playType) {
        playTaskType = playType;
    }

    /**
     * Package-private, so only code in this package constructs engines. The constructor only
     * stores references and empty lists. The native player is created later by play through
     * initPlayer.
     */
    PlaybackEngine(SurfaceView surfaceView, PlaybackCallback callback) {
        this.surfaceView = surfaceView;
        this.callback = callback;
        subtitles = new ArrayList<>();
        audioTracks = new ArrayList<>();
        // -2 keeps the starting value apart from -1, which marks a side-loaded track, and from
        // real stream indexes that start at 0.
        currentTrackIndex = -2;
        mediaPath = "";
        this.eventHandler = new EventHandler(this);
    }

    /**
     * needStop asks initPlayer to stop the previous player and wait before releasing it. If
     * initPlayer returns false, nothing is prepared and the surface is not attached.
     */
    public void play(PlayInfo playInfo, boolean needStop) {
        AlogLogger.info(TAG, "play, decodeType: " + playInfo.decodeType + ", needStop: " + needStop);
        if (!initPlayer(playInfo.decodeType, needStop)) {
            return;
        }

        if (nativePlayer != null && playInfo != null) {
            boolean isNetworkUrl = PlayLauncher.isNetworkUrl(playInfo.getPath());
            this.playInfo = playInfo;
            // Font choice runs in this order: arial.ttf in the config cache directory, then
            // defaultFontPath, which is only filled when hasDefaultFont has run, then an empty
            // path. The last two also call ConfigUtil.lazyLoadFont, and each case posts its own
            // font QoS tag.
            String arialFont = getArialFontPath();
            if (arialFont != null && !arialFont.isEmpty()) {
                fontPath = arialFont;
                QosReporter.getInstance().postFontQos("download");
            } else if (defaultFontPath != null && !defaultFontPath.isEmpty()) {
                fontPath = defaultFontPath;
                ConfigUtil.lazyLoadFont();
                QosReporter.getInstance().postFontQos("default");
            } else {
                fontPath = "";
                ConfigUtil.lazyLoadFont();
                QosReporter.getInstance().postFontQos("none");
            }
            AlogLogger.info(TAG, "mFontPath: " + fontPath);
            // loadFont returns at once when the file does not exist, so an empty path leaves the
            // native subtitle font untouched.
            loadFont(fontPath);
            KakuPlayerMovieParams params = new KakuPlayerMovieParams();
            // Local paths, and every path when playTaskType is 0, open by file name with demux
            // type 0. Network paths with another play type use demux type 1 and an empty file
            // name. The bytes then arrive through OnDownloadPlayRead from the task that
            // prepareDownloadPlay started.
            if (!isNetworkUrl || (playTaskType == 0)) {
                setDemuxType(0);
                params.filename = playInfo.path;
                params.start_time = playInfo.pos;
            } else {
                setDemuxType(1);
                params.filename = "";
                params.start_time = 0;
            }

            // A resume point within 1500 ms of the end restarts from 0. For example, with duration
            // 120000 and pos 118800 the difference is 1200, so pos becomes 0. start reads this
            // same pos.
            if ((playInfo.pos > 0) && (Math.abs(playInfo.pos - playInfo.duration) <= 1500)) {
                playInfo.pos = 0;
            }

            // This overwrites start_time from both branches above, so download play also starts at
            // playInfo.pos after the near-end reset.
            params.start_time = playInfo.pos;
            AlogLogger.info(TAG, "play, nativePlayer.PrepareMovie(), params.start_time: " + params.start_time +
                    ", params.filename: " + params.filename);
            nativePlayer.PrepareMovie(params);
            // The surface is attached after PrepareMovie. The render rect starts at the view's
            // top-left corner with its current size; a view that has not been laid out yet gives
            // width and height 0.
            if ((surfaceView != null) && (surfaceView.getHolder() != null)) {
                AlogLogger.info(TAG, "play, nativePlayer.SetSurface()");
                nativePlayer.SetSurface(surfaceView.getHolder().getSurface());
                int[] location = new int[2];
                location[0] = 0;
                location[1] = 0;

                Rect localRect = new Rect(location[0], location[1], location[0] + surfaceView.getWidth(),
                        location[1] + surfaceView.getHeight());
                setVideoRect(localRect);
            }

            // Lets DownloadManager know which path is playing now.
            DownloadManager.getInstance().setPlayingPath(playInfo.path);
        }
    }


    /**
     * Each call passes the rect as left, top, width and height and then resets the scale mode to
     * 0. A rect of 0,0 to 1920,1080 becomes SetVideoRect(0, 0, 1920, 1080).
     */
    public void setVideoRect(Rect videoRect) {
        if (nativePlayer == null) {
            return;
        }
        AlogLogger.info(TAG, "nativePlayer.SetVideoRect(), leftX: " + videoRect.left +
                ", leftY: " + videoRect.top + ", width: " + videoRect.width() + ", height: " + videoRect.height());
        nativePlayer.SetVideoRect(videoRect.left, videoRect.top, videoRect.width(), videoRect.height());
        nativePlayer.SetVideoScale(0);
    }

    public void pause() {
        if (nativePlayer == null) {
            return;
        }
        AlogLogger.info(TAG, "nativePlayer.Pause() begin");
        nativePlayer.Pause();
        AlogLogger.info(TAG, "nativePlayer.Pause() end");
    }

    public void resume() {
        if (nativePlayer == null) {
            return;
        }
        AlogLogger.info(TAG, "nativePlayer.Resume() begin");
        nativePlayer.Resume();
        AlogLogger.info(TAG, "nativePlayer.Resume() end");
    }

    public void setDemuxType(int demuxType) {
        // The field is read once into a local, so a concurrent release between the null check and
        // the call does not change which player receives SetDemuxType.
        IKakuPlayer nativePlayer = this.nativePlayer;
        if (nativePlayer == null) {
            return;
        }
        nativePlayer.SetDemuxType(demuxType, false);
    }

    /**
     * Teardown order: cancel the length timer, stop and clean up the download, and drop any
     * pending deferred seek. These steps run even when no native player exists; only the native
     * Stop and the wait need one.
     */
    public boolean stop(boolean waiting) {
        AlogLogger.info(TAG, "stop, needWait: " + waiting);
        cancelOnlineTimer();
        stopDownload();
        if (runHandler != null) {
            AlogLogger.info(TAG, "stop, removeCallbacks delayReadingSeek");
            runHandler.removeCallbacks(delayReadingRunnable);
        }
        final AtomicBoolean result = new AtomicBoolean(false);
        if (nativePlayer == null) {
            return false;
        }

        playerState = -1;
        AlogLogger.info(TAG, "nativePlayer.Stop() begin");
        nativePlayer.Stop();
        AlogLogger.info(TAG, "nativePlayer.Stop() end");
        stopTimeMillis = System.currentTimeMillis();
        if (waiting) {
            // Waits for the native player to reach the stopped state (64), reporting progress to the callback
            new Thread(() -> {
                while (playerState != 64) {
                    if (null == runHandler) {
                        continue;
                    }
                    runHandler.removeCallbacks(pollRunnable);
                    runHandler.postDelayed(pollRunnable, pollDelayMillis);

                    long waitingTime = System.currentTimeMillis() - stopTimeMillis;
                    if (waitingTime > 15 * 1000) {
                        AlogLogger.error(TAG, "显示播放失败，重启万能联播");
                        result.set(false);
                        if (callback != null) {
                            callback.onProgress(2, waitingTime);
                        }
                        break;
                    } else if (waitingTime > 800 && waitingTime <= 15 * 1000) {
                        AlogLogger.error(TAG, "显示等待界面");
                        result.set(false);
                        if (callback != null) {
                            callback.onProgress(1, waitingTime);
                        }
                    }
                }
                if (playerState == 64) {
                    AlogLogger.error(TAG, "隐藏等待，继续开播");
                    long waitingTime = System.currentTimeMillis() - stopTimeMillis;
                    result.set(true);
                    if (callback != null) {
                        callback.onProgress(3, waitingTime);
                    }
                }

                if (runHandler != null) {
                    runHandler.removeCallbacks(pollRunnable);
                }
            }).start();
        }

        return result.get();
    }

    public String getVersion() {
        if (nativePlayer != null) {
            return nativePlayer.GetVersion();
        } else {
            return "";
        }
    }

    /**
     * Static and synchronized, so only one thread at a time loads libraries and sets the shared
     * flags. With a valid app signature it prefers the newest versioned library file over the
     * bundled one. Otherwise it loads the bundled library and records success in loadFullPuma.
     */
    public static synchronized void loadPuma() {
        AlogLogger.info(TAG, "loadPuma: ");
        if (ConfigUtil.isAppSignatureValid()) {
            AlogLogger.info(TAG, "loadPuma: needLazyLoad");
            try {
                String libName = ConfigUtil.findLatestLibFile("libkaku_media_player");
                if (libName == null || libName.isEmpty()) {
                    AlogLogger.info(TAG, "loadPuma:get libName empty, loadSimplePuma: " + loadSimplePuma);
                    if (!loadSimplePuma) {
                        AlogLogger.info(TAG, "loadPuma: loadLibrary");
                        System.loadLibrary("kaku_media_player");
                        loadSimplePuma = true;
                    }
                } else {
                    AlogLogger.info(TAG, "loadPuma: try to load: " + libName);
                    String libVersion = ConfigUtil.parseLibVersion(libName);
                    if (ConfigUtil.compareVersions(libVersion, "2.3.1.300") >= 0) {
                        AlogLogger.info(TAG, "loadPuma: kaku full file found, libName: " + libName + ", loadFullPuma: " + loadFullPuma);
                        if (!loadFullPuma) {
                            loadFullPumaLibrary(libName);
                        }
                        // This returns early once the full library is loaded, because
                        // loadFullPumaLibrary already initialises the player after a successful
                        // load. A failed load falls through to the bundled kaku_media_player.
                        if (loadFullPuma) {
                            return;
                        }
                    }

                    AlogLogger.info(TAG, "loadPuma: kaku full library does not big than lowest version, libName: "
                            + libName + ", loadSimplePuma: " + loadSimplePuma);
                    if (!loadSimplePuma) {
                        AlogLogger.info(TAG, "loadPuma: loadLibrary");
                        System.loadLibrary("kaku_media_player");
                        loadSimplePuma = true;
                    } else {
                        AlogLogger.info(TAG, "loadPuma: loadSimple has been done");
                    }
                }
            } catch (Throwable e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                AlogLogger.error(TAG, "loadPuma: loadPuma error: " + sw.toString());
                loadSimplePuma = false;
                return;
            }

            // The log directory is created with a single-level mkdir before the native logger is
            // initialised, and its result is not checked. Every call in this branch that does not
            // return early or throw initialises the native player again.
            File logDir = new File("/sdcard/amoebalog/");
            if (!logDir.exists()) {
                logDir.mkdir();
            }

            KakuPlayerInitParams params = new KakuPlayerInitParams();
            params.print_in_console = false;
            params.log_path_file = "/sdcard/amoebalog/kaku.log";
            KakuPlayer.InitializeIQiyiLocalPlayer(params);
            loadSimplePuma = true;
        } else {
            // In this branch loadFullPuma stands for the bundled library load. A Throwable clears
            // it and returns before initialisation.
            AlogLogger.info(TAG, "loadPuma: from Google, loadFullPuma: " + loadFullPuma);
            if (!loadFullPuma) {
                AlogLogger.info(TAG, "loadPuma: loadLibrary");
                try {
                    System.loadLibrary("kaku_media_player");
                } catch (Throwable e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    AlogLogger.error(TAG, "from Google, e: " + sw.toString());
                    loadFullPuma = false;
                    return;
                }
            }

            File logDir = new File("/sdcard/amoebalog/");
            if (!logDir.exists()) {
                logDir.mkdir();
            }
            KakuPlayerInitParams params = new KakuPlayerInitParams();
            params.print_in_console = false;
            params.log_path_file = "/sdcard/amoebalog/kaku.log";
            KakuPlayer.InitializeIQiyiLocalPlayer(params);
            loadFullPuma = true;
        }
    }

    /**
     * System.load takes a full file path, unlike System.loadLibrary, so libName is passed exactly
     * as ConfigUtil.findLatestLibFile returned it. It does nothing once loadFullPuma is set. On
     * failure it logs the error and leaves the flag false, so loadPuma falls back to the bundled
     * library.
     */
    public static synchronized void loadFullPumaLibrary(String libName) {
        AlogLogger.info(TAG, "loadFullPuma: " + libName);
        if (!loadFullPuma) {
            try {
                AlogLogger.info(TAG, "loadFullPuma: System.load: " + libName);
                System.load(libName);
                loadFullPuma = true;
            } catch (Throwable e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                AlogLogger.error(TAG, "loadFullPuma, e: " + sw.toString());
                loadFullPuma = false;
                return;
            }
            File logDir = new File("/sdcard/amoebalog/");
            if (!logDir.exists()) {
                logDir.mkdir();
            }

            KakuPlayerInitParams params = new KakuPlayerInitParams();
            params.print_in_console = false;
            params.log_path_file = "/sdcard/amoebalog/kaku.log";
            KakuPlayer.InitializeIQiyiLocalPlayer(params);
            loadFullPuma = true;
            AlogLogger.info(TAG, "loadFullPuma: " + libName);
        }
    }

    public void release() {
        AlogLogger.info(TAG, "unLocalPlayer, nativePlayer: " + (nativePlayer == null) + ", playType: " + playTaskType);
        // stop(false) tears down the download and timers without waiting. nativePlayer is cleared
        // after Release.
        stop(false);
        // Release runs only when a player exists, and clearing the field afterwards makes later
        // calls see no player.
        if (nativePlayer != null) {
            AlogLogger.info(TAG, "unLocalPlayer, nativePlayer.Release() begin");
            nativePlayer.Release();
            nativePlayer = null;
            AlogLogger.info(TAG, "unLocalPlayer, nativePlayer.Release() end");
        }
    }

    /**
     * Forwards a chunk of downloaded bytes to the native player. OnDownloadPlayRead calls it with
     * end set to false.
     */
    public void setDownloadPlayData(byte[] buffer, int len, boolean end) {
        if (nativePlayer != null) {
            nativePlayer.SetDownloadPlayData(buffer, len, end);
        }
    }

    /**
     * Any previous player is released before a new one is built. When needStop is set, a false
     * result from stop(true) aborts with false and the old player is neither released nor
     * replaced.
     */
    private boolean initPlayer(int decodeType, boolean needStop) {
        AlogLogger.info(TAG, "initPlayer, nativePlayer null: " + (nativePlayer == null));
        if (nativePlayer != null) {
            if (needStop) {
                AlogLogger.info(TAG, "needStop: " + needStop);
                boolean stopResult = stop(true);
                AlogLogger.info(TAG, "initPlayer, stopResult: " + stopResult);
                if (!stopResult) {
                    return false;
                }
            }
            AlogLogger.info(TAG, "initPlayer, nativePlayer.Release() begin");
            nativePlayer.Release();
            AlogLogger.info(TAG, "initPlayer, nativePlayer.Release() end");
            nativePlayer = null;
        }

        AlogLogger.info(TAG, "needStop: " + needStop);
        nativePlayer = new KakuPlayer();

        KakuPlayerSettings settings = new KakuPlayerSettings();
        // decodeType 0 maps to codec_type 7 and every other value to 0.
        if (decodeType == 0) {
            settings.codec_type = 7;
        } else {
            settings.codec_type = 0;
        }

        KakuPlayerAppInfo appInfo = new KakuPlayerAppInfo();
        // Registers this object as the native handler, so the On* callbacks below come back here
        // for this player.
        appInfo.handler = this;
        appInfo.settings = settings;
        // The callback is cast to Context for native initialisation, which throws
        // ClassCastException when it is not a Context. A false result is logged and returned, and
        // play then stops there.
        if (!nativePlayer.Initialize(appInfo, (Context) callback)) {
            AlogLogger.error(TAG, "initPlayer, nativePlayer Initialize faild!");
            return false;
        }
        return true;
    }

    /**
     * The state is stored in playerState for stop's waiting thread and for seekTo, and is copied
     * into playInfo. Then it is posted as message 1002 for callback.onStateChanged.
     */
    @Override
    public void OnPlayerStateChanged(int state) {
        playerState = state;
        if (playInfo != null) {
            playInfo.playState = state;
            AlogLogger.info(TAG, "--OnPlayerStateChanged" + playInfo.toDebugString());
        } else {
            AlogLogger.info(TAG, "OnPlayerStateChanged, playInfo null, state: " + state);
        }

        if (state != 2) {
            // State 4 refreshes playInfo.duration from the native player. play uses that duration
            // for its near-end reset on the next start.
            if (state == 4) {
                playInfo.duration = nativePlayer.GetDuration();
            }
        }
        Message msg = new Message();
        msg.arg1 = state;
        msg.what = 1002;
        eventHandler.sendMessage(msg);
    }

    /**
     * Starts at playInfo.pos, which play may have reset to 0 when the saved position was within
     * 1500 ms of the end.
     */
    public void start() {
        if ((nativePlayer != null) && (playInfo != null)) {
            AlogLogger.info(TAG, "nativePlayer.Start() begin, playInfo.pos: " + playInfo.pos);
            nativePlayer.Start(playInfo.pos);
            AlogLogger.info(TAG, "nativePlayer.Start() end");
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getDuration() {
        if (nativePlayer != null) {
            return nativePlayer.GetDuration();
        } else {
            return 0;
        }
    }

    public int getTime() {
        if (nativePlayer != null) {
            return nativePlayer.GetTime();
        } else {
            return 0;
        }
    }

    /**
     * Looks up the stream info at the current video_index. Without a player it returns a freshly
     * built empty info, and the index used then comes from an empty KakuPlayerStreamIndex.
     */
    public KakuPlayerStreamInfo getCurrentStreamInfo() {
        KakuPlayerStreamIndex varIndex = getCurrentStreamIndex(false);
        KakuPlayerStreamInfo info = new KakuPlayerStreamInfo();
        if (nativePlayer != null) {
            info = nativePlayer.GetStreamInfo(varIndex.video_index, false);
        }
        return info;
    }

    public KakuPlayerStreamIndex getCurrentStreamIndex(boolean subtitle) {
        KakuPlayerStreamIndex subtitleIndex = new KakuPlayerStreamIndex();
        if (nativePlayer != null) {
            subtitleIndex = nativePlayer.GetCurrentStreamIndex(subtitle);
        }
        return subtitleIndex;
    }

    public PlayInfo getPlayInfo() {
        return this.playInfo;
    }

    /**
     * During download play in state 8 the seek is not sent directly. The current read is cancelled
     * and the target is stored. OnDownloadPlayRead sees the cancellation and posts
     * delayReadingRunnable, which then calls SeekTo with the stored values. In every other case
     * SeekTo runs at once.
     */
    public void seekTo(int progress, boolean accurate) {
        if (nativePlayer != null) {
            AlogLogger.info(TAG, "nativePlayer.SeekTo(): " + progress + "ms, accurate seek: " + accurate);
            if (downloadingTask != null) {
                if (playerState == 8) {
                    AlogLogger.info(TAG, "nativePlayer seek, interrupt read, progress: " + progress);
                    downloadingTask.setCancelled(true);
                    this.seekProgress = progress;
                    this.seekAccurate = accurate;
                    return;
                }
            }
            nativePlayer.SeekTo(progress, accurate);
        }
    }

    @Override
    public void OnVideoSizeChanged(int width, int height) {
    }

    /**
     * The render area size replaces videoWidth and videoHeight. getVideoOrientation also writes
     * these fields from the file's own dimensions, so the getters return whichever ran last.
     */
    @Override
    public void OnVideoRenderAreaChanged(int viewLeftX, int viewTopY, int viewWidth, int viewHeight) {
        AlogLogger.info(TAG, "-- OnVideoRenderAreaChanged: " + viewLeftX + ", " + viewTopY + ", " + viewWidth + ", " +
                viewHeight);
        videoWidth = viewWidth;
        videoHeight = viewHeight;
    }

    /**
     * Posts message 1005 so that callback.onDecodeOpened receives the decode type on the handler's
     * looper.
     */
    @Override
    public void OnDecodeOpened(int decodeType) {
        AlogLogger.info(TAG, "OnDecodeOpened, state: " + decodeType);
        Message msg = new Message();
        msg.arg1 = decodeType;
        msg.what = 1005;
        eventHandler.sendMessage(msg);
    }

    @Override
    public void OnSeekSuccess(int code) {
    }

    /**
     * The error code, path and info travel in the Message Bundle under the keys that EventHandler
     * reads for code 1001. stopDownload then resets the length and stops the task, so later reads
     * return -2.
     */
    @Override
    public void OnError(int errorcode, String path, String info) {
        AlogLogger.error(TAG, "OnError, errorcode: " + errorcode + ", path: " + path + ", errorInfo: " + info);
        Message msg = new Message();
        msg.what = 1001;
        Bundle data = new Bundle();
        data.putInt("errorcode", errorcode);
        data.putString("path", path);
        data.putString("info", info);
        msg.setData(data);
        eventHandler.sendMessage(msg);
        stopDownload();
    }

    /**
     * Stores the cache state in playInfo and forwards it as message 1004 for
     * callback.onCacheStateChanged.
     */
    @Override
    public void OnCacheStateChanged(int state) {
        if (playInfo != null) {
            playInfo.playcacheState = state;
            AlogLogger.info(TAG, "OnCacheStateChanged," + playInfo.toDebugString());
        } else {
            AlogLogger.info(TAG, "OnCacheStateChanged, playInfo null, state: " + state);
        }

        Message msg = new Message();
        msg.arg1 = state;
        msg.what = 1004;
        eventHandler.sendMessage(msg);
    }

    /**
     * Forwards the playback speed to the native player and does nothing when no player exists.
     */
    public void setSpeed(float speed) {
        if (nativePlayer != null) {
            AlogLogger.info(TAG, "nativePlayer.SetSpeed(), speed: " + speed);
            nativePlayer.SetSpeed(speed);
        }
    }

    /**
     * Uses a fixed font size of 26. A missing file leaves the current subtitle font unchanged, and
     * a Throwable from the native setter is logged instead of propagated.
     */
    public void loadFont(String fontPath) {
        KakuPlayerSubtitleParam subtitleParam = new KakuPlayerSubtitleParam();
        File fontFile = new File(fontPath);
        if (!fontFile.exists()) {
            return;
        }

        subtitleParam.font_path = fontPath;
        subtitleParam.font_size = 26;
        if (nativePlayer != null) {
            try {
                AlogLogger.info(TAG, "LoadFont, nativePlayer.SetSubtitleProperty(), fontPath: " + fontPath);
                nativePlayer.SetSubtitleProperty(subtitleParam);
            } catch (Throwable e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                AlogLogger.error(TAG, "LoadFont e: " + sw.toString());
            }
        }
    }

    /**
     * The list is cleared before the path check, so an empty path returns null and also leaves
     * audioTracks empty. The path is only checked for emptiness; tracks come from the current
     * native player.
     */
    public List<PlayerAudioInfo> loadAudioTracks(String videoPath) {
        audioTracks.clear();
        if (!videoPath.isEmpty()) {
            loadEmbeddedAudioTracks();
            return audioTracks;
        } else {
            return null;
        }
    }

    /**
     * Walks the whole native stream table and keeps type-1 streams. The track matching the current
     * audio_index is marked selected. Entries whose description is already contained in an
     * existing entry are skipped.
     */
    public void loadEmbeddedAudioTracks() {
        String embeddedTitle = "";
        if (audioTracks == null) {
            audioTracks = new ArrayList<PlayerAudioInfo>();
        }

        if (nativePlayer != null) {
            KakuPlayerStreamIndex audioIndex = new KakuPlayerStreamIndex();
            audioIndex = nativePlayer.GetCurrentStreamIndex(false);
            currentTrackIndex = audioIndex.audio_index;
            int streamCount = nativePlayer.GetStreamCount(false);
            AlogLogger.info(TAG, "LoadEmbTrackInfo, nativePlayer.GetStreamCount(), stream_count: " + streamCount);
            if (streamCount > 0) {
                int embeddedIndex = 0;
                for (int embIndex = 0; embIndex < streamCount; embIndex++) {
                    KakuPlayerStreamInfo info = new KakuPlayerStreamInfo();
                    info = nativePlayer.GetStreamInfo(embIndex, false);
                    // stream type 1: audio
                    if (info.type == 1) {
                        String name = info.info;
                        String title = info.title;
                        String language = info.language;
                        String codec_name = info.codec_name;
                        String desc = "";
                        // Description is the language or the word Audio, then a comma and the
                        // title when present, then a counter over audio streams only. For a video
                        // stream followed by audio streams (eng, Main) and ("", ""), the results
                        // are eng,Main(Audio 1) and Audio (Audio 2).
                        if (!language.isEmpty()) {
                            desc += language;
                        } else {
                            desc += "Audio ";
                        }

                        if (!title.isEmpty()) {
                            desc += "," + title;
                        }

                        embeddedIndex++;
                        desc += "(Audio " + String.valueOf(embeddedIndex) + ")";

                        PlayerAudioInfo audioTrackInfo = new PlayerAudioInfo();
                        audioTrackInfo.setName(name);
                        audioTrackInfo.setDesc(desc);
                        audioTrackInfo.setHint(language);
                        audioTrackInfo.setSubDesc(codec_name);
                        if (embIndex == currentTrackIndex) {
                            audioTrackInfo.setIndex(currentTrackIndex);
                            audioTrackInfo.setSelected(true);
                            embeddedTitle = title;
                        } else {
                            audioTrackInfo.setIndex(embIndex);
                            audioTrackInfo.setSelected(false);
                        }

                        if (!hasAudioTrack(desc)) {
                            audioTracks.add(audioTrackInfo);
                        }
                    }
                }
            }

            // Clears selection on entries whose description does not contain the selected stream's
            // title. When that title is empty, contains("") is true for every entry, so no entry
            // is deselected.
            deselectOtherAudioTracks(embeddedTitle);
        }
    }

    /*----- Audio Track Functions -----*/
    private PlayerAudioInfo loadLocalAudioTrack(String trackPath, boolean updateEngine) {
        if (!trackPath.isEmpty()) {
            String desc = trackPath.substring(trackPath.lastIndexOf("/") + 1, trackPath.length());
            PlayerAudioInfo trackInfo = new PlayerAudioInfo();
            trackInfo.setDesc(desc);
            trackInfo.setName(trackPath);
            trackInfo.setSubDesc("LOCAL");
            trackInfo.setHint("");
            trackInfo.setIndex(-1);
            trackInfo.setSelected(true);
            if (audioTracks != null) {
                if (!hasAudioTrack(desc)) {
                    audioTracks.add(trackInfo);
                }
                deselectOtherAudioTracks(desc);
            }
            // The native append happens only when updateEngine is set and a player exists. Without
            // it the entry is added to the list alone.
            if (updateEngine && nativePlayer != null) {
                AlogLogger.info(TAG, "LoadLocalTrack, nativePlayer.AppendAudioStream(), trackPath: " + trackPath);
                nativePlayer.AppendAudioStream(trackPath);
                currentTrackIndex = -1;
            }
            return trackInfo;
        }
        return null;
    }

    /**
     * The first entry whose description is a substring of trackName wins, so list order decides
     * between overlapping descriptions. A side-loaded entry (index -1) is appended again by path;
     * the others are selected by stream index at the given position. It returns null when nothing
     * matches.
     */
    public PlayerAudioInfo updateAudioTrack(String trackName, int position) {
        if (audioTracks != null && audioTracks.size() > 0) {
            for (PlayerAudioInfo track : audioTracks) {
                if (track != null && trackName.contains(track.getDesc())) {
                    track.setSelected(true);
                    deselectOtherAudioTracks(track.getDesc());

                    int trackIndex = track.getIndex();
                    if (trackIndex == -1) {
                        AlogLogger.info(TAG, "UpdateTrackInfo, nativePlayer.AppendAudioStream(), path: " + track.getName());
                        nativePlayer.AppendAudioStream(track.getName());
                        currentTrackIndex = -1;
                    } else {
                        AlogLogger.info(TAG, "UpdateTrackInfo, nativePlayer.SelectStream(), index: " + trackIndex +
                                ", position: " + position);
                        nativePlayer.SelectStream(trackIndex, false, position);
                        currentTrackIndex = trackIndex;
                    }

                    return track;
                }
            }
        }
        return null;
    }

    /**
     * Appends a local audio file to both the list and the native player. Without a player it
     * returns null and changes nothing.
     */
    public PlayerAudioInfo addAudioTrack(String trackPath) {
        if (nativePlayer != null) {
            return loadLocalAudioTrack(trackPath, true);
        }
        return null;
    }

    /**
     * Counts as a duplicate when an existing description contains the new one. For example
     * sub_b.aac already in the list makes b.aac a duplicate.
     */
    private boolean hasAudioTrack(String desc) {
        if (audioTracks != null && audioTracks.size() > 0) {
            for (PlayerAudioInfo track : audioTracks) {
                if ((track != null) && track.getDesc().contains(desc)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Entries whose description contains trackDesc keep their flag and all others are cleared. An
     * empty trackDesc leaves every entry untouched.
     */
    private void deselectOtherAudioTracks(String trackDesc) {
        if (audioTracks != null && audioTracks.size() > 0) {
            for (PlayerAudioInfo track : audioTracks) {
                if (track != null && !track.getDesc().contains(trackDesc)) {
                    track.setSelected(false);
                }
            }
        }
    }

    /**
     * Returns the live list, so callers see later reloads and may change the engine's own entries.
     */
    public List<PlayerAudioInfo> getAudioTracks() {
        return audioTracks;
    }

    public void setAudioTracks(List<PlayerAudioInfo> audioTracks) {
        this.audioTracks = audioTracks;
    }

    /*----- Subtitle Functions -----*/
    public List<PlayerTrackInfo> loadSubtitles(String fileName) {
        subtitles.clear();
        if (!TextUtils.isEmpty(fileName)) {
            loadEmbeddedSubtitles();
            loadExternalSubtitle(fileName, true);
        }
        return subtitles;
    }

    /**
     * Same as loadSubtitles except that the side file is only listed, not loaded into the player,
     * and an empty path returns null.
     */
    public List<PlayerTrackInfo> refreshSubtitles(String videoPath) {
        subtitles.clear();
        if (!videoPath.isEmpty()) {
            loadEmbeddedSubtitles();
            loadExternalSubtitle(videoPath, false);
            return subtitles;
        } else {
            return null;
        }
    }

    private void loadExternalSubtitle(String subtitlePath, boolean showPlayback) {
        // This local list shadows the field of the same name. findExternalSubtitles returns at
        // most one path, so only that file can be added.
        List<String> subtitles = findExternalSubtitles(subtitlePath);
        if (subtitles.size() > 0) {
            addLocalSubtitle(subtitles.get(0), showPlayback);
        }
    }

    /**
     * The description is the file name after the last slash, and index -1 marks a side file. When
     * showPlayback is set and a player exists, it selects stream -3 and then loads the file, in
     * that order.
     */
    private PlayerTrackInfo addLocalSubtitle(String subtitlePath, boolean showPlayback) {
        if (!subtitlePath.isEmpty()) {
            String desc = subtitlePath.substring(subtitlePath.lastIndexOf("/") + 1, subtitlePath.length());
            PlayerTrackInfo subtitleInfo = new PlayerTrackInfo();
            subtitleInfo.setDesc(desc);
            subtitleInfo.setName(subtitlePath);
            subtitleInfo.setSubDesc("LOCAL");
            subtitleInfo.setHint("");
            subtitleInfo.setIndex(-1);
            subtitleInfo.setSelected(true);
            if (subtitles != null) {
                if (!hasSubtitle(desc)) {
                    subtitles.add(subtitleInfo);
                }
                deselectOtherSubtitles(desc);
            }
            if (showPlayback && nativePlayer != null) {
                AlogLogger.info(TAG, "LoadLocalSubtitle, nativePlayer.LoadSubtitle(), subtitlePath: " + subtitlePath);
                nativePlayer.SelectStream(-3, false, 0);
                nativePlayer.LoadSubtitle(subtitlePath, "");
                currentTrackIndex = -1;
            }
            return subtitleInfo;
        }
        return null;
    }

    /**
     * Walks the native stream table and keeps type-3 streams, marking selected the one at the
     * current subtitle_index. Descriptions that are already contained in an entry are skipped.
     * Afterwards, selection is cleared on entries whose description lacks the selected stream's
     * title.
     */
    public void loadEmbeddedSubtitles() {
        String embeddedTitle = "";
        if (subtitles == null) {
            subtitles = new ArrayList<PlayerTrackInfo>();
        }
        if (nativePlayer != null) {
            KakuPlayerStreamIndex subtitleIndex = new KakuPlayerStreamIndex();
            subtitleIndex = nativePlayer.GetCurrentStreamIndex(false);
            currentTrackIndex = subtitleIndex.subtitle_index;
            int streamCount = nativePlayer.GetStreamCount(false);
            AlogLogger.info(TAG, "LoadEmbSubtitleInfo, nativePlayer.GetStreamCount(), stream_count: " + streamCount);
            if (streamCount > 0) {
                for (int index = 0; index < streamCount; index++) {
                    KakuPlayerStreamInfo info = new KakuPlayerStreamInfo();
                    info = nativePlayer.GetStreamInfo(index, false);
                    // stream type 3: subtitle
                    if (info.type == 3) {
                        String name = info.info;
                        String title = info.title;
                        String language = info.language;
                        String codec_name = info.codec_name;
                        String desc;
                        // Untitled streams get a fixed label plus a number that counts positions
                        // in the whole stream table, not subtitles only. A language is appended in
                        // brackets, so an untitled chi stream at index 4 gets the label, -5 and
                        // [chi].
                        if (title.isEmpty()) {
                            desc = "内嵌字幕-" + String.valueOf(index + 1);
                        } else {
                            desc = title;
                        }
                        if (!language.isEmpty()) {
                            desc += "[" + language + "]";
                        }
                        PlayerTrackInfo subtitleTrackInfo = new PlayerTrackInfo();
                        subtitleTrackInfo.setName(name);
                        subtitleTrackInfo.setDesc(desc);
                        subtitleTrackInfo.setHint(language);
                        subtitleTrackInfo.setSubDesc(codec_name);
                        if (index == currentTrackIndex) {
                            subtitleTrackInfo.setIndex(currentTrackIndex);
                            subtitleTrackInfo.setSelected(true);
                            embeddedTitle = title;
                        } else {
                            subtitleTrackInfo.setIndex(index);
                            subtitleTrackInfo.setSelected(false);
                        }

                        if (!hasSubtitle(desc)) {
                            subtitles.add(subtitleTrackInfo);
                        }
                    }
                }
            }
            deselectOtherSubtitles(embeddedTitle);
        }
    }

    /**
     * Matches like updateAudioTrack: the first entry whose description occurs in trackName is
     * selected. A side file (index -1) is reloaded by path after stream -3 is selected at the
     * given position; the others are selected by index. It returns null when nothing matches.
     */
    public PlayerTrackInfo updateSubtitle(String trackName, int position) {
        if (subtitles != null && subtitles.size() > 0) {
            for (PlayerTrackInfo track : subtitles) {
                if (track != null && trackName.contains(track.getDesc())) {
                    track.setSelected(true);
                    deselectOtherSubtitles(track.getDesc());

                    int trackIndex = track.getIndex();
                    if (trackIndex == -1) {
                        AlogLogger.info(TAG, "UpdateSubtitleInfo, nativePlayer.LoadSubtitle(), path: " + track.getName() +
                                ", nativePlayer.SelectStream(), position: " + position);
                        nativePlayer.SelectStream(-3, false, position);
                        nativePlayer.LoadSubtitle(track.getName(), "");
                        currentTrackIndex = -1;
                    } else {
                        AlogLogger.info(TAG, "UpdateSubtitleInfo, nativePlayer.SelectStream(), index: " + trackIndex +
                                ", position: " + position);
                        nativePlayer.SelectStream(trackIndex, false, position);
                        currentTrackIndex = trackIndex;
                    }


                    return track;
                }
            }
        }
        return null;
    }

    private void deselectOtherSubtitles(String trackDesc) {
        if (subtitles != null && subtitles.size() > 0) {
            for (PlayerTrackInfo track : subtitles) {
                if (track != null && !track.getDesc().contains(trackDesc)) {
                    track.setSelected(false);
                }
            }
        }
    }

    /**
     * Strips the extension after the last dot and tries .ass, .srt, .ssa and .idx in that order,
     * keeping the first that exists. For /v/movie.mkv this checks /v/movie.ass first. A path with
     * no dot, or with its only dot at index 0, yields an empty list.
     */
    private List<String> findExternalSubtitles(String videoPath) {
        List<String> subtitles = new ArrayList<>();
        if (!videoPath.isEmpty()) {
            int pos = videoPath.lastIndexOf(".");
            if (pos > 0) {
                String subFile = videoPath.substring(0, pos);
                File candidate;
                candidate = new File(subFile + ".ass");
                if (candidate.exists()) {
                    subtitles.add(subFile + ".ass");
                } else {
                    candidate = new File(subFile + ".srt");
                    if (candidate.exists()) {
                        subtitles.add(subFile + ".srt");
                    } else {
                        candidate = new File(subFile + ".ssa");
                        if (candidate.exists()) {
                            subtitles.add(subFile + ".ssa");
                        } else {
                            candidate = new File(subFile + ".idx");
                            if (candidate.exists()) {
                                subtitles.add(subFile + ".idx");
                            }
                        }
                    }
                }
            }
        }
        return subtitles;
    }

    /**
     * Counts as a duplicate when an existing description contains desc, using the same containment
     * rule as hasAudioTrack.
     */
    private boolean hasSubtitle(String desc) {
        if (subtitles != null && subtitles.size() > 0) {
            for (PlayerTrackInfo track : subtitles) {
                if ((track != null) && track.getDesc().contains(desc)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<PlayerTrackInfo> getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(List<PlayerTrackInfo> subtitles) {
        this.subtitles = subtitles;
    }

    /**
     * Lists a subtitle file and loads it into the native player right away. Without a player it
     * returns null and the list is unchanged.
     */
    public PlayerTrackInfo addSubtitle(String subtitlePath) {
        if (nativePlayer != null) {
            return addLocalSubtitle(subtitlePath, true);
        }
        return null;
    }

    /**
     * Forwards path, inst and result as message 1003. status and selected are not passed to the
     * callback.
     */
    @Override
    public void OnSubtitleStateChange(String path, int status, boolean inst, boolean result, boolean selected) {
        AlogLogger.info(TAG, "OnSubtitleStateChange, result: " + result + ", path: " + path + ", inside: " + inst);

        Message msg = new Message();
        msg.what = 1003;
        Bundle data = new Bundle();
        data.putBoolean("result", result);
        data.putBoolean("inst", inst);
        data.putString("path", path);
        msg.setData(data);
        eventHandler.sendMessage(msg);
    }

    @Override
    public void OnPictureDestRectChanged(int leftX, int topY, int width, int height) {
    }

    @Override
    public void OnCodecLack(String codec) {

    }

    /**
     * Posts message 1006 so callback.onShowFirstFrame runs on the handler's looper.
     */
    @Override
    public void OnShowFirstFrame() {
        AlogLogger.info(TAG, "OnShowFirstFrame");
        Message msg = new Message();
        msg.arg1 = 1;
        msg.what = 1006;
        eventHandler.sendMessage(msg);
    }

    @Override
    public void OnPlayerCallback(int type, String info) {

    }

    @Override
    public void OnRenderCreated(String renderName) {

    }

    @Override
    public void OnDecoderClosed(int codecInfo) {

    }

    /**
     * Probes the file's media info rather than the running player. Angles of 90 and 270 swap the
     * sides, so a 1920x1080 file at angle 90 becomes 1080x1920 and is reported as portrait. Equal
     * sides count as portrait, as does any exception, including a null media info.
     */
    public VideoOrientation getVideoOrientation(String videoPath) {
        VideoOrientation orientation = VideoOrientation.Video_PORTRAIT;
        int rotation = 0;
        int videoWidth = 0;
        int videoHeight = 0;
        try {
            if (videoPath != null && !TextUtils.isEmpty(videoPath)) {
                KakuPlayerMediaInfo mediaInfo = PlayerUtils.getMediaInfo(videoPath);
                videoWidth = mediaInfo.width;
                videoHeight = mediaInfo.height;
                rotation = mediaInfo.angle;

                if (rotation == 90 || rotation == 270) {
                    int tempWidth = videoWidth;
                    videoWidth = videoHeight;
                    videoHeight = tempWidth;
                }

                // The file-derived, rotation-corrected size replaces the values from
                // OnVideoRenderAreaChanged.
                this.videoWidth = videoWidth;
                this.videoHeight = videoHeight;
                if (videoWidth > videoHeight) {
                    orientation = VideoOrientation.Video_LANDSCAPE;
                } else {
                    orientation = VideoOrientation.Video_PORTRAIT;
                }
                AlogLogger.info(TAG, "-- getVideoOrientation, width, height: " + this.videoWidth + ", " + this.videoHeight);
            }
        } catch (Exception e) {
            orientation = VideoOrientation.Video_PORTRAIT;
            AlogLogger.error(TAG, "-- getVideoOrientation exception");
        }

        return orientation;
    }

    /**
     * Saves the current subtitle and audio indexes so restoreForeground can reselect them. When
     * needLoad is set, it also disables stream kind 2.
     */
    public void enterBackground(boolean needLoad) {
        if (nativePlayer != null) {
            saveTrackIndexes();
            if (needLoad) {
                enableStreams(false);
            }
        }
    }

    /**
     * Copies both current indexes into the static fields. It does the same work as
     * saveCurrentStreamIndexes.
     */
    public void saveTrackIndexes() {
        if (nativePlayer != null) {
            KakuPlayerStreamIndex streamIndex = new KakuPlayerStreamIndex();
            streamIndex = nativePlayer.GetCurrentStreamIndex(false);
            savedSubtitleIndex = streamIndex.subtitle_index;
            savedAudioIndex = streamIndex.audio_index;
        }
    }

    /**
     * Reselects the saved subtitle and then the saved audio stream at the given position, skipping
     * any saved as -1, and then enables stream kind 2 again.
     */
    public void restoreForeground(int progress) {
        if (nativePlayer != null) {
            if (savedSubtitleIndex != -1) {
                AlogLogger.info(TAG, "GotoForeground, nativePlayer.SelectStream(), mSaveSubCurIndex: " +
                        savedSubtitleIndex + ", position: " + progress);
                nativePlayer.SelectStream(savedSubtitleIndex, false, progress);
            }

            if (savedAudioIndex != -1) {
                AlogLogger.info(TAG, "GotoForeground, nativePlayer.SelectStream(), mSaveTrackCurIndex: " +
                        savedAudioIndex + ", position: " + progress);
                nativePlayer.SelectStream(savedAudioIndex, false, progress);
            }

            enableStreams(true);
        }
    }

    public void saveCurrentStreamIndexes() {
        if (nativePlayer != null) {
            KakuPlayerStreamIndex streamIndex = new KakuPlayerStreamIndex();
            streamIndex = nativePlayer.GetCurrentStreamIndex(false);
            savedSubtitleIndex = streamIndex.subtitle_index;
            savedAudioIndex = streamIndex.audio_index;
        }
    }

    /**
     * Applies the same volume to both channels.
     */
    public void setVolume(int nVolume) {
        if (nativePlayer != null) {
            AlogLogger.info(TAG, "nativePlayer.SetVolume(), nVolume: " + nVolume);
            nativePlayer.SetVolume(nVolume, nVolume);
        }
    }

    /**
     * Prefers the running player's duration. When that is 0, because there is no player or no
     * duration yet, it probes the file's media info instead, and a null info or an empty path
     * gives 0.
     */
    public long getMediaDuration(String mediaPath) {
        long mediaDuration = 0;
        int playDuration = getDuration();
        if (playDuration == 0) {
            if (mediaPath != null && !TextUtils.isEmpty(mediaPath)) {
                KakuPlayerMediaInfo mediaInfo = PlayerUtils.getMediaInfo(mediaPath);
                if (mediaInfo != null) {
                    mediaDuration = mediaInfo.duration;
                }
            }
        } else {
            mediaDuration = playDuration;
        }

        return mediaDuration;
    }

    /**
     * Holds the engine weakly, so queued messages do not keep a released engine reachable. A
     * message is dropped when the engine is gone or the static callback is null.
     */
    private static class EventHandler extends Handler {
        WeakReference<PlaybackEngine> wkHandler;

        public EventHandler(PlaybackEngine player) {
            wkHandler = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            PlaybackEngine player = wkHandler.get();
            if ((player == null) || (player.eventHandler == null) || (callback == null)) {
                return;
            }

            // Each code matches one posting method: 1001 OnError and the length timer, 1002 state,
            // 1003 subtitle, 1004 cache, 1005 decoder opened, 1006 first frame. Codes not listed
            // here are ignored.
            switch (msg.what) {
                case 1001: {
                    callback.onError(msg.getData().getInt("errorcode"), msg.getData().getString("path"), msg.getData().getString("info"));
                    break;
                }
                case 1002: {
                    callback.onStateChanged(msg.arg1);
                    break;
                }
                case 1003: {
                    callback.onSubtitleStateChanged(msg.getData().getString("path"), msg.getData().getBoolean("inst"), msg.getData().getBoolean("result"));
                    break;
                }
                case 1004: {
                    callback.onCacheStateChanged(msg.arg1);
                    break;
                }
                case 1005: {
                    callback.onDecodeOpened(msg.arg1);
                    break;
                }
                case 1006: {
                    callback.onShowFirstFrame();
                    break;
                }
            }
        }
    }

    /**
     * Besides answering, this fills defaultFontPath, which is play's second font choice, so it
     * must run before play for that fallback to apply.
     */
    public boolean hasDefaultFont() {
        defaultFontPath = FontManager.resolveFontPath(FontManager.getDefaultFontName());
        if (defaultFontPath != null && !defaultFontPath.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the path of arial.ttf in the config cache directory, or an empty string when the
     * file is absent. play reads an empty result as no downloaded font.
     */
    public String getArialFontPath() {
        String filePath = ConfigUtil.getCacheDir() + "/arial.ttf";
        File file = new File(filePath);
        if (file.exists()) {
            return filePath;
        }
        return "";
    }

    /**
     * Acts only when isDolby accepts the path and a player exists. With needAppend set, it turns
     * DAP off, appends the path as an audio stream and returns true. Otherwise it reselects the
     * saved audio index, unless that is -1, and returns false.
     */
    public boolean openDolbyAudio(String path, boolean needAppend, int progress) {
        boolean supportDolby = false;
        if ((path != null) && (!TextUtils.isEmpty(path))) {
            if (isDolby(path) && (nativePlayer != null)) {
                if (needAppend) {
                    supportDolby = true;
                    setSubwooferEnabled(false);
                    AlogLogger.info(TAG, "openDolby, nativePlayer.AppendAudioStream(), path: " + path);
                    nativePlayer.AppendAudioStream(path);
                } else {
                    if (savedAudioIndex != -1) {
                        AlogLogger.info(TAG, "openDolby, nativePlayer.SelectStream(), mSaveTrackCurIndex: " +
                                savedAudioIndex + ", position: " + progress);
                        nativePlayer.SelectStream(savedAudioIndex, false, progress);
                    }
                }
            }
        }
        return supportDolby;
    }

    /**
     * Forwards the flag to SetDapOn. The return value equals enable when a player exists and is
     * false without one.
     */
    public boolean setSubwooferEnabled(boolean enable) {
        boolean result = false;
        if (nativePlayer != null) {
            AlogLogger.info(TAG, "openSubeoofer, nativePlayer.SetDapOn(), bOpen: " + enable);
            if (enable) {
                result = true;
                nativePlayer.SetDapOn(true);
            } else {
                nativePlayer.SetDapOn(false);
            }
        } else {
            AlogLogger.info(TAG, "openSubeoofer, nativePlayer null, openResult: " + result);
        }

        return result;
    }

    /**
     * Network URLs return false without probing. Local files count only when media info reports
     * both is_qsv and has_qsv_audio. A probe exception is logged and gives false.
     */
    public boolean isDolby(String videoPath) {
        boolean isDolby = false;
        if (videoPath != null && !TextUtils.isEmpty(videoPath)) {
            if (PlayLauncher.isNetworkUrl(videoPath)) {
                return false;
            }
            try {
                KakuPlayerMediaInfo mediaInfo = PlayerUtils.getMediaInfo(videoPath);
                if (mediaInfo != null) {
                    if (mediaInfo.is_qsv && mediaInfo.has_qsv_audio) {
                        isDolby = true;
                    }
                }
            } catch (Exception e) {
                AlogLogger.error(TAG, "-- isDoblly exception");
            }
        }
        return isDolby;
    }

    /**
     * Toggles stream kind 2 on the native player. enterBackground and restoreForeground call it as
     * a pair.
     */
    public void enableStreams(boolean enable) {
        if (nativePlayer != null) {
            nativePlayer.EnableStream(enable, 2);
        }
    }

    public void setRunHandler(Handler handler) {
        this.runHandler = handler;
    }

    /**
     * Each run schedules itself again on eventHandler after pollDelayMillis, so once started it
     * repeats every 50 ms on that handler.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            eventHandler.postDelayed(this, pollDelayMillis);
        }
    };

    /**
     * Posted by OnDownloadPlayRead after an interrupted read and removed from runHandler by stop.
     */
    private Runnable delayReadingRunnable = () -> {
        delayReadingSeek();
    };

    /**
     * Issues the seek stored by seekTo, but only while a download task still exists, so a stop in
     * between drops it.
     */
    private void delayReadingSeek() {
        AlogLogger.info(TAG, "delayReadingSeek");

        if (downloadingTask != null) {
            AlogLogger.info(TAG, "delayReadingSeek: " + "nativePlayer.SeekTo(), progress:" + this.seekProgress + ", accurate:" + this.seekAccurate);
            nativePlayer.SeekTo(this.seekProgress, this.seekAccurate);
        }
    }

    /**
     * Returns -2 when there is no task, when the task reports isReady, or while the total length
     * is unknown. Otherwise it asks the task for size bytes within fileLength and pushes them to
     * the native player. The task is read once into a local so the whole call uses one object.
     */
    @Override
    public int OnDownloadPlayRead(int size) {
        PlayerDownloadTask task = downloadingTask;
        if (task == null) {
            AlogLogger.info(TAG, "OnDownloadPlayRead() return, downloadingTask == null");
            return -2;
        }

        if (task.isReady()) {
            AlogLogger.info(TAG, "OnDownloadPlayRead() return, downloadingTask stopped.");
            return -2;
        }

        if (fileLength == 0) {
            AlogLogger.info(TAG, "OnDownloadPlayRead(), fileLength is 0, return -2");
            return -2;
        }

        AlogLogger.info(TAG, "OnDownloadPlayRead(), size: " + size + ", fileLength: " + fileLength);
        int nRead = task.read(size, fileLength);
        // The field is checked again after read because stopDownload can clear it in the
        // meantime. A cancelled read is how seekTo asks for a deferred seek. The deferred seek is
        // posted 1 ms later and the flag is reset so the next read goes ahead.
        if (downloadingTask == null || task.isCancelled()) {
            if (runHandler == null) {
                AlogLogger.error(TAG, "OnDownloadPlayRead() interrupt, runHandler is null");
            } else {
                AlogLogger.error(TAG, "OnDownloadPlayRead() interrupt, post delayReadingSeek()");
                runHandler.postDelayed(delayReadingRunnable, 1);
            }
            if (downloadingTask != null) {
                task.setCancelled(false);
            }
            return -2;
        }
        // A zero or negative read result is passed back to the native player unchanged.
        if (nRead <= 0) {
            AlogLogger.error(TAG, "OnDownloadPlayRead() failed, ret: " + nRead);
            return nRead;
        }
        // Copies every remaining byte of the task's buffer into a new array, but the length handed
        // to the native player is nRead.
        ByteBuffer byteBuf = task.getBuffer();
        byte[] data = new byte[byteBuf.remaining()];
        byteBuf.get(data, 0, data.length);
        AlogLogger.info(TAG, "SetDownloadPlayData before, ret=" + nRead);
        setDownloadPlayData(data, nRead, false);
        AlogLogger.info(TAG, "SetDownloadPlayData end, ret=" + nRead);
        return nRead;
    }

    /**
     * Without a task it returns 0. Otherwise the position goes to the task truncated to a long and
     * comes back unchanged: 1048576.7 is passed on as 1048576 and returned as 1048576.7. A
     * throwing task still returns the requested position.
     */
    @Override
    public double OnDownloadPlaySeek(double position) {
        if (downloadingTask == null) {
            AlogLogger.error(TAG, "OnDownloadPlaySeek: " + position + ", downloadingTask is null, return 0");
            return 0;
        }
        AlogLogger.info(TAG, "OnDownloadPlaySeek start: " + position);
        try {
            this.downloadSeekPos = position;

            downloadingTask.setSeekPosition((long) downloadSeekPos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlogLogger.info(TAG, "OnDownloadPlaySeek end, var1: " + position + ", return: " + downloadSeekPos);
        return downloadSeekPos;
    }

    /**
     * Answers only for network paths and returns an empty string otherwise. Command 0 returns JSON
     * with file_size and command 1 returns JSON with a fixed time_out of 30000. Any other command
     * returns an empty string.
     */
    @Override
    public String OnDownloadPlayInfo(int cmd, String param) {
        AlogLogger.info(TAG, "OnDownloadPlayInfo start: var1 = " + cmd + ", var2 = " + param);
        String result = "";
        PlayInfo info = playInfo;
        if (info != null) {
            String path = info.getPath();
            if (PlayLauncher.isNetworkUrl(path)) {
                JSONObject jsonObject = new JSONObject();
                switch (cmd) {
                    // DOWNLOADPLAY_CALLBACK_CMD_GETSIZE
                    case 0:
                        try {
                            long file_size = 0;
                            AlogLogger.info(TAG,
                                    "OnDownloadPlayInfo DOWNLOADPLAY_CALLBACK_CMD_GETSIZE begin: var1 = " + cmd);
                            // A running task with a known length answers from memory. Otherwise
                            // the size is probed over the network on the calling thread, and a
                            // result of zero or less falls back to fileLength, which may itself be
                            // 0.
                            if (downloadingTask != null && fileLength != 0) {
                                file_size = fileLength;
                            } else {
                                file_size = getFileSizeFromUrl(path);
                                if (file_size <= 0) {
                                    file_size = fileLength;
                                }
                            }
                            jsonObject.put("file_size", file_size);

                            AlogLogger.info(TAG, "file_size:" + file_size);
                            result = jsonObject.toString();
                            AlogLogger.info(TAG,
                                    "OnDownloadPlayInfo DOWNLOADPLAY_CALLBACK_CMD_GETSIZE end: var1 = " + cmd);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // DOWNLOADPLAY_CALLBACK_CMD_GET_TIMEOUT
                    case 1:
                        try {
                            AlogLogger.info(TAG,
                                    "OnDownloadPlayInfo DOWNLOADPLAY_CALLBACK_CMD_GET_TIMEOUT begin: var1 = " + cmd);
                            jsonObject.put("time_out", 30000);
                            result = jsonObject.toString();
                            AlogLogger.info(TAG,
                                    "OnDownloadPlayInfo DOWNLOADPLAY_CALLBACK_CMD_GET_TIMEOUT end: var1 = " + cmd);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        AlogLogger.info(TAG, "OnDownloadPlayInfo end: var1 = " + cmd + ", var2 = " + param + ", result: " + result);
        return result;
    }

    /**
     * True when a file with the task's name already exists in the hidden cache directory on
     * external storage.
     */
    public boolean hasCache(DownloadTask task) {
        String videoPath = "";
        String cacheBaseDir = Environment.getExternalStorageDirectory() + File.separator + "amoeba/.cache" + File.separator;
        videoPath = cacheBaseDir + task.getName();
        File video = new File(videoPath);
        return !TextUtils.isEmpty(videoPath) && (new File(videoPath).exists());
    }

    /**
     * When the cache file exists, nothing starts and initiated is returned. Otherwise a worker
     * thread stops any earlier task, creates the new task, seeks it to 0, starts it and arms the
     * 20-second length timer. With initiated already true, the thread does nothing.
     */
    public boolean prepareDownloadPlay(Activity activity, PlayInfo playback, DownloadTask task, boolean initiated, int playType,
                                       PlayerCloseListener closeListener) {
        boolean isVideoExist = hasCache(task);
        boolean[] downloadTaskRet = new boolean[1];
        downloadTaskRet[0] = initiated;

        if (!isVideoExist) {
            String cacheBaseDir = Environment.getExternalStorageDirectory() + File.separator + "amoeba/.cache" + File.separator;
            String fileName = task.getName();
            downloadCallback = closeListener;
            new Thread(() -> {
                if (!downloadTaskRet[0]) {
                    ResourceData resourceData = new ResourceData();
                    resourceData.pathName = cacheBaseDir + fileName;
                    resourceData.uri = task.getPath();
                    resourceData.thumbUri = task.getPath();

                    // The temp path is stored first so stopDownload can delete it later. A
                    // leftover temp file is deleted here only when a PlayInfo was passed.
                    String tempPath = resourceData.pathName + ".ambtemp";
                    tempFilePath = tempPath;

                    if (!TextUtils.isEmpty(tempPath)) {
                        File tempFile = new File(tempPath);
                        if (tempFile.exists()) {
                            if (playback != null) {
                                tempFile.delete();
                            }
                        }
                    }

                    if (downloadingTask != null) {
                        if (!cancellingDownload) {
                            cancellingDownload = true;
                            downloadingTask.stop();
                            downloadingTask = null;
                            cancellingDownload = false;
                        }
                    }

                    AlogLogger.info(TAG,
                            "start downloadingTask, playTaskType: " + playType + ", playType: " + playTaskType);
                    playTaskType = playType;
                    // playTaskType 1 selects com.iqiyi.amoeba.player.download.DownloadTask, and any other value
                    // selects NetdiskPlayerDownloadTask. The value is also kept for play()'s demux
                    // choice.
                    if (playTaskType == 1) {
                        AlogLogger.info(TAG, "start PlayerDownloadTask");
                        downloadingTask = new com.iqiyi.amoeba.player.download.DownloadTask(activity, resourceData, null, "player", null, true, this);
                    } else {
                        AlogLogger.info(TAG, "start NetdiskPlayerDownloadTask");
                        downloadingTask = new NetdiskPlayerDownloadTask(activity, resourceData, null, "player", null, true,
                                    this);
                    }
                    // The task is positioned at offset 0 before it starts, so download play always
                    // begins reading from the start of the resource.
                    downloadingTask.seek(0);
                    downloadingTask.start();

                    downloadTaskRet[0] = true;
                    startOnlineTimer();
                }
            }).start();
        }
        return downloadTaskRet[0];
    }

    /**
     * Zeroing fileLength first makes any concurrent OnDownloadPlayRead return -2. The task is then
     * stopped and cleared, and the temp file is deleted when it exists.
     */
    public void stopDownload() {
        AlogLogger.info(TAG, "stopDownload");
        fileLength = 0;

        if (downloadingTask != null) {
            if (!cancellingDownload) {
                cancellingDownload = true;
                downloadingTask.stop();
                downloadingTask = null;
                cancellingDownload = false;
            }
        }

        if (!TextUtils.isEmpty(tempFilePath)) {
            File file = new File(tempFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The latest total is stored on every report. The first nonzero total calls onClose once while
     * a listener is set; resetDownloadState re-arms that.
     */
    @Override
    public void onResourceProgress(String resourcePath, long downloaded, long position, long totalLength) {
        fileLength = totalLength;
        AlogLogger.info(TAG, "path: " + resourcePath + ", downloaded: " + downloaded + ", position: " + position + ", total: " + totalLength +
                ", callback: " + progressCallbackEnabled);
        if (progressCallbackEnabled && (downloadCallback != null) && totalLength != 0) {
            downloadCallback.onClose();
            progressCallbackEnabled = false;
        }
    }

    @Override
    public void onResourceResultWithMessage(ResourceResult result, String path) {
        AlogLogger.info(TAG, "result: " + result.toString() + ", path: " + path);
    }

    @Override
    public void onResourceResult(ResourceResult result) {
        AlogLogger.info(TAG, "result: " + result.toString());
    }

    /**
     * getContentLength returns -1 when the server sends no length, and an IOException leaves 0. An
     * HTTP connection is disconnected in every case, including after an exception.
     */
    private long getFileSizeFromUrl(String path) {
        URL url;
        long file_size = 0;
        URLConnection conn = null;
        try {
            url = new URL(path);
            conn = url.openConnection();
            conn.connect();
            file_size = conn.getContentLength();
            AlogLogger.info(TAG, "file_size = " + file_size);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
        return file_size;
    }

    /**
     * Clears the known length and re-arms the one-shot progress notification before a new download
     * play.
     */
    public void resetDownloadState() {
        fileLength = 0;
        progressCallbackEnabled = true;
    }

    /**
     * Does nothing once a length has arrived. Otherwise it posts message 1001 with error code -11
     * and no path or info, which the Bundle returns as null, and then stops the download.
     */
    private void callbackFileLengthError() {
        if (fileLength == 0) {
            AlogLogger.error(TAG, "callbackFileLengthError()");

            Message msg = new Message();
            msg.what = 1001;
            Bundle data = new Bundle();
            data.putInt("errorcode", -11);
            msg.setData(data);
            eventHandler.sendMessage(msg);
            stopDownload();
        }
    }

    private TimerTask onlineTimerTask = null;
    private Timer onlineTimer;
    /**
     * The task is cancelled before the timer. The timer is purged and dropped because a cancelled
     * Timer cannot schedule again; startOnlineTimer then creates a new one.
     */
    private void cancelOnlineTimer() {
        AlogLogger.info(TAG, "cancelOnlineTimer(), isCanceling: " + cancellingTimer);
        if (onlineTimerTask != null) {
            onlineTimerTask.cancel();
            onlineTimerTask = null;
        }

        if (onlineTimer != null) {
            if (!cancellingTimer) {
                cancellingTimer = true;
                onlineTimer.cancel();
                onlineTimer.purge();
                onlineTimer = null;
                cancellingTimer = false;
            }
        }
    }

    /**
     * The first run comes 20 s after scheduling, with a 1 s period. The task cancels the whole
     * timer on that first run, so it effectively fires once: no progress within 20 s reports error
     * -11.
     */
    private void startOnlineTimer() {
        if (onlineTimer == null) {
            onlineTimer = new Timer();
        }
        if (onlineTimerTask != null) {
            onlineTimerTask.cancel();
        }

        onlineTimerTask = new TimerTask() {
            @Override
            public void run() {
                AlogLogger.info(TAG, "mOnlineTimerTask run()");
                callbackFileLengthError();
                cancelOnlineTimer();
            }
        };
        onlineTimer.schedule(onlineTimerTask, 20 * 1000, 1 * 1000);
    }

    /**
     * The buffer is copied into an ARGB_8888 bitmap, so it has to hold at least width times height
     * times 4 bytes; copyPixelsFromBuffer throws when it is smaller. pixfmt is not used, and
     * without a listener the bitmap is discarded.
     */
    @Override
    public void OnSnapShot(byte[] buffer, int width, int height, int pixfmt) {
        Bitmap bitmap = null;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));
        if (screenshotListener != null) {
            screenshotListener.onPlayerScreenshot(bitmap, width, height);
        }
    }

    ScreenshotListener screenshotListener;

    public void setScreenshotListener(ScreenshotListener listener) {
        this.screenshotListener = listener;
    }

    /**
     * Returns a new bitmap rotated by the given angle, sized to the rotated bounds and filtered.
     * The input bitmap is left unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rotationAngle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * type is used as the rotation angle in degrees. The image is written as JPEG at quality 100
     * under picName in FileCategory.WLAN_PLAY_DIR, and the media scanner is told about the file
     * even when writing failed.
     */
    public static void saveBitmap(Context context, Bitmap bm, int type, String picName) {
        String cacheDir = FileCategory.WLAN_PLAY_DIR;
        File dir = new File(cacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File myCaptureFile = new File(dir, picName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(myCaptureFile);
            bm = rotateBitmap(bm, type);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        MediaScannerConnection.scanFile(context, new String[]{myCaptureFile.getAbsolutePath()}, null, null);
    }

    public void snapShot() {
        if (nativePlayer != null) {
            nativePlayer.SnapShot();
        }
    }

}
