/*
 * Hosts a full-screen media player drawn on a SurfaceView, keeping one static LocalPlayer and the
 * playback state (path, item, play state, A-B repeat points, switch and background flags) in
 * static fields so they outlive any single activity instance. Touch gestures feed adjustVolume,
 * adjustBrightness and slideProgress, which clamp the requested value, apply it and show a
 * percentage or time overlay that hideOverlays later clears. When the surface reports its size,
 * surfaceChanged reads the switch, background and seek flags together with the play state to
 * decide whether to start, pause, restore or leave playback alone. It then calls refreshTitleBar,
 * which lays out the controls by orientation, lock state and whether the media is video or audio.
 * Broadcast receivers react to battery and picture-in-picture close events, and a service
 * connection hands the bound service to PlayerManager.
 */
package com.iqiyi.amoeba.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.i;
import com.iqiyi.amoeba.common.callback.ConfigDownloadListener;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.note.NoteEditDialogFragment;
import com.iqiyi.amoeba.player.core.PlayerCore;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.statusbar.StatusBarUtils;
import com.iqiyi.amoeba.player.tools.BulletCommentHelper;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;
import java.util.Timer;

/**
 * Registered as its own SurfaceHolder callback, so surface creation and resizing drive when
 * playback starts.
 */
public class PlayerActivity extends PausableActivity
        implements SurfaceHolder.Callback, Animation.AnimationListener, ConfigDownloadListener,
        PlaybackCallback, PlayerCloseListener {
    /**
     * Created on first need by initSurfaceView or surfaceChanged and reused while non-null, so
     * every instance drives the same player.
     */
    private static LocalPlayer mediaPlayer;
    /**
     * Checked in surfaceChanged against a fixed set of codes to decide whether playback is
     * restarted; code 16 also triggers an immediate pause after a switch or a return from
     * background.
     */
    private static int playState;
    /**
     * Delay in milliseconds before hidePanelTask runs after refreshTitleBar shows the landscape
     * video controls.
     */
    private static long hideDelayMillis = 1000L;
    private static String currentPath = "";
    private static boolean isLocalSource;
    private static int currentIndex = -1;
    private static DownloadTask currentItem;
    private static boolean fromSwitch;
    /**
     * Together with repeatEnd, the A-B repeat range counts as active only when both are non-zero,
     * the two differ and abRepeatDisabled is false; every check orders them with min and max, so
     * either one may be the larger.
     */
    private static int repeatStart;
    private static int repeatEnd;
    private static androidx.appcompat.app.c_2 alertDialog;
    /**
     * Set in surfaceChanged to match fromSwitch when the player is created there, and cleared at
     * the end of the restart branch; while true it sends surfaceChanged into that branch.
     */
    private static boolean isSeeking;
    /**
     * Set when surfaceChanged starts playback in state 16 and pauses it at once after a switch or
     * a return from background.
     */
    private static boolean autoResume;
    /**
     * When true, surfaceChanged calls startVideoFromScreen, both after a plain switch and in
     * picture-in-picture mode.
     */
    private static boolean needsRefresh;
    private static boolean appInBackground;
    /**
     * When true, initSurfaceView restarts currentPath, and surfaceChanged takes the restart branch
     * and may restore foreground playback.
     */
    private static boolean backAfterBackground;
    public static i.c_2 notificationBuilder;
    public static int activeInstanceId;
    NoteEditDialogFragment noteManager;
    private PlayerCore playerCore;
    private ImageView audioCover;
    private Timer hideTimer;
    private boolean isLandscape;
    private SeekBar progressBar;
    private ImageView lockButton2;
    private LinearLayout controlBar;
    private ViewGroup controlBarLeft;
    private ViewGroup bottomControlsGroup;
    private LinearLayout bottomBar;
    private AudioManager audioManager;
    private int maxVolume;
    private FrameLayout controlOverlay;
    private FrameLayout speedOverlay;
    private FrameLayout auxFrame;
    private TextView durationText2;
    private TextView brightnessText;
    private SeekBar seekBar;
    private ImageView subtitleIcon;
    private ImageView audioIcon;
    private ImageView backgroundButton;
    private ImageView ivPipEntry;
    private Handler uiHandler;
    private ProgressBar loadingBar;
    private ProgressBar bufferingBar;
    private TextView elapsedText;
    private TextView durationText3;
    private TextView durationText;
    private ImageView coverImage;
    private LinearLayout controlPanel;
    private boolean isDraggingProgress;
    private ImageView audioPanelIcon;
    private ImageView castIcon;
    public TextView titleView;
    private SurfaceView surfaceView = null;
    private boolean isPaused = false;
    /**
     * Target position in milliseconds computed by slideProgress; -1 until the first slide.
     */
    private long seekTarget = -1L;
    private boolean isLocked = false;
    /**
     * Volume level captured when a volume gesture starts, so each adjustVolume call is relative to
     * that start and not to the previous call; -1 means not yet captured.
     */
    private int gestureStartPos = -1;
    /**
     * Window brightness captured when a brightness gesture starts; negative means not yet
     * captured.
     */
    private float brightness = -1.0F;
    private TextView abHintText = null;
    private boolean isVideo = true;
    private TextView anchorView = null;
    private TextView loadingText = null;
    private int fromType = -1;
    private LinearLayout errorPanel = null;
    private boolean canRetry = true;
    private ImageView backgroundToggle = null;
    private ImageView lockButton3 = null;
    private boolean abRepeatDisabled = false;
    private boolean isNetdisk = false;
    boolean dragging = true;
    /**
     * Logged as mbInitSwitch; while true it forces surfaceChanged into the restart branch, which
     * then clears it.
     */
    private boolean forcedLandscape = false;
    /**
     * One-shot flag: the next surfaceChanged updates the video rectangle but returns before any
     * restart.
     */
    private boolean pipEntered = false;
    private boolean isScrollingForward = false;
    KakuPlayerMediaInfo mediaInfo = null;
    /**
     * Lets surfaceChanged swallow exactly one call when not coming from a switch; a switch clears
     * it so it cannot swallow a later change.
     */
    private boolean ignoreSurfaceChange = false;
    private Runnable hidePanelTask;
    PlayerControl playerController;

    /**
     * Turns battery broadcasts into a level for batteryView; a charging status is passed as a
     * separate flag.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
            if (paramAnonymousIntent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                int i = paramAnonymousIntent.getIntExtra("level", 0);
                int j = paramAnonymousIntent.getIntExtra("scale", 100);
                int chargePlug = paramAnonymousIntent.getIntExtra("status", 1);
                // Integer percentage of the reported scale, e.g. level 45 with scale 50 gives 4500
                // / 50 = 90, and level 1 with scale 3 gives 33.
                int m = 100 * i / j;
                // Status 2 is the platform's charging status, so the indicator gets its charging
                // flag set.
                if (chargePlug == 2) {
                    BatteryIndicator.setBatteryLevel(PlayerActivity.this.batteryView, m, true);
                } else if (m < 10) {
                    BatteryIndicator.setBatteryLevel(PlayerActivity.this.batteryView, m, false);
                } else {
                    BatteryIndicator.setBatteryLevel(PlayerActivity.this.batteryView, m, false);
                }
            } else {
                // A low-battery broadcast sets a fixed low-level drawable directly, not a computed
                // level.
                if ("android.intent.action.BATTERY_LOW".equals(paramAnonymousIntent.getAction())) {
                    PlayerActivity.this.batteryView.setBackgroundResource(AppResources.DrawableRes.jz_battery_level_10);
                }
            }
        }
    }

    private class GestureListener
            extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Toggles playback only once a player exists; the event is reported as consumed either
         * way.
         */
        public boolean onDoubleTap(MotionEvent event)
        {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Double Tap");
            if (PlayerActivity.mediaPlayer != null) {
                PlayerActivity.this.togglePlayback();
            }
            return true;
        }

        /**
         * Reporting the down event as handled lets a touch handler that returns this value keep
         * receiving the rest of the gesture, which double-tap detection needs.
         */
        public boolean onDown(MotionEvent paramMotionEvent)
        {
            return true;
        }
    }

    /**
     * Creates the shared player once, loading the library through loadPuma if the full one is not
     * yet loaded, and registers the surface callback only on that first creation so it is never
     * added twice. If playback is coming back from the background it restarts the current path
     * straight away.
     */
    private void initSurfaceView() {
        if (mediaPlayer == null) {
            mediaPlayer = new LocalPlayer(surfaceView, this);
            if (!LocalPlayer.loadFullPuma) {
                LocalPlayer.loadPuma();
            }
            // Orientation value 2 is the platform's landscape constant.
            this.isLandscape = (getResources().getConfiguration().orientation == 2);
            surfaceView.getHolder().addCallback(this);
        }
        if (backAfterBackground) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "addSurfaceView mbOpenbackground startVideo");
            if (this.isVideo) {
                // The second argument is 0 for video and 1 otherwise, matching the choice made in
                // surfaceChanged.
                startVideo(currentPath, 0);
            } else {
                startVideo(currentPath, 1);
            }
        }
    }
    
    private void hideOverlays() {
        // Visibility 0 is View.VISIBLE and 8 is View.GONE; the gesture views are cleared only
        // while the overlay is showing.
        if (this.controlOverlay.getVisibility() == 0) {
            this.elapsedText.setVisibility(8);
            this.durationText3.setVisibility(8);
            this.controlPanel.setVisibility(8);
            this.coverImage.setVisibility(8);
            this.durationText2.setVisibility(8);
            this.brightnessText.setVisibility(8);
            this.controlOverlay.setVisibility(8);
            this.loadingBar.setVisibility(8);
            this.bufferingBar.setVisibility(8);
        }
        if (this.auxFrame.getVisibility() == 0) {
            this.auxFrame.setVisibility(8);
        }
    }

    private void showVolume(final int vol) {
        if (this.bufferingBar.getVisibility() == 8) {
            this.bufferingBar.setVisibility(View.VISIBLE);
        }
        // Integer percentage of the maximum, e.g. level 7 of 15 gives 700 / 15 = 46; the text
        // shows this value unclamped, while the bar is held to 0..100.
        final int i = vol * 100 / this.maxVolume;
        this.durationText2.setText(i + "%");
        int volume = i;
        if (i >= 100) {
            volume = 100;
        } else if (i <= 0) {
            volume = 0;
        }
        this.bufferingBar.setProgress(volume);
    }

    /**
     * When locked only the lock button and controller mode 0 follow the flag; otherwise the
     * landscape or portrait control group does. The right panel and top badge follow the flag in
     * every case.
     */
    private void setControlsVisible(final boolean b) {
        if (this.isLocked) {
            this.lockButton2.setVisibility( b ? View.VISIBLE : View.GONE);
            this.updateControllerVisibility(0, b);
        } else if (this.isLandscape) {
            this.bottomControlsGroup.setVisibility( b ? View.VISIBLE : View.GONE);
        } else {
            this.controlBarLeft.setVisibility( b ? View.VISIBLE : View.GONE);
        }
        this.setRightPanelVisibility(b);
        this.setTopBadgeVisibility(b);
    }

    private void adjustVolume(final float n) {
        if (this.gestureStartPos == -1) {
            this.gestureStartPos = this.getVolumeLevel();
            if (this.gestureStartPos < 0) {
                this.gestureStartPos = 0;
            }
        }
        // The gesture fraction scales the full range and adds to the start level, e.g. max 15,
        // start 5 and fraction 0.3 give (int) 4.5 = 4, plus 5, so 9, which is then held to 0..max.
        int n2 = (int) (n * this.maxVolume) + this.gestureStartPos;
        if (n2 > this.maxVolume) {
            n2 = this.maxVolume;
        } else if (n2 < 0) {
            n2 = 0;
        }
        // Stream 3 is the music stream; flags 0 sets the volume without showing the system volume
        // UI.
        this.audioManager.setStreamVolume(3, n2, 0);
        this.showVolume(n2);
    }

    private void adjustBrightness(final float n) {
        // A negative window brightness means the window follows the system setting, so the gesture
        // starts from 0.5; a captured value below 0.01 is raised to 0.01.
        if (this.brightness < 0.0f) {
            this.brightness = this.getWindow().getAttributes().screenBrightness;
            if (this.brightness < 0.0f) {
                this.brightness = 0.5f;
            } else if (this.brightness < 0.01f) {
                this.brightness = 0.01f;
            }
        }
        final WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
        // The brightness field is not updated here, so each call is an offset from the gesture's
        // start value, e.g. start 0.5 plus 0.6 gives 1.1, which is held to 1.0.
        attributes.screenBrightness = this.brightness + n;
        if (attributes.screenBrightness > 1.0f) {
            attributes.screenBrightness = 1.0f;
        } else if (attributes.screenBrightness < 0.01f) {
            attributes.screenBrightness = 0.01f;
        }
        this.showBrightness(attributes.screenBrightness);
        this.getWindow().setAttributes(attributes);
    }

    private void showBrightness(final float n) {
        if (this.loadingBar.getVisibility() == 8) {
            this.loadingBar.setVisibility(View.VISIBLE);
        }
        // Math.ceil returns a double, so the text reads like "46.0%" for 0.455, while the bar gets
        // the truncated 45.
        this.brightnessText.setText(Math.ceil(n * 100.0f) + "%");
        int n2 = (int) (n * 100.0f);
        if (n2 >= 100) {
            n2 = 100;
        } else if (n2 <= 0) {
            n2 = 0;
        }
        this.loadingBar.setProgress(n2);
    }

    /**
     * n is a slide fraction, n2 a step in seconds used only when n is 0, b runs the
     * picture-in-picture A-B check, b2 keeps the overlay shown, b3 is passed to seekTo and b4 runs
     * the A-B check with a toast.
     */
    private void slideProgress(final float n, final int n2, final boolean b, final boolean b2, final boolean b3, final boolean b4) {
        if (mediaPlayer == null || this.isLocked) {
            return;
        }
        int nCurrentTime = mediaPlayer.getTime();
        long lTotalTime = mediaPlayer.getDuration();
        // A full slide covers at most 400 s, or half the duration for shorter media
        long n3 = Math.min(400000L, lTotalTime / 2L);
        if (n != 0.0f) {
            if (lTotalTime == 0L) {
                n3 = 100000L;
            }
            // Example: duration 600000 ms, position 100000, fraction 0.25; the span is min(400000,
            // 300000) = 300000, so the target is 100000 + 75000 = 175000.
            this.seekTarget = nCurrentTime + (long) (n3 * n);
        } else {
            // Step mode: n2 = -10 moves the target 10000 ms back from the current position.
            this.seekTarget = nCurrentTime + (long) (n2 * 1000);
        }
        // The target is held between 0 and the duration before it is shown or sought to.
        if (this.seekTarget > lTotalTime) {
            this.seekTarget = lTotalTime;
        } else if (this.seekTarget <= 0L) {
            this.seekTarget = 0L;
        }
        this.durationText3.setText(PlayerUtils.formatTime((int) lTotalTime));
        // While the progress bar is being dragged the direction comes from isScrollingForward;
        // otherwise it comes from comparing the target with the current position.
        if ((this.isDraggingProgress) ? this.isScrollingForward : (this.seekTarget > nCurrentTime)) {
            this.showFastForward(PlayerUtils.formatTime((int) this.seekTarget));
        } else {
            this.showFastRewind(PlayerUtils.formatTime((int) this.seekTarget));
        }
        // During a drag the target is only previewed; the seek happens on slides made outside a
        // drag.
        if (!this.isDraggingProgress && PlayerActivity.mediaPlayer != null) {
            if (!b3) {
                PlayerActivity.mediaPlayer.seekTo((int) this.seekTarget, false);
            } else {
                PlayerActivity.mediaPlayer.seekTo((int) this.seekTarget, true);
            }
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onProgressSlide SeekTo: " + this.seekTarget + this.getDebugState());
        }

        this.progressBar.setProgress((int)this.seekTarget);
        this.seekBar.setProgress((int)this.seekTarget);
        // Source type 105 leaves the secondary (buffered) progress untouched.
        if (this.fromType != 105) {
            this.progressBar.setSecondaryProgress((int) this.seekTarget);
            this.seekBar.setSecondaryProgress((int) this.seekTarget);
        }

        // In picture-in-picture mode the overlay is always hidden and the A-B toast check is
        // skipped.
        if (this.checkPipMode()) {
            this.controlOverlay.setVisibility(View.GONE);
        } else {
            if (b2) {
                this.controlOverlay.setVisibility(View.VISIBLE);
            } else {
                this.controlOverlay.setVisibility(View.GONE);
            }
            if (b4 && this.isOutsideAbRange((int)this.seekTarget)) {
                Toast.makeText(this.getApplicationContext(), this.getString(AppResources.StringRes.double_than_ab), Toast.LENGTH_SHORT).show();
            }
        }
        if (b) {
            this.isOutsideAbRangePip((int)this.seekTarget);
        }
    }

    /**
     * Does nothing unless b is true; when the range is active and n falls outside it, seeks to the
     * lower bound and shows the ab_info toast, e.g. points 30000 and 10000 give [10000, 30000], so
     * n = 35000 jumps to 10000.
     */
    private void enforceAbRepeat(final int n, final boolean b) {
        if (!b) {
            return;
        }
        if (PlayerActivity.repeatStart != PlayerActivity.repeatEnd && PlayerActivity.repeatStart != 0 && PlayerActivity.repeatEnd != 0 && !this.abRepeatDisabled) {
            final int min = Math.min(PlayerActivity.repeatStart, PlayerActivity.repeatEnd);
            final int max = Math.max(PlayerActivity.repeatStart, PlayerActivity.repeatEnd);
            if (n > max || n < min) {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ABrepeatOpr, out of range, starttime: " + min + ", endtime: " + max + ", nCurrentTime: " + n);
                this.seekToPosition(min);
                PlayerUtils.showToast(this.getString(AppResources.StringRes.ab_info));
            }
        }
    }

    /**
     * Applies the same range rule as enforceAbRepeat, but sets the abHintText confirmation instead
     * of a toast and returns true only when it jumped to the lower bound.
     */
    private boolean isOutsideAbRange(int i) {
        boolean flag = true;
        boolean resultFlag = false;
        if (repeatStart == repeatEnd
                || repeatStart == 0
                || repeatEnd == 0
                | abRepeatDisabled)
            flag = false;
        if (flag) {
            int j = Math.min(repeatStart, repeatEnd);
            int k = Math.max(repeatStart, repeatEnd);

            if (i > k || i < j) {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ABrepeat, [" + j + "-" + k + "], nCurrentTime: " + i);
                seekToPosition(j);
                abHintText.setText(getString(AppResources.StringRes.ab_confirm));
                resultFlag = true;
            }
        }
        return resultFlag;
    }

    /**
     * Used by slideProgress when b is set, which ignores the result; on a jump it updates
     * abHintText and also shows the ab_info toast.
     */
    private boolean isOutsideAbRangePip(final int n) {
        if (PlayerActivity.repeatStart != PlayerActivity.repeatEnd && PlayerActivity.repeatStart != 0 && PlayerActivity.repeatEnd != 0 && !this.abRepeatDisabled) {
            final int min = Math.min(PlayerActivity.repeatStart, PlayerActivity.repeatEnd);
            final int max = Math.max(PlayerActivity.repeatStart, PlayerActivity.repeatEnd);
            if (Math.abs(n - max) > 10) {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ABrepeatPIP, [" + min + "-" + max + "], nCurrentTime: " + n);
                this.seekToPosition(min);
                this.abHintText.setText(this.getString(AppResources.StringRes.ab_confirm));
                PlayerUtils.showToast(this.getString(AppResources.StringRes.ab_info));
                return true;
            }
        }
        return false;
    }

    /**
     * The inner views are made visible only when the panel was GONE, so repeated calls during one
     * slide just swap the icon and the time text.
     */
    private void showFastForward(String time) {
        this.coverImage.setImageResource(AppResources.DrawableRes.fast_forward);
        if (this.controlOverlay.getVisibility() == View.GONE) {
            this.controlOverlay.setVisibility(View.VISIBLE);
        }
        if (this.controlPanel.getVisibility() == View.GONE) {
            this.controlPanel.setVisibility(View.VISIBLE);
            this.coverImage.setVisibility(View.VISIBLE);
            this.findViewById(AppResources.IdRes.ll_fast_forward_rewind).setVisibility(View.VISIBLE);
            this.elapsedText.setVisibility(View.VISIBLE);
            this.durationText3.setVisibility(View.VISIBLE);
        }
        ((TextView) this.findViewById(AppResources.IdRes.app_currentTime_left_fast)).setText(time);
    }

    /**
     * Mirrors showFastForward with the rewind icon.
     */
    private void showFastRewind(String time) {
        this.coverImage.setImageResource(AppResources.DrawableRes.fast_rewind);
        if (this.controlOverlay.getVisibility() == View.GONE) {
            this.controlOverlay.setVisibility(View.VISIBLE);
        }
        if (this.controlPanel.getVisibility() == View.GONE) {
            this.controlPanel.setVisibility(View.VISIBLE);
            this.coverImage.setVisibility(View.VISIBLE);
            this.findViewById(AppResources.IdRes.ll_fast_forward_rewind).setVisibility(View.VISIBLE);
            this.elapsedText.setVisibility(View.VISIBLE);
            this.durationText3.setVisibility(View.VISIBLE);
        }
        ((TextView) this.findViewById(AppResources.IdRes.app_currentTime_left_fast)).setText(time);
    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int n, final int n2, final int n3) {
        // While the background toggle is visible, surface changes do not touch the layout or
        // playback.
        if (this.backgroundToggle.getVisibility() == View.VISIBLE) {
            return;
        }
        // The note-visible and one-shot ignore checks apply only when not coming from a switch.
        if (!PlayerActivity.fromSwitch) {
            if (PlayerActivity.this.noteManager != null && this.noteManager.isNoteVisible() ) {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "surfaceChanged return, note visible");
                return;
            }

            if (this.ignoreSurfaceChange){
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "surfaceChanged return, ignore");
                this.ignoreSurfaceChange = false;
                return;
            }
        }
        else
        {
            this.ignoreSurfaceChange = false;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        StatusBarUtils.setStatusBarColorCompat(this, Color.BLACK);
        if (Build.VERSION.SDK_INT >= 21){
            getWindow().setNavigationBarColor(Color.parseColor("#000000"));
        }
        // The rectangle starts at the origin and spans the surface's current size.
        final int[] array = { 0, 0 };
        final int n4 = array[0];
        final int n5 = array[1];
        final Rect videoRect = new Rect(n4, n5, n4 + surfaceView.getWidth(), n5 + surfaceView.getHeight());
        // When the player has to be created here, isSeeking copies fromSwitch so a switch still
        // goes through the restart branch below.
        if (mediaPlayer == null) {
            mediaPlayer = new LocalPlayer(surfaceView, this);
            if (PlayerActivity.fromSwitch) {
                PlayerActivity.isSeeking = true;
            } else {
                PlayerActivity.isSeeking = false;
            }
        }
        mediaPlayer.setVideoRect(videoRect);
        // The rectangle is already updated; returning here keeps playback running as it was when
        // leaving picture-in-picture.
        if (this.pipEntered) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "surfaceChanged, PictureInPicture return to player");
            this.pipEntered = false;
            return;
        }
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "surfaceChanged, mbOpenbackground: " + PlayerActivity.backAfterBackground + ", mbInitSwitch: " + this.forcedLandscape + ", mbIsSwitchFromHome: " + PlayerActivity.isSeeking + ", mbIsFromSwitch: " + PlayerActivity.fromSwitch);
        // A plain switch with no other flag pending clears fromSwitch and refreshes only if
        // needsRefresh; every other combination goes through the restart branch.
        if (!PlayerActivity.backAfterBackground && !this.forcedLandscape && !PlayerActivity.isSeeking && PlayerActivity.fromSwitch) {
            if (PlayerActivity.fromSwitch) {
                PlayerActivity.fromSwitch = false;
            }
            if (needsRefresh) {
                startVideoFromScreen();
            }
        } else {
            // Playback is restarted only for these play-state codes; any other state skips
            // straight to clearing the one-shot flags.
            if (PlayerActivity.playState == 0 || PlayerActivity.playState == 4 || PlayerActivity.playState == 8|| PlayerActivity.playState == 64 || PlayerActivity.playState == 1 || PlayerActivity.playState == 2 || PlayerActivity.playState == 16 || PlayerActivity.playState == 8) {
                if (!this.checkPipMode()) {
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "surfaceChanged startVideo");
                    // Non-local sources recompute isVideo; online paths then take the intent's
                    // "is_video" extra, which defaults to true and overrides the resolved value.
                    if (!isLocalSource) {
                        isVideo = PlayerUtils.resolveIsVideo(currentPath, isVideo, currentItem);
                        if (PlayerUtils.isOnlinePath(currentPath)) {
                            Intent intent = getIntent();
                            if (intent != null) {
                                isVideo = intent.getBooleanExtra("is_video", true);
                            }
                        }
                    }

                    // The UI handler is given to the player before startVideo runs.
                    if (mediaPlayer != null)
                        mediaPlayer.setRunHandler(uiHandler);

                    if (this.isVideo) {
                        this.startVideo(currentPath, 0);
                    } else {
                        this.startVideo(currentPath, 1);
                    }

                    // State 16 after a switch or a background return starts the media and pauses
                    // it at once, so the restored session opens paused, with autoResume set.
                    if (PlayerActivity.playState == 16 && (PlayerActivity.fromSwitch || PlayerActivity.backAfterBackground)) {
                        autoResume = true;
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                            this.isPaused = false;
                            this.setPlayerVisible(this.isPaused);
                        }
                    } else {
                        autoResume = false;
                    }
                } else {
                    // In picture-in-picture no restart happens; audio only hides its panel icon
                    // and bottom bar.
                    if (!isLocalSource) {
                        isVideo = PlayerUtils.resolveIsVideo(currentPath, isVideo, currentItem);
                    }
                    if (!this.isVideo) {
                        this.audioPanelIcon.setVisibility(View.GONE);
                        this.bottomBar.setVisibility(View.GONE);
                    }
                    if (needsRefresh) {
                        startVideoFromScreen();
                    }
                }
            }
            // isSeeking and forcedLandscape are one-shot and are cleared after whichever branch
            // ran.
            if (PlayerActivity.isSeeking) {
                PlayerActivity.isSeeking = false;
            }
            if (this.forcedLandscape) {
                this.forcedLandscape = false;
            }
            // Returning from the background while the app is in the foreground and not switching
            // resumes the player at its current time.
            if (PlayerActivity.backAfterBackground && !PlayerActivity.appInBackground && !PlayerActivity.fromSwitch && mediaPlayer != null) {
                mediaPlayer.restoreForeground(mediaPlayer.getTime());
            }
        }
        this.refreshTitleBar();
        // The bullet-comment view is shown only in portrait and only when the helper allows it.
        if (BulletCommentHelper.shouldShow(this.getApplicationContext()) && !this.isLandscape) {
            this.findViewById(AppResources.IdRes.tv_play_speed_bull).setVisibility(View.VISIBLE);
            BulletCommentHelper.show(PlayerActivity.alertDialog);
        } else {
            this.findViewById(AppResources.IdRes.tv_play_speed_bull).setVisibility(View.GONE);
            BulletCommentHelper.hide(PlayerActivity.alertDialog);
        }
        if (!this.isLandscape) {
            setFullscreen(true);
        }
        updateLogoLayout();
    }

    private void refreshTitleBar() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "updateTitleBar, mIsForbidTouch: " + this.isLocked);
        // The right panel is hidden for as long as the controls are locked.
        this.setRightPanelVisibility(!this.isLocked);

        if (this.isLandscape) {
            refreshMusicInfo(currentIndex);
            // Landscape while locked only marks the lock button selected and hides the controllers
            // through updateBottomBar, skipping the rest of the layout.
            if (this.isLocked) {
                this.lockButton2.setSelected(true);
                updateBottomBar();
                return;
            }
            this.controlBarLeft.setVisibility(View.GONE);
            this.bottomControlsGroup.setVisibility(View.VISIBLE);
            this.lockButton3.setVisibility(View.GONE);
            this.findViewById(AppResources.IdRes.battery_time_layout).setVisibility(View.VISIBLE);
            this.controlBar.setVisibility(View.GONE);
            this.controlBar.setVisibility(View.VISIBLE);
            this.lockButton2.setVisibility(View.VISIBLE);
            this.updateControllerVisibility(1, true);
            this.setTopBadgeVisibility(true);
            if (!this.isVideo) {
                bottomBar.setVisibility(View.GONE);
                // The audio cover appears only while canRetry is true.
                if (this.canRetry) {
                    this.audioCover.setVisibility(View.VISIBLE);
                }
                this.anchorView.setVisibility(View.GONE);
                this.loadingText.setVisibility(View.VISIBLE);
                this.loadingText.setTextColor(colorOf(AppResources.Color2.seek_background));
                this.subtitleIcon.setVisibility(View.GONE);
                this.audioIcon.setVisibility(View.GONE);
                this.castIcon.setVisibility(View.GONE);
                this.backgroundButton.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= 26) {
                    this.ivPipEntry.setVisibility(View.GONE);
                } else {
                    this.ivPipEntry.setVisibility(View.GONE);
                }
            } else {
                this.audioCover.setVisibility(View.GONE);
                this.anchorView.setVisibility(View.VISIBLE);
                this.loadingText.setVisibility(View.VISIBLE);
                this.loadingText.setTextColor(colorOf(AppResources.Color2.colorWhite));
                this.subtitleIcon.setVisibility(View.GONE);
                this.audioIcon.setVisibility(View.GONE);
                this.bottomControlsGroup.setVisibility(View.VISIBLE);
                // The cast icon is hidden for netdisk sources and .qsv paths.
                if (this.isQsvMode()) {
                    this.castIcon.setVisibility(View.GONE);
                } else {
                    this.castIcon.setVisibility(View.VISIBLE);
                }
                this.backgroundButton.setVisibility(View.VISIBLE);
                if (this.isVideo) {
                    // Any pending hide task is removed before a new one is posted, so only one is
                    // ever queued from here.
                    this.uiHandler.removeCallbacks(this.hidePanelTask);
                    this.uiHandler.postDelayed(this.hidePanelTask, PlayerActivity.hideDelayMillis * 1L);
                }
            }
            // In picture-in-picture the controllers are hidden again after the layout above.
            if (this.checkPipMode()) {
                this.updateBottomBar();
            }
        } else {
            refreshMusicInfo(currentIndex);
            // Portrait while locked hides every controller and the audio cover and returns.
            if (this.isLocked) {
                this.lockButton2.setSelected(true);
                setControllersVisible(false, false);
                this.audioCover.setVisibility(View.GONE);
                return;
            }
            this.lockButton3.setVisibility(View.GONE);
            this.findViewById(AppResources.IdRes.battery_time_layout).setVisibility(View.GONE);
            this.controlBar.setVisibility(View.GONE);
            this.controlBar.setVisibility(View.VISIBLE);
            this.controlBarLeft.setVisibility(View.VISIBLE);
            this.bottomControlsGroup.setVisibility(View.INVISIBLE);
            this.lockButton2.setVisibility(View.VISIBLE);
            this.updateControllerVisibility(1, true);
            this.setTopBadgeVisibility(true);
            this.audioCover.setVisibility(View.GONE);
            if (!this.isVideo) {
                // The audio panel icon and bottom bar are shown only when retry is allowed and not
                // in picture-in-picture.
                if (this.canRetry && !this.checkPipMode()) {
                    this.audioPanelIcon.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                }

                // While the error panel is showing, the controls stay hidden.
                if (this.errorPanel.getVisibility() == View.VISIBLE) {
                    this.setControlsVisible2(false);
                }
                // The subtitle and audio icons are hidden only once a path is set; with an empty
                // path they keep whatever state they had.
                if (!PlayerActivity.currentPath.isEmpty()) {
                    this.subtitleIcon.setVisibility(View.GONE);
                    this.audioIcon.setVisibility(View.GONE);
                }
                this.castIcon.setVisibility(View.GONE);
                this.backgroundButton.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= 26) {
                    this.ivPipEntry.setVisibility(View.GONE);
                } else {
                    this.ivPipEntry.setVisibility(View.GONE);
                }
            } else {
                // INVISIBLE keeps the space these views take in the portrait video layout.
                this.audioPanelIcon.setVisibility(View.INVISIBLE);
                this.bottomBar.setVisibility(View.INVISIBLE);
                this.subtitleIcon.setVisibility(View.GONE);
                this.audioIcon.setVisibility(View.GONE);
                if (this.isQsvMode()) {
                    this.castIcon.setVisibility(View.GONE);
                } else {
                    this.castIcon.setVisibility(View.VISIBLE);
                }
                this.lockButton3.setVisibility(View.GONE);
                this.backgroundButton.setVisibility(View.VISIBLE);
            }
            if (this.checkPipMode()) {
                this.updateBottomBar();
            }
        }
    }

    /**
     * Always hides the controllers; for audio the cover then follows canRetry, and for video the
     * cover is left as it is.
     */
    private void updateBottomBar() {
        this.setControllersVisible(false, false);
        if (!this.isVideo) {
            if (this.canRetry) {
                this.audioCover.setVisibility(View.VISIBLE);
                return;
            }
            this.audioCover.setVisibility(View.GONE);
        }
    }

    /**
     * Netdisk sources count as .qsv whatever their path.
     */
    private boolean isQsvMode() {
        if (PlayerActivity.this.isNetdisk) {
            return true;
        }
        return isQsvPath();
    }

    // Local paths that are not .qsv files fall back to the current item's path
    private boolean isQsvPath() {
        String path = "";
        // Online paths are judged by the current item's file path, or by an empty path if there is
        // no item.
        if (PlayerUtils.isOnlinePath(PlayerActivity.currentPath)) {
            if (PlayerActivity.currentItem != null) {
                path = PlayerActivity.currentItem.getFilePath();
            }
        } else {
            path = PlayerActivity.currentPath;
            if (path != null) {
                // replaceAll treats its argument as a regular expression, so the leading dot
                // matches any single character; e.g. "movie.qsv.ambtemp" becomes "movie.qsv".
                path = path.replaceAll(".ambtemp", "");
            }
            if (path == null || !path.toLowerCase().endsWith(".qsv")) {
                if (PlayerActivity.currentItem != null) {
                    path = PlayerActivity.currentItem.getFilePath();
                }
            }
        }
        // With no item and a null path the result is false.
        if (path != null) {
            return path.toLowerCase().endsWith(".qsv");
        }
        return false;
    }

    /**
     * Exits picture-in-picture only for the "broad_cast_close_pip" action; other actions are just
     * logged.
     */
    private class ClosePipReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ClosePIPReceiver onReceive");
            if ("broad_cast_close_pip".equals(paramAnonymousIntent.getAction())) {
                PlayerActivity.this.exitPip();
            }
        }
    }

    private class PlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceConnected" + name);
            // The cast to LocalBinder works only when the service runs in the same process, then
            // the service is registered with the PlayerManager singleton.
            PlayerService playerService = ((PlayerService.LocalBinder) service).getService();
            PlayerManager.getInstance().setPlayerService(playerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; nothing registered with PlayerManager is cleared here.
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected" + name);
        }
    }
}
