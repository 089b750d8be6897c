/*
 * Hosts the local media player screen and DLNA casting. A single static PlaybackEngine and static
 * playback state (currentPath, currentIndex, currentItem, speed, cast flags) are shared by every
 * instance, and most methods null-check the engine before using it. startCast builds a playlist
 * and a CastVideo from fromType, then either opens the device picker or CastActivity; the picker's
 * callback pushes the video and then plays it through CastDispatcher. Screenshots and media-type
 * probing run on TaskExecutor threads, fill the path-keyed caches mediaInfoCache and cacheFlags,
 * and post their UI changes back with runOnUiThread. Inner receivers handle battery updates,
 * closing picture-in-picture, and phone calls during a long-press speed change.
 */
package com.iqiyi.amoeba.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.BatteryManager;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.i;

import com.iqiyi.amoeba.cast.CastActivity;
import com.iqiyi.amoeba.cast.device.DlnaDevicePopup;
import com.iqiyi.amoeba.cast.dlna.CastSession;
import com.iqiyi.amoeba.cast.dlna.CastVideo;
import com.iqiyi.amoeba.cast.dlna.DlnaInfoProvider;
import com.iqiyi.amoeba.cast.dlna2.CastDispatcher;
import com.iqiyi.amoeba.cast.dlna2.DlnaController;
import com.iqiyi.amoeba.cast.listener.ConnectionListener;
import com.iqiyi.amoeba.cast.listener.QimoActionBaseResult;
import com.iqiyi.amoeba.cast.service.CastService;
import com.iqiyi.amoeba.common.listener.ConfigDownloadListener;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.player.info.PlayerSpeedOption;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Static fields outlive any one activity instance, so state set by one instance (engine, path,
 * cast flags) is seen by the next.
 */
public class PlayerActivity extends PausableActivity implements SurfaceHolder.Callback, Animation.AnimationListener, ConfigDownloadListener, PlaybackCallback, PlayerCloseListener {
    private static final String LOG_TAG = "AMB_PLAY_AmoebaPlayer";
    public static i.c_2 notificationBuilder;
    private static final long CONTROL_HIDE_DELAY_SHOW = 5000L;
    private static final long CONTROL_HIDE_DELAY_HIDE = 1000L;
    /**
     * 45 * 1000 gives a buffering timeout of 45000 ms.
     */
    private static final int BUFFER_DELAY = 45 * 1000;
    /**
     * Request codes used with startActivityForResult to tell the share screen result apart from
     * the CastActivity result.
     */
    private static final int REQUEST_CODE_SHARE = 10086;
    private static final int REQUEST_CODE_CAST = 1044;

    private static final String PIP_TAG = "player_tag";
    private static final String BROAD_CASTPIP = "broad_cast_close_pip";

