/*
 * Hosts full-screen media playback: it owns the playback engine, the video surface, the many
 * control and overlay views, gesture handling, and the broadcast receivers for battery status and
 * picture-in-picture closing. Most playback state (engine, current item, speed, shutdown timer
 * mode and start stamp, notification objects) lives in static fields, so it survives the activity
 * instance being recreated and is shared by every instance. A bound-service connection hands the
 * service to the PlayerManager singleton. A self-reposting runnable on delayHandler drives the
 * shutdown-timer countdown. Each pass reads the static timerMode and timerStartStamp, updates the
 * on-screen text, and sends a broadcast with the remaining time.
 */
package com.iqiyi.amoeba.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.i;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.iqiyi.amoeba.cast.device.DlnaDevicePopup;
import com.iqiyi.amoeba.common.config.ConfigDownloadListener;
import com.iqiyi.amoeba.common.config.ConfigDownloader;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.VideoInfo;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.UriUtils;
import com.iqiyi.amoeba.note.NoteDialogFragment;
import com.iqiyi.amoeba.note.NoteEditDialogFragment;
import com.iqiyi.amoeba.player.a.SpeedAdapter;
import com.iqiyi.amoeba.player.a.SubtitleAdapter;
import com.iqiyi.amoeba.player.a.TimerAdapter;
import com.iqiyi.amoeba.player.a.TrackAdapter;
import com.iqiyi.amoeba.player.config.PlayerTimings;
import com.iqiyi.amoeba.player.download.PlayerDownloadTask;
import com.iqiyi.amoeba.player.http.HttpPlayDialog;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.info.PlayerAudioInfo;
import com.iqiyi.amoeba.player.info.PlayerSpeedInfo;
import com.iqiyi.amoeba.player.info.PlayerSpeedOption;
import com.iqiyi.amoeba.player.info.PlayerTrackInfo;
import com.iqiyi.amoeba.player.orientation.OrientationHelper;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.iqiyi.amoeba.player.viewmodel.PlaybackControls;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives callbacks from the video surface, from animations, from config downloads, from playback
 * and from close requests. The same instance also holds the view references those callbacks
 * update.
 */
public class PlayerActivity extends PausableActivity implements SurfaceHolder.Callback, Animation.AnimationListener, ConfigDownloadListener, PlaybackCallback, PlayerCloseListener {

