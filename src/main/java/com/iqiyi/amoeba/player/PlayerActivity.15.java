/*
 * Runs a full-screen media player screen around a static PlaybackEngine. It shows and hides
 * control overlays through a single Handler with delayed runnables, and it keeps A-B repeat and
 * single-item repeat state. Background playback is only allowed once notifications are enabled,
 * and a polling runnable watches for that setting. Picture-in-picture is entered from a button,
 * and its remote actions come back as "media_control" broadcasts. Playback flags, the current path
 * and the current item are static, so every instance and the static isInPipMode accessor share
 * them. The picture-in-picture receiver is registered when that mode is entered and unregistered
 * when it is left.
 */
package com.iqiyi.amoeba.player;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.i;
import com.iqiyi.amoeba.common.config.ConfigDownloadListener;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.note.NoteEditDialogFragment;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.util.DeviceTypeDetector;
import com.iqiyi.amoeba.player.util.PlayLauncher;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;
import java.util.Timer;

/**
 * Implements the surface, animation, config-download, playback and close callback interfaces, so
 * the activity itself receives all of these events.
 */
public class PlayerActivity extends PausableActivity implements SurfaceHolder.Callback, Animation.AnimationListener, ConfigDownloadListener, PlaybackCallback, PlayerCloseListener {
    /**
     * Every use in this class checks for null before calling the engine. Without an engine, time
     * reports fall back to 0 and the Dolby check falls back to false.
     */
    private static PlaybackEngine mediaPlayer;
    /**
     * Delay in milliseconds before hideControlsRunnable runs again, rescheduled at the end of
     * startPlayBackground.
     */
    private static long controlsHideDelay = 5000L;
    /**
     * Delay in milliseconds before hideLockTask hides the overlay that showOverlay displays.
     */
    private static long hideDelayMillis = 1000L;
    /**
     * Interval in milliseconds used to poll checkNotifyTask while waiting for notifications to be
     * enabled.
     */
    private static long noteBubbleDelayMs = 1000L;
    /**
     * Starts empty; applyVideoOrientation leaves the orientation unchanged while the path is
     * empty.
     */
    private static String currentPath = "";
    private static DownloadTask currentItem;
    private static boolean stateFlag;
    private static float playSpeed = 1.0F;
    /**
     * A-B repeat bounds in milliseconds, where 0 means the point is unset. The menu treats A-B as
     * active only when both are non-zero and differ; for example, 5000 and 12000 are active, while
     * 5000 and 5000 are not.
     */
    private static int repeatStart;
    private static int repeatEnd;
    private static boolean isRegistered;
    /**
     * Cached picture-in-picture state, written by checkPipMode, exitPip and the exit path of
     * onPictureInPictureModeChanged.
     */
    private static boolean inPipMode;
    /**
     * Source for colorOf, which returns 0 while this is null. It is also the anchor context for
     * the player menu popup.
     */
    private static androidx.appcompat.app.c_2 activityContext;
    private static boolean needsReload;
    private static boolean autoStart = true;
    private static boolean castFlag;
    /**
     * True while background playback is on. It is set by startPlayBackground and
     * checkNotificationSetting, and passed to the menu popup.
     */
    private static boolean backAfterBackground;
    private static boolean autoPlayNext2;
    private static boolean autoPlayEnabled;
    public static i.c_2 notificationBuilder;
    NoteEditDialogFragment noteDialog;
    private Timer timer;
    private boolean isLandscape;
    private ImageView lockButton2;
    private LinearLayout bottomBar;
    private LinearLayout topBar;
    private AudioManager audioManager;
    private FrameLayout controlOverlay;
    private ListView playListView;
    private ImageView abPlayButton;
    private ImageView backgroundButton;
    private Handler uiHandler;
    private TextView infoText;
    private TextView statusText;
    private TextView tipText;
    private GestureDetector gestureDetector;
    private boolean gestureFlag;
    private ImageView pipButton;
    private ImageView sideIcon;
    private PictureInPictureParams.Builder pipParamsBuilder;
    private Context appContext;
    /**
     * Holds the "media_control" receiver created on entering picture-in-picture. It is non-null
     * only until the mode is left.
     */
    private BroadcastReceiver batteryReceiver;
    private ClosePipReceiver closePipReceiver;
    public TextView titleText;
    private SurfaceView surfaceView = null;
    private boolean isPaused = false;
    private boolean isLocked = false;
    private Button abButtonA = null;
    private Button abButtonB = null;
    private TextView abHintText = null;
    private FrameLayout abPanelLayout = null;
    private boolean isVideo = true;
    private TextView bottomText = null;
    private int fromType = -1;
    private ImageView repeatButton = null;
    private ImageView backgroundToggle = null;
    /**
     * True while single-item repeat is on, as toggled by startPlayRepeat.
     */
    private boolean abRepeatDisabled = false;
    private boolean autoRotate = false;
    StatsReporter statsReporter = null;
    /**
     * Records whether applyVideoOrientation last requested landscape.
     */
    private boolean forcedLandscape = false;
    private boolean pipEntered = false;
    /**
     * Keeps the most recent popup built by showPlayerMenu.
     */
    private PlayerMenuPopup decoderHelper = null;
    private boolean isPendingSwitch = false;
    KakuPlayerMediaInfo mediaInfo = null;
    private Runnable hideLockTask;
    private Runnable hideControlsRunnable;
    private Runnable checkNotifyTask;
    PlayerController playerController;