    public static String playerTag = PIP_TAG;
    public static Class<?> activityClass;
    /**
     * Released and set to null only in unloadLocalPlayer; every caller in this class checks it for
     * null first.
     */
    private static PlaybackEngine mediaPlayer;
    private static long controlsHideDelay = CONTROL_HIDE_DELAY_SHOW;
    private static long hideDelayMillis = CONTROL_HIDE_DELAY_HIDE;
    private static long bufferTimeout = BUFFER_DELAY;
    private static List<PlayerSpeedOption> timerOptions;
    /**
     * Empty string means nothing is loaded; applyDolbyMode and detectMediaType both test for it
     * before using the path.
     */
    private static String currentPath = "";
    private static String currentName = "";
    private static boolean isLocalSource;
    /**
     * -1 means no list position, which makes startCast pick no item for fromType 101.
     */
    private static int currentIndex = -1;
    private static DownloadTask currentItem;
    /**
     * Restored by resumeSpeedAfterCall when a call rings during a long-press speed change.
     */
    private static float playbackSpeed = 1.0f;
    private static int repeatEnd;
    /**
     * Set by connectAndCast and cleared in castToCurrentDevice; while true, startCast on the
     * already-cast file reopens the picker in switching mode instead of opening CastActivity.
     */
    private static boolean castSwitching;
    /**
     * When true, castToCurrentDevice keeps the playUrl set from currentPath instead of resolving
     * one from the file path.
     */
    private static boolean castFromNotice;
    /**
     * Holds the last return of openDolbyAudio and is what the dolby preference and toast report.
     */
    private static boolean autoPlayNext2;
    private Timer playerTimerTask;
    PlayerControl playerController;
    private ProgressBar bufferingBar;
    public View contentView;
    private ProgressBar loadingBar;
    private boolean isLandscape;
    private FrameLayout speedOverlay;
    private ViewGroup controlBarLeft;
    private Context appContext;
    private String filePath;
    private ImageView ivMoreButton;
    private ImageView mShareButton;
    private ImageView mScreenshotImage;
    private String fileName2;
    private ImageView ivLockIcon;
    private TextView hintView;
    private String mediaTitle;
    private DlnaDevicePopup castController;
    private boolean isPaused = false;
    private ImageView abIcon = null;
    private int castState = 0;
    private FrameLayout abPanelLayout = null;
    private boolean hintShown = false;
    private int fromType = -1;
    private ImageView lockButton3 = null;
    /**
     * True when the current media was detected as type 5 or as carrying video; drives the
     * visibility of ivLockIcon.
     */
    boolean controllerShown;
    StatsReporter statsReporter = null;
    private boolean isLongPressing = false;
    KakuPlayerMediaInfo kakuMediaInfo = null;
    /**
     * Both maps are keyed by media path and written from TaskExecutor threads in probeMediaInfo
     * and saveScreenshot.
     */
    private Map<String, KakuPlayerMediaInfo> mediaInfoCache;
    private Map<String, Boolean> cacheFlags;
    /**
     * Set before CastActivity or the share screen starts: true when playback was paused at that
     * moment and togglePlayPause was called, false otherwise.
     */
    private boolean keepPlaying = true;

