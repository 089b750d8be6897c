/*
 * Runs a playback screen over a static PlaybackEngine shared by every instance of this activity.
 * Click handlers send taps to play/pause, previous/next, fullscreen, sharing and A‑B repeat. The
 * A‑B panel takes two player times into static repeatStart and repeatEnd, and the button labels
 * double as the record of whether each point is set. An orientation listener turns sensor angles
 * into requested screen orientations. It honours the lock flag, the isLandscape flag flipped by
 * toggleFullscreen, and the system auto‑rotate setting. Static fields keep the player, path,
 * position and repeat points across instances.
 */
package com.iqiyi.amoeba.player;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.i;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.VideoInfo;
import com.iqiyi.amoeba.common.listener.ConfigDownloadListener;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.note.NoteEditDialogFragment;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.tools.BulletCommentHelper;
import com.iqiyi.amoeba.player.util.PlayerToastUtils;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.iqiyi.amoeba.player.viewmodel.PlaybackControls;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;
import java.util.List;
import java.util.Timer;

public class PlayerActivity extends PausableActivity implements
        SurfaceHolder.Callback, Animation.AnimationListener,
        ConfigDownloadListener, PlaybackCallback, PlayerCloseListener {

    private SurfaceView surfaceView = null;

    private boolean hasVideo = false;

    /**
     * Shared by all instances and checked for null before nearly every use, so handlers degrade to
     * reporting time 0 or doing nothing when no engine exists.
     */
    private static PlaybackEngine mediaPlayer;

    private static PlayInfo playInfo;

    /**
     * Path replayed by the retry handler; it starts empty rather than null.
     */
    private static String currentPath = "";

    private List<PlayInfo> playInfoList = null;

    /**
     * Written by toggleFullscreen only when the player reports a time above 0, so a zero reading
     * keeps the previously saved position.
     */
    private static int savedPosition = 0;

    private boolean isLocked = false;

    FrameLayout leftNoteLayer;

    /**
     * Set true by toggleFullscreen together with fromSwitch, before the orientation request is
     * made.
     */
    private static boolean isInitialized = false;

    private static boolean fromSwitch = false;

    /**
     * Player time taken for point A; 0 means unset, so a point taken at exactly time 0 reads as
     * unset and never arms the repeat.
     */
    private static int repeatStart = 0;

    /**
     * Player time taken for point B; shares the same rule that 0 means unset.
     */
    private static int repeatEnd = 0;

    private static androidx.appcompat.app.c_2 alertDialog = null;

    public static i.c_2 resultListener = null;

    public static int activeInstanceId;

    private Button abButtonA = null;

    private Button abButtonB = null;

    private TextView abHintText = null;

    private ImageView abIcon = null;

    private FrameLayout abPanelLayout = null;

    private boolean isVideo = true;

    private int fromType = -1;

    private ImageView repeatButton = null;

    /**
     * Values handled by setRepeatMode: 1 repeats one item, 0 repeats all, 2 shuffles; other values
     * are stored but report nothing.
     */
    public static int repeatMode;

    /**
     * True while single-item repeat is active, during which setRepeatMode also clears the A‑B
     * buttons.
     */
    private boolean abRepeatDisabled = false;

    /**
     * Starts true and changes only when setAutoSaveEnabled receives a non-null value.
     */
    private boolean mAutoPlayEnabled = true;

    /**
     * Last bucketed sensor rotation (0, 90, 180 or 270), or -1 when the sensor reports an unknown
     * orientation.
     */
    private int mDeviceRotation = -1;

    private ListView playlistView;
    private ListView mRepeatList;

    private ListView historyListView;
    private ListView episodeList;

    private PlaybackControls controlView;

    private ImageView topControls;

    private LinearLayout controlLayout;
    private ImageView bottomControls;
    private LinearLayout bottomBar;
    private TextView mTimeText;
    private LinearLayout errorLayout;
    private LinearLayout loadingLayout;

    private LinearLayout audioPanel;

    private ViewGroup bottomControlsGroup;
    private ViewGroup controlBarLeft;
    private ImageView abPlayButton;
    public View contentView;
    /**
     * Flipped only by toggleFullscreen and read by the orientation listener to decide between
     * portrait and sensor landscape.
     */
    private boolean isLandscape;
    private OrientationEventListener orientationListener;

    /**
     * Restored onto the right panel when leaving landscape, so the panel matches whether the
     * controller was showing.
     */
    boolean controllerShown;
    private Timer hideTimer;
    private Animation fadeInAnim;
    private Animation fadeOutAnim;
    private Animation fadeInAnim2;
    private Animation fadeOutAnim2;

    public TextView titleView;

    StatsReporter statsReporter = null;
    boolean autoResume2 = true;
    private boolean isFromViewIntent = false;

    public static Class<?> activityClass;
    NoteEditDialogFragment noteManager;

    KakuPlayerMediaInfo mediaInfo = null;
    /**
     * Cleared by the retry handler right after it stops the player itself.
     */
    private boolean needCallStop = true;
    PlayerControl playerController;

    /**
     * Turns battery broadcasts into the battery indicator state; the charging flag passed on is
     * true only for the charging status.
     */
    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Converts the raw reading to a percentage, e.g. level 45 on scale 50 gives
                // 45*100/50 = 90; the defaults 0 and 100 give 0 when extras are missing.
                int realLevel = level * 100 / scale;
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {//battery is charging
                    PlayerViewUtils.setBatteryLevel(batteryView, realLevel, true);
                } else {
                    if (realLevel < 10) {//battery value less than 10%
                        PlayerViewUtils.setBatteryLevel(batteryView, realLevel, false);
                    } else {
                        PlayerViewUtils.setBatteryLevel(batteryView, realLevel, false);
                    }
                }
            } else if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {// low battery
                // A low-battery broadcast sets the lowest level drawable directly instead of
                // computing a percentage.
                batteryView.setBackgroundResource(AppResources.AppDrawables.jz_battery_level_10);
            }

        }
    }

    /**
     * Hands the bound service to the PlayerManager singleton; disconnection only logs and does not
     * clear what was handed over.
     */
    private class PlayerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceConnected" + componentName);
            PlayerService.LocalBinder localBinder = (PlayerService.LocalBinder) iBinder;
            PlayerService playerService = localBinder.getService();
            PlayerManager.getInstance().setPlayerService(playerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected" + componentName);
        }

    }

    /**
     * Detects double taps on the video area and toggles playback when an engine exists.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the touch sequence so that the later events needed to
            // recognise a double tap are delivered.
            return true;
        }

        // event when double tap occurs
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Double Tap");
            if (mediaPlayer != null) {
                togglePlayback();
            }
            return true;
        }

    }

    /**
     * Reacts only to the close-picture-in-picture action; other actions are ignored. The constant
     * on the left keeps a null action from throwing.
     */
    private class ClosePipReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ClosePIPReceiver onReceive");
            if ("broad_cast_close_pip".equals(intent.getAction())) {
                exitPip();
            }
        }
    }

    /**
     * Both fullscreen buttons report their intended direction, but toggleFullscreen chooses the
     * actual direction from isLandscape, not from which button was tapped.
     */
    private void onFullscreenClick(View view) {
        reportFullscreenChange(true);
        toggleFullscreen();
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "click mIvFullscreen, full screen" + getDebugState());
    }

    private void onExitFullscreenClick(View view) {
        reportFullscreenChange(false);
        toggleFullscreen();
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "click exit full screen" + getDebugState());
    }

    private void onBackClick(View view) {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "click btnBack");
        onBackPressed();
        PrefsHolder.getInstance().setS4(TrackingKeys.backClick);
    }

    private void onControlToggleClick(View view) {
        onClickPlayPause();
    }

    private void onPreviousClick(View view) {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "click btnPlayerPre");
        playPrevious();
    }

    private void onNextClick(View view) {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "click btnPlayerNext");
        playNextItem(true, "", false);
    }

    private void onControlToggleFullClick(View view) {
        onClickPlayPause();
    }

    private void onPreviousFullscreenClick(View view) {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "click btnPlayerPrefull");
        playPrevious();
    }

    private void onNextFullscreenClick(View view) {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "click btnPlayerNextfull");
        playNextItem(true, "", false);
    }

    private void onRepeatClick(View view) {
        toggleLock();
    }

    private void onPlayerClick(View view) {
        takeScreenshot();
    }

    private void onResetClick(View view) {
        showNoteDialog((VideoInfo) null);
    }

    /**
     * Reports the current player time, or 0 with no engine, before starting the share.
     */
    private void onSaveProgressClick(View view) {
        statsReporter.reportUserAction(TrackingKeys.menuInternetShare,
                mediaPlayer != null ? mediaPlayer.getTime() : 0);
        shareVideo();
    }

    private void onAbPanelClick(View view) {
        shareScreenshot();
    }

    private void onRetryClick(View view) {
        clickPlayerMode();
    }

    private void onRetryFullClick(View view) {
        clickPlayerMode();
    }

    private void onSpeedClick(View view) {
        clearPendingState();
    }

    /**
     * The label is the state: while it still contains "A" no point is set, so a tap records the
     * current time and replaces the label with the formatted time; the next tap finds no "A" and
     * clears the point.
     */
    private void onAbStartClick(View view) {
        String text = abButtonA.getText().toString();
        if (mediaPlayer != null && text.contains("A")) {
            int nCurrentTime = mediaPlayer.getTime();
            String sTime = PlayerUtils.formatTime(nCurrentTime);
            abButtonA.setText(sTime);
            abHintText.setTextColor(colorOf(AppResources.Color2.color_blue));
            abButtonA.setBackgroundColor(colorOf(AppResources.Color2.color_blue));
            repeatStart = nCurrentTime;
            abHintText.setText(getString(AppResources.StringRes.a_input));
            abHintText.setVisibility(View.VISIBLE);
            isOutsideAbRange(nCurrentTime);
            // recover abReapeat button
            if (repeatStart != repeatEnd && repeatStart != 0 && repeatEnd != 0) {
                abRepeatDisabled = false;
                repeatButton.setImageResource(AppResources.AppDrawables.repeat_play_close);
                abPlayButton.setImageResource(AppResources.AppDrawables.abplay_in);
                statsReporter.reportUserAction(TrackingKeys.abrepeatConfirm,
                        mediaPlayer.getTime());
            } else {
                abPlayButton.setImageResource(AppResources.AppDrawables.abplay);
            }
            AlogLogger.info("AMB_PLAY_AmoebaPlayer",
                    "mABstartTime click, nCurrentTime: " + nCurrentTime + getDebugState());
        } else {
            abButtonA.setText("A");
            abButtonA.setBackgroundColor(colorOf(AppResources.Color2.text_hint));
            repeatStart = 0;
            abHintText.setText(getString(AppResources.StringRes.a_cancel));
            abHintText.setTextColor(colorOf(AppResources.Color2.color_blue));
            abHintText.setVisibility(View.VISIBLE);
            abPlayButton.setImageResource(AppResources.AppDrawables.abplay);

            AlogLogger.info("AMB_PLAY_AmoebaPlayer",
                    "mABstartTime click, remove miABstartTime" + getDebugState());
        }
    }

    /**
     * Mirrors the A handler for point B, using the label containing "B" as the unset state.
     */
    private void onAbEndClick(View view) {
        String text = abButtonB.getText().toString();
        if (mediaPlayer != null && text.contains("B")) {
            int nCurrentTime = mediaPlayer.getTime();
            String sTime = PlayerUtils.formatTime(nCurrentTime);
            abButtonB.setText(sTime);
            abHintText.setTextColor(colorOf(AppResources.Color2.color_blue));
            abButtonB.setBackgroundColor(colorOf(AppResources.Color2.color_blue));
            repeatEnd = nCurrentTime;
            abHintText.setText(getString(AppResources.StringRes.b_input));
            abHintText.setVisibility(View.VISIBLE);
            isOutsideAbRange(nCurrentTime);
            // recover abReapeat button
            if (repeatStart != repeatEnd && repeatStart != 0 && repeatEnd != 0) {
                abRepeatDisabled = false;
                repeatButton.setImageResource(AppResources.AppDrawables.repeat_play_close);
                abPlayButton.setImageResource(AppResources.AppDrawables.abplay_in);
                statsReporter.reportUserAction(TrackingKeys.abrepeatConfirm,
                        mediaPlayer.getTime());
            } else {
                abPlayButton.setImageResource(AppResources.AppDrawables.abplay);
            }
            AlogLogger.info("AMB_PLAY_AmoebaPlayer",
                    "mABendTime click, nCurrentTime: " + nCurrentTime + getDebugState());
        } else {
            abButtonB.setText("B");
            abButtonB.setBackgroundColor(colorOf(AppResources.Color2.text_hint));
            repeatEnd = 0;
            abHintText.setText(getString(AppResources.StringRes.b_cancel));
            abHintText.setTextColor(colorOf(AppResources.Color2.color_blue));
            abHintText.setVisibility(View.VISIBLE);
            abPlayButton.setImageResource(AppResources.AppDrawables.abplay);
            AlogLogger.info("AMB_PLAY_AmoebaPlayer",
                    "mABendTime click, remove miABendTime" + getDebugState());
        }
        // Runs after either branch and overrides the blue hint colour both branches set.
        abHintText.setTextColor(colorOf(AppResources.Color2.background_blue));
    }

    /**
     * The confirm tap hides the panel only when both labels show recorded times. If either label
     * still reads "A" or "B", the user is asked to enter both points instead.
     */
    private void onAbConfirmClick(View view) {
        boolean isReady = false;
        if (abButtonA.getText().toString().contains("A")) {
            isReady = false;
        } else {
            isReady = true;
        }
        if (abButtonB.getText().toString().contains("B")) {
            isReady = false;
        } else {
            // isReady survives only if A was already set, so ready means both points are recorded.
            isReady = true && isReady;
        }
        if (!isReady) {
            abHintText.setText(getString(AppResources.StringRes.ab_input));
            abHintText.setTextColor(colorOf(AppResources.Color2.video_skip));
            abHintText.setVisibility(View.VISIBLE);
        } else {
            // The confirm is reported only when the panel was actually visible, so a repeated
            // confirm on a hidden panel sends nothing.
            if (abPanelLayout.getVisibility() == View.VISIBLE) {
                abPanelLayout.setVisibility(View.INVISIBLE);
                abHintText.setTextColor(colorOf(AppResources.Color2.background_blue));
                abHintText.setText(getString(AppResources.StringRes.ab_confirm));
                statsReporter.reportUserAction(TrackingKeys.abrepeatConfirm,
                        mediaPlayer != null ? mediaPlayer.getTime() : 0);
            }
        }
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mtvABok click" + getDebugState());
    }

    /**
     * Clears both points and restores both labels to "A" and "B", which returns both buttons to
     * the unset state so the next taps record fresh times.
     */
    private void onAbExitClick(View view) {
        abButtonA.setText("A");
        abButtonA.setBackgroundColor(colorOf(AppResources.Color2.color_blue));
        repeatStart = 0;

        abButtonB.setText("B");
        abButtonB.setBackgroundColor(colorOf(AppResources.Color2.color_blue));
        repeatEnd = 0;
        if (abPanelLayout.getVisibility() == View.VISIBLE) {
            abPanelLayout.setVisibility(View.INVISIBLE);
        }
        abHintText.setText(getString(AppResources.StringRes.ab_input));
        abHintText.setTextColor(colorOf(AppResources.Color2.background_blue));
        abPlayButton.setImageResource(AppResources.AppDrawables.abplay);
        statsReporter.reportUserAction(TrackingKeys.abrepeatExit,
                mediaPlayer != null ? mediaPlayer.getTime() : 0);
        PlayerUtils.showToast(getString(AppResources.StringRes.ab_exit));
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mtvABExit click" + getDebugState());
    }

    /**
     * Only hides the panel; recorded points stay in place, so the repeat remains armed.
     */
    private void onAbCloseClick(View view) {
        if (abPanelLayout.getVisibility() == View.VISIBLE) {
            abPanelLayout.setVisibility(View.INVISIBLE);
            abHintText.setText(getString(AppResources.StringRes.ab_input));
        }
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mivABClose click" + getDebugState());
    }

    /**
     * Hides the error view even without an engine. With one, it stops playback and replays
     * currentPath from position 0 with the stored source type and the video/audio flag.
     */
    private void onPlayerRetryClick(View view) {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mtvPlayerRetry click" + getDebugState());
        errorLayout.setVisibility(View.GONE);
        if (mediaPlayer != null) {
            stopLocalPlayer();
            needCallStop = false;
            playVideo(fromType, 0, currentPath, isVideo);
        }
    }

    // mode 1 repeats one item, 0 repeats all, 2 shuffles
    private void setRepeatMode(Integer mode) {
        // Single-item repeat excludes A‑B repeat, so the buttons are reset; every other mode
        // re-enables A‑B.
        repeatMode = mode;
        if (repeatMode == 1) {
            abRepeatDisabled = true;
            resetAbButtons();
        } else {
            abRepeatDisabled = false;
        }
        if (repeatMode == 1) {
            statsReporter.reportUserAction(TrackingKeys.repeatSingle,
                    mediaPlayer != null ? mediaPlayer.getTime() : 0);
        } else if (repeatMode == 0) {
            statsReporter.reportUserAction(TrackingKeys.repeatAll,
                    mediaPlayer != null ? mediaPlayer.getTime() : 0);
        } else if (repeatMode == 2) {
            statsReporter.reportUserAction(TrackingKeys.repeatShuffle,
                    mediaPlayer != null ? mediaPlayer.getTime() : 0);
        }
    }

    /**
     * A null argument keeps the current value, yet the checked event is still reported whenever
     * the flag ends up true, even if it did not change.
     */
    private void setAutoSaveEnabled(Boolean autoSave) {
        if (autoSave != null) {
            this.mAutoPlayEnabled = autoSave;
        }
        if (mAutoPlayEnabled) {
            statsReporter.reportUserAction(TrackingKeys.autoNextChecked,
                    mediaPlayer != null ? mediaPlayer.getTime() : 0);
        }
    }

    /**
     * Last item received by onPlayDataChanged, kept static so it outlives this instance.
     */
    private static DownloadTask currentItem = null;

    /**
     * Reacts to a new current item from the shared view model. skipNextPlay is a one-shot flag
     * that lets a single update through without playing. A null item closes the screen unless it
     * was opened from a view intent, in which case only the first null is absorbed.
     */
    private void onPlayDataChanged(DownloadTask item) {
        if (item != null) {
            currentItem = item;
            if (PlaybackControls.skipNextPlay) {
                PlaybackControls.skipNextPlay = false;
            } else {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer",
                        "MainActivityViewModel play file path: " + item.getPath() + getDebugState());
                playNextItem(true, item.getPath(), true);
            }
        } else {
            if (isFromViewIntent) {
                isFromViewIntent = false;
            } else {
                finish();
            }
        }
    }

    /**
     * Builds slide animations of 300 ms: the top bar moves 100 px and the bottom bar 360 px. Only
     * the two hide animations report to this activity's animation callbacks.
     */
    private void initAnimations() {
        fadeInAnim = new TranslateAnimation(0, 0, -100, 0);
        fadeInAnim.setDuration(300);

        fadeOutAnim = new TranslateAnimation(0, 0, 0, -100);
        fadeOutAnim.setDuration(300);
        fadeOutAnim.setAnimationListener(this);

        fadeInAnim2 = new TranslateAnimation(0, 0, 360, 0);
        fadeInAnim2.setDuration(300);

        fadeOutAnim2 = new TranslateAnimation(0, 0, 0, 360);
        fadeOutAnim2.setDuration(300);
        fadeOutAnim2.setAnimationListener(this);
    }

    /**
     * Requests orientation from raw sensor angles, without waiting for the system rotation, while
     * the note editor is closed and the activity is not finishing.
     */
    private void initOrientationListener() {
        orientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (isFinishing()) {
                    return;
                }
                // Rotation is frozen while a note is being edited, so the layout does not change
                // under the editor.
                if (noteManager != null && noteManager.isEditing()) {
                    return;
                }
                int oldRotation = mDeviceRotation;
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    mDeviceRotation = -1;
                    return;
                }
                // Angles from 10 to 350 snap only inside narrow windows, e.g. 95 becomes 90 and
                // 185 becomes 180, while 45 or 135 keep the previous rotation. Angles below 10 or
                // above 350 count as upright.
                if (orientation <= 350 && orientation >= 10) {
                    if (orientation > 80 && orientation < 100) {
                        mDeviceRotation = 90;
                    } else if (orientation > 170 && orientation < 190) {
                        mDeviceRotation = 180;
                    } else if (orientation > 260 && orientation < 280) {
                        mDeviceRotation = 270;
                    }
                } else {
                    mDeviceRotation = 0;
                }
                // When locked in landscape, a sensor-landscape request is pinned to the side the
                // device faces: 90 pins reverse landscape, 270 pins landscape. Once pinned, the
                // request is no longer sensor landscape, so later angles leave it alone. Locked
                // portrait always forces portrait.
                if (isLocked) {
                    if (isLandscape) {
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                            if (mDeviceRotation == 90) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            } else if (mDeviceRotation == 270) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    return;
                }
                try {
                    int lockOrientation = Settings.System.getInt(getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION);
                    // With system auto-rotate off, only the fullscreen state decides: sensor
                    // landscape when fullscreen, otherwise portrait. If the setting is missing,
                    // the code falls through to the rotation switch below.
                    if (lockOrientation == 0) {
                        if (isLandscape) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        return;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                // Upright and upside-down both map to normal portrait. Each case requests a change
                // only when it differs from the current request, which avoids repeated requests on
                // every sensor tick.
                switch (mDeviceRotation) {
                    case 0:
                    case 180:
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        break;
                    case 90:
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                        break;
                    case 270:
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // The listener is enabled only on devices whose sensor can report orientation.
        if (orientationListener.canDetectOrientation()) {
            AlogLogger.verbose("AMB_PLAY_AmoebaPlayer", "Can detect orientation");
            orientationListener.enable();
        } else {
            AlogLogger.verbose("AMB_PLAY_AmoebaPlayer", "Cannot detect orientation");
            orientationListener.disable();
        }
    }

    /**
     * Places the A‑B panel with a 240:164 aspect at the window's right edge, just above the
     * control area. It returns early while the measured width is still 0.
     */
    private void layoutAbPanel() {
        int panelWidth = abPanelLayout.getWidth();
        int panelHeight = abPanelLayout.getHeight();
        if (panelWidth == 0 || panelWidth == 0) {
            return;
        }
        // The longer side is kept and the other is derived, e.g. 480x200 becomes
        // 480x(164*480/240)=480x328, and 200x480 becomes (480*240/164)x480, about 702x480.
        if (panelWidth > panelHeight) {
            panelHeight = 164 * panelWidth / 240;
        } else {
            panelWidth = panelHeight * 240 / 164;
        }
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                panelWidth, panelHeight);
        WindowManager wm = getWindowManager();
        int mWindowWidth = wm.getDefaultDisplay().getWidth();
        int mWindowHeight = wm.getDefaultDisplay().getHeight();
        int menuHeight = 0;
        // The control area is estimated per layout: in portrait, the left bar plus 20 for video,
        // or the left bar, bottom bar and 120 for audio; in landscape, the bottom control group's
        // height.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isVideo) {
                menuHeight = controlBarLeft.getHeight() + 20;
            } else {
                menuHeight = controlBarLeft.getHeight() + bottomBar.getHeight() + 120;
            }
        } else {
            menuHeight = bottomControlsGroup.getHeight();
        }
        // The bottom margin keeps the panel 10 px above the controls, e.g. window 1920, panel 328,
        // controls 200 give 1592-200-10 = 1382. If the space is too small, the top margin stays at
        // its default.
        if (mWindowHeight > panelHeight) {
            int redundancy = mWindowHeight - panelHeight;
            if (redundancy > menuHeight + 10) {
                param.topMargin = redundancy - menuHeight - 10;
            }
        }
        // The left margin leaves 8 px between the panel's right edge and the window edge.
        param.leftMargin = mWindowWidth - panelWidth - 8;
        abPanelLayout.setLayoutParams(param);
    }

    /**
     * Switches between portrait and landscape fullscreen according to isLandscape. Before the
     * orientation request, it saves the playback position into the static savedPosition and sets
     * the static switch flags, so both outlive this instance.
     */
    private void toggleFullscreen() {
        isInitialized = true;
        fromSwitch = true;
        if (mediaPlayer != null) {
            int time = mediaPlayer.getTime();
            if (time > 0) {
                savedPosition = time;
            }
        }
        // The right panel is shown first; the portrait branch then overrides it with
        // controllerShown.
        setRightPanelVisibility(true);
        if (isLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            bottomControls.setImageResource(AppResources.AppDrawables.fullscreen_exit);
            controlBarLeft.setVisibility(View.VISIBLE);
            bottomControlsGroup.setVisibility(View.INVISIBLE);
            setRightPanelVisibility(controllerShown);
            isLandscape = false;
            // Bullet comments, when enabled, are told about the fullscreen change in step with the
            // layout switch, using the shared dialog.
            if (BulletCommentHelper.isEnabled(getApplicationContext())) {
                BulletCommentHelper.onExitFullscreen(alertDialog);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            topControls.setImageResource(AppResources.AppDrawables.fullscreen);
            controlBarLeft.setVisibility(View.INVISIBLE);
            bottomControlsGroup.setVisibility(View.VISIBLE);
            isLandscape = true;
            if (BulletCommentHelper.isEnabled(getApplicationContext())) {
                BulletCommentHelper.onEnterFullscreen(alertDialog);
            }
        }
        PlayerToastUtils.onOrientationToggled(this);
    }

}