    /**
     * Turns system battery broadcasts into the state of batteryView. BATTERY_CHANGED passes a
     * percentage and a charging flag to BatteryLevelHelper, and BATTERY_LOW sets a fixed drawable
     * directly.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                // The percentage is level scaled by scale, using integer division that truncates.
                // For example, level 33 with scale 70 gives 3300 / 70 = 47. A missing level extra
                // reads as 0, and a missing scale extra reads as 100, so the raw level is used as
                // the percentage.
                int level = intent.getIntExtra("level", 0) * 100 / intent.getIntExtra("scale", 100);
                // status 2: the battery is charging
                if (intent.getIntExtra("status", 1) == 2) {
                    // The third argument is true only when the status is charging. Every other
                    // status passes false, whatever the level.
                    BatteryLevelHelper.setLevel(batteryView, level, true);
                } else if (level < 10) {
                    BatteryLevelHelper.setLevel(batteryView, level, false);
                } else {
                    BatteryLevelHelper.setLevel(batteryView, level, false);
                }
            } else if ("android.intent.action.BATTERY_LOW".equals(intent.getAction())) {
                // The low-battery broadcast bypasses BatteryLevelHelper and sets the lowest-level
                // drawable directly on batteryView.
                batteryView.setBackgroundResource(R.drawable.jz_battery_level_10);
            }
        }
    }

    /**
     * Publishes the bound PlayerService to the PlayerManager singleton once binding completes.
     * Code that needs the service through PlayerManager only has it after onServiceConnected has
     * run.
     */
    private class PlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AlogLogger.log("AMB_PLAY_AmoebaPlayer", "onServiceConnected" + name);
            // The cast requires the binder to be PlayerService.LocalBinder, which holds only for a
            // service in the same process. Any other binder throws ClassCastException here.
            PlayerService service = ((PlayerService.LocalBinder) binder).getService();
            PlayerManager.getInstance().setService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection only logs. The service set on PlayerManager in onServiceConnected is
            // not cleared here.
            AlogLogger.log("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected" + name);
        }
    }

    /**
     * Supplies the gesture callbacks for the player surface. A double tap toggles play and pause,
     * and onDown claims every touch sequence.
     */
    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            AlogLogger.log("AMB_PLAY_AmoebaPlayer", "Double Tap");
            // The engine is a static field and can be null before a source is opened. In that case
            // the double tap is still consumed but does nothing.
            if (mediaPlayer != null) {
                togglePlayback();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true from onDown lets the detector claim the down event, so the rest of
            // the sequence, needed to recognise a double tap, keeps reaching it.
            return true;
        }
    }

    private class ClosePipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlogLogger.log("AMB_PLAY_AmoebaPlayer", "ClosePIPReceiver onReceive");
            // The constant is compared first, so an intent with a null action is ignored rather
            // than throwing. Any action other than broad_cast_close_pip is also ignored.
            if ("broad_cast_close_pip".equals(intent.getAction())) {
                exitPip();
            }
        }
    }

    /**
     * Static, so the engine outlives a single activity instance. Every use in this class,
     * including the double-tap handler and the end-of-video timer, checks it for null first.
     */
    private static PlaybackEngine mediaPlayer;
    private static PlayInfo playInfo;
    /**
     * Compared with 8 by the end-of-video timer, which only fires while the state holds that
     * value.
     */
    private static int playState;
    private static int displayMode = 3;
    private static ImageView centerPlayButton;
    private static List<PlayerSpeedOption> timerOptions;
    private static RelativeLayout controlLayout2;

    private static TimerAdapter timerAdapter;
    /**
     * These timing values are static with fixed defaults, so a change made through one instance
     * carries over to later instances.
     */
    private static long controlsHideDelay = 5000;
    private static long hideDelayMillis = 1000;
    private static long noteBubbleDelayMs = 1000;
    private static long bufferTimeout = 45000;

    /**
     * Path and name start as empty strings rather than null, so string comparisons on them do not
     * need a null check.
     */
    private static String currentPath = "";

    private static String currentName = "";

    private static boolean isLocalSource;

    /**
     * Starts at -1, below any valid list index, until an item is chosen.
     */
    private static int currentIndex = -1;

    private static int savedPosition;

    private static DownloadTask currentItem;

    private static boolean isInitialized;

    private static boolean fromSwitch;
    /**
     * Both speed fields start at 1.0, normal rate.
     */
    private static float playSpeed = 1.0f;
    private static float playbackSpeed = 1.0f;
    /**
     * Both A-B repeat bounds start at zero.
     */
    private static int repeatStart = 0;
    private static int repeatEnd = 0;

    private static long lastPosition;

    private static long lastDuration;

    private static boolean isRegistered;

    private static boolean inPipMode;
    private static boolean isRestoring;

    private static boolean castSwitching;
    private static boolean castFromNotice;
    private static boolean decodeBlocked;
    private static ImageView coverView;

    private static androidx.appcompat.app.c_2 alertDialog;

    private static boolean isScreenOn;

    private static boolean isSeeking;

    private static String abLabelA;
    private static String abLabelB;
    private static NotificationManager notificationManager;  // system notification manager
    private static String channelId = "wanplay_channel_01";  // notification channel ID
    private static String channelName = "wanplay_channel_name";  // notification channel name
    private static boolean isSwitchReceiverRegistered;
    private static boolean isBound;

    private static boolean needsReload;

    private static boolean autoStart = true;
    private static boolean castFlag;
    private static boolean autoResume;
    private static boolean needsRefresh;
    private static boolean finishing;

    private static boolean appInBackground;
    private static boolean backAfterBackground;
    private static boolean autoPlayNext2;
    private static boolean autoPlayEnabled;
    private static boolean exitingFromPip;
    private static boolean isNewSource;

    private static boolean isPendingResume;
    private static boolean closePipRegistered;
    private static boolean isBatteryReceiverRegistered;
    /**
     * The countdown runnable reads this field on every pass. Modes 2 to 4 count down from
     * timerStartStamp; mode 1 waits for the last 3 seconds of playback; 0 makes the pass do
     * nothing.
     */
    private static int timerMode;  // shutdown timer mode: 0=off, 1=end of video, 2=30 min, 3=1 hour, 4=1.5 hours
    private static int pendingTimerMode;
    /**
     * Compared against System.currentTimeMillis(), so it must be set from that same wall clock
     * when a countdown mode is chosen.
     */
    private static long timerStartStamp;  // timestamp when shutdown timer started
    /**
     * Public and static, so other classes can reach the current notification and its builder
     * without an instance of this activity.
     */
    public static Notification notification;
    public static i.c_2 notificationBuilder;
    public static String playerTag = "player_tag";
    public static int activeInstanceId;
    public static int repeatMode;
    public static Class<?> activityClass;
    NoteEditDialogFragment noteManager;
    private PlaybackControls controlView;
    private ImageView mPrevButton;
    private ImageView mNextButton;
    private ImageView bottomPlayButton;
    private ImageView mPrevButtonFull;
    private ImageView lockButton;
    private TextView currentTimeView;
    private TextView currentTimeFullView;
    private TextView durationText;
    private TextView endTimeFullView;
    private ImageView audioCover;
    private ImageView brightnessIcon;
    private ImageView bottomControls;
    private Timer hideTimer;
    private boolean isLandscape;
    private SeekBar progressBar;
    private List<PlayerSpeedInfo> playInfoList2;
    private ImageView lockButton2;
    private LinearLayout titleLayout;
    private ViewGroup controlBarLeft;
    private ViewGroup bottomControlsGroup;
    private LinearLayout bottomBar;
    private LinearLayout auxLayout;
    private LinearLayout loadingLayout;

    private LinearLayout controlLayout;
    private LinearLayout errorLayout;
    private AudioManager audioManager;
    private int maxVolume;
    private FrameLayout controlOverlay;
    private FrameLayout speedOverlay;
    private FrameLayout auxFrame;
    private TextView durationText2;
    private TextView brightnessText;
    private SeekBar seekBar;
    private ListView episodeList;
    private ListView historyListView;
    private ListView playlistView;
    private ListView mRepeatList;
    private View brightnessPanel;
    private View bottomGradientView;
    private LinearLayout speedPanel;
    private LinearLayout audioPanel;
    private TextView speedLabel;
    private TextView mTimeText;
    private ImageView abPlayButton;
    private ImageView subtitleIcon;
    private ImageView audioIcon;
    private ImageView backgroundButton;
    private ImageView ivPipEntry;
    private TextView emptyPlaylistText;
    private TextView mSubtitleText;
    private SpeedAdapter speedAdapter;
    private SubtitleAdapter localPlaylist;
    private TrackAdapter onlinePlaylist;
    private Handler uiHandler;
    private String currentSource;
    private ProgressBar loadingBar;
    private ProgressBar bufferingBar;
    private TextView elapsedText;
    private TextView durationText3;
    private TextView durationView;
    private ImageView coverImage;
    private LinearLayout controlPanel;
    private TextView mToastText;
    private TextView downloadPercent;
    private GestureDetector gestureDetector;
    private boolean gestureActive;
    private ImageView pipButton;
    private ImageView lockButton4;
    private Button abButtonA;
    private Button abButtonB;
    private TextView mAbOkText;
    private TextView decodeText;
    private TextView abHintText;
    private ImageView abIcon;
    private int castState;
    private FrameLayout abPanelLayout;
    private boolean hintShown;
    private boolean isVideo = true;
    private TextView anchorView;
    private TextView loadingText;
    /**
     * Both start at -1, a value set apart from any real type until one is assigned.
     */
    private int fromType = -1;
    private int lastPlayerType = -1;
    private LinearLayout errorPanel;
    private TextView errorText;
    private TextView currentTimeText;
    private boolean canRetry = true;
    private ImageView lockButton3;
    private boolean bottomLockShown;
    private ImageView repeatButton;
    private ImageView backgroundToggle;
    private ImageView ivOrientation;
    private ImageView altLogoView;
    private TimerTask progressTask;

    private boolean abRepeatDisabled;
    private boolean mAutoPlayEnabled = true;
    private boolean autoRotate;
    private boolean isOnlinePlay = true;
    private boolean isNetdisk;
    private boolean autoPlayNext;
    private int rememberContinueMode = 2;
    /**
     * The seek step defaults to 10 seconds and the fast-forward multiplier to 2.0.
     */
    private int seekStepSeconds = 10;
    private float fastForwardSpeed = 2.0f;
    private int mDeviceRotation = -1;

    private UriUtils fileUtils = new UriUtils();
    private boolean showErrorMsg;
    private Animation fadeInAnim, fadeOutAnim;
    private Animation fadeInAnim2, fadeOutAnim2;

    private PictureInPictureParams.Builder pipParamsBuilder;  // PIP-parameter builder

    private DlnaDevicePopup castController;
    private ImageView castIcon;
    private int compatRetryCount = 0;
    private OrientationEventListener orientationListener;
    private String mediaTitle;
    private String mediaPath;
    private RemoteViews remoteViews;
    private Context appContext;
    private PlayerServiceConnection serviceConnection;
    private ConfigDownloader downloadTask;
    private String durationText4;
    private float lastTouchX;
    private BroadcastReceiver batteryReceiver;
    private PlayerActivity.ClosePipReceiver closePipReceiver;
    private PlayerActivity.BatteryReceiver batteryReceiver2;
    private PlayerActivity.SwitchVideoReceiver closeReceiver;
    private ArrayList<RemoteAction> pipActions;
    private ScreenStateMonitor playbackHelper;
    private FloatingActionButton fab;
    private String fileName2;
    private String filePath;
    private ImageView mScreenshotImage;
    private ImageView ivLockIcon;
    private ImageView ivMoreButton;
    private ImageView mShareButton;
    private String lastError;
    private TextView hintView;
    private long screenshotStartTime;
    private int noteCount;
    private HttpPlayDialog shareHelper;
    public ImageView batteryView;
    public TextView titleView;
    public View contentView;
    boolean controllerShown;
    VideoInfo currentNote;
    FrameLayout leftNoteLayer;
    FrameLayout mHorizontalContainer;
    NoteDialogFragment noteBubbleDialog;
    private SurfaceView surfaceView = null;
    private boolean hasVideo = false;
    private List<PlayInfo> playInfoList = null;
    private boolean isPaused = false;
    /**
     * Several fields here use -1 as "not set": seek target, gesture start, drag start and
     * brightness. Code reading them must check for -1 before using them as real values.
     */
    private long seekTarget = -1;
    private boolean brightnessPanelShown = false;
    private boolean rightPanelHidden = false;
    private boolean menuVisible = false;
    private boolean audioPanelHidden = false;
    private boolean touchLocked = false;
    private boolean controlsVisible = true;
    private boolean isLocked = false;
    private int gestureStartPos = -1;
    private int dragStartPosition = -1;
    private float brightness = -1;
    private boolean updatePending = false;
    private int currentProgress = 0;
    StatsReporter statsReporter = null;
    boolean firstLoad = true;
    private List<PlayerTrackInfo> subtitleList = null;
    private List<PlayerAudioInfo> qualityList = null;
    private boolean forcedLandscape = false;
    private boolean pipEntered = false;
    private boolean skipCodecReport = false;
    private boolean isSeekGesture = false;
    private boolean decodeFallback = false;
    private String fileProtocol = "";
    private String fileName = "";
    private boolean errorReported = false;
    private OrientationHelper orientationHelper = null;
    private PlayerMenuPopup decoderHelper = null;
    private boolean fullscreenMode = false;
    private boolean isPendingSwitch = false;
    private int videoCardType = 0;
    private boolean isCompact = false;
    private int durationMs = 0;
    private boolean isScrollingForward = false;
    private int mDefaultPlayMode = 3;
    private boolean compatAllowed = true;
    private PlayerDownloadTask octopusLoader = null;
    private boolean isDownloading = false;
    private boolean exitRequested = false;
    private boolean pendingFinish = false;
    private int downloadPosition = 0;
    private long lastErrorTime = 0;
    private long dragEndTime = 0;
    /**
     * Captured when the activity object is constructed, not when playback starts.
     */
    private long startTime = System.currentTimeMillis();
    private int mCurrentPosition = 0;
    private boolean seekPending = false;
    private boolean bookmarkLoaded = false;
    private boolean ignoreNextTap = false;
    private boolean isFromViewIntent = false;
    private boolean isLongPressing = false;
    private long resumePosition = 0;
    private boolean needCallStop = true;
    private String lastPath = "";
    KakuPlayerMediaInfo mediaInfo = null;
    private long playTimeMillis = 0;
    private boolean isFromScanner = false;
    private double bitrate = 0.0;
    private boolean isAnimating = true;
    private boolean keepPlaying = true;
    private boolean ignoreSurfaceChange = false;
    private boolean showBubble = true;

    /**
     * Runs one timer pass on the main thread, then always reposts itself on delayHandler after
     * PlayerTimings.refreshInterval. delayHandler must therefore be assigned before the first
     * post.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            refreshProgress();
            delayHandler.postDelayed(this, PlayerTimings.refreshInterval);
        }

        /**
         * Updates the shutdown timer countdown and fires the timer once its time is up.
         */
        void refreshProgress() {
            // With mode 0 the pass does nothing, but the runnable is still reposted by run().
            if (timerMode != 0) {
                boolean fire = true;
                String timerText = "";
                // Elapsed time since the timer started, in milliseconds. For example, a timer
                // started ten minutes ago gives 600000.
                long elapsed = System.currentTimeMillis() - timerStartStamp;
                if (timerMode == 2) {
                    final long LIMIT_30MIN = 30L * 60L * 1000L;
                    // Continuing the example, mode 2 leaves 1800000 - 600000 = 1200000 ms, which
                    // formatTime turns into the countdown text. The longest limit, 90 minutes
                    // (5400000 ms), still fits in the int cast.
                    if (elapsed < LIMIT_30MIN) {
                        timerText = PlayerUtils.formatTime((int) (LIMIT_30MIN - elapsed));
                    } else {
                        // Once the limit is reached, fire is cleared so no countdown text is shown
                        // or broadcast on this pass. The timer message is sent instead.
                        fire = false;
                        sendTimerMessage();
                        delayHandler.removeCallbacks(timerTask);
                    }
                } else if (timerMode == 3) {
                    final long LIMIT_60MIN = 60L * 60L * 1000L;
                    if (elapsed < LIMIT_60MIN) {
                        timerText = PlayerUtils.formatTime((int) (LIMIT_60MIN - elapsed));
                    } else {
                        fire = false;
                        sendTimerMessage();
                        delayHandler.removeCallbacks(timerTask);
                    }
                } else if (timerMode == 4) {
                    final long LIMIT_90MIN = 90L * 60L * 1000L;
                    if (elapsed < LIMIT_90MIN) {
                        timerText = PlayerUtils.formatTime((int) (LIMIT_90MIN - elapsed));
                    } else {
                        fire = false;
                        sendTimerMessage();
                        delayHandler.removeCallbacks(timerTask);
                    }
                } else {
                    // End-of-video mode uses the engine's current time and duration, both in the
                    // same units as the 3000 threshold. It is skipped entirely when no engine
                    // exists.
                    if (timerMode == 1 && mediaPlayer != null) {
                        int currentPos = mediaPlayer.getTime();
                        int totalMs = mediaPlayer.getDuration();
                        // Fires inside the last 3000 of playback. For example, duration 120000 and
                        // time 117500 leave 2500, which qualifies. A duration of zero or less,
                        // such as an unknown length, never qualifies.
                        if (totalMs - currentPos <= 3000 && totalMs > 0) {
                            if (playState == 8) {
                                delayHandler.removeCallbacks(timerTask);
                                sendTimerMessage();
                            }
                        }
                    }
                    // End-of-video mode, and any mode number not handled above, never shows a
                    // countdown. Only modes 2 to 4 produce text.
                    fire = false;
                }
                if (fire) {
                    // The same countdown text is shown in the activity's own UI and then
                    // broadcast.
                    postTimerTextOnUi(timerText);
                    // Other listeners receive the remaining time through the action
                    // broadcast_player_update_timer, under the extra key timer.
                    Intent intent = new Intent("broadcast_player_update_timer");
                    intent.putExtra("timer", timerText);
                    androidx.h.a.a_2.a(alertDialog).a(intent);
                }
            }
        }
    };
    private Runnable hideLockTask;
    private Runnable hideControlsRunnable;
    private Runnable hideSpeedRunnable;
    private Runnable hideSpeedRunnable2;
    private Runnable hidePanelTask;
    private Runnable hideProgressTask;
    private Runnable resetStateTask;
    private View.OnTouchListener mTouchListener;
    private GestureDetector.OnGestureListener gestureListener;
    private Runnable checkNotifyTask;
    /**
     * Carries the timer runnable's reposting. It must exist before timerTask is posted, because
     * run() dereferences it on every pass.
     */
    private Handler delayHandler;
    GestureHandler playerController;
    /**
     * Media info is cached per string key, alongside a parallel map of boolean flags under the
     * same kind of key.
     */
    private Map<String, KakuPlayerMediaInfo> mediaInfoCache;
    private Map<String, Boolean> cacheFlags;
    private Timer bubbleTimer;
    private int leftBubbleWidth;
    private int rightBubbleWidth;
    private int pendingCount;
}