    /**
     * Entry point for the cast button. It chooses the item and playlist by fromType, restarts
     * device discovery, and then either shows the picker, opens CastActivity or asks whether to
     * switch videos.
     */
    public void startCast(View v) {
        // Casting is refused with a toast until the user has agreed to privacy terms.
        if (!AppPreferences.getInstance().isPrivacyAgreed()) {
            ToastUtil.showToast(appContext, "请进入全部功能模式后再次点击！");
            return;
        }
        AlogLogger.info(LOG_TAG, "click startCast" + getDebugState());
        CastVideo video = new CastVideo();
        DownloadTask item = null;
        // For fromType 104 and 105 the current path is cast directly as the play URL; every other
        // source casts a stored item and resolves its URL later.
        if (fromType != 104 && fromType != 105) {
            castFromNotice = false;
            // The playlist keeps only visible tasks whose names map to file type 4; null tasks and
            // null names are skipped.
            if (fromType == 101) {
                List<DownloadTask> castVideos = new ArrayList<>();
                List<DownloadTask> allVisible = DownloadManager.getInstance().visibleTasks;
                for (DownloadTask task : allVisible) {
                    if (task != null) {
                        String name = task.getName();
                        if (name != null && MediaFileUtils.getFileType(name) == 4) {
                            castVideos.add(task);
                        }
                    }
                }
                CastSession.getInstance().setPlaylist(castVideos);
                // With currentIndex -1 the item is null, so nothing is cast and only the stats
                // report at the end runs.
                item = currentIndex != -1 ? DownloadManager.getInstance().getVisibleTask(currentIndex) : null;
            } else if (fromType == 100) {
                CastSession.getInstance().setPlaylist(DownloadManager.getInstance().getSearchResults());
                item = DownloadManager.getInstance().getSearchResult(currentIndex);
            } else if (fromType == 102 || fromType == 103) {
                item = currentItem;
            } else {
                // Sources not listed above cast currentItem only when the intent was marked as
                // coming from a notice.
                item = getIntent().getBooleanExtra("intentFromNotice", false) ? currentItem : null;
            }
        } else {
            video.playUrl = currentPath;
            item = currentItem;
            castFromNotice = true;
        }
        // Old devices are cleared and discovery restarted before any picker opens, so the list is
        // built fresh.
        DlnaInfoProvider.getInstance().clearDevices();
        DlnaController.getInstance().start2();
        if (item != null) {
            video.filePath = item.getPath();
            video.fileName = item.getFileName();
            String duration = item.getDurationText();
            if (duration != null) {
                // Duration text is read as a whole number; when it is absent, video.duration keeps
                // its default.
                video.duration = Integer.parseInt(duration);
            }
            ConnectionListener connectionListener = connected -> PlayerActivity.this.castToCurrentDevice(connected);
            // With no cast service running, the video and index go into the session and the picker
            // opens in non-switching mode; the screen lock is released so the popup can be used.
            if (!CastService.isRunning()) {
                CastSession.getInstance().setDevice(video, currentIndex);
                castController.showDevicePopup(v, isLandscape, connectionListener, false);
                setScreenLocked(false);
            } else {
                if (CastSession.getInstance().getDevice() != null) {
                    if (item.getPath() != null) {
                        // check current playing video
                        if (item.getPath().equals(CastSession.getInstance().getDevice().filePath)) {
                            if (castSwitching) {
                                castController.showDevicePopup(v, isLandscape, connectionListener, true);
                            } else {
                                startActivityForResult(new Intent(this, CastActivity.class), REQUEST_CODE_CAST);
                                if (isPaused) {
                                    togglePlayPause();
                                    keepPlaying = true;
                                } else {
                                    keepPlaying = false;
                                }
                            }
                        } else {
                            // A different file is being cast, so the user confirms first; the
                            // positive button goes through connectAndCast, which sets
                            // castSwitching.
                            new AmobaDialog()
                                    .setTitle(getString(AppResource.StringRes.query_change_video))
                                    .setMessage(getString(AppResource.StringRes.switch_video_tips))
                                    .setPositiveButton(getString(AppResource.StringRes.ensure), () -> connectAndCast(video, v, connectionListener))
                                    .setNegativeButton(getString(AppResource.StringRes.cancel), null)
                                    .show(p(), "SwithCastDialog");
                        }
                    }
                } else {
                    CastSession.getInstance().setDevice(video, currentIndex);
                    castController.showDevicePopup(v, isLandscape, connectionListener, false);
                    setScreenLocked(false);
                }
            }
        }
        // Reported on every click that passes the privacy check, using time 0 when no engine
        // exists.
        statsReporter.reportUserAction(TrackingKeys.screening, (mediaPlayer != null) ? mediaPlayer.getTime() : 0);
    }

    /**
     * Connection callback from the device picker. It fills in the play URL, pushes the session
     * video, opens CastActivity and records keepPlaying. Nothing happens when the session holds no
     * video.
     */
    private void castToCurrentDevice(boolean connected) {
        castSwitching = false;
        CastVideo device = CastSession.getInstance().getDevice();
        if (device != null) {
            if (!castFromNotice && device.filePath != null) {
                device.playUrl = DlnaController.getInstance().resolveUri(device.filePath);
            }
            // The push is asynchronous; its result goes to onCastPushResult, which starts remote
            // playback only on success.
            CastDispatcher.getInstance().pushVideo(device, result -> onCastPushResult(device, result), FileUtils3.getFileExtension(device.filePath));
            Intent intent = new Intent(appContext, CastActivity.class);
            ((PlayerActivity) appContext).startActivityForResult(intent, REQUEST_CODE_CAST);
            if (isPaused) {
                togglePlayPause();
                keepPlaying = true;
            } else {
                keepPlaying = false;
            }
        }
    }

    /**
     * Chains push and play: a successful push issues play, and a failed push posts a cast QoS
     * record with the file extension.
     */
    private static void onCastPushResult(CastVideo video, QimoActionBaseResult result) {
        if (result == QimoActionBaseResult.SUCCESS) {
            CastDispatcher.getInstance().play(result1 -> onCastPlayResult(result1));
            AlogLogger.info(LOG_TAG, "Cast success");
        } else {
            AlogLogger.error(LOG_TAG, "castPushVideo Failed");
            QosReporter.postCastQos(FileUtils3.getFileExtension(video.filePath), true);
        }
    }