    /**
     * Turns battery broadcasts into a level shown on the player's battery view.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                // Missing extras default to level 0 and scale 100, which gives a reading of 0
                // percent.
                int intExtra = intent.getIntExtra("level", 0);
                int intExtra2 = intent.getIntExtra("scale", 100);
                // Converts the level to a percentage. For example, level 45 on scale 50 gives 4500
                // / 50 = 90.
                int i = (intExtra * 100) / intExtra2;
                int intExtra3 = intent.getIntExtra("status", 1);
                // status 2: charging
                if (intExtra3 == 2) {
                    BatteryIndicator.setBatteryLevel(PlayerActivity.this.batteryView, i, true);
                } else if (i < 10) {
                    BatteryIndicator.setBatteryLevel(PlayerActivity.this.batteryView, i, false);
                } else {
                    BatteryIndicator.setBatteryLevel(PlayerActivity.this.batteryView, i, false);
                }
            } else if ("android.intent.action.BATTERY_LOW".equals(intent.getAction())) {
                // A low-battery broadcast sets the lowest-level drawable directly, without
                // computing a percentage.
                PlayerActivity.this.batteryView.setBackgroundResource(AppResources.AppDrawables.jz_battery_level_10);
            }
        }
    }

    /**
     * Receives the bound player service and hands it to the PlayerManager singleton.
     */
    private class PlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceConnected" + componentName);
            // The cast assumes an in-process binding whose binder is PlayerService.LocalBinder;
            // any other binder type throws ClassCastException.
            PlayerService service = ((PlayerService.LocalBinder) iBinder).getService();
            PlayerManager.getInstance().setPlayerService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only logs here; the service reference given to PlayerManager is not cleared in this
            // method.
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected" + componentName);
        }
    }

    /**
     * Maps a double tap on the video to a play/pause toggle.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Double Tap");
            if (PlayerActivity.mediaPlayer != null) {
                PlayerActivity.this.togglePlayback();
                // Returns true with or without an engine, so the double tap is always consumed.
                return true;
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returns true so the down event is reported as handled. Double-tap detection relies
            // on the later events of the same gesture.
            return true;
        }
    }

    /**
     * Closes picture-in-picture when another component broadcasts "broad_cast_close_pip".
     */
    private class ClosePipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ClosePIPReceiver onReceive");
            if ("broad_cast_close_pip".equals(intent.getAction())) {
                PlayerActivity.this.exitPip();
            }
        }
    }

    /**
     * Toggles single-item repeat. Turning it on also resets the A-B icon and buttons, so both
     * repeat modes are never shown as active at once.
     */
    public void startPlayRepeat(View view) {
        if (abRepeatDisabled) {
            abRepeatDisabled = false;
            repeatButton.setImageResource(AppResources.AppDrawables.repeat_play_close);
            PlayerUtils.showToast(getString(AppResources.StringRes.single_repeat_close));
            return;
        }
        abRepeatDisabled = true;
        repeatButton.setImageResource(AppResources.AppDrawables.repeat_play);
        abPlayButton.setImageResource(AppResources.AppDrawables.abplay);
        resetAbButtons();
        PlayerUtils.showToast(getString(AppResources.StringRes.single_repeat));
    }

    public void startABRepeat(View view) {
        // Acts only when the panel is hidden: visibility 4 is INVISIBLE and 8 is GONE. A tap while
        // it is showing does nothing.
        if (abPanelLayout.getVisibility() == 4 || abPanelLayout.getVisibility() == 8) {
            int i = repeatStart;
            // An unset point shows its letter on the hint colour. A set point shows its formatted
            // time on blue.
            if (i == 0) {
                abButtonA.setText("A");
                abButtonA.setBackgroundColor(colorOf(AppResources.Color2.text_hint));
            } else {
                abButtonA.setText(PlayerUtils.formatTime(i));
                abButtonA.setBackgroundColor(colorOf(AppResources.Color2.color_blue));
            }
            int i2 = repeatEnd;
            if (i2 == 0) {
                abButtonB.setText("B");
                abButtonB.setBackgroundColor(colorOf(AppResources.Color2.text_hint));
            } else {
                abButtonB.setText(PlayerUtils.formatTime(i2));
                abButtonB.setBackgroundColor(colorOf(AppResources.Color2.color_blue));
            }
            // Shows the confirm hint only when B is set and differs from A. For example, A=0 and
            // B=30000 asks to confirm, while A=B=0 asks for input.
            if (repeatStart != repeatEnd && repeatEnd > 0) {
                abHintText.setText(getString(AppResources.StringRes.ab_confirm));
            } else {
                abHintText.setText(getString(AppResources.StringRes.ab_input));
            }
            abPanelLayout.setVisibility(0);
            abHintText.setTextColor(colorOf(AppResources.Color2.color_blue));
            // Lays out the panel after it becomes visible (0 is VISIBLE), so the layout uses the
            // final state.
            layoutAbPanel();
        }
    }

    public void showPlayerMenu(View view) {
        // Blocks the menu with a toast until privacy consent has been given.
        if (!com.iqiyi.amoeba.common.prefs.AppPreferences.getInstance().isPrivacyAgreed()) {
            ToastUtil.showToast(appContext, "请进入全部功能模式后再次点击！");
            return;
        }
        int i = repeatStart;
        int i2 = repeatEnd;
        boolean z = (i == i2 || i == 0 || i2 == 0) ? false : true;
        boolean z2 = false;
        if (currentItem != null) {
            // The completed flag is looked up by path in the file database. It stays false when
            // there is no current item or no record for it.
            DownloadTask file = FileDbManager.getInstance().getFile(currentItem.getPath());
            if (file != null) {
                z2 = file.isCompleted();
            }
        }
        boolean isDolby = mediaPlayer != null ? mediaPlayer.isDolby(currentPath) : false;
        // The popup receives a snapshot of the current flags. Later changes to the static fields
        // do not reach a popup that is already open.
        PlayerMenuPopup playerMenuPopup = new PlayerMenuPopup(activityContext, currentItem, z, backAfterBackground, z2, isVideo, isDolby, autoPlayNext2, autoPlayEnabled, fromType);
        decoderHelper = playerMenuPopup;
        playerMenuPopup.setPlaybackOptions(0, null, isLandscape, playerController);
        // A colour of 0 gives a fully transparent popup background.
        ColorDrawable colorDrawable = new ColorDrawable(0);
        PlayerMenuPopup playerMenuPopup2 = decoderHelper;
        playerMenuPopup2.setBackgroundDrawable(colorDrawable);
        playerMenuPopup2.showAtAnchor(view);
        StatsReporter statsReporter = this.statsReporter;
        String str = TrackingKeys.menu;
        PlaybackEngine playbackEngine = mediaPlayer;
        statsReporter.reportUserAction(str, playbackEngine != null ? playbackEngine.getTime() : 0);
        QosReporter.getInstance().postItemShow(TrackingKeys.bfq, "", TrackingKeys.bfcd);
        // Hides the player controls so they do not sit under the open menu.
        updateControllerVisibility(false, false);
    }

    /**
     * When notifications are enabled, turns background playback on and stops polling. Otherwise it
     * turns background playback off and queues another check after noteBubbleDelayMs.
     */
    private void checkNotificationSetting() {
        com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "check notification value");
        if (DeviceTypeDetector.isNotificationEnabled(activityContext.getApplicationContext())) {
            // Cancels the pending check before returning, so polling stops once the permission is
            // seen.
            uiHandler.removeCallbacks(checkNotifyTask);
            backAfterBackground = true;
            backgroundButton.setImageResource(AppResources.AppDrawables.play_background_in);
            BatteryIndicator.applyBackground(backgroundToggle, true);
            PlayerUtils.showToast(getString(AppResources.StringRes.notification_open));
            return;
        }
        backAfterBackground = false;
        backgroundButton.setImageResource(AppResources.AppDrawables.play_background);
        BatteryIndicator.applyBackground(backgroundToggle, false);
        // Removes any queued check before posting, so at most one check is ever pending.
        uiHandler.removeCallbacks(checkNotifyTask);
        // check again after a delay until notifications are enabled
        uiHandler.postDelayed(checkNotifyTask, noteBubbleDelayMs);
    }

    public void startPlayBackground(View view) {
        StatsReporter statsReporter = this.statsReporter;
        String str = TrackingKeys.menuBackground;
        PlaybackEngine playbackEngine = mediaPlayer;
        // The action is reported before the privacy check, so blocked taps are counted too.
        statsReporter.reportUserAction(str, playbackEngine != null ? playbackEngine.getTime() : 0);
        if (!com.iqiyi.amoeba.common.prefs.AppPreferences.getInstance().isPrivacyAgreed()) {
            ToastUtil.showToast(appContext, "请进入全部功能模式后再次点击！");
            return;
        }
        // Three cases: if background playback is on, it is turned off and the service stopped. If
        // it is off and notifications are blocked, a permission dialog is shown. If it is off and
        // allowed, it is turned on and the screen is left.
        if (backAfterBackground) {
            com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startPlayBackground" + getDebugState());
            backAfterBackground = false;
            backgroundButton.setImageResource(AppResources.AppDrawables.play_background);
            BatteryIndicator.applyBackground(backgroundToggle, false);
            stopBgService();
            PlayerUtils.showToast(getString(AppResources.StringRes.background_close));
            com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "background exit" + getDebugState());
        } else if (!DeviceTypeDetector.isNotificationEnabled(getApplicationContext())) {
            AmobaDialog dialog = new AmobaDialog().setTitle("通知栏权限申请").setMessage("检测到您未开启通知栏权限，未开启将无法体验后台播放功能。").setPositiveButton(getString(AppResources.StringRes.background_set), () -> openNotificationSettings()).setNegativeButton(getString(AppResources.StringRes.cancel), () -> cancelNotificationPrompt());
            dialog.setCancelable(true);
            dialog.show(p(), "PlayerNotifyDialog");
        } else {
            uiHandler.removeCallbacks(checkNotifyTask);
            backAfterBackground = true;
            backgroundButton.setImageResource(AppResources.AppDrawables.play_background_in);
            BatteryIndicator.applyBackground(backgroundToggle, true);
            PlayerUtils.showToast(getString(AppResources.StringRes.notification_open));
            // Enabling background playback also exits this screen through the normal back
            // handling.
            onBackPressed();
            com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "background playing" + getDebugState());
        }
        // Every path except the privacy block re-arms hiding of the controls after 5000 ms.
        uiHandler.removeCallbacks(hideControlsRunnable);
        uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
    }

    private void openNotificationSettings() {
        try {
            DeviceTypeDetector.openNotificationSettings(activityContext);
            // Starts polling after the settings page opens, so the toggle updates once the user
            // returns with notifications enabled. If opening fails, the exception is only logged
            // and no polling starts.
            uiHandler.postDelayed(checkNotifyTask, noteBubbleDelayMs);
        } catch (Exception e) {
            com.iqiyi.amoeba.common.log.AlogLogger.error("AMB_PLAY_AmoebaPlayer", "open Notification setting fail");
        }
    }

    private void cancelNotificationPrompt() {
        PlayerUtils.showToast(getString(AppResources.StringRes.notification_cancel));
    }

    public void startPicInPicture(View view) {
        if (!com.iqiyi.amoeba.common.prefs.AppPreferences.getInstance().isPrivacyAgreed()) {
            ToastUtil.showToast(appContext, "请进入全部功能模式后再次点击！");
        } else if (Build.VERSION.SDK_INT >= 26) {
            StatsReporter statsReporter = this.statsReporter;
            String str = TrackingKeys.pictureinpicture;
            PlaybackEngine playbackEngine = mediaPlayer;
            statsReporter.reportUserAction(str, playbackEngine != null ? playbackEngine.getTime() : 0);
            // Needs both the app-op allowed and the platform feature present. Otherwise it opens
            // the system picture-in-picture settings page for this package.
            if (hasPipPermission() && getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
                if (mediaPlayer != null) {
                    try {
                        updateControllerVisibility(false, false);
                        mediaPlayer.getCurrentStreamInfo();
                        // Always requests a 16:9 window, whatever the video's own shape.
                        Rational rational = new Rational(16, 9);
                        pipParamsBuilder.setAspectRatio(rational).build();
                        // The exception from entering the mode is caught below and shown as a "not
                        // supported" toast. Actions are added only after a successful entry.
                        enterPictureInPictureMode(pipParamsBuilder.build());
                        // Each action's numeric codes match the control_type values the
                        // "media_control" receiver switches on: 4 rewinds, 1 plays or pauses, 3
                        // fast-forwards.
                        addPipAction(AppResources.AppDrawables.ic_fast_rewind_64dp, getString(AppResources.StringRes.fast_rewind), 4, 4);
                        // Chooses the play/pause icon from the paused state at the moment of
                        // entry.
                        if (isPaused) {
                            addPipAction(AppResources.AppDrawables.ic_play_pause_64dp, getString(AppResources.StringRes.play), 1, 1);
                        } else {
                            addPipAction(AppResources.AppDrawables.ic_play_arrow_64dp, getString(AppResources.StringRes.play), 1, 1);
                        }
                        addPipAction(AppResources.AppDrawables.ic_fast_forward_64dp, getString(AppResources.StringRes.fast_forward), 3, 3);
                    } catch (IllegalStateException unused) {
                        PlayerUtils.showToast(getString(AppResources.StringRes.pip_notsupport));
                    }
                }
                // Runs even without an engine. It closes an open A-B panel and resets its hint so
                // the panel is not left open in the small window.
                if (abPanelLayout.getVisibility() == 0) {
                    abPanelLayout.setVisibility(4);
                    abHintText.setText(getString(AppResources.StringRes.ab_input));
                }
            } else {
                startActivity(new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS", Uri.parse("package:" + getApplicationContext().getPackageName())));
                PlayerUtils.showToast(getString(AppResources.StringRes.turnon_pip));
            }
        } else {
            Toast.makeText(this, "Only support Android O ~", 0).show();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean z, Configuration configuration) {
        super.onPictureInPictureModeChanged(z, configuration);
        // Below API 26 only the base class handles the change.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onPictureInPictureModeChanged: " + z);
        // The flag is true when entering the mode. Entering hides the controls, the button and the
        // bottom bar, then registers the remote-action receiver.
        if (z) {
            this.pipEntered = false;
            updateLogoLayout();
            updateControllerVisibility(false, false);
            this.pipButton.setVisibility(8);
            this.bottomBar.setVisibility(8);
            // handles the PIP remote actions: 1/2 play-pause, 3 forward, 4 rewind
            this.batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null || !"media_control".equals(intent.getAction())) {
                        return;
                    }
                    switch (intent.getIntExtra("control_type", 0)) {
                        case 1:
                        case 2:
                            PlayerActivity.this.pipPlayPause();
                            return;
                        case 3:
                            PlayerActivity.this.fastForwardPip(0.1f);
                            return;
                        case 4:
                            PlayerActivity.this.fastRewindPip(-0.15f);
                            return;
                        default:
                            return;
                    }
                }
            };
            // Registered only on entry and unregistered on exit, so the receiver lives only while
            // picture-in-picture is active.
            registerReceiver(this.batteryReceiver, new IntentFilter("media_control"));
        } else {
            // The exit path unregisters the receiver if one exists and restores the normal player
            // UI and flags.
            this.pipEntered = true;
            BroadcastReceiver broadcastReceiver = this.batteryReceiver;
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
                DownloadManager.getInstance().setSortKey("");
                this.batteryReceiver = null;
            }
            this.batteryReceiver = null;
            isRegistered = true;
            this.lockButton2.setVisibility(0);
            detectMediaType(1, true);
            setTopBadgeVisibility(true);
            autoStart = true;
            inPipMode = false;
        }
        // Both flags are reset whichever direction the mode changed.
        needsReload = false;
        this.isPendingSwitch = false;
        com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onPictureInPictureModeChanged, -----state-----" + getDebugState());
    }

    private void pipPlayPause() {
        // The logged word reflects the paused state before the toggle runs.
        com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onPipPlayPause: " + (isPaused ? "pause" : "play"));
        togglePlayback();
        // castFlag is set to the inverse of isPaused as read after togglePlayback returns.
        if (isPaused) {
            castFlag = false;
        } else {
            castFlag = true;
        }
    }

    /**
     * Does nothing while the screen is locked. Otherwise it shows the current position with a zero
     * offset and re-arms a 1000 ms hide. Removing the earlier post first stops an older timer from
     * hiding the overlay early.
     */
    private void showOverlay(int i) {
        if (isLocked) {
            return;
        }
        slideProgress(0.0f, i, false, true, true, true);
        controlOverlay.setVisibility(0);
        uiHandler.removeCallbacks(hideLockTask);
        uiHandler.postDelayed(hideLockTask, hideDelayMillis);
    }

    /**
     * Has the same behaviour and timing as showOverlay.
     */
    private void showOverlayAgain(int i) {
        if (isLocked) {
            return;
        }
        slideProgress(0.0f, i, false, true, true, true);
        controlOverlay.setVisibility(0);
        uiHandler.removeCallbacks(hideLockTask);
        uiHandler.postDelayed(hideLockTask, hideDelayMillis);
    }

    private void fastForwardPip(float f) {
        com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "PIP, fastForward");
        slideProgress(f, 0, true, false, false, false);
        // Re-adds the action after seeking so the window's action set is refreshed.
        addPipAction(AppResources.AppDrawables.ic_fast_forward_64dp, getString(AppResources.StringRes.fast_forward), 3, 3);
    }

    private void fastRewindPip(float f) {
        com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "PIP, fastRewind");
        slideProgress(f, 0, true, false, false, false);
        addPipAction(AppResources.AppDrawables.ic_fast_rewind_64dp, getString(AppResources.StringRes.fast_rewind), 4, 4);
    }

    private void nudgeForward() {
        // Moves by ±0.2 with a different flag set from the picture-in-picture seeks.
        slideProgress(0.2f, 0, false, false, true, false);
    }

    private void nudgeBackward() {
        slideProgress(-0.2f, 0, false, false, true, false);
    }

    /**
     * Reads the platform state and caches it in the static inPipMode, so isInPipMode returns this
     * last result. Below API 26 it is always false.
     */
    private boolean checkPipMode() {
        if (Build.VERSION.SDK_INT >= 26) {
            boolean isInPictureInPictureMode = isInPictureInPictureMode();
            inPipMode = isInPictureInPictureMode;
            return isInPictureInPictureMode;
        }
        inPipMode = false;
        return false;
    }

    public boolean hasPipPermission() {
        // Only MODE_ALLOWED (0) counts; ignored, errored and default modes all return false.
        // Outside an incoming binder call, getCallingUid returns this process's own uid.
        return ((AppOpsManager) getApplicationContext().getSystemService("appops")).checkOpNoThrow("android:picture_in_picture", Binder.getCallingUid(), getApplicationContext().getPackageName()) == 0;
    }

    private void exitPip() {
        com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ExitPip");
        // Requires API 24 and the platform feature; otherwise nothing happens. finishAndRemoveTask
        // closes the small window together with its task.
        if (Build.VERSION.SDK_INT >= 24 && getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
            inPipMode = false;
            finishAndRemoveTask();
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        // Only request code 101 is handled. A single denial shows a storage-permission toast and
        // skips playback.
        if (i == 101) {
            if (!allGranted(iArr)) {
                Toast.makeText(getApplicationContext(), getString(AppResources.StringRes.check_permission_storage), 0).show();
                return;
            }
            Intent intent = getIntent();
            String type = intent.getType();
            Uri data = intent.getData();
            // Rebuilds the source from the launch intent's data and type before starting. The
            // start mode is 0 for video and 1 otherwise.
            setMediaSource(data, type);
            com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onRequestPermissionsResult startVideo");
            if (isVideo) {
                startVideo(currentPath, 0);
            } else {
                startVideo(currentPath, 1);
            }
        }
    }

    /**
     * Fails on any -1 (PERMISSION_DENIED). An empty result array contains no denial, so it returns
     * true.
     */
    private boolean allGranted(int[] iArr) {
        for (int i : iArr) {
            if (i == -1) {
                return false;
            }
        }
        return true;
    }

    private int colorOf(int i) {
        androidx.appcompat.app.c_2 activity = activityContext;
        if (activity != null) {
            return activity.getApplicationContext().getResources().getColor(i);
        }
        // Returns 0, a transparent colour, when there is no context.
        return 0;
    }

    /**
     * Returns true with no engine, so an unknown file is handled as portrait. It returns false
     * when the orientation lookup throws.
     */
    private boolean isPortraitVideoFile() {
        PlaybackEngine playbackEngine = mediaPlayer;
        if (playbackEngine != null) {
            try {
                return playbackEngine.getVideoOrientation(currentPath) == PlaybackEngine.VideoOrientation.Video_PORTRAIT;
            } catch (Exception e) {
                com.iqiyi.amoeba.common.log.AlogLogger.error("AMB_PLAY_AmoebaPlayer", e.getMessage());
                return false;
            }
        }
        return true;
    }

    private void applyVideoOrientation() {
        DownloadTask downloadTask = currentItem;
        if (downloadTask == null) {
            com.iqiyi.amoeba.common.log.AlogLogger.error("AMB_PLAY_AmoebaPlayer", "setVideoOri: mFileInfo is null");
            return;
        }
        // isVideo is re-resolved first, so the audio/video choice below uses the current item.
        isVideo = PlayerUtils.resolveIsVideo(currentPath, isVideo, downloadTask);
        if (isVideo) {
            String str = currentPath;
            // A missing or empty path returns without changing the orientation.
            if (str == null || str.isEmpty()) {
                return;
            }
            boolean z = true;
            // Network URLs and portrait or unknown local files count as portrait and stay upright.
            // For example, a local landscape file with autoRotate on gives z=false, which requests
            // landscape.
            if (PlayLauncher.isNetworkUrl(currentPath)) {
                z = false;
            } else if (!isPortraitVideoFile()) {
                z = false;
            }
            // landscape only when auto rotation is on and the video is not portrait
            if (!autoRotate || z) {
                // 1 is SCREEN_ORIENTATION_PORTRAIT.
                setRequestedOrientation(1);
                isLandscape = false;
                setFullscreen(true);
                this.forcedLandscape = false;
                return;
            }
            // 6 is SCREEN_ORIENTATION_SENSOR_LANDSCAPE. The top bullet view is hidden in this
            // orientation.
            setRequestedOrientation(6);
            isLandscape = true;
            findViewById(AppResources.IdRes.tv_play_top_bull).setVisibility(8);
            setFullscreen(false);
            this.forcedLandscape = true;
            return;
        }
        // Non-video media always gets portrait and full screen.
        setRequestedOrientation(1);
        isLandscape = false;
        setFullscreen(true);
        this.forcedLandscape = false;
    }

    /**
     * Returns the cached flag without asking the platform; checkPipMode refreshes it.
     */
    public static boolean isInPipMode() {
        return inPipMode;
    }
}
