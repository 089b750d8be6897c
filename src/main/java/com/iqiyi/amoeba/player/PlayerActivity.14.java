package com.iqiyi.amoeba.player;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.i;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.listener.ConfigDownloadListener;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.orientation.OrientationHelper;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.tools.BulletCommentHelper;
import com.iqiyi.amoeba.player.util.PathUtil;
import com.iqiyi.amoeba.player.util.PlayLauncher;
import com.iqiyi.amoeba.player.util.PlayerToastUtils;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.iqiyi.amoeba.player.util.TimeFormatter;
import com.dorbenia.player.kakuplayer.KakuPlayerStreamInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

public class PlayerActivity extends PausableActivity implements
        SurfaceHolder.Callback, Animation.AnimationListener, ConfigDownloadListener,
        PlaybackCallback, PlayerCloseListener {
    // ==================== Static Fields ====================

    /** Player instance */
    private static PlaybackEngine mediaPlayer;
    private static PlayInfo playInfo;
    private static int playState;

    private static long controlsHideDelay = 5000L;

    private static String currentPath = "";
    private static int savedPosition;

    private static DownloadTask currentItem;
    private static boolean isInitialized;
    private static boolean fromSwitch;

    private static long lastPosition;
    private static long lastDuration;
    private static boolean isRegistered;
    private static boolean useAltLogo;
    private static boolean isBackgroundPlaying;
    private static androidx.appcompat.app.c_2 activityContext;

    private static String abLabelA;
    private static String abLabelB;

    private static boolean autoStart = true;
    private static boolean pausedAfterCast;
    private static boolean needsRefresh;
    private static boolean playInBackground;

    public static i.c_2 notificationBuilder;
    public static int activeInstanceId;

    // ==================== Instance Fields ====================

    private ImageView audioCover;
    private Timer hideTimer;
    private boolean isLandscape;
    private LinearLayout controlBar;
    private ViewGroup controlBarLeft, bottomControlsGroup;
    private LinearLayout bottomBar;
    private ListView playlistView;
    private Handler uiHandler;
    private String currentSource;
    private TextView durationView, controlBarDuration;
    private ImageView coverImage;
    private LinearLayout controlPanel;
    private boolean gestureActive;
    private PictureInPictureParams.Builder pipParamsBuilder;
    private String abKeyA;
    private String abKeyB;
    private ArrayList<RemoteAction> pipActions;
    public TextView titleView;

    private SurfaceView surfaceView = null;
    private boolean hasVideo = false;
    private boolean isPaused = false;
    private boolean audioPanelHidden = false;
    private boolean touchLocked = false;
    private boolean isLocked = false;

    private int castState = 0;

    private boolean isVideo = true;

    private TextView loadingText = null;

    private boolean canRetry = true;

    private ImageView lockButton3 = null;
    private boolean bottomLockShown = false;
    private ImageView logoView = null;
    private ImageView altLogoView = null;

    StatsReporter statsReporter = null;
    private boolean forcedLandscape = false;
    private String fileProtocol = "";
    private OrientationHelper orientationHelper = null;
    private boolean keepPlaying = true;
    private Runnable hideControlsRunnable;
    PlayerControl playerController;

    // ==================== Battery Receiver ====================

    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int rawlevel = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                int level = rawlevel * 100 / scale;
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
                if (isCharging)
                    BatteryIndicator.setBatteryLevel(batteryView, level, true);
                else if (level < 10)
                    BatteryIndicator.setBatteryLevel(batteryView, level, false);
                else {
                    BatteryIndicator.setBatteryLevel(batteryView, level, false);
                }
            } else if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction()))
                batteryView.setBackgroundResource(R.drawable.jz_battery_level_10);
        }
    }

    // ==================== Service Connection ====================

    private class PlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceConnected" + name);
            PlayerService localService = ((PlayerService.LocalBinder) service)
                    .getService();
            PlayerManager.getInstance().setPlayerService(localService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected" + name);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Double Tap");
            if (mediaPlayer != null) {
                togglePlayback();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    private class ClosePipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ClosePIPReceiver onReceive");
            if ("broad_cast_close_pip".equals(intent.getAction()))
                exitPip();
        }
    }

    private void updateLogo() {
        if (!shouldShowLogo()) {
            logoView.setVisibility(View.GONE);
            altLogoView.setVisibility(View.GONE);
            return;
        }
        if (mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0) {
            hasVideo = false;
            if (useAltLogo) {
                altLogoView.setVisibility(View.VISIBLE);
                logoView.setVisibility(View.GONE);
            } else {
                altLogoView.setVisibility(View.GONE);
                logoView.setVisibility(View.VISIBLE);
                AlogLogger.info("AMB_PLAY_AmoebaPlayer",
                        "--updateLogo, holder width & height: " + surfaceView.getHolder().getSurfaceFrame().width()
                                + ", " + surfaceView.getHolder().getSurfaceFrame().height());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // Keep the logo at the top-right corner of the displayed video, not of the surface
                if (mediaPlayer.getVideoWidth() * 1.0F / mediaPlayer.getVideoHeight()
                        > surfaceView.getHolder().getSurfaceFrame().width() * 1.0F
                        / surfaceView.getHolder().getSurfaceFrame().height()) {
                    int videoHeight = (int) (surfaceView.getHolder().getSurfaceFrame().width() * 1.0F
                            * mediaPlayer.getVideoHeight() / mediaPlayer.getVideoWidth());
                    params.setMargins(0, (surfaceView.getHolder().getSurfaceFrame().height() - videoHeight) / 2, 0, 0);
                    logoView.setLayoutParams(params);
                } else {
                    int videoWidth = (int) (surfaceView.getHolder().getSurfaceFrame().height() * 1.0F
                            * mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight());
                    params.setMargins(0, 0, (surfaceView.getHolder().getSurfaceFrame().width() - videoWidth) / 2, 0);
                    logoView.setLayoutParams(params);
                }
                AlogLogger.info("AMB_PLAY_AmoebaPlayer",
                        "--layoutParams margins top & right: " + params.topMargin + ", " + params.rightMargin);
            }
            return;
        }
        logoView.setVisibility(View.GONE);
        altLogoView.setVisibility(View.GONE);
        hasVideo = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "--surfaceDestroyed--" + describeState());
        if (mediaPlayer != null) {
            int position = mediaPlayer.getTime();
            if (position > 0) {
                savedPosition = position;
            }
            if (mediaPlayer.getStateInfo() != null) {
                playState = mediaPlayer.getStateInfo().state;
            }
            if (!playInBackground) {
                if (canRetry) {
                    stopPlayback();
                }
                isBackgroundPlaying = false;
            } else {
                boolean paused = isPaused;
                isVideo = PlayerUtils.resolveIsVideo(currentPath, isVideo, currentItem);
                if (paused) {
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "surfaceDestroyed startVideo");
                    if (isVideo) {
                        startVideo(currentPath, 0);
                        isBackgroundPlaying = true;
                    } else {
                        startVideo(currentPath, 1);
                        isBackgroundPlaying = true;
                    }
                }
                if (!paused) {
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                        isPaused = false;
                        updatePlayButton(isPaused);
                        updatePipPlayAction(isPaused);
                    }
                }
            }
        }
        fromSwitch = false;
    }

    private void startVideoFromScreen() {
        AlogLogger
                .info("AMB_PLAY_AmoebaPlayer", "StartVideoFromScreen startVideo");
        if (isVideo)
            startVideo(currentPath, 0);
        else
            startVideo(currentPath, 1);
        needsRefresh = false;
        lockButton3.setVisibility(View.GONE);
    }

    private String resolveMediaType(String playPath) {
        if (!TextUtils.isEmpty(playPath) && playPath.endsWith(".ambtemp")) {
            playPath = playPath.replace(".ambtemp", "");
        }
        String tag = "";
        if (playPath != null) {
            if (PlayLauncher.isNetworkUrl(playPath)) {
                tag = isVideo ? "video" : "audio";
            } else {
                if (playPath.endsWith(".amoeba_encrypt") && currentItem != null)
                    playPath = currentItem.getFileName();
                tag = FileCategory.getCategoryByExtension(playPath);
            }
        }
        currentSource = tag;
        return tag;
    }

    private boolean isPointInsidePanels(int viewX, int viewY) {
        final int[] lTL = {0, 0};
        controlBar.getLocationOnScreen(lTL);
        final int x = lTL[0], y = lTL[1];
        final int right = x + controlBar.getWidth();
        final int bottom = y + controlBar.getHeight();
        if (viewX >= x && viewX <= right) {
            if (viewY >= y && viewY <= bottom)
                return true;
        }
        if (isLandscape) {
            bottomControlsGroup.getLocationOnScreen(lTL);
            final int xLocal = lTL[0];
            final int yLocal = lTL[1];
            final int rightLocal = xLocal + bottomControlsGroup.getWidth();
            final int bottomLocal = yLocal + bottomControlsGroup.getHeight();
            if (viewX >= xLocal && viewX <= rightLocal) {
                if (viewY < yLocal || viewY > bottomLocal)
                    return false;
            } else
                return false;
        } else {
            controlBarLeft.getLocationOnScreen(lTL);
            final int xLeft = lTL[0];
            final int yTop = lTL[1];
            final int rightLeft = xLeft + controlBarLeft.getWidth();
            final int bottomLeft = yTop + controlBarLeft.getHeight();
            if (viewX >= xLeft && viewX <= rightLeft) {
                if (viewY < yTop || viewY > bottomLeft)
                    return false;
            } else
                return false;
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        isVideo = PlayerUtils.resolveIsVideo(currentPath, isVideo, currentItem);
        setRightPanelVisibility(!isLocked);
        if (orientationHelper != null)
            orientationHelper.reset();
        if (PlayerUtils.needsIntentMediaType(currentPath) && getIntent() != null) {
            isVideo = getIntent().getBooleanExtra("is_video", true);
        }
        if (isInitialized) {
            isInitialized = false;
            layoutAbPanel();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!isLocked)
                    isLandscape = false;
                setFullscreen(true);

                controlBar.setVisibility(View.VISIBLE);
                controlBarLeft.setVisibility(View.VISIBLE);
                bottomControlsGroup.setVisibility(View.INVISIBLE);
            } else {
                if (!isLocked)
                    isLandscape = true;
                setFullscreen(false);
                controlBar.setVisibility(View.VISIBLE);
                controlBarLeft.setVisibility(View.INVISIBLE);
                bottomControlsGroup.setVisibility(View.VISIBLE);
            }
            super.onConfigurationChanged(newConfig);
        } else {
            final PlaybackEngine mediaPlayer = PlayerActivity.mediaPlayer;
            if (mediaPlayer != null && !forcedLandscape) {
                if (playInfo != null) {
                    savedPosition = playInfo.getPos();
                } else {
                    final int pos = mediaPlayer.getTime();
                    if (pos > 0)
                        savedPosition = pos;
                }
            }
            if (checkPipMode()) {
                updateControllerVisibility(false, false);
                if (!isVideo) {
                    if (canRetry) {
                        audioCover.setVisibility(View.VISIBLE);
                    } else {
                        audioCover.setVisibility(View.GONE);
                    }
                }
                newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
                super.onConfigurationChanged(newConfig);
                return;
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!isLocked)
                    isLandscape = false;
                setFullscreen(true);
                controlBar.setVisibility(View.VISIBLE);
                controlBarLeft.setVisibility(View.VISIBLE);
                bottomControlsGroup.setVisibility(View.INVISIBLE);
                reportFullscreenChange(false);

                if (BulletCommentHelper.isEnabled(getApplicationContext())) {
                    findViewById(R.id.tv_play_speed_bull).setVisibility(View.VISIBLE);
                    BulletCommentHelper.onPortrait(activityContext);
                } else
                    findViewById(R.id.tv_play_speed_bull).setVisibility(View.GONE);
            } else {
                if (!isLocked)
                    isLandscape = true;
                setFullscreen(false);
                controlBar.setVisibility(View.VISIBLE);
                controlBarLeft.setVisibility(View.INVISIBLE);
                bottomControlsGroup.setVisibility(View.VISIBLE);
                setRightPanelVisibility(true);
                reportFullscreenChange(true);
                if (BulletCommentHelper.isEnabled(getApplicationContext()))
                    BulletCommentHelper.onLandscape(activityContext);
            }
            if (lockButton3.getVisibility() == View.VISIBLE && bottomLockShown) {
                bottomLockShown = false;
                lockButton3.setVisibility(View.GONE);
                isPaused = false;
                togglePlayback();
            }
            PlayerToastUtils.cancelToast(this);
            uiHandler.removeCallbacks(hideControlsRunnable);
            uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
            super.onConfigurationChanged(newConfig);
        }
        titleView.setText(TimeFormatter.formatCurrentTime(activityContext));

        fromSwitch = true;
        if (isRegistered) {
            fromSwitch = false;
            autoStart = true;
            isRegistered = false;
        } else
            layoutAbPanel();
    }

    private void reportPlayInfo() {
        if (mediaPlayer == null)
            return;
        KakuPlayerStreamInfo streamInfo = mediaPlayer.getCurrentStreamInfo();
        PlayInfo info = new PlayInfo();
        info.path = currentPath;
        info.isVideo = isVideo;
        info.duration = mediaPlayer.getDuration();
        info.pos = mediaPlayer.getTime() / 1000;
        if (null != streamInfo) {
            info.height = streamInfo.height;
            info.width = streamInfo.width;
        }
        statsReporter.setPlayerVersion(mediaPlayer.getVersion());
        statsReporter.setReferer(
                currentItem != null ? currentItem.getFileName() : FileUtils3.getFileExtension(currentPath),
                fileProtocol);
        statsReporter.setPlayInfo(info);
    }

    private void saveWatchProgress(String report, int pos) {
        if (mediaPlayer == null)
            return;
        long newStart = lastPosition + (System.currentTimeMillis() - lastDuration) / 1000;
        lastPosition = newStart;
        statsReporter.reportEndPlay(newStart * 1000, pos, report);
        AppPreferences.getInstance().addPlayTotalTime(newStart);
        lastPosition = 0;
    }

    private void commitProgress(String report, int pos) {
        if (mediaPlayer == null)
            return;
        statsReporter.reportEndPlay(lastPosition * 1000, pos, report);
        AppPreferences.getInstance().addPlayTotalTime(lastPosition);
        lastPosition = 0;
    }

    private void reportFullscreenChange(boolean isFullScreen) {
        if (mediaPlayer == null)
            return;

        if (isFullScreen) {
            statsReporter.reportUserAction(TrackingKeys.fullscreen,
                    mediaPlayer.getTime());
        } else {
            statsReporter.reportUserAction(TrackingKeys.exitfull,
                    mediaPlayer.getTime());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final boolean noK = Build.VERSION.SDK_INT >= 19;
        // 42: subtitle file picked, 43: audio track file picked
        if (requestCode == 42 || requestCode == 43) {
            if (resultCode == RESULT_OK && data != null) {

                Uri uri = data.getData();
                String playedPath = "";
                if (uri != null) {
                    if (noK && DocumentsContract.isDocumentUri(getApplicationContext(), uri)) {
                        if (PathUtil.isExternalStorageDocument(uri)) { // ExternalStorageProvider
                            final String docId = DocumentsContract
                                    .getDocumentId(uri);
                            final String[] split = docId.split(":");
                            final String type = split[0];
                            if ("primary".equalsIgnoreCase(type)) {
                                playedPath = Environment.getExternalStorageDirectory() + "/"
                                        + split[1];
                            } else {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                    File[] files = getApplicationContext().getExternalMediaDirs();
                                    if (files.length > 1) {
                                        String folder = files[1].getAbsolutePath();
                                        int indexSeparator = folder.indexOf("Android");
                                        playedPath = folder.substring(0, indexSeparator) + split[1];
                                    }
                                } else {
                                    playedPath = "/storage/" + type + "/" + split[1];
                                }
                            }
                        } else if (PathUtil
                                .isDownloadsDocument(uri)) { // DownloadsProvider
                            final String id = DocumentsContract.getDocumentId(uri);
                            if (id != null && !id.isEmpty()) {

                                if (id.startsWith("raw:")) {
                                    playedPath = id.replaceFirst("raw:", "");
                                } else {
                                    playedPath = null;
                                    try {
                                        final Uri contentUri = ContentUris.withAppendedId(
                                                Uri.parse("content://downloads/public_downloads"),
                                                Long.valueOf(id));
                                        playedPath = PathUtil.getDataColumn(getApplicationContext(),
                                                contentUri, null, null);
                                    } catch (NumberFormatException e) {
                                        // not a numeric download id; resolved from the content resolver below
                                    }
                                }
                            }
                        } else if (PathUtil.isMediaDocument(uri)) { // MediaProvider
                            final String docId = DocumentsContract
                                    .getDocumentId(uri);
                            final String[] split = docId.split(":");
                            final String type = split[0];

                            if ("image".equals(type)) {
                                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            } else if ("video".equals(type)) {
                                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            } else if ("audio".equals(type)) {
                                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            }

                            final String selection = "";
                            final String[] selectionArgs = new String[]{
                                    split[1]
                            };

                            playedPath = PathUtil
                                    .getDataColumn(getApplicationContext(), uri, selection,
                                            selectionArgs);
                        }
                    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                        playedPath = uri.getPath();
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                            playedPath = PathUtil.copyUriToFile(getApplicationContext(), uri);
                            if (playedPath == null) {
                                String toastlout = getString(R.string.subtitle_load_failed);
                                if (uri != null) {
                                    String strUri = uri.toString();
                                    if (strUri != null && strUri.substring(strUri.lastIndexOf(".") + 1) != null) {
                                        String fileType = strUri.substring(strUri.lastIndexOf(".") + 1);
                                        fileType = fileType.toLowerCase();
                                        if (!fileType.contains("") && !fileType.contains("")
                                                && !fileType.contains("") && !fileType.contains("idx")) {
                                            toastlout = getString(R.string.invalid_subtitle_file);
                                        }
                                    }
                                }
                                PlayerUtils.showToast(toastlout);
                                return;
                            }
                        } else {
                            playedPath = PathUtil.getDataPath(getApplicationContext(), uri);
                            if (playedPath.isEmpty()) {
                                playedPath = PathUtil.copyUriToFile(getApplicationContext(), uri);
                            }
                        }
                    }
                }

                if (playedPath == null || playedPath.isEmpty())
                    playedPath = PathUtil.getDataPathFromResolver(uri, getApplicationContext().getContentResolver());

                if (playedPath != null && !playedPath.isEmpty()) {
                    String toastString;
                    if (isSubtitleFile(playedPath) || isVideoFile(playedPath)) {
                        if (isSubtitleFile(playedPath)) {
                            if (requestCode == 42) {
                                PlayerActivity.abLabelA = playedPath;
                                abKeyA = abLabelA.substring(abLabelA.lastIndexOf("/") + 1);
                            } else if (requestCode == 43) {
                                PlayerUtils.showToast(getString(R.string.invalid_subtitle));
                                toggleAudioPanel();
                            }
                        } else if (isVideoFile(playedPath)) {
                            if (requestCode == 43) {
                                PlayerActivity.abLabelB = playedPath;
                                abKeyB = abLabelB.substring(abLabelB.lastIndexOf("/") + 1);
                            } else if (requestCode == 42) {
                                PlayerUtils.showToast(getString(R.string.invalid_subtitle));
                                toggleSubtitlePanel();
                            }
                        }
                    } else {
                        toastString = getString(R.string.invalid_file);
                        if (requestCode == 42) {
                            toastString = getString(R.string.invalid_subtitle);
                            PlayerActivity.abLabelA = playedPath;
                            abKeyA = abLabelA.substring(abLabelA.lastIndexOf("/") + 1);
                            toggleSubtitlePanel();
                        } else if (requestCode == 43) {
                            toastString = getString(R.string.invalid_track);
                            PlayerActivity.abLabelB = playedPath;
                            abKeyB = abLabelB.substring(abLabelB.lastIndexOf("/") + 1);
                            toggleAudioPanel();
                        }
                        PlayerUtils.showToast(toastString);
                    }

                } else {
                    abLabelA = "Invalidpath";
                    abLabelB = "Invalidpath";
                }

            }
        } else if (requestCode == 1044) {
            // returned from the cast screen
            if (resultCode == 2003) {
                finish();
            } else {
                PlayerActivity.autoStart = true;
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onActivityResult CAST_CLOSE_REQUEST_CODE, startVideo");
                startVideo(currentPath, 0);
                if (keepPlaying) {
                    pausedAfterCast = false;
                    if (mediaPlayer != null) {
                        playState = 8;
                    }
                } else {
                    pausedAfterCast = true;
                }
            }
        } else if (requestCode == 10086
                && keepPlaying) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onDelayedStart();
                }
            }, 1500);
        }
    }

    private void onDelayedStart() {
        togglePlayPause();
    }

    void addPipAction(int id, String title, int type, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (null == pipActions) {
            pipActions = new ArrayList<>();
        }
        final PendingIntent intent = PendingIntent.getBroadcast(this, requestCode,
                new Intent("media_control").putExtra("control_type", type), 0);
        Icon icon = Icon.createWithResource(this, id);
        final RemoteAction action =
                new RemoteAction(icon, title, title, intent);
        if (null != pipActions) {
            int indexAction = PlayerUtils.findActionIndex(this, title, pipActions);
            if (indexAction != -1) {
                if (pipActions.get(indexAction) != null) {
                    String inactionTitle = pipActions.get(indexAction).getTitle().toString();
                    if (inactionTitle.contains(getString(R.string.play))
                            || inactionTitle.contains(getString(R.string.pause)))
                        pipActions.set(indexAction, action);
                }
            } else {
                pipActions.add(action);
            }
        }
        if (pipParamsBuilder == null) {
            return;
        }
        pipParamsBuilder.setActions(pipActions);
        setPictureInPictureParams(pipParamsBuilder.build());
    }

}