    private static void onCastPlayResult(QimoActionBaseResult result1) {
        if (result1 == QimoActionBaseResult.SUCCESS) {
            AlogLogger.info(LOG_TAG, "castPlay success");
        } else {
            AlogLogger.error(LOG_TAG, "castPlay Failed");
        }

    }

    /**
     * Called from the switch-video dialog; it stores the new video, marks switching so the picker
     * opens in switching mode, and unlocks the screen.
     */
    private void connectAndCast(CastVideo video, View v, ConnectionListener connectionListener) {
        castSwitching = true;
        CastSession.getInstance().setDevice(video, currentIndex);
        castController.showDevicePopup(v, isLandscape, connectionListener, castSwitching);
        setScreenLocked(false);
    }

    /**
     * Reopens the current path with dolby audio on or off at the current position. Track indexes
     * are saved before switching on. With no engine or an empty path, autoPlayNext2 keeps its old
     * value, so the toast and the preference show the previous state.
     */
    private void applyDolbyMode(boolean dolby, boolean showHint) {
        if (mediaPlayer != null && !TextUtils.isEmpty(currentPath)) {
            if (dolby) {
                mediaPlayer.saveTrackIndexes();
            }
            autoPlayNext2 = mediaPlayer.openDolbyAudio(currentPath, dolby, mediaPlayer.getTime());
        }
        if (showHint) {
            if (autoPlayNext2) {
                PlayerUtils.showToast(appContext.getString(AppResource.StringRes.open_dollby));
            } else {
                PlayerUtils.showToast(appContext.getString(AppResource.StringRes.close_dollby));
            }
            // The preference is written only when a hint is shown, so silent calls leave the
            // stored setting untouched.
            SharedPreferences sp = getSharedPreferences("player", 0);
            sp.edit().putBoolean("dolby", autoPlayNext2).apply();
        }
        statsReporter.reportUserAction(TrackingKeys.menuDolby, mediaPlayer != null ? mediaPlayer.getTime() : 0);
    }

