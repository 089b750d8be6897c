/*
 * Runs the player screen. startVideo lazily creates one static PlaybackEngine on the surface view,
 * builds a PlayInfo (path, decode type, start position, speed, running flag), and sends it down
 * one of three routes: a local file, an already cached or freshly started download, or online
 * playback on a worker thread. It then refreshes the mode and speed labels, the title and the
 * audio metadata. The engine, current path, index, item and speed are static, so they are shared
 * by every instance of the activity. Subtitle lists are cached in subtitleList and mirrored into
 * the list adapter. The inner classes bind the player service, turn double taps into play/pause,
 * close picture-in-picture on a broadcast, and draw the battery level.
 */
package com.iqiyi.amoeba.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.i;
import com.iqiyi.amoeba.common.callback.ConfigDownloadListener;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.player.a.SpeedAdapter;
import com.iqiyi.amoeba.player.a.SubtitleAdapter;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.info.PlayerTrackInfo;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.util.PlayLauncher;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class PlayerActivity extends PausableActivity implements SurfaceHolder.Callback,
        Animation.AnimationListener, ConfigDownloadListener, PlaybackCallback, PlayerCloseListener {

    /**
     * Shared by all instances and created lazily by startVideo or startVideoByPos; every play call
     * goes through it.
     */
    private static PlaybackEngine mediaPlayer = null;
    /**
     * Last PlayInfo handed to the engine. When autoPlayNext is set, startVideo reuses it if its
     * path matches currentPath.
     */
    private static PlayInfo playInfo;
    private static String currentPath = "";
    /**
     * -1 means no list position; refreshMusicInfo returns early for -1 outside the fromType
     * 102–105 branch.
     */
    private static int currentIndex = -1;
    /**
     * A non-zero value overrides the start position in startVideo and is also persisted under the
     * "remeberPos" preference.
     */
    private static int savedPosition = 0;
    private static DownloadTask currentItem = null;
    /**
     * Speed copied into every new PlayInfo and shown by updateModeAndSpeed; setPlaySpeed is what
     * changes it.
     */
    private static float playSpeed = 1.0f;
    private static float playbackSpeed = 1.0f;
    private SurfaceView surfaceView = null;

    private static ImageView coverView;
    /**
     * Lets the first startVideo call run even while isPaused is set; it is cleared on that first
     * call.
     */
    private static boolean autoStart = true;
    private static boolean needsRefresh = false;
    private List<PlayInfo> playInfoList = null;
    /**
     * Set to true after each start. Before that, its old value is passed to PlayInfo.setRunning,
     * and it is always passed to setPlayerVisible.
     */
    private boolean isPaused = false;
    private int currentProgress = 0;
    boolean controllerShown;
    private boolean isVideo = true;
    private TextView anchorView = null;
    private TextView loadingText = null;
    private LinearLayout loadingLayout;
    private LinearLayout errorLayout;
    private LinearLayout controlLayout;
    /**
     * Selects the title and metadata logic: 101 uses the visible download list, 102–105 take the
     * title from the path, and 105 also sends download sources through the cache directory.
     * clearUnknownCache sets 104 when a delete fails.
     */
    private int fromType = -1;
    private LinearLayout errorPanel = null;

    private boolean abRepeatDisabled = false;
    private static boolean backAfterBackground = false;
    private boolean isNetdisk = false;
    /**
     * When true, startVideo and startVideoByPos try to reuse a stored PlayInfo instead of building
     * a new one.
     */
    private boolean autoPlayNext = false;
    private static boolean isNewSource = false;
    private boolean showErrorMsg = false;

    StatsReporter statsReporter = null;
    private TextView emptyPlaylistText;

    private List<PlayerTrackInfo> subtitleList = null;
    private String lastError;

    private String fileName = "";

    private boolean errorReported = false;
    public static i.c_2 notificationBuilder;
    public static int activeInstanceId;
    private boolean compatAllowed = true;
    private boolean isDownloading = false;
    public View contentView;
    private int downloadPosition = 0;

    GestureHandler playerController;
    private Timer hideTimer;
    KakuPlayerMediaInfo mediaInfo = null;
    /**
     * Passed to every play call; startVideo and startVideoByPos set it to false for online sources
     * and after returning from the background.
     */
    private boolean needCallStop = true;
    private ImageView subtitleIcon;
    private ImageView audioIcon;
    private SubtitleAdapter localPlaylist;
    private ListView playlistView;
    private TextView mTimeText;
    private SpeedAdapter speedAdapter;
    private TextView durationView;
    private TextView speedLabel;

    /**
     * Only acts when fileName is exactly "unknown". It deletes "<external>/amoeba/.cache/unknown"
     * and its ".ambtemp" sibling, and turns off autoPlayNext.
     */
    private void clearUnknownCache() {
        // 移除缓存文件
        if (!fileName.contentEquals("unknown")) {
            return;
        }
        // Tri-state result: 0 means nothing was deleted, 1 means at least one delete succeeded,
        // and -1 means a delete failed or threw.
        int flag = 0;
        autoPlayNext = false;
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "file_name is unknown, mbRememberHis: " + autoPlayNext);
        try {
            String filename = Environment.getExternalStorageDirectory() + "/amoeba/.cache/" + "unknown";
            File file = new File(filename);
            if (file.isFile()) {
                if (file.delete()){
                    flag = 1;
                    AlogLogger.error("AMB_PLAY_AmoebaPlayer", "file: removed success: " + file.getAbsolutePath());
                } else {
                    flag = -1;
                    AlogLogger.error("AMB_PLAY_AmoebaPlayer", "file: removed failed: " + file.getAbsolutePath());
                }
            }
            // A failed delete of the main cache file skips the temp file, so -1 is kept for the
            // check below.
            if (flag != -1) {
                String tempFilePath = filename + ".ambtemp";
                file = new File(tempFilePath);
                if(file.isFile()) {
                    if (file.delete()){
                        flag = 1;
                        AlogLogger.error("AMB_PLAY_AmoebaPlayer", "tempFilePath: removed success: " + file.getAbsolutePath());
                    } else {
                        flag = -1;
                        AlogLogger.error("AMB_PLAY_AmoebaPlayer", "tempFilePath: removed failed: " + file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = -1;
            AlogLogger.error("AMB_PLAY_AmoebaPlayer", "remove exception: " + e.getMessage());
        }
        // On any failure the source is treated as type 104, so refreshMusicInfo builds the title
        // with getDisplayTitle.
        if(flag == -1) {
            fromType = 104;
            AlogLogger.error("AMB_PLAY_AmoebaPlayer", "remove unknown file failed, mfromType: " + fromType + ", mbRememberHis: " + autoPlayNext);
        }
    }

    /**
     * Starts playback of path. type becomes the decode type unless the activity is returning from
     * the background, in which case currentProgress is reused.
     */
    private void startVideo(String path, final int type) {
        compatAllowed = true;
        // Stops here when the screen is paused and the one-time autoStart pass has already been
        // used.
        if (PlayerActivity.this.isPaused && !PlayerActivity.autoStart) {
            return;
        }
        if (PlayerActivity.autoStart) {
            PlayerActivity.autoStart = false;
        }

        activeInstanceId = 1;
        // A true result from showNoLanguageTip ends the start before any engine work.
        if(showNoLanguageTip(path)) {
            return;
        }
        if (mediaPlayer == null) {
            surfaceView = (SurfaceView)findViewById(AppResources.IdRes.surfacePlayer);
            mediaPlayer = new PlaybackEngine(surfaceView, this);
        }
        String uriLower = path;
        // Only non-network paths get the orientation probe, because it needs local file access.
        if (!PlayLauncher.isNetworkUrl(uriLower)) {
            mediaPlayer.getVideoOrientation(uriLower);
        }
        updateLogoLayout();
        if (path == null || path.isEmpty()) {
            return;
        }
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "--startVideo: " + path + getDebugState());
        // The last-play timestamp is written to the file database on a background task so the UI
        // thread doesn't wait on the database.
        TaskExecutor.execute(() -> touchPlayTime(path));
        statsReporter.setVersionId(currentPath);
        statsReporter.setS4(currentIndex);

        // Stays true unless a stored PlayInfo for currentPath is reused. In that case the block
        // below, which fills path, position and speed, is skipped.
        boolean initPlayInfo = true;
        PlayInfo playInfo1 = new PlayInfo();
        // Example: autoPlayNext is set, the stored info has path "/a.mp4" and currentPath is
        // "/A.MP4". The compare ignores case, so the stored object is reused with its own
        // position.
        if (PlayerActivity.this.autoPlayNext && (playInfo != null)) {
            if (playInfo.getPath().compareToIgnoreCase(currentPath) == 0) {
                initPlayInfo = false;
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "getDuration: " + playInfo.getDuration() + "== mPlayInfo: " + playInfo.getPath() + "\nmCurPlaypath: " + currentPath);
                playInfo1 = playInfo;
                PlayerActivity.this.isPaused = true;
            } else {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mbRememberHis, mPlayInfo: " + playInfo.getPath() + "\nmCurPlaypath: " + currentPath);
                PlayInfo temp = PlayerUtils.findPlayInfo(playInfoList, currentPath);
                if (temp != null) {
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mbRememberHis update playinfo, mPlayInfo: " + playInfo.getPath() + "\nmCurPlaypath: " + currentPath);
                    initPlayInfo = false;
                    playInfo = temp;
                    playInfo1 = playInfo;
                    PlayerActivity.this.isPaused = true;
                } else {
                    // None of these branches picks a PlayInfo; they only clear the one-shot
                    // isNewSource flag.
                    if (needsRefresh || PlayerActivity.backAfterBackground || PlayerActivity.isNewSource) {
                        if (PlayerActivity.isNewSource) {
                            PlayerActivity.isNewSource = false;
                        }
                    }
                }
            }
        } else {
            if (needsRefresh || PlayerActivity.backAfterBackground || PlayerActivity.isNewSource) {
                if (PlayerActivity.isNewSource) {
                    PlayerActivity.isNewSource = false;
                }
            }
        }
        // Decode type: when resuming from the background, the mode last shown (currentProgress)
        // wins over the requested type.
        if (initPlayInfo) {
            if (PlayerActivity.backAfterBackground) {
                playInfo1.decodeType = currentProgress;
            } else {
                playInfo1.decodeType = type;
            }
            playInfo1.path = path;
            SharedPreferences preferences1= getSharedPreferences("player", MODE_PRIVATE);
            // The start position is chosen in this order: savedPosition, then the engine's current
            // time (after returning from the background without autoPlayNext), then the persisted
            // "remeberPos", then 0. Example: savedPosition 0, engine time 0 and stored 42000 gives
            // a start at 42000.
            if (savedPosition != 0) {
                playInfo1.pos = savedPosition;
                if (playInfo1.pos > 0) {
                    preferences1.edit().putInt("remeberPos",playInfo1.pos).apply();
                }
            } else {
                playInfo1.pos = 0;
                if (!autoPlayNext && PlayerActivity.backAfterBackground) {
                    if (mediaPlayer != null) {
                        playInfo1.pos = mediaPlayer.getTime();
                        if (playInfo1.pos > 0){
                            preferences1.edit().putInt("remeberPos",playInfo1.pos).apply();
                            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "info.pos: " + playInfo1.pos);
                        }else {
                            playInfo1.pos = preferences1.getInt("remeberPos", 0);
                            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "info.pos: " + playInfo1.pos);
                        }
                    }else {
                        playInfo1.pos = preferences1.getInt("remeberPos", 0);
                        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "info.pos: " + playInfo1.pos);
                    }
                }
            }
            playInfo1.playSpeed = playSpeed;
            playbackSpeed = playInfo1.playSpeed;
            // The old isPaused value becomes the running flag, then the flag is forced to true for
            // later calls.
            playInfo1.setRunning(PlayerActivity.this.isPaused);
            PlayerActivity.this.isPaused = true;
        }

        if (mediaPlayer != null) {
            if (PlayerUtils.isDownloadSource(path)) {
                // Source type 105: the cache file is named after the item. A name starting with
                // "?" is replaced by the MD5 of the path and saved back on the item, so later
                // lookups use the same name.
                if (fromType == 105) {
                    String cacheDir = Environment.getExternalStorageDirectory() + "/amoeba/.cache/";
                    String fileName = currentItem.getName();
                    if (fileName != null && fileName.startsWith("?")) {
                        fileName = FileUtils3.md5(path);
                        currentItem.setName(fileName);
                    }
                    String filepath = cacheDir + fileName;
                    File file = new File(filepath);
                    // An existing cache file is played directly as a plain play. The previous path
                    // is kept in lastError, currentPath switches to the cache file, and its
                    // duration is stored in downloadPosition.
                    if(!TextUtils.isEmpty(filepath) && new File(filepath).exists()) {
                        lastError = currentPath;
                        currentPath = filepath;
                        playInfo1.path = filepath;
                        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideo: file already downloaded and play, mbNeedCallStop: " + needCallStop + ", filepath: " + filepath + getDebugState());
                        mediaPlayer.setPlayType(0);
                        mediaPlayer.play(playInfo1, needCallStop);
                        downloadPosition = (int) mediaPlayer.getMediaDuration(filepath);
                        loadingLayout.setVisibility(View.GONE);
                    } else {
                        if (mediaPlayer != null) {
                            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideo, startDownload() stop: " + needCallStop + getDebugState());
                            // No cache file exists yet: the engine's download state is reset and
                            // download-backed playback is prepared. The result becomes
                            // isDownloading, and the PlayInfo is stored for later reuse.
                            mediaPlayer.resetDownloadState();
                            isDownloading = mediaPlayer.prepareDownloadPlay(PlayerActivity.this, playInfo1, currentItem, isDownloading, getDownloadState(), this);
                            PlayerActivity.playInfo = playInfo1;
                        }
                    }
                } else {
                    // Other download sources are played on a new thread through startOnlinePlay,
                    // which stops any running download first.
                    final PlayInfo onlineInfo = playInfo1;
                    new Thread(() -> {
                        startOnlinePlay(onlineInfo);
                    }).start();
                }
            } else {
                File file = new File(playInfo1.path);
                // A missing local file shows the error panel and returns before any of the UI
                // refresh at the end of this method.
                if (!file.exists()) {
                    errorPanel.setVisibility(View.VISIBLE);
                    return;
                }
                playInfo1.path = PlayerUtils.resolveLocalPath(playInfo1.path);
                if (mediaPlayer != null) {
                    // Online URLs and resumes from the background play with needCallStop false.
                    if (PlayerUtils.isOnlineUrl(playInfo1.path) || backAfterBackground){
                        needCallStop = false;
                    }
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideo: local play, mbNeedCallStop: " + needCallStop + getDebugState());
                    mediaPlayer.setPlayType(0);
                    mediaPlayer.play(playInfo1, needCallStop);
                } else {
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideo: local play, localPlayer is null");
                }

            }
        }
        // Shared tail: the mode and speed labels follow the decode type actually used, and the
        // title and metadata come from currentIndex.
        updateSupportVisibility(path.toLowerCase());
        currentProgress = playInfo1.decodeType;
        updateModeAndSpeed(currentProgress, playInfo1.playSpeed);
        setTopBadgeVisibility(true);
        setPlayerVisible(isPaused);
        refreshMusicInfo(currentIndex);
        if (coverView != null) {
            coverView.setVisibility(View.GONE);
        }
        // A new start clears any visible error and the error-report flags so the next failure is
        // shown again.
        errorPanel.setVisibility(View.GONE);
        errorReported = false;
        showErrorMsg = false;

    }

    /**
     * Stamps the current time on the database record for uri and saves it; it does nothing when no
     * record exists.
     */
    private static void touchPlayTime (String uri) {
        DownloadTask data = FileDbManager.getInstance().getFile(uri);
        if (null != data) {
            data.setLastPlayTime(System.currentTimeMillis());
            FileDbManager.getInstance().saveFile(data);
        }
    }

    /**
     * Runs on the worker thread started by startVideo. It stops the download, resolves the path,
     * then plays with needCallStop set to false.
     */
    private void startOnlinePlay(PlayInfo info) {
        if (mediaPlayer != null) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "http online play, localPlayer.stopDownload()" + getDebugState());
            mediaPlayer.stopDownload();
        }
        info.path = PlayerUtils.resolveLocalPath(info.path);
        if (mediaPlayer != null) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideo: http online play" + getDebugState());
            needCallStop = false;
            mediaPlayer.setPlayType(0);
            mediaPlayer.play(info, needCallStop);
        } else {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideo: http online play, localPlayer is null");
        }
    }

    /**
     * Maps the source to a play type for the engine: 0 unless fromType is 105, then 2 for a
     * net-disk source and 1 otherwise.
     */
    private int getDownloadState() {
        if (fromType == 105) {
            if (isNetdisk){
                return 2;
            }else {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Restarts playback at pos, for example after a mode or speed change. Unlike startVideo, it
     * skips the pause and autoStart check and the cache lookup, and it takes the play type from
     * getDownloadState.
     */
    private void startVideoByPos(String path, int type, int pos) {
        compatAllowed = true;
        if (mediaPlayer == null) {
            mediaPlayer = new PlaybackEngine(surfaceView, this);
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        boolean initPlayInfo = true;
        PlayInfo playInfo1 = new PlayInfo();
        // When the stored info matches currentPath, initPlayInfo stays true, so the block below
        // overwrites the stored object's decode type, path, position and speed. A match found only
        // in playInfoList keeps the stored object and changes pos only when abRepeatDisabled is
        // set.
        if (autoPlayNext && (playInfo != null)) {
            if (playInfo.getPath().compareToIgnoreCase(currentPath) == 0) {
                playInfo1 = playInfo;
                if (abRepeatDisabled) {
                    playInfo1.pos = pos;
                }
            } else {
                PlayInfo temp3 = PlayerUtils.findPlayInfo(playInfoList, currentPath);
                if (temp3 != null) {
                    initPlayInfo = false;
                    playInfo1 = playInfo;
                    if (abRepeatDisabled) {
                        playInfo1.pos = pos;
                    }
                }
            }
        }
        if (initPlayInfo) {
            playInfo1.decodeType = type;
            playInfo1.path = path;
            playInfo1.pos = pos;
            playInfo1.playSpeed = playSpeed;
            playInfo1.setRunning(isPaused);
        }
        if (mediaPlayer != null) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideoBypos: play, mbNeedCallStop: " + needCallStop + getDebugState());
            mediaPlayer.setPlayType(getDownloadState());
            mediaPlayer.play(playInfo1, needCallStop);
        } else {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideoBypos: localPlayer is null");
        }
        // After the restart the loading, error and control overlays are all hidden.
        isPaused = true;
        currentProgress = playInfo1.decodeType;
        updateModeAndSpeed(currentProgress, playInfo1.playSpeed);
        setPlayerVisible(isPaused);
        refreshMusicInfo(currentIndex);
        errorPanel.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        controlLayout.setVisibility(View.GONE);
        errorReported = false;
        showErrorMsg = false;
    }

    /**
     * Decode type 0 shows the power-mode label and any other value the compat-mode label. The
     * speed text comes from the playSpeed field.
     */
    private void updateModeAndSpeed(int type, float speed) {
        if (type == 0) {
            anchorView.setText(getString(AppResources.StringRes.mode_power_h));
            loadingText.setText(getString(AppResources.StringRes.mode_power_h));
        } else {
            anchorView.setText(getString(AppResources.StringRes.mode_compat_h));
            loadingText.setText(getString(AppResources.StringRes.mode_compat_h));
        }
        // A speed of 0 leaves the speed labels untouched. 1.0 shows the localized double_speed
        // string, and others show the number with "X", for example 1.5 becomes "1.5X", which is
        // also selected in the speed adapter.
        if (playSpeed != 0.0f) {
            String speedText = String.valueOf(playSpeed) + "X";
            if (playSpeed == 1.0D) {
                speedText = this.getString(AppResources.StringRes.double_speed);
            }

            this.durationView.setText(speedText);
            this.speedLabel.setText(speedText);
            this.mTimeText.setText(speedText);
            if (this.speedAdapter != null) {
                this.speedAdapter.selectByName(speedText);
            }
        }
    }

    /**
     * Fills the title and, for audio, the name and artist views. How the text is found depends on
     * fromType, and currentIndex may be realigned to currentPath.
     */
    private void refreshMusicInfo(int index) {
        if (fromType == 102 || fromType == 103 || fromType == 104 || fromType == 105) {
            TextView mediaTitle = (TextView) findViewById(AppResources.IdRes.tv_title);
            String videoBase = "";
            // For 104 and 105 the title comes from getDisplayTitle; for 102 and 103 it is the last
            // path segment, for example "/sdcard/m/b.mp3" gives "b.mp3".
            if (fromType == 104 || fromType == 105) {
                videoBase = getDisplayTitle(currentPath, null);
            } else {
                videoBase = currentPath.substring(currentPath.lastIndexOf("/") + 1);
            }
            mediaTitle.setText(videoBase);
            if (!isVideo) {
                TextView nameView = (TextView)this.findViewById(AppResources.IdRes.app_music_name);
                TextView authorView = (TextView)this.findViewById(AppResources.IdRes.app_music_author);
                nameView.setText(videoBase);
                mediaTitle.setVisibility(View.VISIBLE);
                //设置歌手
                try {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    FileInputStream inputStream = new FileInputStream(new File(currentPath));
                    mediaMetadataRetriever.setDataSource(inputStream.getFD());
                    String artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    if (artist == null || artist.isEmpty()) {
                        authorView.setText(this.getString(AppResources.StringRes.non_Artist));
                    } else {
                        authorView.setText(artist);

                    }
                } catch (Exception ignored) {

                }
            }

        } else {
            // This branch needs both a list position and a current item, otherwise nothing is
            // shown.
            if (index == -1) {
                return;
            }

            DownloadTask task = currentItem;
            if (task == null) {
                return;
            }

            // Source 101 reads the visible download list. For audio, when the entry at
            // currentIndex is not the playing path, the index is searched again, and -1 becomes 0.
            if (fromType == 101) {
                if (!PlayerUtils.isValidTask(task)) {
                    task = DownloadManager.getInstance().getVisibleTask(currentIndex);
                }
                if (task != null) {
                    isVideo = PlayerUtils.checkVideoType(task.getPath(), isVideo, PlayerActivity.currentItem);
                }
                if (!isVideo) {
                    DownloadTask visibleTask = DownloadManager.getInstance().getVisibleTask(currentIndex);
                    if (null == visibleTask || (visibleTask.getPath().compareToIgnoreCase(PlayerActivity.currentPath) != 0)) {
                        String dstPath = PlayerActivity.currentPath;
                        currentIndex = DownloadManager.getInstance().indexOfVisibleTask(dstPath);
                        if(currentIndex == -1) {
                            currentIndex = 0;
                        }
                    }
                }

            } else {
                // Other sources check the media type first. Video falls back to search results and
                // audio to pending tasks. Both realign the index with indexOfSearchResult and fall
                // back to the current item.
                isVideo = PlayerUtils.checkVideoType(task.getPath(), isVideo, PlayerActivity.currentItem);
                if (isVideo) {
                    if (!PlayerUtils.isValidTask(task)) {
                        task = DownloadManager.getInstance().getSearchResult(currentIndex);
                    }
                    if (!PlayerActivity.currentPath.isEmpty() && task != null && (task.getPath().compareToIgnoreCase(PlayerActivity.currentPath) != 0)) {
                        task = PlayerActivity.currentItem;
                        String dstPath = PlayerActivity.currentPath;
                        currentIndex = DownloadManager.getInstance().indexOfSearchResult(dstPath);
                        if(currentIndex == -1) {
                            currentIndex = 0;
                        }
                    }
                } else {
                    if (!PlayerUtils.isValidTask(task)) {
                        task = DownloadManager.getInstance().getPendingTask(currentIndex);
                    }
                    if (!PlayerActivity.currentPath.isEmpty() && task != null && (task.getPath().compareToIgnoreCase(PlayerActivity.currentPath) != 0)) {
                        task = PlayerActivity.currentItem;
                        String dstPath = PlayerActivity.currentPath;
                        currentIndex = DownloadManager.getInstance().indexOfSearchResult(dstPath);
                        if(currentIndex == -1) {
                            currentIndex = 0;
                        }
                    }
                }
                if(task == null) {
                    task = PlayerActivity.currentItem;
                }
            }

            // The author line shows the task URL, or the non_Artist string when it is empty. Files
            // ending in ".qsv" get a display title instead of the raw file name.
            if (task != null) {
                TextView nameView = (TextView)this.findViewById(AppResources.IdRes.app_music_name);
                TextView authorView = (TextView)this.findViewById(AppResources.IdRes.app_music_author);
                nameView.setText(task.getFileName());
                String author = task.getUrl();
                if (author == null || author.isEmpty()) {
                    author = this.getString(AppResources.StringRes.non_Artist);
                }
                authorView.setText(author);
                TextView videoTitle = (TextView)this.findViewById(AppResources.IdRes.tv_title);
                if (task.getPath().toLowerCase().endsWith(".qsv")) {
                    videoTitle.setText(getDisplayTitle(task.getPath(), task));
                } else {
                    videoTitle.setText(task.getFileName());
                }
            }
        }
    }

    /**
     * Stores the speed and shows it with the double_speed suffix. It returns only the bare rate,
     * for example 1.25 returns "1.25X" while the labels show "1.25X" plus the suffix.
     */
    private String setPlaySpeed(float speed) {
        String curjump = getString(AppResources.StringRes.double_speed);
        playSpeed = speed;
        String rate = speed + "X";
        String speedText = rate + curjump;
        this.durationView.setText(speedText);
        this.speedLabel.setText(speedText);
        this.mTimeText.setText(speedText);
        return rate;
    }

    /**
     * Replaces the cached subtitle list with a copy of the engine's tracks for path. The list view
     * shows them, or the empty-list text when there are none.
     */
    private void loadSubtitleList(String path) {
        if(mediaPlayer != null) {
            List<PlayerTrackInfo> subtitles = new ArrayList<>(mediaPlayer.loadSubtitles(path));
            subtitleList = subtitles;
            if (localPlaylist != null) {
                if (subtitles.size() > 0) {
                    playlistView.setVisibility(View.VISIBLE);
                    emptyPlaylistText.setVisibility(View.GONE);
                    localPlaylist.setItems(subtitles);
                } else {
                    playlistView.setVisibility(View.GONE);
                    emptyPlaylistText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * First gives the engine the cached tracks, or has it rescan currentPath when the cache is
     * empty. Then it adds subtitlePath and reloads. The cache is updated only when the result is
     * non-empty and the adapter exists.
     */
    private void refreshSubtitleList(String subtitlePath) {
        if(mediaPlayer != null) {
            if (subtitleList != null && subtitleList.size() > 0) {
                mediaPlayer.setSubtitles(subtitleList);
            } else {
                mediaPlayer.refreshSubtitles(currentPath);
            }
            mediaPlayer.addSubtitle(subtitlePath);
            List<PlayerTrackInfo> subtitles = new ArrayList<>(mediaPlayer.getSubtitles());

            if (localPlaylist != null) {
                if (subtitles.size() > 0) {
                    playlistView.setVisibility(View.VISIBLE);
                    emptyPlaylistText.setVisibility(View.GONE);
                    localPlaylist.setItems(subtitles);
                    subtitleList = subtitles;
                } else {
                    playlistView.setVisibility(View.GONE);
                    emptyPlaylistText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Checks the text after the last dot, ignoring case, against ass, srt, ssa and idx. Example:
     * "movie.SRT" is true. A path with no dot is compared whole, because lastIndexOf returns -1
     * and substring(0) gives the full string.
     */
    private boolean isSubtitleFile(String path) {
        int index = path.lastIndexOf(".");
        String extension = path.substring(index + 1);
        if (extension != null) {
            extension = extension.toLowerCase();
        }
        if (extension.equals("ass") || extension.equals("srt") || extension.equals("ssa") || extension.equals("idx")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Passes the bound PlayerService to the PlayerManager singleton; a disconnect is only logged
     * and the registered service is left in place.
     */
    private class PlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder mService) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceConnected" + comp);
            PlayerService playerService = ((PlayerService.LocalBinder)mService).getService();
            PlayerManager.getInstance().setPlayerService(playerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected" + name);
        }
    }

    /**
     * A double tap toggles playback once an engine exists. onDown returns true so the detector
     * keeps receiving the gesture and can recognize the second tap.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Double Tap");
            if (mediaPlayer != null) {
                PlayerActivity.this.togglePlayback();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Only the "broad_cast_close_pip" action closes picture-in-picture; other actions are ignored.
     */
    private class ClosePipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ClosePIPReceiver onReceive");
            if("broad_cast_close_pip".equals(intent.getAction())) {
                PlayerActivity.this.exitPip();
            }
        }
    }
    /**
     * Percent is level * 100 / scale, for example level 45 and scale 50 give 90. Charging passes
     * true to the level drawer. Below 10 and otherwise the same call is made with false. A
     * low-battery broadcast shows the 10% drawable directly.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                int percent = level * 100 / scale;
                int plug = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                if (plug == BatteryManager.BATTERY_STATUS_CHARGING) {
                    PlayerViewUtils.setBatteryLevel(batteryView, percent, true);
                } else if (percent < 10) {
                    PlayerViewUtils.setBatteryLevel(batteryView, percent, false);
                } else {
                    PlayerViewUtils.setBatteryLevel(batteryView, percent, false);
                }
            } else if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                batteryView.setBackgroundResource(AppResources.AppDrawables.jz_battery_level_10);
            }
        }
    }
}
