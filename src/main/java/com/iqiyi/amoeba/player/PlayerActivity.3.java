/*
 * Runs the full-screen player screen: onCreate builds a LocalPlayer on the surface view, reads and
 * migrates the "player" preferences, resets the shared playback state, sets up views and
 * listeners, and registers its broadcast receivers. Most playback state lives in static fields, so
 * the player, the current path and the saved position persist across activity instances. A reused
 * instance goes through onNewIntent instead, which saves the running position, parses the new
 * intent and restarts playback. Callbacks from the player (onClose), the gesture detector, the
 * receivers and the screen monitor all act on that same static player.
 */
package com.iqiyi.amoeba.player;

import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.i;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.iqiyi.amoeba.cast.device.DlnaDevicePopup;
import com.iqiyi.amoeba.common.config.ConfigDownloadListener;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.player.download.AppTagUtils;
import com.iqiyi.amoeba.player.download.PreloadManager;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.loader.LibraryLoader;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.statusbar.StatusBarUtils;
import com.iqiyi.amoeba.player.viewmodel.PlaybackControls;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Implements its own surface, animation, config, playback and close callbacks. The surface view
 * registers this activity as its holder callback in onCreate, and LocalPlayer receives it as a
 * constructor argument.
 */
public class PlayerActivity extends PausableActivity
        implements SurfaceHolder.Callback, Animation.AnimationListener,
        ConfigDownloadListener, PlaybackCallback, PlayerCloseListener {
    /**
     * Delay in milliseconds before hideControlsRunnable first runs after onCreate.
     */
    private static long controlsHideDelay = 5000L;
    private static long noteBubbleDelayMs = 1000L;
    /**
     * Shared by every instance. initLocalPlayer saves its position and unloads it before creating
     * a replacement.
     */
    private static LocalPlayer mediaPlayer;
    public static String playerTag = "player_tag";
    private static int playState;
    private static PlayInfo playInfo;
    /**
     * Together with currentName, lets onNewIntent detect a change of path: currentName holds the
     * previous path while parseIntent updates this one.
     */
    private static String currentPath = "";
    private static String currentName = "";
    private static int currentIndex = -1;
    /**
     * Written only when the player reports a time above zero, so a zero or negative time keeps the
     * earlier value. onCreate does not clear it, so a position saved by initLocalPlayer survives
     * into the new instance.
     */
    private static int savedPosition;
    private static DownloadTask currentItem;
    private static boolean isInitialized;
    private static boolean fromSwitch;
    private static float playbackSpeed = 1.0F;
    private static int repeatStart;
    private static int repeatEnd;
    private static long lastPosition;
    /**
     * Some registration guards are static, so while they stay true, a later instance skips
     * creating and registering that receiver.
     */
    private static boolean isRegistered;
    private static boolean inPipMode;
    private static boolean isRestoring;
    private static AppCompatActivity activityContext;
    private static boolean isScreenOn;
    private static boolean isSeeking;
    private static String abLabelA;
    private static String abLabelB;
    private static boolean isSwitchReceiverRegistered;
    private static boolean needsReload;
    public static int activeInstanceId;
    private static boolean autoStart = true;
    private static boolean autoResume;
    private static boolean needsRefresh;
    private static boolean appInBackground;
    private static boolean backAfterBackground;
    private static boolean autoPlayNext2;
    private static boolean autoPlayEnabled;
    private static boolean exitingFromPip;
    private static boolean isPendingResume;
    private static boolean closePipRegistered;
    private static boolean isBatteryReceiverRegistered;
    private static boolean sessionFlag;
    private static long timerStartStamp;
    public static i.c_2 notificationBuilder;
    /**
     * Set from mDefaultPlayMode at the end of the state reset in onCreate.
     */
    public static int repeatMode;

    private String abKeyA;
    private String abKeyB;
    private String currentSource;
    private Context appContext;
    private Timer hideTimer;
    private Runnable hideControlsRunnable;
    private LinearLayout auxLayout;
    private ClosePipReceiver closePipReceiver;
    private PlaybackControls controlView;
    private Handler uiHandler;
    private View bottomGradientView;
    private SeekBar seekBar;
    private SwitchVideoReceiver closeReceiver;
    private SeekBar progressBar;
    private SurfaceView surfaceView = null;
    private boolean isPaused = false;
    private boolean gestureActive;
    private long seekTarget = -1L;
    private View brightnessPanel;
    private boolean brightnessPanelShown = false;
    private boolean controlsVisible = true;
    private int compatRetryCount;
    private PlayerActivity.BatteryReceiver batteryReceiver2;
    private int currentProgress = 0;
    private int castState = 0;
    private FrameLayout abPanelLayout = null;
    private boolean isVideo = true;
    private int fromType = -1;

    private ImageView castIcon;
    private DlnaDevicePopup castController;

    private boolean canRetry = true;
    private ImageView repeatButton = null;
    private boolean abRepeatDisabled = false;

    private boolean autoRotate = false;

    private boolean isOnlinePlay = true;

    private boolean autoPlayNext = false;

    /**
     * Defaults match the preference defaults read in onCreate and onNewIntent.
     */
    private int rememberContinueMode = 2;

    private int seekStepSeconds = 10;
    private float fastForwardSpeed = 2.0F;

    private boolean isPendingSwitch = false;

    /**
     * Replaced by the stored "repeatMode", or forced to 3 when the single-mode migration runs.
     */
    private int mDefaultPlayMode = 3;
    private ArrayList<RemoteAction> pipActions;
    private boolean compatAllowed = true;
    private ListView episodeList;
    private ListView optionList;

    private boolean exitRequested = false;

    private boolean isLongPressing = false;

    KakuPlayerMediaInfo mediaInfo = null;

    /**
     * Passed as the second argument to LocalPlayer.play in onClose.
     */
    private boolean needCallStop = true;
    private boolean isLandscape;

    PlayerDelegate delegate;

    /**
     * Replays the current playInfo on the existing player. With no player it only logs, and
     * nothing is recreated.
     */
    @Override
    public void onClose() {
        if (mediaPlayer != null) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "handleProgressCallback, online, localPlayer.play()" + "" + ", mbNeedCallStop: " + needCallStop + getDebugState());

            mediaPlayer.play(playInfo, needCallStop);
        } else {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideo: DATA_FROM_ONLINE, localPlayer is null");
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onCreate");
        getWindow().addFlags(128);
        getWindow().setFlags(1024, 1024);
        requestWindowFeature(1);
        getWindow().setFlags(512, 512);
        setContentView(R.layout.activity_player);
        StatusBarUtils.setStatusBarColorCompat(this, Color.BLACK);
        // Returns before any player, view or receiver is set up, so a finished instance registers
        // nothing.
        if (shouldFinishFromIntent()) return;
        // Must run before surfaceView is used further down, because it assigns surfaceView from
        // the layout.
        initLocalPlayer();
        controlView = ViewModelProviders.of(this).get(PlaybackControls.class);
        SharedPreferences prefs = getSharedPreferences("player", 0);
        autoPlayNext = prefs.getBoolean("RemeberSelected", true);
        autoRotate = prefs.getBoolean("autoSwitch", false);
        autoPlayEnabled = prefs.getBoolean("subwoofer", false);
        autoPlayNext2 = prefs.getBoolean("dolby", false);
        isOnlinePlay = prefs.getBoolean("onlineplay", true);
        rememberContinueMode = prefs.getInt("remberContinue", 2);
        seekStepSeconds = prefs.getInt("seconds", 10);
        fastForwardSpeed = prefs.getFloat("speeds", 2.0F);
        timerStartStamp = prefs.getLong("waitPlayTimeStamp", 0L);
        // Migration of repeat-mode preferences. orderPlay true: clear it, mark single mode
        // supported, and keep the stored mode. Neither flag set (for example, nothing stored yet):
        // force mode 3, mark it supported, and store 3 below. Already migrated: the stored mode is
        // used as is.
        boolean orderPlayOld = prefs.getBoolean("orderPlay", false);
        boolean suportSigleMode = prefs.getBoolean("suportSingleMode", false);
        mDefaultPlayMode = prefs.getInt("repeatMode", 3);
        if (orderPlayOld) {
            prefs.edit().putBoolean("orderPlay", false).apply();
            prefs.edit().putBoolean("suportSingleMode", true).apply();
        } else {
            if (!suportSigleMode) {
                mDefaultPlayMode = 3;
                prefs.edit().putBoolean("suportSingleMode", true).apply();
            }
        }
        // Only the migration to single mode stores the reset repeat mode
        if (!orderPlayOld && !suportSigleMode) {
            prefs.edit().putInt("repeatMode", mDefaultPlayMode).apply();
        }
        // Runs before the orientation check and loadPlayInfo, which rely on what it parses from
        // the intent.
        parseIntent();
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        applyVideoOrientation();
        appContext = this;
        // Static reference to this instance. The battery receiver is later registered through it.
        activityContext = this;
        playerTag = AppTagUtils.getPlayerTag(this);
        surfaceView.getHolder().addCallback(this);
        // Resets the shared static flags and this instance's state, so nothing from an earlier
        // instance carries over. currentPath, currentIndex and savedPosition are not reset here.
        playState = 0;
        hideTimer = null;
        isPaused = false;
        gestureActive = false;
        controlsVisible = true;
        isInitialized = false;
        fromSwitch = false;
        isScreenOn = false;
        isSeeking = false;
        abLabelA = "";
        abKeyB = "";
        abLabelB = "";
        abKeyA = "";
        repeatStart = 0;
        repeatEnd = 0;
        needsRefresh = false;
        sessionFlag = false;
        autoStart = true;
        lastPosition = 0L;
        compatRetryCount = 0;
        abRepeatDisabled = false;
        appInBackground = false;
        exitingFromPip = false;
        isPendingResume = false;
        castState = 0;
        isRestoring = false;
        needsReload = false;
        compatAllowed = true;
        canRetry = true;
        isPendingSwitch = false;
        needCallStop = true;
        isLongPressing = false;
        // Starts from the migrated default read above.
        repeatMode = mDefaultPlayMode;
        initViews();
        loadPlayInfo();
        initAnimations();
        restoreBrightness();
        initOrientationListener();
        initScreenListener();
        stopBgService();
        initPhoneStateListener();
        // Stores the loader's result, and repeats the call only while the stored result is false.
        if (!exitRequested) {
            exitRequested = LibraryLoader.loadOctopusIfNeeded();
        }
        if (mediaPlayer != null) {
            mediaPlayer.hasDefaultFont();
        }
        PlayerManager.getInstance().setContext(getApplicationContext());
        // Main-looper handler, shared with the player below. It runs hideControlsRunnable once,
        // controlsHideDelay (5000 ms) after creation.
        uiHandler = new Handler(getMainLooper());
        uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
        if (mediaPlayer != null) {
            mediaPlayer.setRunHandler(uiHandler);
        }

        surfaceView.setBackgroundColor(Color.TRANSPARENT);
        pipActions = null;
        isRegistered = false;

        // The flag is set before registering, and it stays set across instances, so at most one
        // close-pip receiver is registered through LocalBroadcastManager while it remains true.
        if (!closePipRegistered) {
            closePipReceiver = new ClosePipReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("broad_cast_close_pip");
            closePipRegistered = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(closePipReceiver, filter);
        }

        // Unlike the other two receivers, this one goes through the system via activityContext
        // rather than LocalBroadcastManager, because battery broadcasts come from the system.
        if (!isBatteryReceiverRegistered) {
            batteryReceiver2 = new BatteryReceiver();
            activityContext.registerReceiver(
                    batteryReceiver2,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            isBatteryReceiverRegistered = true;
        }

        // Same one-time pattern as the close-pip receiver, for the "broad_cast_switch_video"
        // action.
        if (!isSwitchReceiverRegistered) {
            closeReceiver = new SwitchVideoReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("broad_cast_switch_video");
            isSwitchReceiverRegistered = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);
        }
        // Created before the cast icon's listener is attached, so a click always finds a
        // controller.
        castController = new DlnaDevicePopup(this, true);
        castIcon.setOnClickListener(this::startCast);
        TextView textView = findViewById(R.id.tv_title);
        if (textView != null) {
            // Selecting the title lets it scroll as a marquee if the layout ellipsizes it that
            // way.
            textView.setSelected(true);
        }
        detectMediaType(0, true);

        setTopBadgeVisibility(true);
        // Runs last, after the player and views exist. onNewIntent also ends with it.
        handleNotePosIntent();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onNewIntent");
        // Replaces the stored intent, so parseIntent and getIntent read the new extras rather than
        // those that first launched the activity.
        setIntent(intent);
        // The A-B disabled flag survives only an intent carrying "intentFromNotice" true. The
        // repeat icon below is chosen from the resulting value.
        if (!getIntent().getBooleanExtra("intentFromNotice", false)) {
            abRepeatDisabled = false;
        }
        // Remembers the old path before parseIntent overwrites currentPath. Example: playing
        // a.mp4, new intent for b.mp4, so currentName is "a.mp4", currentPath becomes "b.mp4" and
        // savedPosition is reset to 0.
        currentName = currentPath;
        if (mediaPlayer != null) {
            // Keeps the running position so playback of the same path can resume from it.
            int time = mediaPlayer.getTime();
            if (time > 0) {
                savedPosition = time;
            }
        }
        if (abRepeatDisabled) {
            repeatButton.setImageResource(R.drawable.repeat_play);
        } else {
            repeatButton.setImageResource(R.drawable.repeat_play_close);
        }
        parseIntent();
        loadPlayInfo();
        // Applies only when background playback is on: resume automatically unless playback was
        // paused.
        if (backAfterBackground) {
            if (isPaused) {
                autoResume = false;
            } else {
                autoResume = true;
            }
        }
        if (currentName != currentPath) {
            savedPosition = 0;
            currentName = currentPath;
        }
        // When a reload is pending, only the position is cleared and startVideo is not called
        // here.
        if (needsReload) {
            savedPosition = 0;
        } else {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onNewIntent startVideo");
            // The resolved mode chooses startVideo's second argument: 0 for video, 1 otherwise.
            isVideo = PreloadManager.resolveMediaMode(currentPath, isVideo, currentItem);
            if (isVideo) {
                startVideo(currentPath, 0);
            } else {
                startVideo(currentPath, 1);
            }
            autoStart = true;
        }
        needsRefresh = false;
        exitingFromPip = false;
        isPendingResume = false;
        castState = 0;
        // Re-reads these two preferences, since they may have changed while this instance stayed
        // alive. Turning off remember-selected clears the A-B loop.
        SharedPreferences prefs = getSharedPreferences("player", 0);
        autoPlayNext = prefs.getBoolean("RemeberSelected", true);
        rememberContinueMode = prefs.getInt("remberContinue", 2);
        if (!autoPlayNext) {
            resetAbLoop();
        }
        stopBgService();
        super.onNewIntent(intent);
        handleNotePosIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Shows the A-B panel only when it is INVISIBLE. A GONE or already visible panel is left
        // as is.
        if (id == R.id.action_abrepeat && abPanelLayout.getVisibility() == View.INVISIBLE) {
            abPanelLayout.setVisibility(View.VISIBLE);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getPageTitle() {
        return TrackingKeys.PLAYER_PAGE;
    }

    /**
     * Screen-on refreshes are deferred through needsRefresh. The surface is rebuilt only while
     * isScreenOn is false. Going to the background starts the background service only when a
     * player exists and background playback is enabled.
     */
    private void initScreenListener() {
        playbackHelper = new ScreenStateMonitor(this);
        playbackHelper.setListener(new ScreenStateMonitor.StateListener() {
            @Override
            public void refreshProgress() {
                if (!isScreenOn) {
                    initSurfaceView();
                }
                needsRefresh = true;
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "screen on....");
            }

            @Override
            public void onBackground() {
                if (mediaPlayer != null && backAfterBackground) {
                    startBgService();
                }
            }
        });
    }

    /**
     * A missing "from" extra defaults to 100. Only 106 finishes the activity. The value stays in
     * fromType for the debug log.
     */
    private boolean shouldFinishFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            fromType = intent.getIntExtra("from", 100);
            if (fromType == 106) {
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Binds a new LocalPlayer to the layout's surface view with this activity as its callback. An
     * existing player first has its positive time saved, then the background service is stopped
     * and the player unloaded, so two players never hold the surface at once.
     */
    private void initLocalPlayer() {
        surfaceView = (SurfaceView) findViewById(R.id.surfacePlayer);
        if (mediaPlayer != null) {
            int time = mediaPlayer.getTime();
            if (time > 0) {
                savedPosition = time;
            }
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "initLocalPlayer");
            stopBgService();
            unloadLocalPlayer();
        }
        mediaPlayer = new LocalPlayer(surfaceView, this);
        if (mediaPlayer != null) {
            AlogLogger.warn("AMB_PLAY_AmoebaPlayer", "initLocalPlayer: loadPuma enter");
            LocalPlayer.loadPuma();
            AlogLogger.warn("AMB_PLAY_AmoebaPlayer", "initLocalPlayer: loadPuma leave");
        }
    }

    /**
     * onDown must return true, or GestureDetector drops the rest of the gesture and onDoubleTap
     * never fires. A double tap toggles play and pause only while a player exists.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Double Tap");
            if (mediaPlayer != null) {
                togglePlayback();
            }
            return true;
        }
    }

    /**
     * Checks the action again before leaving picture-in-picture on the enclosing activity.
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
     * Hands the bound service to the PlayerManager singleton. Disconnection only logs, so the
     * manager keeps its last reference.
     */
    private class PlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceConnected" + name);
            PlayerService localService = ((PlayerService.LocalBinder) service).getService();
            PlayerManager.getInstance().setPlayerService(localService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected" + name);
        }
    }

    /**
     * Builds a log suffix. currentTime stays -2 when there is no player. Some labels differ from
     * their field names: mbPlaySuccess prints canRetry, mbStartedService prints appInBackground,
     * isrunning prints isPaused, and mDecodeType prints currentProgress.
     */
    private String getDebugState() {
        int currentTime = -2;
        if (mediaPlayer != null) {
            currentTime = mediaPlayer.getTime();
        }
        return "\n[mfromType: " + fromType
                + ", mbOnlinePlay: " + isOnlinePlay
                + ", mbPlaySuccess: " + canRetry
                + ", mbIsPIP: " + inPipMode
                + ", mbStartedService: " + appInBackground
                + ", mbOpenbackground: " + backAfterBackground
                + ", currentTime: " + currentTime + "]"

                + "\n[isrunning: " + isPaused
                + ", landscapeOrientation: " + isLandscape
                + ", mDecodeType: " + currentProgress
                + ", mCurType: " + currentSource
                + ", mbIsvideo: " + isVideo

                + ", mcurPos: " + currentIndex
                + ", msavePos: " + savedPosition
                + ", mRepeatMode: " + repeatMode
                + ", miABstartTime: " + repeatStart
                + ", miABendTime: " + repeatEnd
                + "]\n ";
    }

    /**
     * Converts the raw level to a percentage of scale. For example, level 45 with scale 100 gives
     * 45, and level 9 with scale 10 gives 90. Only BATTERY_STATUS_CHARGING passes true to
     * setBatteryLevel; every other status, full included, passes false.
     */
    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int level = 0;
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                level = level * 100 / scale;

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    PlayerViewUtils.setBatteryLevel(batteryView, level, true);
                } else if (level < 10) {
                    PlayerViewUtils.setBatteryLevel(batteryView, level, false);
                } else {
                    PlayerViewUtils.setBatteryLevel(batteryView, level, false);
                }
            } else if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                batteryView.setBackgroundResource(R.drawable.jz_battery_level_10);
            }
        }
    }
}