    /**
     * Registers a call-state listener whose ringing callback undoes a long-press speed change. Any
     * exception during registration is ignored, so the screen still works without call monitoring.
     */
    private void initPhoneStateListener() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                PhoneCallListener pcl = new PhoneCallListener();
                pcl.setRingingListener(() -> PlayerActivity.this.resumeSpeedAfterCall());
                tm.listen(pcl, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only acts during a long press: the speed goes back to playbackSpeed and the speed overlay is
     * hidden. isLongPressing is cleared only when an engine exists.
     */
    private void resumeSpeedAfterCall() {
        if (isLongPressing) {
            if (mediaPlayer != null) {
                AlogLogger.info(LOG_TAG, "handleTelephone, SetSpeed: " + playbackSpeed + getDebugState());
                mediaPlayer.setSpeed(playbackSpeed);
                isLongPressing = false;
            }
            if (speedOverlay != null && speedOverlay.getVisibility() == View.VISIBLE) {
                speedOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops playback but keeps the engine; unloadLocalPlayer is the step that releases it and
     * drops the static reference.
     */
    private void stopLocalPlayer() {
        AlogLogger.warn(LOG_TAG, "stopLocalPlayer: enter");
        if (mediaPlayer != null) {
            mediaPlayer.stop(false);
        }
        AlogLogger.warn(LOG_TAG, "stopLocalPlayer: leave");
    }

    /**
     * onDown returns true because GestureDetector only goes on to report double taps when the down
     * event is consumed.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            AlogLogger.info(LOG_TAG, "Double Tap");
            if (mediaPlayer != null) {
                togglePlayback();
            }
            return true;
        }
    }

    private void unloadLocalPlayer() {
        // The logged flag is true when no engine was loaded.
        AlogLogger.warn(LOG_TAG, "unloadLocalPlayer: enter, localPlay: " + (mediaPlayer == null));
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        AlogLogger.warn(LOG_TAG, "unloadLocalPlayer: leave");
    }

    /**
     * Starts a screenshot chain: snapshot on a worker thread, then the listener callback, then
     * saving on another worker, then the preview on the UI thread.
     */
    public void takeScreenshot() {
        TaskExecutor.execute(this::captureKakuScreenshot);
    }

    private long screenshotStartTime;

    private void captureKakuScreenshot() {
        if (mediaPlayer != null) {
            // The listener is installed once per engine instance and reused for later snapshots.
            if (mediaPlayer.screenshotListener == null) {
                mediaPlayer.setScreenshotListener((Bitmap bm, int imageWidth, int imageHeight) -> onScreenshotCaptured(bm, imageWidth, imageHeight));
            }
            // The start time is taken here and reset in onScreenshotCaptured, so the two logs
            // measure snapshot time and processing time separately.
            screenshotStartTime = System.currentTimeMillis();
            mediaPlayer.snapShot();
        }
    }

    private void onScreenshotCaptured(Bitmap bm, int imageWidth, int imageHeight) {
        AlogLogger.info(LOG_TAG, "Kaku Screenshot use time: " + (System.currentTimeMillis() - screenshotStartTime));
        screenshotStartTime = System.currentTimeMillis();
        // A null bitmap ends the chain with no preview and no message.
        if (null == bm) return;
        TaskExecutor.execute(() -> saveScreenshot(imageWidth, imageHeight, bm));
    }

    /**
     * Uses cached media info for the rotation angle, fetching and caching it on a miss; if it
     * cannot be read, a failure toast is posted and nothing is saved.
     */
    private void saveScreenshot(int imageWidth, int imageHeight, Bitmap bm) {
        KakuPlayerMediaInfo info = mediaInfoCache.get(currentPath);
        if (info == null) {
            info = PlayerUtils.getMediaInfo(currentPath);
            if (info == null) {
                AlogLogger.error(LOG_TAG, "takeScreenShot: failed to take screenshot for " + currentPath);
                runOnUiThread(this::showScreenshotFailedToast);
                return;
            }
            mediaInfoCache.put(currentPath, info);
        }
        // The file name carries the current time to the second.
        fileName2 = "Screenshot_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        filePath = FileCategory.WLAN_PLAY_DIR + File.separator + fileName2;
        ViewGroup.LayoutParams params = mScreenshotImage.getLayoutParams();
        Bitmap scaledBitmap;
        // Only the preview is rotated and its width and height swapped; the saved file is built
        // from the original bitmap plus the angle.
        if (info.angle > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(info.angle);
            scaledBitmap = Bitmap.createBitmap(bm, 0, 0, imageWidth, imageHeight, matrix, true);
            int temp = imageWidth;
            imageWidth = imageHeight;
            imageHeight = temp;
        } else {
            scaledBitmap = bm;
        }
        // Portrait images get a 135dp width; landscape images get a 128dp height, limited to 9/20
        // of the screen width when wider than half. Example: 1920x1080 with 128dp = 384px gives
        // width 682; on a 1080px-wide screen that exceeds 540, so width becomes 486 and height
        // 486*1080/1920 = 273.
        if (imageWidth < imageHeight) {
            params.width = ScreenUtil.dipToPx(this.getApplicationContext(), 135);
            params.height = params.width * imageHeight / imageWidth;
        } else {
            params.height = ScreenUtil.dipToPx(this.getApplicationContext(), 128);
            params.width = params.height * imageWidth / imageHeight;
            if (params.width > ScreenUtil.getScreenWidth(this.getApplicationContext()) / 2) {
                params.width = ScreenUtil.getScreenWidth(this.getApplicationContext()) * 9 / 20;
                params.height = params.width * imageHeight / imageWidth;
            }
        }
        // The preview is posted before the file is written, so it appears without waiting for the
        // save.
        runOnUiThread(() -> showScreenshotPreview(params, scaledBitmap));
        // Create a file to save the image
        PlaybackEngine.saveBitmap(this.getApplicationContext(), bm, info.angle, fileName2);
        statsReporter.reportUserAction(TrackingKeys.screenshot, (mediaPlayer != null) ? mediaPlayer.getTime() : 0);
    }

    private void showScreenshotFailedToast() {
        Toast.makeText(this, this.getString(AppResource.StringRes.tip_failed_screenshot), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the preview, hides it after 5000 ms, and toasts the saved path.
     */
    private void showScreenshotPreview(ViewGroup.LayoutParams params, Bitmap scaledBitmap) {
        AlogLogger.info(LOG_TAG, "App do with Screenshot  use time: " + (System.currentTimeMillis() - screenshotStartTime));
        mScreenshotImage.setLayoutParams(params);
        mScreenshotImage.setImageBitmap(scaledBitmap);
        contentView.setVisibility(View.VISIBLE);
        contentView.postDelayed(this::hideScreenshotPreview, 5000);
        Toast.makeText(this, this.getString(AppResource.StringRes.tip_save_gallery) + filePath, Toast.LENGTH_LONG).show();
    }

    private void hideScreenshotPreview() {
        contentView.setVisibility(View.GONE);
    }

    /**
     * Hides the preview, records keepPlaying, and opens activityClass with from=103 and the
     * screenshot's path and name. activityClass must be set before this runs.
     */
    private void shareScreenshot() {
        contentView.setVisibility(View.GONE);
        if (isPaused) {
            keepPlaying = true;
            togglePlayPause();
        } else {
            keepPlaying = false;
        }
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("from", 103);
        intent.putExtra("file_path", filePath);
        intent.putExtra("file_name", fileName2);
        intent.putExtra("checkboxVisuable", false);
        startActivityForResult(intent, REQUEST_CODE_SHARE);
        statsReporter.reportUserAction(TrackingKeys.screenshotDjyl, (mediaPlayer != null) ? mediaPlayer.getTime() : 0);
    }

    /**
     * A local file that exists is classified by its path, or by the item's file name when one is
     * known; type 5 counts as shown. Other paths use the cached flag or start a background probe.
     */
    private void detectMediaType(int showLeftBadge, boolean showRightPanel) {
        if (!TextUtils.isEmpty(currentPath) && new File(currentPath).exists()) {
            int fileType = MediaFileUtils.getMediaType(currentPath);
            if (currentItem != null && currentItem.getFileName() != null) {
                fileType = MediaFileUtils.getMediaType(currentItem.getFileName());
            }
            controllerShown = (fileType == 5);
            setLeftBadgeVisibility(showLeftBadge, controllerShown, showRightPanel);
        } else {
            // cacheFlags only ever stores true, so paths without video are probed again on every
            // call.
            Boolean result = cacheFlags.get(currentPath);
            if (result == null) {
                TaskExecutor.execute(() -> probeMediaInfo(showLeftBadge, showRightPanel));
            } else {
                controllerShown = cacheFlags.get(currentPath);
                setLeftBadgeVisibility(showLeftBadge, controllerShown, showRightPanel);
            }
        }
    }

    /**
     * Runs on a worker thread. It first trusts the playing stream (type 2), then falls back to
     * reading media info; only a positive result is cached, and the UI update is posted to the
     * main thread.
     */
    private void probeMediaInfo(int showLeftBadge, boolean showRightPanel) {
        controllerShown = mediaPlayer != null && mediaPlayer.getCurrentStreamInfo() != null && mediaPlayer.getCurrentStreamInfo().type == 2;
        if (controllerShown) {
            cacheFlags.put(currentPath, true);
        } else {
            KakuPlayerMediaInfo info = PlayerUtils.getMediaInfo(currentPath);
            if (info != null && info.has_video) {
                mediaInfoCache.put(currentPath, info);
                cacheFlags.put(currentPath, true);
                controllerShown = true;
            }
        }
        runOnUiThread(() -> updateMediaTypeUi(showLeftBadge, showRightPanel));
    }

    private void updateMediaTypeUi(int showLeftBadge, boolean showRightPanel) {
        setLeftBadgeVisibility(showLeftBadge, controllerShown, showRightPanel);
    }

    /**
     * Mode -1 only hides and mode 1 only shows, each when the media is shown; mode 0 shows the
     * icon only when both flags are true; any other mode changes nothing.
     */
    private void setLeftBadgeVisibility(int showLeftBadge, boolean controllerShown, boolean showRightPanel) {
        switch (showLeftBadge) {
            case -1:
                if (controllerShown) {
                    ivLockIcon.setVisibility(View.GONE);
                }
                break;
            case 0:
                ivLockIcon.setVisibility(!controllerShown || !showRightPanel ? View.GONE : View.VISIBLE);
                break;
            case 1:
                if (controllerShown) {
                    ivLockIcon.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Local paths outside the amoeba/.cache/ folder never get a share button; online or cached
     * paths show it only when requested and enabled in the remote config. Any exception is printed
     * and leaves the button unchanged.
     */
    private void setTopBadgeVisibility(boolean showShareButton) {
        try {
            if (currentPath != null && !PlayerUtils.isOnlineUrl(currentPath) && !currentPath.contains("amoeba/.cache/")) {
                mShareButton.setVisibility(View.GONE);
            } else {
                mShareButton.setVisibility(showShareButton && ConfigUtil.isOnlinePlayShareOpen() ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The more button is visible only when requested, the note feature is on and bubbles are
     * allowed; the guide hint follows its visibility, and bubbles are refreshed either way.
     */
    private void setRightPanelVisibility(boolean showMoreButton) {
        ivMoreButton.setVisibility(showMoreButton ? View.VISIBLE : View.GONE);
        if (!AppPreferences.getInstance().isPlayerNoteOpen() || !shouldShowBubbles()) {
            ivMoreButton.setVisibility(View.GONE);
        }
        if (ivMoreButton.getVisibility() == View.VISIBLE) {
            showHintIfAllowed();
        } else {
            hintView.setVisibility(View.GONE);
        }
        refreshNoteBubbles();
    }

    /**
     * The hint is skipped while lockButton3 is visible and is only scheduled while the guide flag
     * is still set.
     */
    private void showHintIfAllowed() {
        if (lockButton3.getVisibility() == View.VISIBLE) return;
        boolean firstTime = AppPreferences.getInstance().isPlayerNoteGuide();
        if (firstTime) {
            hintView.postDelayed(this::showHintThenSchedule, 1000);
        }
    }

    /**
     * Rechecked after the 1000 ms delay because the lock or more button may have changed; the hint
     * stays 4000 ms.
     */
    private void showHintThenSchedule() {
        if (lockButton3.getVisibility() == View.VISIBLE || ivMoreButton.getVisibility() != View.VISIBLE) {
            return;
        }
        hintView.setVisibility(View.VISIBLE);
        hintView.postDelayed(this::onHintTimeout, 4000);
    }

    private void onHintTimeout() {
        hideHint();
    }

    /**
     * Clearing the guide flag makes the hint appear only once.
     */
    private void hideHint() {
        hintView.setVisibility(View.GONE);
        AppPreferences.getInstance().setPlayerNoteGuide(false);
    }

    /**
     * Battery percent is level*100/scale, for example 45 of 100 gives 45; the charging state is
     * passed along, and a low-battery broadcast sets the level-10 drawable.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                int percent = level * 100 / scale;

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    PlayerViewUtils.updateBattery(batteryView, percent, true);
                } else if (percent < 10) {
                    PlayerViewUtils.updateBattery(batteryView, percent, false);
                } else {
                    PlayerViewUtils.updateBattery(batteryView, percent, false);
                }
            } else if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                batteryView.setBackgroundResource(AppResource.AppDrawables.jz_battery_level_10);
            }
        }
    }

    /**
     * Hands the bound PlayerService to PlayerManager; a disconnect is only logged, and the manager
     * keeps its reference.
     */
    private class PlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AlogLogger.info(LOG_TAG, "onServiceConnected" + className);
            PlayerService manager = ((PlayerService.LocalBinder) service).getService();
            PlayerManager.getInstance().setPlayerService(manager);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            AlogLogger.info(LOG_TAG, "onServiceDisconnected" + className);
        }
    }

    /**
     * Leaves picture-in-picture when BROAD_CASTPIP arrives; other actions are ignored.
     */
    private class ClosePipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlogLogger.info(LOG_TAG, "ClosePIPReceiver onReceive");
            if (BROAD_CASTPIP.equals(intent.getAction())) {
                exitPip();
            }
        }
    }
}
