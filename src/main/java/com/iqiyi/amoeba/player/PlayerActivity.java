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
import androidx.core.app.NotificationCompat;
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
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.player.tools.BulletCommentHelper;
import java.util.HashMap;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.iqiyi.amoeba.player.download.AppTagUtils;
import com.iqiyi.amoeba.player.statusbar.StatusBarUtils;
import android.os.Build;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.TabType;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.animation.TranslateAnimation;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.player.util.PlayerToastUtils;
import android.Manifest.permission;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.database.greendao.db.QsvDbManager;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.player.tools.MemoryUtils;
import com.iqiyi.amoeba.player.util.PathUtil;
import com.iqiyi.amoeba.player.util.PlayLauncher;
import java.io.File;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.player.tools.OctopusLoader;
import android.media.MediaMetadataRetriever;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import java.io.FileInputStream;
import android.widget.AdapterView;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.player.history.HistoryManager;
import com.iqiyi.amoeba.common.util.FileOpenUtils;
import com.iqiyi.amoeba.player.network.NetworkMonitor;
import com.iqiyi.amoeba.player.util.TimeFormatter;
import java.util.Random;
import java.text.DecimalFormat;
import android.widget.Toast;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.graphics.drawable.Icon;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import com.iqiyi.amoeba.common.data.FileCategory;
import com.dorbenia.player.kakuplayer.KakuPlayerStreamInfo;
import android.app.AppOpsManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Binder;
import android.util.Rational;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.player.util.DeviceTypeDetector;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.os.Messenger;
import com.iqiyi.amoeba.common.stats.StatsKeys;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.text.Spanned;
import com.iqiyi.amoeba.common.util.EncryptUtil;
import com.iqiyi.amoeba.common.util.StoragePaths;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import com.iqiyi.amoeba.cast.CastActivity;
import com.iqiyi.amoeba.cast.dlna.CastSession;
import com.iqiyi.amoeba.cast.dlna.CastVideo;
import com.iqiyi.amoeba.cast.dlna.DlnaInfoProvider;
import com.iqiyi.amoeba.cast.dlna2.CastDispatcher;
import com.iqiyi.amoeba.cast.dlna2.DlnaController;
import com.iqiyi.amoeba.cast.listener.ConnectionListener;
import com.iqiyi.amoeba.cast.listener.QimoActionBaseResult;
import com.iqiyi.amoeba.cast.service.CastService;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.util.Pair;
import android.view.LayoutInflater;
import com.iqiyi.amoeba.common.util.ClipboardUtil;
import com.iqiyi.amoeba.common.util.InputUtils;
import com.iqiyi.amoeba.note.NoteUtil;



/**
 * Receives callbacks from the video surface, from animations, from config downloads, from playback
 * and from close requests. The same instance also holds the view references those callbacks
 * update.
 */public class PlayerActivity extends PausableActivity implements SurfaceHolder.Callback, Animation.AnimationListener, ConfigDownloadListener, PlaybackCallback, PlayerCloseListener {

    /**
     * Turns system battery broadcasts into the state of batteryView. BATTERY_CHANGED passes a
     * percentage and a charging flag to PlayerViewUtils.setBatteryLevel, and BATTERY_LOW sets a fixed drawable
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
                    PlayerViewUtils.setBatteryLevel(batteryView, level, true);
                } else if (level < 10) {
                    PlayerViewUtils.setBatteryLevel(batteryView, level, false);
                } else {
                    PlayerViewUtils.setBatteryLevel(batteryView, level, false);
                }
            } else if ("android.intent.action.BATTERY_LOW".equals(intent.getAction())) {
                // The low-battery broadcast bypasses PlayerViewUtils and sets the lowest-level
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
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceConnected" + name);
            // The cast requires the binder to be PlayerService.LocalBinder, which holds only for a
            // service in the same process. Any other binder throws ClassCastException here.
            PlayerService service = ((PlayerService.LocalBinder) binder).getService();
            PlayerManager.getInstance().setPlayerService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection only logs. The service set on PlayerManager in onServiceConnected is
            // not cleared here.
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected" + name);
        }
    }

    /**
     * Supplies the gesture callbacks for the player surface. A double tap toggles play and pause,
     * and onDown claims every touch sequence.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Double Tap");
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
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ClosePIPReceiver onReceive");
            // The constant is compared first, so an intent with a null action is ignored rather
            // than throwing. Any action other than broad_cast_close_pip is also ignored.
            if ("broad_cast_close_pip".equals(intent.getAction())) {
                exitPip();
            }
        }
    }

    /**
     * Shared by all instances and created lazily by startVideo or startVideoByPos; every play call
     * goes through it.
     */
    private static PlaybackEngine mediaPlayer = null;
    private static PlayInfo playInfo;
    /**
     * Compared with 8 by the end-of-video timer, which only fires while the state holds that
     * value.
     */
    private static int playState;
    private static int displayMode = 3;
    private static ImageView centerPlayButton;
    private static List<PlayerSpeedOption> timerOptions;
    private static RelativeLayout videoBox;

    private static TimerAdapter timerAdapter;
    /**
     * These timing values are static with fixed defaults, so a change made through one instance
     * carries over to later instances.
     */
    private static long controlsHideDelay = 5000;
    private static long hideDelayMillis = 1000;
    private static long notificationCheckDelayMs = 1000;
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
	private static int savedPosition = 0;

    /**
     * Last item received by onPlayDataChanged, kept static so it outlives this instance.
     */
    private static DownloadTask currentItem = null;

    /**
     * Set true by toggleFullscreen together with fromSwitch, before the orientation request is
     * made.
     */
    private static boolean isInitialized = false;
	private static boolean fromSwitch = false;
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

    private static boolean isScreenOn;

    private static boolean isSeeking;

    private static String abLabelA;
    private static String abLabelB;
    /**
     * Set in initNotification; the null checks in updateRemotePlayButton and stopBgService stop
     * them from posting or cancelling before a notification has been built.
     */
    private static NotificationManager notificationManager = null;  // system notification manager
    private static String channelId = "wanplay_channel_01";  // notification channel ID
    private static String channelName = "wanplay_channel_name";  // notification channel name
    private static boolean isSwitchReceiverRegistered;
    private static boolean isBound;

    /**
     * Cleared together with isPendingSwitch whenever a switch starts playback.
     */
    private static boolean needsReload = false;

    private static boolean autoStart = true;
    private static boolean isPlaying;
    boolean autoResume = true;
    private static boolean needsRefresh = false;

    private static boolean notificationBuilt = false;

    /**
     * Set to true when the service is started, and to false when it is stopped or fails to start
     * below API 26.
     */
    private static boolean appInBackground = false;
	private static boolean backAfterBackground = false;
    private static boolean dolbyActive;
    private static boolean savedSubwooferOn;
    private static boolean exitingFromPip;
    private static boolean isNewSource = false;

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

    public static NotificationCompat.Builder notificationBuilder = null;
    public static String playerTag = "player_tag";

    public static int activeInstanceId = 0;
    public static int repeatMode;

    public static Class<?> activityClass = null;
    NoteEditDialogFragment noteManager;
    private PlaybackControls playbackControls;
    private ImageView mPrevButton;
    private ImageView mNextButton;
    private ImageView bottomPlayButton;
    private ImageView mPrevButtonFull;
    private TextView currentTimeView;
    private TextView currentTimeFullView;
    private TextView durationText;
    private TextView endTimeFullView;
    private ImageView audioCover;
    private ImageView fullscreenButton;
    private ImageView exitFullscreenButton;
    private Timer hideTimer;
    private boolean isLandscape = false;
    private SeekBar progressBar;
    private List<PlayerSpeedInfo> speedOptions;
    private ImageView lockButton;
    private LinearLayout titleLayout;
    private ViewGroup bottomBar;
    private ViewGroup bottomBarFull;
    private LinearLayout speedToastLayout;
    private LinearLayout loadingLayout;

    private LinearLayout stopToastLayout;
    private LinearLayout errorLayout;
    private AudioManager audioManager;
    private int maxVolume;
    private FrameLayout controlOverlay;
    private FrameLayout speedOverlay;
    private FrameLayout toastLayout;
    private TextView volumeText;
    private TextView brightnessText;
    private SeekBar seekBar;
    private ListView speedListView;
    private ListView timerListView;
    private ListView mRepeatList;
    private View speedPanel;
    private View timerPanel;
    private LinearLayout subtitlePanel;
    private LinearLayout audioPanel;
    private TextView speedLabel;
    private TextView speedValueText;
    private ImageView abPlayButton;
    private ImageView subtitleIcon;
    private ImageView audioIcon;
    private ImageView backgroundButton;
    private ImageView ivPipEntry;
    private TextView emptySubtitleText;
    private TextView emptyTrackText;
    private SpeedAdapter speedAdapter;
    private SubtitleAdapter subtitleAdapter;
    private TrackAdapter trackAdapter;
    private Handler uiHandler;
    private String currentSource;
    private ProgressBar brightnessProgress;
    private ProgressBar volumeProgress;
    private TextView elapsedText;
    private TextView seekDurationText;
    private TextView speedToastText;
    private TextView controlBarDuration;
    private ImageView fastSeekIcon;
    private LinearLayout fastSeekLayout;
    private TextView mToastText;
    private TextView downloadPercent;
    private GestureDetector gestureDetector;
    /**
     * While true, neither showDownloadError nor showUrlError changes the screen.
     */
    private boolean gestureActive = false;
    private ImageView musicGif;
    private ImageView fastForwardGif;

    private Button abButtonA = null;

    private Button abButtonB = null;

    private TextView mAbOkText = null;

    private TextView abExitText = null;
	private TextView abHintText = null;

    private ImageView abIcon = null;
	private int castState = 0;
    private FrameLayout abPanelLayout = null;
	private boolean hintShown = false;
    private boolean isVideo = true;

	private TextView playModeText = null;
    private TextView playModeTextFull = null;
    /**
     * Both start at -1, a value set apart from any real type until one is assigned.
     */
    private int fromType = -1;
    private int lastPlayerType = -1;
	private LinearLayout errorPanel = null;
	private TextView errorText = null;
	private TextView currentTimeText = null;
    private boolean canRetry = true;
	private ImageView gestureGuide = null;
	private boolean bottomLockShown = false;
    private ImageView repeatButton = null;
    private ImageView backgroundToggle = null;
    private ImageView logoView;
    private ImageView altLogoView = null;
	private TimerTask progressTask = null;
    private boolean abRepeatDisabled = false;
    private boolean mAutoPlayEnabled = true;

    private boolean autoRotate = false;
    private boolean isOnlinePlay = true;
    private boolean isNetdisk = false;

    private boolean rememberHistory = false;
    private int rememberContinueMode = 2;
    /**
     * The seek step defaults to 10 seconds and the fast-forward multiplier to 2.0.
     */
    private int seekStepSeconds = 10;
    private float fastForwardSpeed = 2.0f;
    private int mDeviceRotation = -1;

    private UriUtils uriUtils = new UriUtils();
    /**
     * Decides whether onError shows the error panel. While it is true, onCacheStateChanged also
     * keeps the loading layout hidden.
     */
    private boolean showErrorMsg = false;
    private Animation topBarInAnim, topBarOutAnim;
    private Animation bottomBarInAnim, bottomBarOutAnim;

    private PictureInPictureParams.Builder pipParamsBuilder;  // PIP-parameter builder

    private DlnaDevicePopup devicePopup;
    private ImageView castIcon;
    private int compatRetryCount = 0;
    private OrientationEventListener orientationListener;
    private String mediaTitle;
    private String mediaPath;
    private RemoteViews remoteViews;
    private Context appContext;
    private PlayerServiceConnection serviceConnection;
    private ConfigDownloader configDownloader;
    private String formattedDuration;
    private float lastTouchX;
    private BroadcastReceiver mediaControlReceiver;
    private PlayerActivity.ClosePipReceiver closePipReceiver;
    private PlayerActivity.BatteryReceiver batteryReceiver;
    private PlayerActivity.SwitchVideoReceiver switchVideoReceiver;
    private ArrayList<RemoteAction> pipActions;
    private ScreenStateMonitor screenStateMonitor;
    private FloatingActionButton fab;
    private String screenshotName;
    private String screenshotPath;
    private ImageView mScreenshotImage;
    private ImageView screenshotButton;
    private ImageView noteButton;
    private ImageView mShareButton;
    private String lastError;
    private TextView hintView;
    private long screenshotStartTime;

    /**
     * Number of notes stored for currentPath, as counted at the last bubble refresh.
     */
    private int noteCount = 0;
    private HttpPlayDialog httpPlayDialog;
    public ImageView batteryView;
    public TextView clockText;
    public View screenshotCover;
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
    private boolean speedPanelShown = false;
    private boolean timerPanelVisible = false;
    private boolean subtitlePanelVisible = false;
    private boolean audioPanelVisible = false;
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
    private List<PlayerAudioInfo> audioTrackList = null;
    private boolean forcedLandscape = false;
    private boolean pipEntered = false;
    private boolean skipCodecReport = false;
    private boolean isSeekGesture = false;
    private boolean decodeFallback = false;
    private String fileProtocol = "";
    private String fileName = "";
    private boolean errorReported = false;
    private OrientationHelper orientationHelper = null;
    private PlayerMenuPopup menuPopup = null;
    private boolean fullscreenMode = false;
    private boolean isPendingSwitch = false;
    private int videoCardType = 0;
    private boolean isCompact = false;
    private int durationMs = 0;
    private boolean isScrollingForward = false;
    private int mDefaultPlayMode = 3;
    private boolean compatAllowed = true;
    private PlayerDownloadTask playerDownloadTask = null;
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
                    LocalBroadcastManager.getInstance(activityContext).sendBroadcast(intent);
                }
            }
        }
    };
	/**
	 * Each task is kept as one field so the same instance can be both posted and cancelled on a
	 * handler, the way onSingleTapConfirmed cancels and re-posts hideControlsRunnable.
	 */
	private Runnable hideLockTask = () -> {
		hideControllerFrame();
	};
	private Runnable hideControlsRunnable = () -> {
		hideControllerBars();
	};
	private Runnable hideToastRunnable = () -> {
		hideToast();
	};
	private Runnable hideSpeedToastRunnable = () -> {
		hideSpeedToast();
	};
	private Runnable switchModeBubbleTask = () ->{
		showPopToastTask();
	};
	private Runnable showDownloadErrorTask = () ->{
		showDownloadError();
	};
	private Runnable showUrlErrorTask = () ->{
		showUrlError();
	};

	/**
	 * Per-gesture counters live in this listener and are reset on every ACTION_DOWN, so values
	 * never carry over from one touch to the next.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		private float x;
		private float y;
		private int horizontal;  //左右滑动距离
		private int vertical;    //上下滑动距离
		private long downTime;
		private int state = 1;
		private long timeDiff = 0L;


		@Override
		public boolean onTouch(View v, MotionEvent event) {
			//增加手势滑动
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN://每次新的Touch事件都会回调
					this.x = event.getX();
					this.y = event.getY();
					lastTouchX = x;

					this.horizontal = 0;
					this.vertical = 0;

					downTime = System.currentTimeMillis();
					// Whole seconds between now and lastDuration; for example, a gap of 3400 ms
					// gives 3 because of integer division.
					timeDiff = (System.currentTimeMillis() - lastDuration) / 1000L;
					state = 1;
					if (fromType == 105 && mediaPlayer != null) {
						mCurrentPosition = mediaPlayer.getTime();
					}

					break;
				case MotionEvent.ACTION_UP://所有手势事件完成后，最后一个回调

					// A touch counts as a drag only if it lasted more than 50 ms and moved more
					// than 5 px in total on either axis; for example, 80 ms with 12 px of
					// horizontal travel sets hintShown.
					if (System.currentTimeMillis() - downTime > 50L && (horizontal > 5 || vertical > 5)) {
						hintShown = true;

						if (gestureActive) {
							lastPosition = lastPosition + timeDiff;
							timeDiff = 0;
						}
					} else {
						hintShown = false;
					}

					break;
				case MotionEvent.ACTION_MOVE:
					// Adds absolute deltas, so movement back and forth accumulates: 4 px right
					// then 4 px left gives 8, not 0.
					horizontal = (int) (horizontal + Math.abs(event.getX() - x));
					vertical = (int) (vertical + Math.abs(event.getY() - y));
					x = event.getX();
					y = event.getY();

					if (gestureActive) {
						// Direction is decided by comparing each move with the previous x, so
						// reversing in the middle of a drag flips isScrollingForward at once.
						if (x >= lastTouchX) {
							isScrollingForward = true; // 向前滑动
						} else {
							isScrollingForward = false; // 向后滑动
						}

						lastTouchX = x;
					}

					break;
			}

			if (state == 1) {
				// When the detector consumes the event the method returns early, so endGesture
				// only runs for an ACTION_UP the detector did not handle.
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				// 处理手势结束
				switch (MotionEventCompat.getActionMasked(event)) {
					case MotionEvent.ACTION_UP:
						endGesture();

						// Taps outside the panels and edge double taps set isSeekGesture, which
						// keeps the overlays visible after release.
						if (!isSeekGesture) {
							hideOverlays();
						}
						break;
				}
			}

			return false;
		}
	};
	/**
	 * onDown stores the current volume level and arms firstTouch, so the axis and screen side of a
	 * scroll are decided only once per gesture.
	 */
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		private boolean firstTouch;
		// 手势是否从屏幕右半边开始（右边调音量，左边调亮度）
		private boolean rightHalf;

		@Override
		public boolean onDown(MotionEvent event) {
			dragStartPosition = getVolumeLevel();
			firstTouch = true;
			return true;
		}

		/**
		 * 滑动
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// While the screen is locked or a long press is active, scrolling falls back to the
			// default behaviour and changes nothing.
			if (isLocked || isLongPressing) {
				return super.onScroll(e1, e2, distanceX, distanceY);
			}

			isSeekGesture = false;
			float e1x = e1.getX();
			float moveY = e1.getY() - e2.getY();//滑动距离
			float moveX = e1x - e2.getX();//滑动距离
			if (firstTouch) {
				// A gesture is horizontal when |dx| ≥ |dy| on its first scroll step; on a 1080 px
				// wide screen, a start at x = 700 falls in the right half and controls volume.
				gestureActive = Math.abs(distanceX) >= Math.abs(distanceY);
				rightHalf = e1x > getResources().getDisplayMetrics().widthPixels * 0.5f;
				firstTouch = false;
			}

			if (gestureActive) {
				// Passes the drag as a fraction of the layout width, with rightward drags
				// positive: dragging 270 px right across a width of 1080 gives −(−270)/1080 =
				// 0.25.
				slideProgress(-moveX / (videoBox.getWidth()), 0, false, true, false, false);
			} else {
				// Upward drags are positive; with a height of 950, a 200 px upward drag gives
				// 200/(950+50) = 0.2.
				float volume2Percent = (float) ((moveY) / (videoBox.getHeight() + 50));

				if (rightHalf) {
					adjustVolume(volume2Percent);//音量
				} else {
					adjustBrightness(volume2Percent);//亮度
				}

			}


			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		/**
		 * 单击
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			AlogLogger.info(TAG, "onSingleTapConfirmed");

			// The first tap on a visible cover hides it and keeps the screen awake from then on.
			if (coverView != null && coverView.getVisibility() == View.VISIBLE) { // 视频封面点击以后消失
				coverView.setVisibility(View.GONE);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			// In this branch the lock button is hidden, isPaused is cleared before togglePlayback,
			// and the volume is reapplied on a 0–180 scale: level 5 of 15 gives 5*180/15 = 60, and
			// level 0 is skipped.
			if (bottomLockShown) {
				bottomLockShown = false;
				gestureGuide.setVisibility(View.GONE);

				isPaused = false;
				togglePlayback();

				gestureStartPos = getVolumeLevel();
				if (mediaPlayer != null && gestureStartPos != 0) {
					mediaPlayer.setVolume(gestureStartPos * 180 / maxVolume);
				}

				controlsVisible = false;

				toggleControls();

				if ( isVideo && isLandscape) {
					showSwitchModeBubble();
				}
			} else {
				int x = (int) e.getX();
				int y = (int) e.getY();
				// Tapping outside the panels toggles the controls, while tapping inside with the
				// top bar showing only restarts the 5 s hide timer.
				boolean inside = isPointInsidePanels(x, y);
				if (!inside) {
					toggleControls();
					isSeekGesture = true;
				} else {
					if (findViewById(R.id.player_top_bar_layout).getVisibility() != View.GONE
							&& findViewById(R.id.player_top_bar_layout).getVisibility() != View.INVISIBLE) {
						uiHandler.removeCallbacks(hideControlsRunnable);
						uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
					} else {
						toggleControls();
					}
				}
			}

			return true;
		}

		/**
		 * 双击
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			AlogLogger.info(TAG, "onDoubleTap");
			int x = (int) e.getX();
			int y = (int) e.getY();

			boolean handled = false;
			isSeekGesture = false;
			if (isLocked) {
				return true; // 不处理双击手势
			}

			WindowManager wm = getWindowManager();
			int screenWidth = wm.getDefaultDisplay().getWidth();
			int screenHeight = wm.getDefaultDisplay().getHeight();

			// The left 20% of the width rewinds and the right 20% fast-forwards; in landscape with
			// a navigation bar, the right zone uses the width plus the bar, for example 1920+126 =
			// 2046, which starts the zone at 1636.
			if (screenWidth > 0) {
				// 左侧 20% 区域快退，右侧 20% 区域快进
				Rect point = new Rect();
				point.set(0, 0, (int) (screenWidth * 0.2), screenHeight);
				if (!point.isEmpty() && point.contains(x, y)) {
					// 快退
					AlogLogger.info(TAG, "onDoubleTap, fast rewind..");

					showOverlayAgain(seekStepSeconds * -1); // fast rewind
					isSeekGesture = true;
					updateControllerVisibility(false, true);
					handled = true;
				}
				if (isLandscape) {
					boolean showBullet = BulletCommentHelper.hasNavigationBar(getApplicationContext());
					if (showBullet) {
						int realWidth = screenWidth + BulletCommentHelper.getNavigationBarHeight(getApplicationContext());
						point.set((int) (realWidth * 0.8), 0, realWidth, screenHeight);
					} else {
						point.set((int) (screenWidth * 0.8), 0, screenWidth, screenHeight);
					}
				} else {
					point.set((int) (screenWidth * 0.8), 0, screenWidth, screenHeight);
				}

				if (!point.isEmpty() && point.contains(x, y)) {
					AlogLogger.info(TAG, "onDoubleTap, fast forward >>");
					showOverlay(seekStepSeconds); // fast forward
					isSeekGesture = true;
					updateControllerVisibility(false, true);
					handled = true;
				}
			}

			// A double tap that lands in neither edge zone toggles play and pause instead.
			if (mediaPlayer != null && !handled) {
				AlogLogger.info(TAG, "onDoubleTap: " + (isPaused ? "pause" : "play"));
				togglePlayback();
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			AlogLogger.info(TAG, "onLongPress");
			// Long press is ignored while locked or unless playState is 8; once it is accepted,
			// isLongPressing stops onScroll from seeking or changing volume.
			if (isLocked || playState != 8) {
				return;
			}
			updateControllerVisibility(false, false);
			showFastForwardSpeed();
			initPhoneStateListener();
			isLongPressing = true;
			AlogLogger.info(TAG, Float.toString(playbackSpeed));
			super.onLongPress(event);
		}
	};

	private Runnable checkNotifyTask = () -> {
		checkNotificationSetting();
	};

	/**
	 * Each code is checked in its own if, so a message runs exactly the one branch whose code it
	 * carries.
	 */
	private Handler delayHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == NOTIFY_PLAY) {
				togglePlayback();
			}

			if (msg.what == NOTIFY_NEXT) {
				playNextItem(true, "", false);
			}

			if (msg.what == NOTIFY_PRE) {
				playPrevious();
			}
			if (msg.what == NOTIFY_FAST_FORWARD && mediaPlayer != null) {
				nudgeForward();
				statsReporter.reportUserAction(TrackingKeys.notificationFastForward, mediaPlayer != null ? mediaPlayer.getTime() : 0);
			}

			if (msg.what == NOTIFY_FAST_BACKWARD) {
				nudgeBackward();
				statsReporter.reportUserAction(TrackingKeys.notificationFastRewind, mediaPlayer != null ? mediaPlayer.getTime() : 0);
			}

			// Position and play state are saved before the engine is unloaded, then the service is
			// stopped and the activity finishes.
			if (msg.what == NOTIFY_STOP) {
				isPaused = false;
				if (mediaPlayer != null) {
					savedPosition = mediaPlayer.getTime();
					if (mediaPlayer != null && mediaPlayer.getPlayInfo() != null) {
						playState = mediaPlayer.getPlayInfo().playState;
					}
					unloadLocalPlayer();
				}
				statsReporter.reportUserAction(TrackingKeys.tzlClose, mediaPlayer != null ? mediaPlayer.getTime() : 0);

				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), PlayerService.class);
				stopService(intent);
				finish();
			}

			if (msg.what == NOTIFY_DROP) {
				initNotification();
			}

			if (msg.what == NOTIFY_DELETE) {
				postTimerStop();
			}
		}
	};


	/**
	 * Each callback logs the action, does its work and reports a tracking key together with the
	 * current playback time.
	 */
	GestureHandler playerController = new GestureHandler() {
		@Override
		public void onTransferShare(DownloadTask fileItem, int position, Drawable icon) {
			AlogLogger.info(TAG, "menu click transfer" + getDisplayTitle(currentPath, currentItem));
			statsReporter.reportUserAction(TrackingKeys.menuTransfer, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		}

		@Override
		public void onMySharingChanged() {
			AlogLogger.info(TAG, "menu click addToMySharing" + getDisplayTitle(currentPath, currentItem));
			statsReporter.reportUserAction(TrackingKeys.menuAddToMySharing, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		}

		@Override
		public boolean onInternetShare() {
			AlogLogger.info(TAG, "menu click share" + getDisplayTitle(currentPath, currentItem));
			// 只有这两种来源支持分享
			if (105 != fromType && 104 != fromType) {
				return false;
			}
			shareVideo();
			statsReporter.reportUserAction(TrackingKeys.menuShare, mediaPlayer != null ? mediaPlayer.getTime() : 0);
			return true;
		}

		@Override
		public void onAbRepeat() {
			// AB repeat and background play both use the player window's decor view, so nothing
			// happens when the player or its window is missing.
			if (activityContext != null && activityContext.getWindow() != null) {
				AlogLogger.info(TAG, "menu click checkABrepeat" + getDisplayTitle(currentPath, currentItem));
				startABRepeat(activityContext.getWindow().getDecorView());
				statsReporter.reportUserAction(TrackingKeys.menuABRepeat, mediaPlayer != null ? mediaPlayer.getTime() : 0);
			}
		}

		@Override
		public boolean toggleDolby() {
			AlogLogger.info(TAG, "menu click checkDoblly" + getDisplayTitle(currentPath, currentItem));
			// Flips the shared flag first, applies the new value and returns it, so the menu shows
			// the state that was just set.
			dolbyEnabled = !dolbyEnabled;
			applyDolbyMode(dolbyEnabled, true);
			return dolbyEnabled;
		}

		@Override
		public boolean toggleSubwoofer() {
			AlogLogger.info(TAG, "menu click checkSubwoofer" + getDisplayTitle(currentPath, currentItem));
			subwooferEnabled = !subwooferEnabled;
			// When a file is loaded, the engine's return value replaces the toggled flag, so the
			// toast, the stats and the saved preference follow what the engine accepted rather
			// than what was requested.
			if (mediaPlayer != null && !TextUtils.isEmpty(currentPath)) {
				subwooferEnabled = mediaPlayer.setSubwooferEnabled(subwooferEnabled);
			}
			if (subwooferEnabled) {
				PlayerUtils.showToast(appContext.getString(R.string.open_subwoofer));
			} else {
				PlayerUtils.showToast(appContext.getString(R.string.close_subwoofer));
			}
			statsReporter.reportUserAction(TrackingKeys.menuSubwoofer, mediaPlayer != null ? mediaPlayer.getTime() : 0);
			// Mode 0 is private storage; the flag is saved under "subwoofer" in the "player"
			// preferences so later playback can read it.
			getSharedPreferences("player", Context.MODE_PRIVATE).edit().putBoolean("subwoofer", subwooferEnabled).apply();
			return subwooferEnabled;
		}

		@Override
		public void togglePlayInBackground() {
			if (activityContext != null && activityContext.getWindow() != null) {
				AlogLogger.info(TAG, "menu click background");
				startPlayBackground(activityContext.getWindow().getDecorView());
				statsReporter.reportUserAction(TrackingKeys.menuBackgroundPlay, mediaPlayer != null ? mediaPlayer.getTime() : 0);
				// After background play starts, the activity leaves the screen only when
				// backAfterBackground is set.
				if (backAfterBackground) {
					onBackPressed();
				}
			}
		}

		@Override
		public void showTrack() {
			AlogLogger.info(TAG, "menu click checkTrack" + getDisplayTitle(currentPath, currentItem));
			toggleAudioPanel();
			statsReporter.reportUserAction(TrackingKeys.menuTrack, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		}

		@Override
		public void showSubtitle() {
			AlogLogger.info(TAG, "menu click checkSubtitle" + getDisplayTitle(currentPath, currentItem));
			toggleSubtitlePanel();
			statsReporter.reportUserAction(TrackingKeys.menuSubtitle, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		}

		@Override
		public void showTimer() {
			AlogLogger.info(TAG, "menu click timingOff");
			toggleTimerPanel();
			statsReporter.reportUserAction(TrackingKeys.menuTimingOff, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		}

		@Override
		public void onFavoriteChanged(DownloadTask fileItem, int position) {
			AlogLogger.info(TAG, "menu click favoriteFile" + getDisplayTitle(currentPath, currentItem));
			statsReporter.reportUserAction(TrackingKeys.menuFavorite, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		}

		@Override
		public void toggleNote() {
			// Reads the stored switch, inverts it, writes it back and then reports which direction
			// it went.
			boolean switchOn = !AppPreferences.getInstance().isPlayerNoteOpen();
			AppPreferences.getInstance().setPlayerNoteOpen(switchOn);
			statsReporter.reportUserAction(switchOn ? TrackingKeys.playerSwitchOn : TrackingKeys.playerSwitchOff,
					mediaPlayer != null ? mediaPlayer.getTime() : 0);
		}
	};

	/**
	 * Both maps are keyed by string, and a HashMap keeps only one entry per key, so a repeated key
	 * replaces the earlier value.
	 */
	private Map<String, KakuPlayerMediaInfo> mediaInfoCache = new HashMap<>();
	private Map<String, Boolean> cacheFlags = new HashMap<>();
	private Timer bubbleTimer = new Timer();
	private int leftBubbleWidth = 0;
	private int rightBubbleWidth = 0;
	private int pendingCount = 0;
	private static final String TAG = "AMB_PLAY_AmoebaPlayer";
	/**
	 * Message codes matched by delayHandler; each code selects one branch there, so the values
	 * must stay distinct.
	 */
	private static final int NOTIFY_PLAY = 102;
	private static final int NOTIFY_NEXT = 104;
	private static final int NOTIFY_PRE = 105;
	private static final int NOTIFY_FAST_FORWARD = 108;
	private static final int NOTIFY_FAST_BACKWARD = 109;
	private static final int NOTIFY_STOP = 103;
	private static final int NOTIFY_DROP = 110;
	private static final int NOTIFY_DELETE = 112;

	/**
	 * Action string that ClosePipReceiver compares against before it leaves picture-in-picture.
	 */
	private static final String BROAD_CAST_CLOSE_PIP = "broad_cast_close_pip";
	private Timer progressTimer;
	private boolean pauseRequested = false;
	private boolean notificationVisible = false;
	private boolean playEnded;
	private static boolean dolbyEnabled = false;
	private static boolean subwooferEnabled = false;

	public PlayerActivity() {
	}
    private static AppCompatActivity activityContext;
    private static boolean sessionFlag;

    private String abKeyA;
    private String abKeyB;
    private ListView optionList;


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
        playbackControls = ViewModelProviders.of(this).get(PlaybackControls.class);
        SharedPreferences prefs = getSharedPreferences("player", Context.MODE_PRIVATE);
        rememberHistory = prefs.getBoolean("RemeberSelected", true);
        autoRotate = prefs.getBoolean("autoSwitch", false);
        savedSubwooferOn = prefs.getBoolean("subwoofer", false);
        dolbyActive = prefs.getBoolean("dolby", false);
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
            exitRequested = OctopusLoader.loadOctopusIfNeeded();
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
            batteryReceiver = new BatteryReceiver();
            activityContext.registerReceiver(
                    batteryReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            isBatteryReceiverRegistered = true;
        }

        // Same one-time pattern as the close-pip receiver, for the "broad_cast_switch_video"
        // action.
        if (!isSwitchReceiverRegistered) {
            switchVideoReceiver = new SwitchVideoReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("broad_cast_switch_video");
            isSwitchReceiverRegistered = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(switchVideoReceiver, filter);
        }
        // Created before the cast icon's listener is attached, so a click always finds a
        // controller.
        devicePopup = new DlnaDevicePopup(this, true);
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
            isVideo = PlayerUtils.resolveIsVideo(currentPath, isVideo, currentItem);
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
        SharedPreferences prefs = getSharedPreferences("player", Context.MODE_PRIVATE);
        rememberHistory = prefs.getBoolean("RemeberSelected", true);
        rememberContinueMode = prefs.getInt("remberContinue", 2);
        if (!rememberHistory) {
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
        screenStateMonitor = new ScreenStateMonitor(this);
        screenStateMonitor.setListener(new ScreenStateMonitor.StateListener() {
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
     * Binds a new PlaybackEngine to the layout's surface view with this activity as its callback. An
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
        mediaPlayer = new PlaybackEngine(surfaceView, this);
        if (mediaPlayer != null) {
            AlogLogger.warn("AMB_PLAY_AmoebaPlayer", "initLocalPlayer: loadPuma enter");
            PlaybackEngine.loadPuma();
            AlogLogger.warn("AMB_PLAY_AmoebaPlayer", "initLocalPlayer: loadPuma leave");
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

    private ImageView mNextButtonFull;

    private LinearLayout musicInfoLayout;

    private TextView retryText;

    // 顶部标题栏
    private LinearLayout topControlBar;

    boolean autoResume2 = true;

    boolean hasVisibleNote;

    /**
     * Must run once the layout is set, since every control comes from findViewById. It first calls
     * the speed, timer, subtitle and track helpers, then binds views, picks initial icons from
     * static and saved state, sets listeners, and finally builds the shared playlist and registers
     * state listeners on PlaybackControls. subtitleIcon, audioIcon and surfaceView are used here
     * without being found here, so the helpers or earlier setup must provide them.
     */
    private void initViews() {
        initSpeedViews();
        initTimerViews();
        initSubtitleViews();
        initTrackViews();

        centerPlayButton = findViewById(R.id.app_video_play);

        mPrevButton = findViewById(R.id.video_play_pre);
        mNextButton = findViewById(R.id.video_play_next);
        bottomPlayButton = findViewById(R.id.app_video_play_full);
        mPrevButtonFull = findViewById(R.id.video_play_pre_full);
        mNextButtonFull = findViewById(R.id.video_play_next_full);

        ImageView backButton = findViewById(R.id.iv_back);

        fullscreenButton = findViewById(R.id.app_video_fullscreen);
        exitFullscreenButton = findViewById(R.id.app_video_fullscreen_full);

        lockButton = findViewById(R.id.iv_player_lock);
        screenshotButton = findViewById(R.id.iv_player_screenshot);
        noteButton = findViewById(R.id.iv_player_note);
        mShareButton = findViewById(R.id.iv_player_share);

        screenshotCover = findViewById(R.id.iv_screenshot_cover);
        mScreenshotImage = findViewById(R.id.iv_screenshot_img);

        topControlBar = findViewById(R.id.player_top_bar_layout);
        bottomBar = findViewById(R.id.player_bottom_bar_layout);
        bottomBarFull = findViewById(R.id.player_bottom_bar_layout_full);
        speedToastLayout = findViewById(R.id.ll_player_speed_toast);
        loadingLayout = findViewById(R.id.player_cache_toast_layout);
        stopToastLayout = findViewById(R.id.player_stop_toast_layout);
        errorLayout = findViewById(R.id.player_retry_layout);

        speedToastText = findViewById(R.id.tv_toast_speed);

        volumeText = findViewById(R.id.tv_volume);
        brightnessText = findViewById(R.id.tv_brightness);

        controlOverlay = findViewById(R.id.fl_touch_layout);
        fastForwardGif = findViewById(R.id.iv_fast_forward_gif);
        speedOverlay = findViewById(R.id.fl_touch_speed_layout);
        abPanelLayout = findViewById(R.id.fl_AB_layout);
        toastLayout = findViewById(R.id.fl_toast_layout);

        elapsedText = findViewById(R.id.app_currentTime_left_fast);
        seekDurationText = findViewById(R.id.app_endTime_left_fast);
        fastSeekLayout = findViewById(R.id.ll_video_fast_rewind);
        fastSeekIcon = findViewById(R.id.iv_fast_forward_rewind);

        mToastText = findViewById(R.id.tv_toast);
        downloadPercent = findViewById(R.id.tv_download);

        // The music stream's maximum volume is cached once. The GestureDetector wraps
        // gestureListener, which must already be set because it is not created here.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        gestureDetector = new GestureDetector(getApplicationContext(), gestureListener);

        progressBar = findViewById(R.id.app_video_seekBar);
        seekBar = findViewById(R.id.app_video_seekBar_full);
        videoBox = findViewById(R.id.app_video_box);

        musicGif = findViewById(R.id.music_gif);
        musicInfoLayout = findViewById(R.id.ll_music_info);
        brightnessProgress = findViewById(R.id.pbLight);
        volumeProgress = findViewById(R.id.pbVoice);

        playModeText = findViewById(R.id.tv_play_mode);
        playModeTextFull = findViewById(R.id.tv_play_mode_v);
        audioCover = findViewById(R.id.iv_audio_bg);

        errorPanel = findViewById(R.id.ll_player_error_layout);
        errorText = findViewById(R.id.tv_error_text);
        retryText = findViewById(R.id.tv_retry);

        // Media type is derived from the static path, then passed to updateControlsForType after
        // the icons are set.
        currentSource = resolveMediaType(currentPath);

        gestureGuide = findViewById(R.id.iv_video_guide);
        coverView = findViewById(R.id.iv_video_dark);

        ivPipEntry = findViewById(R.id.iv_player_PIP);

        abButtonA = findViewById(R.id.abstart_time);
        abButtonB = findViewById(R.id.abend_time);
        mAbOkText = findViewById(R.id.tv_ab_ok);
        abExitText = findViewById(R.id.tv_ab_exit);
        abHintText = findViewById(R.id.tv_AB_info);
        abIcon = findViewById(R.id.iv_ab_close);

        abPlayButton = findViewById(R.id.iv_player_AB);
        repeatButton = findViewById(R.id.iv_player_repeat);
        backgroundToggle = findViewById(R.id.iv_player_playground_top);
        batteryView = findViewById(R.id.battery_level);
        clockText = findViewById(R.id.video_current_time);

        logoView = findViewById(R.id.iqiyi_logo);
        altLogoView = findViewById(R.id.iqiyi_logo_pip);

        castIcon = findViewById(R.id.iv_player_cast);
        hintView = findViewById(R.id.note_guide_tip);
        mHorizontalContainer = findViewById(R.id.bb_container_hor);
        leftNoteLayer = findViewById(R.id.bb_container_ver);

        // First icon choice for the repeat button. The AB-range check below can replace it.
        if (abRepeatDisabled) {
            repeatButton.setImageResource(R.drawable.repeat_play);
        } else {
            repeatButton.setImageResource(R.drawable.repeat_play_close);
        }

        // Notification play-bar views are built from this app's package and the
        // layout_notify_playbar layout.
        remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notify_playbar);

        channelName = getString(R.string.channel_name);
        fab = findViewById(R.id.floatbutton);

        backgroundButton = findViewById(R.id.iv_player_background);
        if (backAfterBackground) {
            backgroundButton.setImageResource(R.drawable.play_background_in);
            PlayerViewUtils.applyBackground(backgroundToggle, true);
        } else {
            backgroundButton.setImageResource(R.drawable.play_background);
            PlayerViewUtils.applyBackground(backgroundToggle, false);
        }
        // Picture-in-picture needs API 26. Below that the entry is hidden and the builder stays
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ivPipEntry.setVisibility(View.VISIBLE);
            pipParamsBuilder = new PictureInPictureParams.Builder();
        } else {
            ivPipEntry.setVisibility(View.GONE);
            pipParamsBuilder = null;
        }

        if (isLandscape) {
            gestureGuide.setImageResource(R.drawable.gesture_guide);
        } else {
            gestureGuide.setImageResource(R.drawable.gesture_guide_sz);
        }

        // Outside a Chinese locale the subtitle and audio icons switch to their English variants.
        // The Chinese ones are left as set in the layout.
        if (!PlayerUtils.isChinese()) {
            subtitleIcon.setImageResource(R.drawable.subtitle_en);
            audioIcon.setImageResource(R.drawable.audio_en);
        }

        // A stored AB range counts only when both ends are nonzero and different. For example,
        // start 0 with end 30,000 is treated as no range. An active range also re-enables repeat,
        // overriding the earlier icon.
        if (repeatStart != repeatEnd && repeatStart != 0 && repeatEnd != 0) {
            abRepeatDisabled = false;
            repeatButton.setImageResource(R.drawable.repeat_play_close);
            abPlayButton.setImageResource(R.drawable.abplay_in);

        } else {
            abPlayButton.setImageResource(R.drawable.abplay);

        }

        updateControlsForType(currentSource);
        // Reads newPlayMode1 from the private "player" preferences, defaulting to 0, and applies
        // it to both the normal and fullscreen play-list buttons.
        SharedPreferences player = getSharedPreferences("player", Context.MODE_PRIVATE);
        int newPlayMode1 = player.getInt("newPlayMode1", 0);

        PlayerViewUtils.setRepeatMode((ImageView) findViewById(R.id.video_play_list_full),
                (ImageView) findViewById(R.id.video_play_list), mDefaultPlayMode, newPlayMode1);

        // 全屏按钮
        fullscreenButton.setOnClickListener(this::onFullscreenClick);
        // 退出全屏播放按钮
        exitFullscreenButton.setOnClickListener(this::onExitFullscreenClick);

        // Small seek bar. The fromUser test ignores programmatic setProgress calls. For fromType
        // other than 105, the engine seeks live with false while the user drags and the secondary
        // progress follows. For 105 only the release seeks. Every user move pushes back the hide
        // timer.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mediaPlayer != null) {
                    // 进度条
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mPlayerbar onProgressChanged progress: " + progress + getDebugState());
                    if (fromType != 105) {
                        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mPlayerbar onProgressChanged, SeekTo: " + progress + getDebugState());
                        mediaPlayer.seekTo(progress, false);
                        progressBar.setProgress(progress);
                        progressBar.setSecondaryProgress(progress);
                    }
                    uiHandler.removeCallbacks(hideControlsRunnable);
                    uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mPlayerbar onStartTrackingTouch: " + seekBar.getProgress());
                if (mediaPlayer != null) {
                    // Adds the seconds since the last drag release to lastPosition before the new
                    // drag starts.
                    lastPosition = lastPosition + (System.currentTimeMillis() - lastDuration) / 1000;
                    mCurrentPosition = mediaPlayer.getTime();
                    statsReporter.setDragFrom(mCurrentPosition);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mPlayerbar onStopTrackingTouch progress: " + progress + getDebugState());
                // Without an engine or a reporter the release is dropped entirely, with no final
                // seek, no stats and no AB check.
                if (mediaPlayer == null || statsReporter == null) {
                    return;
                }

                if (fromType != 105) {
                    int p = progress;
                    // Releasing at the very end of media longer than 5,000 pulls the seek back by
                    // 1,000. Example: max 120,000 released at 120,000 seeks to 119,000. A bar with
                    // max 4,000 released at 4,000 seeks to 4,000 unchanged.
                    if (progress == progressBar.getMax() && progress > 5_000) {
                        p = progress - 1_000;
                    }
                    progressBar.setSecondaryProgress(p);
                    // The release seek passes true, where live moves pass false.
                    mediaPlayer.seekTo(p, true);
                } else {
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mPlayerbar onStopTrackingTouch, SeekTo: " + progress + getDebugState());
                    mediaPlayer.seekTo(progress, true);
                    progressBar.setProgress(progress);
                }
                // Stamps the release time that the next drag start uses to grow lastPosition.
                lastDuration = System.currentTimeMillis();

                // Drag-to and the drag report use the engine's time read after the seek call, not
                // the bar value.
                statsReporter.setDragTo(mediaPlayer.getTime());
                statsReporter.reportUserAction(TrackingKeys.drag, mediaPlayer.getTime());

                // The AB check receives the raw bar progress, not the value pulled back near the
                // end.
                enforceAbRepeat(progress, true);
            }
        });
        //全屏播放播放控制seekbar 拖拽监听
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 进度条
                if (fromUser && mediaPlayer != null) {
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mPlayerFullbar onProgressChanged progress: " + progress + getDebugState());
                    if (fromType != 105) {
                        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mPlayerFullbar onProgressChanged, SeekTo: " + progress + getDebugState());
                        mediaPlayer.seekTo(progress, false);
                        // Qualified with PlayerActivity.this because the callback parameter
                        // seekBar hides the field of the same name.
                        PlayerActivity.this.seekBar.setProgress(progress);
                        PlayerActivity.this.seekBar.setSecondaryProgress(progress);
                    }
                    uiHandler.removeCallbacks(hideControlsRunnable);
                    uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mPlayerFullbar onStartTrackingTouch: " + seekBar.getProgress());
                if (mediaPlayer != null) {
                    // Same drag-time accumulation as the small bar. The drag-from time is read
                    // from the engine again rather than from mCurrentPosition.
                    lastPosition = lastPosition + (System.currentTimeMillis() - lastDuration) / 1000;
                    mCurrentPosition = mediaPlayer.getTime();
                    statsReporter.setDragFrom(mediaPlayer.getTime());
                }

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mPlayerFullbar onStopTrackingTouch progress: " + progress + getDebugState());
                if (mediaPlayer != null) {
                    if (fromType != 105) {
                        int p = progress;
                        // The clamp compares against progressBar's max, so it behaves as expected
                        // only when both bars share the same max.
                        if (progress == progressBar.getMax() && progress > 5_000) {
                            p = progress - 1_000;
                        }
                        progressBar.setSecondaryProgress(p);
                        mediaPlayer.seekTo(p, true);
                    } else {
                        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mPlayerFullbar onStopTrackingTouch, SeekTo: " + progress + getDebugState());
                        mediaPlayer.seekTo(progress, true);
                        progressBar.setProgress(progress);
                    }
                    // The release stamp and the AB check run only when an engine exists.
                    lastDuration = System.currentTimeMillis();
                    enforceAbRepeat(progress, true);
                }

            }
        });
        // 后退按钮
        backButton.setOnClickListener(this::onBackClick);

        // Handlers follow the view ids found above. For example lockButton,
        // found as iv_player_lock, triggers onLockClick, and screenshotButton, found as
        // iv_player_screenshot, triggers onScreenshotClick.
        centerPlayButton.setOnClickListener(this::onPlayPauseClick);
        mPrevButton.setOnClickListener(this::onPreviousClick);
        mNextButton.setOnClickListener(this::onNextClick);

        bottomPlayButton.setOnClickListener(this::onPlayPauseFullClick);
        mPrevButtonFull.setOnClickListener(this::onPreviousFullscreenClick);
        mNextButtonFull.setOnClickListener(this::onNextFullscreenClick);

        lockButton.setOnClickListener(this::onLockClick);
        screenshotButton.setOnClickListener(this::onScreenshotClick);
        noteButton.setOnClickListener(this::onNoteClick);
        mShareButton.setOnClickListener(this::onShareClick);

        // screenshotCover, found as the screenshot cover, opens onScreenshotShareClick when tapped.
        screenshotCover.setOnClickListener(this::onScreenshotShareClick);

        // The play-mode labels in portrait and fullscreen trigger onPlayModeClick and
        // onPlayModeFullClick.
        playModeText.setOnClickListener(this::onPlayModeClick);
        playModeTextFull.setOnClickListener(this::onPlayModeFullClick);

        fab.setOnClickListener(this::onSpeedClick);

        // AB panel buttons: set point A, set point B, confirm, exit and close. The retry text on
        // the error layout restarts playback through onPlayerRetryClick.
        abButtonA.setOnClickListener(this::onAbStartClick);
        abButtonB.setOnClickListener(this::onAbEndClick);
        mAbOkText.setOnClickListener(this::onAbConfirmClick);
        abExitText.setOnClickListener(this::onAbExitClick);
        abIcon.setOnClickListener(this::onAbCloseClick);
        retryText.setOnClickListener(this::onPlayerRetryClick);

        // Picks the playlist source. A network path always gets a single-item list of currentItem.
        // Otherwise an unencrypted path with fromType other than 101 uses pending tasks for audio
        // outside the downloads tab, or search results for video or the downloads tab. The
        // encrypted path or fromType 101 uses visibleTasks.
        if (!isVideo && videoCardType != TabType.DOWNLOADS.getValue()) {
            ArrayList<DownloadTask> downloads;
            if (PlayLauncher.isNetworkUrl(currentPath)) {
                downloads = new ArrayList<>();
                downloads.add(currentItem);
            } else if (!currentPath.endsWith(".amoeba_encrypt") && fromType != 101) {
                downloads = (ArrayList<DownloadTask>)
                        PlayerUtils.toPlaylist(DownloadManager.getInstance().getPendingTasks());
            } else {
                downloads = (ArrayList<DownloadTask>)
                        PlayerUtils.toPlaylist(DownloadManager.getInstance().visibleTasks);
            }
            // An empty list is padded with currentItem so the shared playlist has at least the
            // playing item. A null list is passed on to setItems unchanged.
            if (downloads != null && downloads.size() == 0) {
                downloads.add(currentItem);
            }
            PlaybackControls.playlistState.setValue(downloads);
        } else {
            ArrayList<DownloadTask> downloads;
            if (PlayLauncher.isNetworkUrl(currentPath)) {
                downloads = new ArrayList<>();
                downloads.add(currentItem);
            } else if (!currentPath.endsWith(".amoeba_encrypt") && fromType != 101) {
                downloads = (ArrayList<DownloadTask>)
                        PlayerUtils.toPlaylist(DownloadManager.getInstance().getSearchResults());
            } else {
                downloads = (ArrayList<DownloadTask>)
                        PlayerUtils.toPlaylist(DownloadManager.getInstance().visibleTasks);
            }
            if (downloads != null && downloads.size() == 0) {
                downloads.add(currentItem);
            }
            PlaybackControls.playlistState.setValue(downloads);
        }

        // The current item and readyFlag are published only after the playlist is set, so anything
        // reacting to them sees the new list.
        PlaybackControls.currentItemState.setValue(currentItem);
        PlaybackControls.readyFlag = true;
        // 设置循环播放和自动播放
        if (PlaybackControls.repeatModeState.getValue() != null) {
            repeatMode = PlaybackControls.repeatModeState.getValue();
        } else {
            PlaybackControls.repeatModeState.setValue(repeatMode);
        }
        PlaybackControls.repeatModeState.observe(this, this::setRepeatMode);
        // The autoplay flag is pushed into shared state before the listener is added. Later
        // changes reach setAutoPlayEnabled.
        PlaybackControls.autoPlayState.setValue(mAutoPlayEnabled);
        PlaybackControls.autoPlayState.observe(this, this::setAutoPlayEnabled);

        // Changes to the shared current item call onPlayDataChanged, which keeps this screen in
        // step when the playlist switches items.
        PlaybackControls.currentItemState.observe(this, this::onPlayDataChanged);
        // 加载快进gif
        com.bumptech.glide.Glide.with(getApplicationContext())
                .asGif()
                .load(Integer.valueOf(R.drawable.fast_forward_gif))
                .into(fastForwardGif);

        new GestureDetector(this, new GestureListener());

        // 手势触摸监听
        videoBox.setOnTouchListener(mTouchListener);
        // The same touch listener serves the video box and the surface, so gestures behave the
        // same on either. surfaceView must be non-null by this point.
        surfaceView.setOnTouchListener(mTouchListener);

        // The stop-toast layout starts hidden whatever the layout file declares.
        stopToastLayout.setVisibility(View.GONE);
    }

    public static NotificationCompat.Builder resultListener = null;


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

    private void onPlayPauseClick(View view) {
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

    private void onPlayPauseFullClick(View view) {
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

    private void onLockClick(View view) {
        toggleLock();
    }

    private void onScreenshotClick(View view) {
        takeScreenshot();
    }

    private void onNoteClick(View view) {
        showNoteDialog(null);
    }

    /**
     * Reports the current player time, or 0 with no engine, before starting the share.
     */
    private void onShareClick(View view) {
        statsReporter.reportUserAction(TrackingKeys.menuInternetShare,
                mediaPlayer != null ? mediaPlayer.getTime() : 0);
        shareVideo();
    }

    private void onScreenshotShareClick(View view) {
        shareScreenshot();
    }

    private void onPlayModeClick(View view) {
        clickPlayerMode();
    }

    private void onPlayModeFullClick(View view) {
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
            abHintText.setTextColor(colorOf(R.color.color_blue));
            abButtonA.setBackgroundColor(colorOf(R.color.color_blue));
            repeatStart = nCurrentTime;
            abHintText.setText(getString(R.string.a_input));
            abHintText.setVisibility(View.VISIBLE);
            isOutsideAbRange(nCurrentTime);
            // recover abReapeat button
            if (repeatStart != repeatEnd && repeatStart != 0 && repeatEnd != 0) {
                abRepeatDisabled = false;
                repeatButton.setImageResource(R.drawable.repeat_play_close);
                abPlayButton.setImageResource(R.drawable.abplay_in);
                statsReporter.reportUserAction(TrackingKeys.abrepeatConfirm,
                        mediaPlayer.getTime());
            } else {
                abPlayButton.setImageResource(R.drawable.abplay);
            }
            AlogLogger.info("AMB_PLAY_AmoebaPlayer",
                    "mABstartTime click, nCurrentTime: " + nCurrentTime + getDebugState());
        } else {
            abButtonA.setText("A");
            abButtonA.setBackgroundColor(colorOf(R.color.text_hint));
            repeatStart = 0;
            abHintText.setText(getString(R.string.a_cancel));
            abHintText.setTextColor(colorOf(R.color.color_blue));
            abHintText.setVisibility(View.VISIBLE);
            abPlayButton.setImageResource(R.drawable.abplay);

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
            abHintText.setTextColor(colorOf(R.color.color_blue));
            abButtonB.setBackgroundColor(colorOf(R.color.color_blue));
            repeatEnd = nCurrentTime;
            abHintText.setText(getString(R.string.b_input));
            abHintText.setVisibility(View.VISIBLE);
            isOutsideAbRange(nCurrentTime);
            // recover abReapeat button
            if (repeatStart != repeatEnd && repeatStart != 0 && repeatEnd != 0) {
                abRepeatDisabled = false;
                repeatButton.setImageResource(R.drawable.repeat_play_close);
                abPlayButton.setImageResource(R.drawable.abplay_in);
                statsReporter.reportUserAction(TrackingKeys.abrepeatConfirm,
                        mediaPlayer.getTime());
            } else {
                abPlayButton.setImageResource(R.drawable.abplay);
            }
            AlogLogger.info("AMB_PLAY_AmoebaPlayer",
                    "mABendTime click, nCurrentTime: " + nCurrentTime + getDebugState());
        } else {
            abButtonB.setText("B");
            abButtonB.setBackgroundColor(colorOf(R.color.text_hint));
            repeatEnd = 0;
            abHintText.setText(getString(R.string.b_cancel));
            abHintText.setTextColor(colorOf(R.color.color_blue));
            abHintText.setVisibility(View.VISIBLE);
            abPlayButton.setImageResource(R.drawable.abplay);
            AlogLogger.info("AMB_PLAY_AmoebaPlayer",
                    "mABendTime click, remove miABendTime" + getDebugState());
        }
        // Runs after either branch and overrides the blue hint colour both branches set.
        abHintText.setTextColor(colorOf(R.color.background_blue));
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
            abHintText.setText(getString(R.string.ab_input));
            abHintText.setTextColor(colorOf(R.color.video_skip));
            abHintText.setVisibility(View.VISIBLE);
        } else {
            // The confirm is reported only when the panel was actually visible, so a repeated
            // confirm on a hidden panel sends nothing.
            if (abPanelLayout.getVisibility() == View.VISIBLE) {
                abPanelLayout.setVisibility(View.INVISIBLE);
                abHintText.setTextColor(colorOf(R.color.background_blue));
                abHintText.setText(getString(R.string.ab_confirm));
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
        abButtonA.setBackgroundColor(colorOf(R.color.color_blue));
        repeatStart = 0;

        abButtonB.setText("B");
        abButtonB.setBackgroundColor(colorOf(R.color.color_blue));
        repeatEnd = 0;
        if (abPanelLayout.getVisibility() == View.VISIBLE) {
            abPanelLayout.setVisibility(View.INVISIBLE);
        }
        abHintText.setText(getString(R.string.ab_input));
        abHintText.setTextColor(colorOf(R.color.background_blue));
        abPlayButton.setImageResource(R.drawable.abplay);
        statsReporter.reportUserAction(TrackingKeys.abrepeatExit,
                mediaPlayer != null ? mediaPlayer.getTime() : 0);
        PlayerUtils.showToast(getString(R.string.ab_exit));
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mtvABExit click" + getDebugState());
    }

    /**
     * Only hides the panel; recorded points stay in place, so the repeat remains armed.
     */
    private void onAbCloseClick(View view) {
        if (abPanelLayout.getVisibility() == View.VISIBLE) {
            abPanelLayout.setVisibility(View.INVISIBLE);
            abHintText.setText(getString(R.string.ab_input));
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
    private void setAutoPlayEnabled(Boolean autoPlay) {
        if (autoPlay != null) {
            this.mAutoPlayEnabled = autoPlay;
        }
        if (mAutoPlayEnabled) {
            statsReporter.reportUserAction(TrackingKeys.autoNextChecked,
                    mediaPlayer != null ? mediaPlayer.getTime() : 0);
        }
    }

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
        topBarInAnim = new TranslateAnimation(0, 0, -100, 0);
        topBarInAnim.setDuration(300);

        topBarOutAnim = new TranslateAnimation(0, 0, 0, -100);
        topBarOutAnim.setDuration(300);
        topBarOutAnim.setAnimationListener(this);

        bottomBarInAnim = new TranslateAnimation(0, 0, 360, 0);
        bottomBarInAnim.setDuration(300);

        bottomBarOutAnim = new TranslateAnimation(0, 0, 0, 360);
        bottomBarOutAnim.setDuration(300);
        bottomBarOutAnim.setAnimationListener(this);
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
                if (noteManager != null && noteManager.isDialogShowing()) {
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
                menuHeight = bottomBar.getHeight() + 20;
            } else {
                menuHeight = bottomBar.getHeight() + musicInfoLayout.getHeight() + 120;
            }
        } else {
            menuHeight = bottomBarFull.getHeight();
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
            exitFullscreenButton.setImageResource(R.drawable.fullscreen_exit);
            bottomBar.setVisibility(View.VISIBLE);
            bottomBarFull.setVisibility(View.INVISIBLE);
            setRightPanelVisibility(controllerShown);
            isLandscape = false;
            // Bullet comments, when enabled, are told about the fullscreen change in step with the
            // layout switch, using the running player.
            if (BulletCommentHelper.isAvailable(getApplicationContext())) {
                BulletCommentHelper.show(activityContext);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            fullscreenButton.setImageResource(R.drawable.fullscreen);
            bottomBar.setVisibility(View.INVISIBLE);
            bottomBarFull.setVisibility(View.VISIBLE);
            isLandscape = true;
            if (BulletCommentHelper.isAvailable(getApplicationContext())) {
                BulletCommentHelper.hide(activityContext);
            }
        }
        PlayerToastUtils.cancelToast(this);
    }
    private View overlayView;
    private View maskView;
    private ImageView audioRepeatButton;
    private ImageView audioSpeedButton;
    private TextView infoText;
    private LinearLayout settingsPanel;
    private boolean hasStarted;
    public TextView statusText;

    private ImageView backgroundIcon = null;

    private void setMediaSource(Uri intent, String type) {
        // The "player" preferences remember the temporary copy made for the previous URI, so it
        // can be deleted before a new one is made and copies do not pile up.
        SharedPreferences prefs = getSharedPreferences("player", Context.MODE_PRIVATE);
        String tempFile = prefs.getString("tempFile", null);
        if (tempFile != null) {
            new File(tempFile).delete();
            prefs.edit().putString("tempFile", null).apply();
        }

        Uri mUri = intent;
        AlogLogger.warn("AMB_PLAY_AmoebaPlayer", "uri: " + mUri);
        // When the URI cannot be resolved to a file path, its content is copied into a file; that
        // copy is flagged as a local source and remembered as tempFile for the next call to
        // delete.
        currentPath = uriUtils.getPath(getApplicationContext(), mUri);
        AlogLogger.warn("AMB_PLAY_AmoebaPlayer", "real path: " + currentPath);
        if (currentPath == null || currentPath.length() == 0) {
            currentPath = PathUtil.copyUriToFile(getApplicationContext(), mUri);
            isLocalSource = true;
            prefs.edit().putString("tempFile", currentPath).apply();
        } else {
            isLocalSource = false;
        }

        AlogLogger.warn("AMB_PLAY_AmoebaPlayer", "play path: " + currentPath);

        if (currentName.isEmpty()) {
            currentName = currentPath;
        }

        // A MIME type that is neither video/ nor audio/ leaves isVideo as it was.
        if (type.startsWith("video/")) {
            isVideo = true;
        } else if (type.startsWith("audio/")) {
            isVideo = false;
        }
        fromType = 102;
        // A file already known to the file database becomes the current item; otherwise
        // currentItem keeps what parseIntent set earlier.
        currentItem = FileDbManager.getInstance().getFile(currentPath);
        if (currentItem != null) {
            PlayerManager.getInstance().setCurrentItem(currentItem);
        }
    }

    private void parseIntent() {
        final Intent intent = getIntent();
        isFromScanner = intent.getBooleanExtra("isScanner", false);
        boolean fromNotice = intent.getBooleanExtra("intentFromNotice", false);
        // A normal launch reads the source code and list position; a launch from a notice keeps
        // the existing path and index and first saves the engine's current time into playInfo so
        // playback can resume there.
        if (!fromNotice) {
            fromType = intent.getIntExtra("from", 100);
            currentIndex = intent.getIntExtra("pos", 0);
        } else {
            if (mediaPlayer != null && playInfo != null) {
                playInfo.pos = mediaPlayer.getTime();
            }
            fromType = intent.getIntExtra("fromType", -1);
            isLocked = intent.getBooleanExtra("lock_screen", false);
        }
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "LoadFromSourceData, from notice: " + fromNotice);

        statsReporter = new StatsReporter(
                PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getS3(),
                Integer.toString(currentIndex));
        statsReporter.setPlayTime(0);
        reportPlayInfo();

        fileProtocol = "";
        // Each branch below resolves currentPath and currentItem for one source code; a branch
        // that finds no task or path leaves both unchanged.
        if (fromType == 101) {
            if (currentIndex != -1) {
                DownloadTask task = DownloadManager.getInstance().getVisibleTask(currentIndex);
                if (task != null) {
                    currentPath = task.getPath();
                    if (currentName.isEmpty()) {
                        currentName = currentPath;
                    }

                    currentItem = task;
                    isVideo = isVideoFile(task.getName());
                }
            }
        } else if (fromType == 103) {
            if (!fromNotice) {
                currentPath = getIntent().getStringExtra("file_path");
            }
            if (currentPath != null && !currentPath.isEmpty()) {
                isVideo = isVideoFile(currentPath);

                DownloadTask task = new DownloadTask();
                task.setPath(currentPath);
                if (fromNotice) {
                    // From a notice there is no file_name extra, so the name is taken from the
                    // text after the last slash: "/sdcard/Music/a.mp3" gives "a.mp3".
                    task.setName(currentPath.substring(currentPath.lastIndexOf("/") + 1));
                } else {
                    task.setName(getIntent().getStringExtra("file_name"));
                }

                currentItem = task;
            }
        } else if (fromType == 104 || fromType == 105) {
            long size = MemoryUtils.getAvailableExternalMemorySize(getApplicationContext());
            long needLength = getIntent().getLongExtra("file_size", -1L);


            // Falls back from 105 to 104 when free external space is unknown (-1) or the file
            // would take more than 80 percent of it: with 1,000 MB free, a 900 MB file exceeds 800
            // MB and gets 104, while a 700 MB file stays 105.
            if (fromType == 105 && (size == -1L || (double) needLength > size * 0.8)) {
                fromType = 104;
            }

            isNetdisk = getIntent().getBooleanExtra("netdisk", false);
            // Unless the source is a network disk, a disabled online-play flag also forces 104.
            if (!isOnlinePlay && !isNetdisk) {
                fromType = 104;
            }

            checkOctopus();
            if (!fromNotice) {
                currentPath = getIntent().getStringExtra("http_path");
            }
            // Extra fields are read only for real network URLs; other paths still get a
            // DownloadTask, named by whatever fileName holds.
            if (currentPath != null && !currentPath.isEmpty()) {
                if (PlayLauncher.isNetworkUrl(currentPath)) {
                    isVideo = getIntent().getBooleanExtra("is_video", true);
                    fileProtocol = getIntent().getStringExtra("file_protocol");
                    String posStr = getIntent().getStringExtra("pos");
                    if (!TextUtils.isEmpty(posStr)) {
                        try {
                            savedPosition = Integer.parseInt(posStr);
                        } catch (NumberFormatException e) {
                            savedPosition = 0;
                        }
                    }
                    if (getIntent().getStringExtra("file_name") != null) {
                        fileName = getIntent().getStringExtra("file_name");
                        if (fileName != null) {
                            // Lowercased first so "M3U8" and "m3u8" both force code 104.
                            fileName = fileName.toLowerCase();
                            if (fileName.contains("m3u8")) {
                                fromType = 104;
                            }
                            clearUnknownCache();
                        }
                    }
                }

                DownloadTask task = new DownloadTask();
                task.setPath(currentPath);
                task.setName(fileName);
                currentItem = task;
            }
            needCallStop = false;
        } else {
            // For any other code the videomode extra picks the list: video reads a search result
            // by index, audio reads a pending task by index.
            if (!fromNotice) {
                isVideo = getIntent().getBooleanExtra("videomode", false);
                videoCardType = intent.getIntExtra("videoCardType", 0);
                if (isVideo) {
                    if (currentIndex != -1) {
                        DownloadTask task = DownloadManager.getInstance().getSearchResult(currentIndex);
                        if (task != null) {
                            currentPath = task.getPath();
                            if (currentName.isEmpty()) {
                                currentName = currentPath;
                            }

                            currentItem = task;
                        }
                    }
                } else {
                    if (currentIndex != -1) {
                        DownloadTask task = DownloadManager.getInstance().getPendingTask(currentIndex);
                        if (task != null) {
                            currentPath = task.getPath();
                            if (currentName.isEmpty()) {
                                currentName = currentPath;
                            }

                            currentItem = task;
                        }
                    }
                }
            }
        }

        String action = intent.getAction();
        String type = intent.getType();

        // A view intent with a MIME type overrides whatever the branches above chose, but only
        // once storage permission is held; otherwise a dialog asks for it and the source is left
        // unset for now.
        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            isFromViewIntent = false;

            // 权限检查
            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission.WRITE_EXTERNAL_STORAGE)
                    + ContextCompat.checkSelfPermission(getApplicationContext(), permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                new AmobaDialog().setMessage(getString(R.string.tip_storage_permisson))
                        .setPositiveButton(getString(R.string.confirm_ok), this::requestStoragePermission)
                        .setCancelListener(this::requestStoragePermissionAgain)
                        .show(getSupportFragmentManager(), "storagePermission");
            } else {
                setMediaSource(intent.getData(), type);
                isFromViewIntent = true;
            }

        }

        // Publishing the item last means the PlayerManager singleton sees the final choice,
        // including one made by setMediaSource.
        if (currentItem != null) {
            PlayerManager.getInstance().setCurrentItem(currentItem);
        }
    }

    private void requestStoragePermission() {
        // Both the confirm button and the dialog's cancel path request the same pair with request
        // code 101, so the permission result is handled the same way either way.
        ActivityCompat.requestPermissions(PlayerActivity.this,
                new String[]{permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE},
                101);
    }

    private void requestStoragePermissionAgain() {
        ActivityCompat.requestPermissions(PlayerActivity.this,
                new String[]{permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE},
                101);
    }

    private void restoreBrightness() {
        // 设置屏幕亮度为上一次保存的亮度
        SharedPreferences preferences = this.getSharedPreferences("player", Context.MODE_PRIVATE);
        // Restores the brightness saved earlier, defaulting to 0.5; values above 1 are capped,
        // since the window accepts at most 1 for full brightness.
        brightness = preferences.getFloat("brightnessValue", 0.5f);
        if (brightness > 1) {
            brightness = 1;
        }
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mCurBrightness: " + brightness);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.screenBrightness = brightness;

        if (params.screenBrightness > 1) {
            params.screenBrightness = 1;
        }
        this.getWindow().setAttributes(params);
    }

    private void showSwitchModeBubble() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "popToastInformation, showBubble: " + showBubble);
        if (!showBubble) {
            return;
        }

        // Both checks run before showBubble is cleared, so a bubble blocked by canShowTip can
        // still appear on a later call.
        if (!PlayerUtils.canShowTip(activityContext)) {
            return;
        }

        showBubble = false;

        int[] loc = new int[2];
        // The toast is placed at the anchor's on-screen x and at the display height, that is,
        // along the bottom edge below the anchor.
        playModeText.getLocationOnScreen(loc);
        Point point = new Point();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(point);
        PlayerToastUtils.showBubble(PlayerActivity.this,
                getString(R.string.toast_switch_mode), loc[0], point.y);
    }

    private void updateControlsForType(String type) {
        // Three layouts: "video", "audio", and anything else, which follows the video layout apart
        // from the lock and subtitle handling.
        if (type.equals("video")) {
            setMusicInfoVisible(false);
            fullscreenButton.setVisibility(View.VISIBLE);
            exitFullscreenButton.setVisibility(View.VISIBLE);

            // In picture-in-picture the lock and subtitle buttons are hidden; outside it the
            // subtitle icon and hint appear only when notes are open or bubbles are not to be
            // shown.
            if (checkPipMode()) {
                findViewById(R.id.iv_player_lock).setVisibility(View.GONE);
                lockButton.setVisibility(View.GONE);
                subtitleIcon.setVisibility(View.GONE);
            } else {
                findViewById(R.id.iv_player_lock).setVisibility(View.VISIBLE);
                lockButton.setVisibility(View.VISIBLE);
                if (AppPreferences.getInstance().isPlayerNoteOpen() || !shouldShowBubbles()) {
                    subtitleIcon.setVisibility(View.VISIBLE);
                    showHintIfAllowed();
                }
            }
            TextView titleTextView = findViewById(R.id.tv_title);
            titleTextView.setText(getDisplayTitle(currentPath, currentItem));
            titleTextView.setVisibility(View.VISIBLE);

            audioCover.setVisibility(View.GONE);
            playModeText.setVisibility(View.VISIBLE);
            playModeTextFull.setVisibility(View.VISIBLE);
            playModeTextFull.setTextColor(colorOf(R.color.colorWhite));

            if (isQsvMode()) {
                castIcon.setVisibility(View.GONE);
            } else {
                castIcon.setVisibility(View.VISIBLE);
            }

            if (backAfterBackground) {
                backgroundButton.setImageResource(R.drawable.play_background_in);
            } else {
                backgroundButton.setImageResource(R.drawable.play_background);
            }
            backgroundButton.setVisibility(View.VISIBLE);

            // Entering picture-in-picture needs API level 26 or higher, so the entry button is
            // hidden on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ivPipEntry.setVisibility(View.VISIBLE);
            } else {
                ivPipEntry.setVisibility(View.GONE);
            }

        } else if (type.equals("audio")) {
            audioPanel.setVisibility(View.VISIBLE);
            musicGif.setVisibility(View.VISIBLE);
            fullscreenButton.setVisibility(View.VISIBLE);
            exitFullscreenButton.setVisibility(View.VISIBLE);

            TextView titleTextView = findViewById(R.id.tv_title);
            titleTextView.setText(getDisplayTitle(currentPath, currentItem));
            titleTextView.setVisibility(View.INVISIBLE);

            // In landscape the audio panel and its button make way for the cover image; in
            // portrait neither the cover nor the anchor is shown.
            if (isLandscape) {
                audioPanel.setVisibility(View.GONE);
                musicGif.setVisibility(View.GONE);
                audioCover.setVisibility(View.VISIBLE);
                playModeText.setVisibility(View.GONE);
            } else {
                audioCover.setVisibility(View.GONE);
                playModeText.setVisibility(View.GONE);
            }
            playModeTextFull.setVisibility(View.VISIBLE);
            playModeTextFull.setTextColor(colorOf(R.color.seek_background));


            if (checkPipMode()) {
                audioCover.setVisibility(View.VISIBLE);
            } else {
                if (AppPreferences.getInstance().isPlayerNoteOpen() || !shouldShowBubbles()) {
                    subtitleIcon.setVisibility(View.VISIBLE);
                    showHintIfAllowed();
                }
            }

            castIcon.setVisibility(View.GONE);

            if (backAfterBackground) {
                backgroundButton.setImageResource(R.drawable.play_background_in);
            } else {
                backgroundButton.setImageResource(R.drawable.play_background);
            }
            backgroundButton.setVisibility(View.VISIBLE);

            ivPipEntry.setVisibility(View.GONE);

        } else {
            audioPanel.setVisibility(View.INVISIBLE);
            musicGif.setVisibility(View.GONE);
            audioCover.setVisibility(View.GONE);

            fullscreenButton.setVisibility(View.VISIBLE);
            exitFullscreenButton.setVisibility(View.VISIBLE);

            TextView titleTextView = findViewById(R.id.tv_title);
            titleTextView.setText(getDisplayTitle(currentPath, currentItem));
            titleTextView.setVisibility(View.VISIBLE);

            playModeText.setVisibility(View.VISIBLE);
            playModeTextFull.setVisibility(View.VISIBLE);
            playModeTextFull.setTextColor(colorOf(R.color.colorWhite));

            if (isQsvMode()) {
                castIcon.setVisibility(View.GONE);
            } else {
                castIcon.setVisibility(View.VISIBLE);
            }

            if (backAfterBackground) {
                backgroundButton.setImageResource(R.drawable.play_background_in);
            } else {
                backgroundButton.setImageResource(R.drawable.play_background);
            }
            backgroundButton.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ivPipEntry.setVisibility(View.VISIBLE);
            } else {
                ivPipEntry.setVisibility(View.GONE);
            }
        }
        // The top badge shows only when the screen is neither in picture-in-picture nor locked.
        setTopBadgeVisibility(!inPipMode && !isLocked);
    }

    private String getDisplayTitle(String path, DownloadTask item) {
        String displayName = null;

        if (!TextUtils.isEmpty(path)) {
            // Encrypted files are titled by the item's file name rather than the stored path,
            // which works only when an item is given.
            if (path.endsWith(".amoeba_encrypt") && item != null) {
                path = item.getFileName();
            }

            // A temporary download suffix is removed before naming, so
            // "/sdcard/Movies/a.mp4.ambtemp" is titled "a.mp4".
            if (path.endsWith(".ambtemp")) {
                path = path.replace(".ambtemp", "");
            }

            // Online paths prefer the current item's file name and fall back to a name taken from
            // the URL; .qsv files look up a stored display name and fall back to the last path
            // segment.
            if (path != null && PlayLauncher.isNetworkUrl(path)) {
                if (currentItem != null) {
                    displayName = currentItem.getFileName();
                }

                if (TextUtils.isEmpty(displayName)) {
                    displayName = PlayLauncher.getFileName(path);
                }
            } else if (path.toLowerCase().endsWith(".qsv")) {
                displayName = QsvDbManager.getInstance().getDisplayName(path);
                if (TextUtils.isEmpty(displayName)) {
                    displayName = path.substring(path.lastIndexOf("/") + 1);
                }
            } else {
                displayName = path.substring(path.lastIndexOf("/") + 1);
            }
        }

        // Runs again on the result, because a name from the item, URL or database may itself carry
        // the temporary suffix. An empty path returns null.
        if (displayName != null && displayName.endsWith(".ambtemp")) {
            displayName = displayName.replaceAll(".ambtemp", "");
        }
        return displayName;
    }


    private void toggleLock() {
        this.isLocked = !this.isLocked;

        lockButton.setSelected(this.isLocked);
        // Locking hides the controller and the right panel; unlocking rebuilds the controls for
        // the media type and shows the battery and time row with the bottom group in landscape, or
        // the left group in portrait.
        if (isLocked) {
            updateControllerVisibility(true, false);
            setRightPanelVisibility(false);
        } else {
            detectMediaType(1, true);
            setTopBadgeVisibility(true);
            topControlBar.setVisibility(View.VISIBLE);
            if (this.isLandscape) {
                findViewById(R.id.battery_time_layout).setVisibility(View.VISIBLE);
                bottomBarFull.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
            } else {

                findViewById(R.id.battery_time_layout).setVisibility(View.GONE);
                bottomBar.setVisibility(View.VISIBLE);
                bottomBarFull.setVisibility(View.GONE);
            }
            setRightPanelVisibility(true);
        }

        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "clickPlayerLock, lock: " + isLocked);
        // Removing the pending hide before posting a new one keeps a single timer, so the controls
        // always hide controlsHideDelay after the latest toggle rather than after an earlier one.
        uiHandler.removeCallbacks(hideControlsRunnable);
        uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
    }
    private boolean isInPip;
    boolean firstStart = true;

    /**
     * Switches the current file between power mode (0) and compat mode (1). It restarts playback
     * at the current time, relabels the mode views, refreshes playInfo and reports the switch.
     */
    private void clickPlayerMode() {
        // A mode switch is refused while buffering is shown, and only the failure toast appears.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            PlayerUtils.showToast(getString(R.string.trans_fail));
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "clickPlayerMode, mPlayerCacheToast visible and return.");
            return;
        }

        // 8: playing
        if (playState != 8) {
            // When not playing, the failure message is shown in the toast frame and hidden after 5
            // s. Removing the callback first keeps one pending hide.
            mToastText.setText(getString(R.string.trans_fail));
            mToastText.setVisibility(View.VISIBLE);
            toastLayout.setVisibility(View.VISIBLE);

            uiHandler.removeCallbacks(hideToastRunnable);
            uiHandler.postDelayed(hideToastRunnable, 5000);
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "clickPlayerMode, not MPS_Playing and return.");
            return;
        }
        // Audio-only items have no mode switch, so nothing happens, not even a reschedule of the
        // timers.
        if (!isVideo) return;
        // If the label shows the power label, the code moves to compat mode (1). Otherwise it
        // moves to power mode (0), but only while compatAllowed is still true.
        if (playModeText.getText().toString().contains(getString(R.string.mode_power_h))) {
            if (mediaPlayer != null) {
                // Skips the next non-playing codec report, which this deliberate restart would
                // otherwise produce.
                skipCodecReport = true;

                // Switch playback mode to enable compatible mode
                firstStart = false;
                // The position is read before the restart so that playback continues from the same
                // point, e.g. 83000 in the engine's time units stays 83000.
                int pos = mediaPlayer.getTime();

                startVideoByPos(currentPath, 1, pos);
                currentProgress = 1;

                // Change mode name to compatible mode
                playModeText.setText(getString(R.string.mode_compat_h));
                playModeTextFull.setText(getString(R.string.mode_compat_h));
                mToastText.setText(getString(R.string.mode_compat_trans));
                mToastText.setVisibility(View.VISIBLE);
                toastLayout.setVisibility(View.VISIBLE);

                // The playInfo list is rebuilt before the lookup, so the entry found matches the
                // restarted path. If nothing is found, the old playInfo stays.
                generatePlayInfo();

                // Update play info
                PlayInfo savedInfo = PlayerUtils.findPlayInfo(playInfoList, currentPath);
                if (savedInfo != null) {
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "clickPlayerMode update mPlayInfo: " + getDebugState());
                    playInfo = savedInfo;
                }

                statsReporter.reportUserAction(TrackingKeys.switchToCompat, mediaPlayer.getTime());
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "click: Save->Compat, -----state-----" + getDebugState());
            }
        } else {
            // compatAllowed becomes false after onError's automatic compat fallback, and then the
            // switch back to power mode is only answered with a toast.
            if (compatAllowed) {
                if (mediaPlayer != null) {
                    // Switch playback mode to enable power mode
                    firstStart = false;
                    int pos = mediaPlayer.getTime();
                    startVideoByPos(currentPath, 0, pos);
                    currentProgress = 0;

                    // Change mode name to power mode
                    playModeText.setText(getString(R.string.mode_power_h));
                    playModeTextFull.setText(getString(R.string.mode_power_h));
                    mToastText.setText(getString(R.string.mode_power_trans));
                    mToastText.setVisibility(View.VISIBLE);
                    toastLayout.setVisibility(View.VISIBLE);

                    generatePlayInfo();

                    // Update play info
                    PlayInfo savedInfo = PlayerUtils.findPlayInfo(playInfoList, currentPath);
                    if (savedInfo != null) {
                        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "clickPlayerMode update mPlayInfo: " + getDebugState());
                        playInfo = savedInfo;
                    }

                    statsReporter.reportUserAction(TrackingKeys.switchToPower, mediaPlayer.getTime());
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "click: Compat->Save, -----state-----" + getDebugState());
                }
            } else {
                PlayerUtils.showToast(getString(R.string.unsupport_mode_power));
            }
        }

        // Auto hide toast
        uiHandler.removeCallbacks(hideToastRunnable);
        uiHandler.postDelayed(hideToastRunnable, 5000);

        // Restarts the auto-hide countdown for the controls, so they stay visible for
        // controlsHideDelay after the click.
        uiHandler.removeCallbacks(hideControlsRunnable);
        uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
    }

    @Override
    public void onStateChanged(int state) {
        // The state is stored before the UI refresh is posted. When several changes arrive
        // quickly, each posted refresh reads the newest stored value.
        playState = state;
        runOnUiThread(this::refreshState);
    }

    private void refreshState() {
        onPlayerStateChanged(playState);
    }

    // Called when the first frame is shown
    @Override
    public void onShowFirstFrame() {
        // The logo layout is updated only for a qsv path that has video.
        if (mediaPlayer != null && isQsvPath() && hasVideo) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "-- onShowFirstFrame(), video width & height\uff1a" +
                    mediaPlayer.getVideoWidth() + ", " + mediaPlayer.getVideoHeight());

            updateLogo();
        }

        // Restart playback from the beginning after a reload request
        if (needsReload) {
            // The flag is cleared first, so the reload sequence runs once per request.
            needsReload = false;
            fullscreenMode = true;
            isPaused = true;

            if (currentTimeView != null) {
                currentTimeView.setText("00:00:00");
            }

            if (durationText != null) {
                durationText.setText("00:00:00");
            }

            if (mediaPlayer != null) {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onShowFirstFrame, SeekTo 0" + getDebugState());
                mediaPlayer.seekTo(0, true);
            }

            // isLocked is cleared around togglePlayback and then restored, so the toggle runs
            // unlocked while the user's lock choice is kept.
            boolean orgLockState = isLocked;
            isLocked = false;
            togglePlayback();
            isLocked = orgLockState;

            // The screen is locked after a reload only when not in picture-in-picture.
            if (!checkPipMode()) {
                setScreenLocked(true);
            }
        }
    }

    @Override
    public void onProgress(int type, long value) {
        // Progress may come from an engine thread, so the stall UI update is posted to the UI
        // thread.
        runOnUiThread(() -> updateStopUi(type, value));
    }

    private void updateStopUi(int type,long prog){
        // lastPath is taken from currentPath on first use and then kept. The stall QoS format and
        // protocol stay those of that first path.
        if (TextUtils.isEmpty(lastPath)) {
            lastPath = currentPath;
        }
        String format = FileUtils3.getFileExtension(lastPath);
        String protocol = FileUtils3.getUrlScheme(lastPath);
        // 1: waiting, 2: timed out, 3: finished
        if (type == 1) {
            // Waiting shows only the spinner of the stall panel, and only if the panel is not
            // already visible, which keeps an earlier timeout prompt on screen.
            if(stopToastLayout.getVisibility() != View.VISIBLE){
                updateControllerVisibility(false,false);
                findViewById(R.id.iv_player_stop_error).setVisibility(View.GONE);
                findViewById(R.id.tv_stop_cache).setVisibility(View.GONE);
                findViewById(R.id.stop_progressBar).setVisibility(View.VISIBLE);
                stopToastLayout.setVisibility(View.VISIBLE);
                stopToastLayout.bringToFront();
            }
        }else if(type == 2){
            // The timeout sets showErrorMsg only when it is the one opening the panel, so onSeek
            // then stops showing the loading layout.
            if (stopToastLayout.getVisibility() != View.VISIBLE) {
                stopToastLayout.setVisibility(View.VISIBLE);
                stopToastLayout.bringToFront();
                showErrorMsg = true;
            }
            findViewById(R.id.iv_player_stop_error).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_stop_cache).setVisibility(View.VISIBLE);
            findViewById(R.id.stop_progressBar).setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            errorPanel.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);

            // Colours the stop_finish text blue from where the stop_ok text starts to its end. For
            // example, if stop_ok starts at index 12 of a 20-character text, characters 12 to 19
            // turn blue.
            SpannableString stopFinishText = new SpannableString(appContext.getString(R.string.stop_finish));
            stopFinishText.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(R.color.color_blue)),
                    appContext.getString(R.string.stop_finish).indexOf(appContext.getString(R.string.stop_ok)),
                    appContext.getString(R.string.stop_finish).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) findViewById(R.id.tv_stop_cache)).setText(stopFinishText);
            ((TextView) findViewById(R.id.tv_stop_cache)).setOnClickListener(v -> onStopWaitClick(prog, protocol, format, v));
        } else if (type == 3) {
            // A finished stall does not restart an m3u8 path after an error panel has cleared
            // canRetry.
            if (!TextUtils.isEmpty(currentPath) && currentPath.endsWith("m3u8") && !canRetry) {
                return;
            }
            stopToastLayout.setVisibility(View.GONE);

            // needCallStop is held false during the restart and set back to true once startVideo
            // returns.
            needCallStop = false;

            autoStart = true;

            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onShowStopWaitUI startVideo");
            // Video restarts with the mode last chosen by the user. Anything else is forced into
            // mode 1.
            isVideo = PlayerUtils.resolveIsVideo(currentPath, isVideo, currentItem);
            if (isVideo == true) {
                startVideo(currentPath, currentProgress);
                needCallStop = true;
            } else {
                startVideo(currentPath, 1);
                needCallStop = true;
            }
            // The final "1" marks a stall that ended in an automatic restart. The close click
            // reports "0" for the same progress.
            QosReporter.getInstance().postKakuStop(Long.toString(prog), "6000", protocol, format, "1");
        }
    }

    /**
     * Handles the close action on the stall timeout prompt: it sends the click and stall stats,
     * then closes the screen.
     */
    private void onStopWaitClick(long prog,String protocol, String format,View v){
        backAfterBackground = false;
        QosReporter.getInstance().postItemClick(TrackingKeys.bfq, "", TrackingKeys.bfq, TrackingKeys.rseatPlayerTimeoutClose);
        QosReporter.getInstance().postKakuStop(Long.toString(prog), "6000", protocol, format, "0");
        statsReporter.reportUserAction(TrackingKeys.killApp, mediaPlayer != null ? mediaPlayer.getTime() : 0);

        // When launched with fromType 102, the activity ends and kills its own process. Otherwise
        // it asks other parts of the app, through a local broadcast, to close the app.
        if (fromType == 102) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onShowStopWaitUI: player is killing app");
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onShowStopWaitUI: player will kill app");
            Intent intentBroadCast = new Intent("broadcast_player_close_app");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadCast);
            finish();
        }
    }

    /**
     * Reports whether hardware decoding is in use, grouping codecs into h264, h265, hevc or
     * "Other". For example "HEVC" is kept and "vp9" becomes "Other".
     */
    @Override
    public void onDecodeOpened(int type) {
        if (mediaPlayer == null)
            return;

        String codecName = mediaPlayer.getCurrentStreamInfo().codec_name;
        if (codecName.compareToIgnoreCase("h264") != 0 &&
                codecName.compareToIgnoreCase("h265") != 0 &&
                codecName.compareToIgnoreCase("hevc") != 0) {
            codecName = "Other";
        }

        // Type 8 reports "1". Any other type reports "0", unless a user-triggered compat switch
        // asked to skip exactly one report.
        if (type == 8) {
            QosReporter.getInstance().postPlayHwQos(codecName, "1");
        } else {
            if (! skipCodecReport)
                QosReporter.getInstance().postPlayHwQos(codecName, "0");
            else
                skipCodecReport = false;
        }
    }

    @Override
    public void onCacheStateChanged(int mode) {
        // The mode is normalised against the play state: while in state 8, mode 0 becomes 3, and
        // in state 64 every mode becomes 3. For example, mode 1 arriving in state 64 hides the
        // panels instead of showing buffering.
        displayMode = mode;
        if(playState==8){
            if (displayMode == 0) {
                displayMode = 3;
            }
        }else if(playState == 64){
            displayMode = 3;
        }
        switch (displayMode) {
            case 0:
                break;

            // Buffering shown
            case 1:
            case 2:
            case 4: {
                // Buffering is shown only for network URLs, and never over a visible error layout
                // or after an error message was shown.
                if(PlayLauncher.isNetworkUrl(currentPath)){
                    if (errorLayout.getVisibility() != View.VISIBLE) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                    if (showErrorMsg) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                    // Each buffering report restarts the 45 s countdown, so showDownloadErrorTask only
                    // runs after a stretch with no new buffering reports.
                    uiHandler.removeCallbacks(showDownloadErrorTask);
                    uiHandler.postDelayed(showDownloadErrorTask, bufferTimeout);
                }
                break;
            }

            case 3: {
                onAbCloseClick(abIcon);
                errorLayout.setVisibility(View.GONE);
                break;
            }
            // Unknown modes return without changing views, but displayMode keeps the unknown
            // value.
            default:
                return;
        }
    }

    @Override
    public void onSubtitleStateChanged(String path, boolean inside, boolean isSubtitle) {
        // Only the subtitle flag is used. The path and the inside flag are ignored.
        runOnUiThread(() -> updateSubtitleState(isSubtitle));
    }

    private void updateSubtitleState(boolean isSubtitle){
        // A pending restore absorbs exactly one source change without any toast.
        if (isRestoring) {
            isRestoring = false;
            return;
        }
        if (currentPath != null && !currentPath.isEmpty()) {
            isVideo = PlayerUtils.resolveIsVideo(currentPath, isVideo, currentItem);
        }
        // The success toast needs both a loaded subtitle and a video item. Otherwise the failure
        // toast is shown.
        if (isSubtitle && isVideo) {
            PlayerUtils.showToast(getString(R.string.subtitle_load));
        } else {
            PlayerUtils.showToast(getString(R.string.subtitle_load_failed));
            if (mediaPlayer != null) {
                String fontPath = mediaPlayer.getArialFontPath();
                // The font is loaded only when the engine returns a non-null but empty font path.
                // A null path skips the load.
                if (null != fontPath && fontPath.isEmpty()) {
                    ConfigUtil.lazyLoadFont();
                }
            }
        }
    }

    /**
     * Reports a missing-feature failure under "nw_<protocol>_<format>" for network paths and under
     * the plain format for local files.
     */
    private void reportMissing(String url, String protocol, String fmt) {
        if (PlayLauncher.isNetworkUrl(url)) {
            QosReporter.getInstance().postPlayerSuccessQos("nw_" + protocol + "_" + fmt, "miss_full", "0", "1");
        } else {
            QosReporter.getInstance().postPlayerSuccessQos(fmt, "miss_full", "0", "1");
        }
    }

    @Override
    public void onError(int errorCode, String errorPath, String errorInfo) {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "OnError, errorCode: " + errorCode + ", errorInfo: " +
                errorInfo + ", path: " + errorPath + getDebugState());

        boolean canCompat = false;
        // Per-playback state (decode flags, A-B keys and labels, pause, cast, bookmark, error
        // time) is cleared first, whatever the error code.
        decodeBlocked = false;
        decodeFallback = false;

        abKeyA = "";
        abLabelA = "";
        isPaused = false;
        abKeyB = "";
        abLabelB = "";
        isPlaying = false;
        bookmarkLoaded = false;
        lastErrorTime = 0;

        String fmt = FileUtils3.getFileExtension(errorPath);

        switch (errorCode) {
            case 1: {
                // An open failure on a path other than currentPath is always reported. For the
                // current path, errorReported allows only one report.
                if (currentPath.compareToIgnoreCase(errorPath) != 0) {
                    if (PlayLauncher.isNetworkUrl(errorPath)) {
                        QosReporter.getInstance().postOpenFileQos("nw_" + fileProtocol + "_" + fmt, "0", "1");
                    } else {
                        QosReporter.getInstance().postOpenFileQos(fmt, "0", "1");
                    }
                    errorReported = true;
                } else {
                    if (!errorReported) {
                        if (PlayLauncher.isNetworkUrl(errorPath)) {
                            QosReporter.getInstance().postOpenFileQos("nw_" + fileProtocol + "_" + fmt, "0", "1");
                        } else {
                            QosReporter.getInstance().postOpenFileQos(fmt, "0", "1");
                        }
                        errorReported = true;
                        // An item launched with fromType 105 that fails to open is deleted if it
                        // is non-empty, and a failed delete is only logged.
                        if (fromType == 105) {
                            File file = new File(errorPath);
                            if (file.length() > 0) {
                                try {
                                    file.delete();
                                } catch (Exception e) {
                                    AlogLogger.info("AMB_PLAY_AmoebaPlayer","could not delete file");
                                }
                            }
                        }
                    }
                }

                // Network open failures get the share-zone message when launched from the scanner
                // and the URL message otherwise. Local files get the local-file message.
                if (PlayLauncher.isNetworkUrl(currentPath)) {
                    // Special error prompt for Player launched from Scanner page
                    if (isFromScanner) {
                        errorInfo = getString(R.string.share_zone_not_in_lan);
                    } else {
                        errorInfo = getString(R.string.url_play_error);
                    }
                } else {
                    errorInfo = getString(R.string.error_open_local_file);
                }
                canCompat = false;
                break;
            }
            case 2: {
                errorInfo = getString(R.string.error_need_data);
                canCompat = false;
                break;
            }
            case 3: {
                errorInfo = getString(R.string.error_audio_nsync);
                canCompat = false;
                break;
            }
            case 4: {
                errorInfo = getString(R.string.error_video_nsync);
                canCompat = false;
                break;
            }
            case 5: {
                errorInfo = getString(R.string.error_video_engine_init_failed);
                canCompat = false;
                break;
            }
            case 6: {
                errorInfo = getString(R.string.error_audio_engine_init_failed);
                canCompat = false;
                break;
            }
            case 7: {
                errorInfo = getString(R.string.error_audio_sink_init_failed);
                canCompat = false;
                break;
            }
            case 8: {
                errorInfo = getString(R.string.error_video_dxva_decoder_init_failed);
                canCompat = false;
                break;
            }
            case 9: {
                errorInfo = getString(R.string.error_video_dxva_processor_init_failed);
                canCompat = false;
                break;
            }

            // Fallback to Compat Player here.
            case 10: {
                errorInfo = getString(R.string.error_video_decode_failed);
                canCompat = true;
                break;
            }
            case 12: {
                // Replace error msg with check decode support.
                errorInfo = checkDecodeSupport();
                canCompat = false;
                reportMissing(errorPath, fileProtocol, fmt);
                break;
            }

            case 13:
            case 14:
            case 15: {
                // Replace error msg with check decode support.
                errorInfo = checkDecodeSupport();
                canCompat = false;
                reportMissing(errorPath, fileProtocol, fmt);
                break;
            }

            case -11:
            case 19: {
                errorInfo = getString(R.string.play_http_error);
                canCompat = false;
                break;
            }

            case 20: {
                errorInfo = getString(R.string.error_player_unknown);
                canCompat = false;
                break;
            }
            default: {
                if (PlayLauncher.isNetworkUrl(errorPath)) {
                    errorInfo = getString(R.string.url_play_error);
                } else {
                    errorInfo = getString(R.string.error_open_local_file);
                }
                canCompat = false;
                break;
            }
        }

        // Video display failed, play with compat fallback
        if (canCompat) {
            if (mediaPlayer != null) {
                // Only the first decode failure restarts in compat mode at the current time: the
                // count goes from 0 to 1 and the error stays hidden. A second failure shows the
                // error.
                if (compatRetryCount < 1) {
                    // Use current playtime as start time
                    int pos = mediaPlayer.getTime();
                    startVideoByPos(currentPath, 1, pos);

                    statsReporter.reportPlayEvent("14", mediaPlayer.getTime());
                    playModeText.setText(getString(R.string.mode_compat_h));
                    playModeTextFull.setText(getString(R.string.mode_compat_h));
                    compatRetryCount++;

                    showErrorMsg = false;
                    // Blocks a user switch back to power mode after the automatic fallback.
                    compatAllowed = false;
                } else {
                    showErrorMsg = true;
                }
            }
        } else {
            // Errors with no compat fallback allow power mode again and always ask for the error
            // panel.
            compatAllowed = true;
            showErrorMsg = true;
        }

        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "OnError, bShowErrorMsg: " + showErrorMsg + ", strErrorInfo: " + errorInfo + getDebugState());

        // No error panel is shown while state 8 is current or when the mapped message is empty.
        if (showErrorMsg && playState != 8) {
            if(!errorInfo.isEmpty()){
                // A network path with no LAN, Wi-Fi or mobile connection shows the no-LAN tip in
                // place of the mapped message.
                if (PlayLauncher.isNetworkUrl(currentPath)
                        && !NetworkMonitor.isLanAvailable(activityContext)
                        && !NetworkMonitor.isWifiConnected(activityContext)
                        && !NetworkMonitor.isMobileConnected(activityContext)) {
                    if (!decodeFallback) {
                        errorText.setText(activityContext.getString(R.string.no_lan_tips));
                    }
                } else {
                    if (!decodeFallback) {
                        errorText.setText(errorInfo);
                    }
                }
                // Stops the player and shows the error panel alone, hiding loading, stall,
                // controls, logo and repeat button, and disables the stall retry.
                stopLocalPlayer();
                errorPanel.setVisibility(View.VISIBLE);
                downloadPercent.setVisibility(View.GONE);
                errorPanel.bringToFront();
                setMusicInfoVisible(false);

                loadingLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                stopToastLayout.setVisibility(View.GONE);
                altLogoView.setVisibility(View.INVISIBLE);
                repeatButton.setVisibility(View.INVISIBLE);
                canRetry = false;
                savedPosition = 0;
            }
        }


        // The repeat range is cleared on every error, including the silent compat fallback.
        repeatStart = 0;
        repeatEnd = 0;
    }

    /**
     * Makes sure the external cache folder exists and the octopus component is loaded. On any
     * failure it stops the loader and sets fromType to 104.
     */
    private void checkOctopus() {
        File destFile;

        // The cache folder sits under the shared external storage root, in the amoeba folder.
        String path = Environment.getExternalStorageDirectory() + "/amoeba/.cache/";

        destFile = new File(path);

        if (!destFile.exists()) {
            if (!destFile.mkdirs()) {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mkdirs fail!");
                fromType = 104;
                return;
            }
        }

        // The loader is called only until it first succeeds, because the stored result then skips
        // it.
        if (!exitRequested) {
            exitRequested = OctopusLoader.loadOctopusIfNeeded();
        }

        // Success needs both a loaded component and a writable cache folder. Either one missing
        // falls through to the failure path.
        if (exitRequested && destFile.canWrite()) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "reload octopus success" + getDebugState());
            return;
        }

        // The loader is stopped and set to null so that no half-initialised loader stays alive.
        if (playerDownloadTask != null) {
            playerDownloadTask.stop();
            playerDownloadTask = null;
        }
        fromType = 104;
        AlogLogger.error("AMB_PLAY_AmoebaPlayer", "checkOctopusExist(), reload octopus failed" + getDebugState());
    }

    /**
     * Only acts when fileName is exactly "unknown". It deletes "<external>/amoeba/.cache/unknown"
     * and its ".ambtemp" sibling, and turns off rememberHistory.
     */
    private void clearUnknownCache() {
        // 移除缓存文件
        if (!fileName.contentEquals("unknown")) {
            return;
        }
        // Tri-state result: 0 means nothing was deleted, 1 means at least one delete succeeded,
        // and -1 means a delete failed or threw.
        int deleteResult = 0;
        rememberHistory = false;
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "file_name is unknown, mbRememberHis: " + rememberHistory);
        try {
            String filename = Environment.getExternalStorageDirectory() + "/amoeba/.cache/" + "unknown";
            File file = new File(filename);
            if (file.isFile()) {
                if (file.delete()){
                    deleteResult = 1;
                    AlogLogger.error("AMB_PLAY_AmoebaPlayer", "file: removed success: " + file.getAbsolutePath());
                } else {
                    deleteResult = -1;
                    AlogLogger.error("AMB_PLAY_AmoebaPlayer", "file: removed failed: " + file.getAbsolutePath());
                }
            }
            // A failed delete of the main cache file skips the temp file, so -1 is kept for the
            // check below.
            if (deleteResult != -1) {
                String tempFilePath = filename + ".ambtemp";
                file = new File(tempFilePath);
                if(file.isFile()) {
                    if (file.delete()){
                        deleteResult = 1;
                        AlogLogger.error("AMB_PLAY_AmoebaPlayer", "tempFilePath: removed success: " + file.getAbsolutePath());
                    } else {
                        deleteResult = -1;
                        AlogLogger.error("AMB_PLAY_AmoebaPlayer", "tempFilePath: removed failed: " + file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            deleteResult = -1;
            AlogLogger.error("AMB_PLAY_AmoebaPlayer", "remove exception: " + e.getMessage());
        }
        // On any failure the source is treated as type 104, so refreshMusicInfo builds the title
        // with getDisplayTitle.
        if(deleteResult == -1) {
            fromType = 104;
            AlogLogger.error("AMB_PLAY_AmoebaPlayer", "remove unknown file failed, mfromType: " + fromType + ", mbRememberHis: " + rememberHistory);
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
            surfaceView = (SurfaceView)findViewById(R.id.surfacePlayer);
            mediaPlayer = new PlaybackEngine(surfaceView, this);
        }
        String uriLower = path;
        // Only non-network paths get the orientation probe, because it needs local file access.
        if (!PlayLauncher.isNetworkUrl(uriLower)) {
            mediaPlayer.getVideoOrientation(uriLower);
        }
        updateLogo();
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
        PlayInfo startInfo = new PlayInfo();
        // Example: rememberHistory is set, the stored info has path "/a.mp4" and currentPath is
        // "/A.MP4". The compare ignores case, so the stored object is reused with its own
        // position.
        if (PlayerActivity.this.rememberHistory && (playInfo != null)) {
            if (playInfo.getPath().compareToIgnoreCase(currentPath) == 0) {
                initPlayInfo = false;
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "getDuration: " + playInfo.getDuration() + "== mPlayInfo: " + playInfo.getPath() + "\nmCurPlaypath: " + currentPath);
                startInfo = playInfo;
                PlayerActivity.this.isPaused = true;
            } else {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mbRememberHis, mPlayInfo: " + playInfo.getPath() + "\nmCurPlaypath: " + currentPath);
                PlayInfo temp = PlayerUtils.findPlayInfo(playInfoList, currentPath);
                if (temp != null) {
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mbRememberHis update playinfo, mPlayInfo: " + playInfo.getPath() + "\nmCurPlaypath: " + currentPath);
                    initPlayInfo = false;
                    playInfo = temp;
                    startInfo = playInfo;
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
                startInfo.decodeType = currentProgress;
            } else {
                startInfo.decodeType = type;
            }
            startInfo.path = path;
            SharedPreferences playerPrefs= getSharedPreferences("player", MODE_PRIVATE);
            // The start position is chosen in this order: savedPosition, then the engine's current
            // time (after returning from the background without rememberHistory), then the persisted
            // "remeberPos", then 0. Example: savedPosition 0, engine time 0 and stored 42000 gives
            // a start at 42000.
            if (savedPosition != 0) {
                startInfo.pos = savedPosition;
                if (startInfo.pos > 0) {
                    playerPrefs.edit().putInt("remeberPos",startInfo.pos).apply();
                }
            } else {
                startInfo.pos = 0;
                if (!rememberHistory && PlayerActivity.backAfterBackground) {
                    if (mediaPlayer != null) {
                        startInfo.pos = mediaPlayer.getTime();
                        if (startInfo.pos > 0){
                            playerPrefs.edit().putInt("remeberPos",startInfo.pos).apply();
                            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "info.pos: " + startInfo.pos);
                        }else {
                            startInfo.pos = playerPrefs.getInt("remeberPos", 0);
                            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "info.pos: " + startInfo.pos);
                        }
                    }else {
                        startInfo.pos = playerPrefs.getInt("remeberPos", 0);
                        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "info.pos: " + startInfo.pos);
                    }
                }
            }
            startInfo.playSpeed = playSpeed;
            playbackSpeed = startInfo.playSpeed;
            // The old isPaused value becomes the running flag, then the flag is forced to true for
            // later calls.
            startInfo.setRunning(PlayerActivity.this.isPaused);
            PlayerActivity.this.isPaused = true;
        }

        if (mediaPlayer != null) {
            if (PlayLauncher.isNetworkUrl(path)) {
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
                        startInfo.path = filepath;
                        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideo: file already downloaded and play, mbNeedCallStop: " + needCallStop + ", filepath: " + filepath + getDebugState());
                        mediaPlayer.setPlayType(0);
                        mediaPlayer.play(startInfo, needCallStop);
                        downloadPosition = (int) mediaPlayer.getMediaDuration(filepath);
                        loadingLayout.setVisibility(View.GONE);
                    } else {
                        if (mediaPlayer != null) {
                            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideo, startDownload() stop: " + needCallStop + getDebugState());
                            // No cache file exists yet: the engine's download state is reset and
                            // download-backed playback is prepared. The result becomes
                            // isDownloading, and the PlayInfo is stored for later reuse.
                            mediaPlayer.resetDownloadState();
                            isDownloading = mediaPlayer.prepareDownloadPlay(PlayerActivity.this, startInfo, currentItem, isDownloading, getPlayType(), this);
                            PlayerActivity.playInfo = startInfo;
                        }
                    }
                } else {
                    // Other download sources are played on a new thread through startOnlinePlay,
                    // which stops any running download first.
                    final PlayInfo onlineInfo = startInfo;
                    new Thread(() -> {
                        startOnlinePlay(onlineInfo);
                    }).start();
                }
            } else {
                File file = new File(startInfo.path);
                // A missing local file shows the error panel and returns before any of the UI
                // refresh at the end of this method.
                if (!file.exists()) {
                    errorPanel.setVisibility(View.VISIBLE);
                    return;
                }
                startInfo.path = PlayerUtils.resolveLocalPath(startInfo.path);
                if (mediaPlayer != null) {
                    // Online URLs and resumes from the background play with needCallStop false.
                    if (PlayLauncher.isNetworkUrl(startInfo.path) || backAfterBackground){
                        needCallStop = false;
                    }
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideo: local play, mbNeedCallStop: " + needCallStop + getDebugState());
                    mediaPlayer.setPlayType(0);
                    mediaPlayer.play(startInfo, needCallStop);
                } else {
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideo: local play, localPlayer is null");
                }

            }
        }
        // Shared tail: the mode and speed labels follow the decode type actually used, and the
        // title and metadata come from currentIndex.
        updateSupportVisibility(path.toLowerCase());
        currentProgress = startInfo.decodeType;
        updateModeAndSpeed(currentProgress, startInfo.playSpeed);
        setTopBadgeVisibility(true);
        updatePlayPauseIcon(isPaused);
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
            data.setPlayTime(System.currentTimeMillis());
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
    private int getPlayType() {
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
     * getPlayType.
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
        PlayInfo startInfo = new PlayInfo();
        // When the stored info matches currentPath, initPlayInfo stays true, so the block below
        // overwrites the stored object's decode type, path, position and speed. A match found only
        // in playInfoList keeps the stored object and changes pos only when abRepeatDisabled is
        // set.
        if (rememberHistory && (playInfo != null)) {
            if (playInfo.getPath().compareToIgnoreCase(currentPath) == 0) {
                startInfo = playInfo;
                if (abRepeatDisabled) {
                    startInfo.pos = pos;
                }
            } else {
                PlayInfo temp3 = PlayerUtils.findPlayInfo(playInfoList, currentPath);
                if (temp3 != null) {
                    initPlayInfo = false;
                    startInfo = playInfo;
                    if (abRepeatDisabled) {
                        startInfo.pos = pos;
                    }
                }
            }
        }
        if (initPlayInfo) {
            startInfo.decodeType = type;
            startInfo.path = path;
            startInfo.pos = pos;
            startInfo.playSpeed = playSpeed;
            startInfo.setRunning(isPaused);
        }
        if (mediaPlayer != null) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideoBypos: play, mbNeedCallStop: " + needCallStop + getDebugState());
            mediaPlayer.setPlayType(getPlayType());
            mediaPlayer.play(startInfo, needCallStop);
        } else {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startVideoBypos: localPlayer is null");
        }
        // After the restart the loading, error and control overlays are all hidden.
        isPaused = true;
        currentProgress = startInfo.decodeType;
        updateModeAndSpeed(currentProgress, startInfo.playSpeed);
        updatePlayPauseIcon(isPaused);
        refreshMusicInfo(currentIndex);
        errorPanel.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        stopToastLayout.setVisibility(View.GONE);
        errorReported = false;
        showErrorMsg = false;
    }

    /**
     * Decode type 0 shows the power-mode label and any other value the compat-mode label. The
     * speed text comes from the playSpeed field.
     */
    private void updateModeAndSpeed(int type, float speed) {
        if (type == 0) {
            playModeText.setText(getString(R.string.mode_power_h));
            playModeTextFull.setText(getString(R.string.mode_power_h));
        } else {
            playModeText.setText(getString(R.string.mode_compat_h));
            playModeTextFull.setText(getString(R.string.mode_compat_h));
        }
        // A speed of 0 leaves the speed labels untouched. 1.0 shows the localized double_speed
        // string, and others show the number with "X", for example 1.5 becomes "1.5X", which is
        // also selected in the speed adapter.
        if (playSpeed != 0.0f) {
            String speedText = String.valueOf(playSpeed) + "X";
            if (playSpeed == 1.0D) {
                speedText = this.getString(R.string.double_speed);
            }

            this.speedToastText.setText(speedText);
            this.speedLabel.setText(speedText);
            this.speedValueText.setText(speedText);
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
            TextView mediaTitle = (TextView) findViewById(R.id.tv_title);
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
                TextView nameView = (TextView)this.findViewById(R.id.app_music_name);
                TextView authorView = (TextView)this.findViewById(R.id.app_music_author);
                nameView.setText(videoBase);
                mediaTitle.setVisibility(View.VISIBLE);
                //设置歌手
                try {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    FileInputStream inputStream = new FileInputStream(new File(currentPath));
                    mediaMetadataRetriever.setDataSource(inputStream.getFD());
                    String artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    if (artist == null || artist.isEmpty()) {
                        authorView.setText(this.getString(R.string.non_Artist));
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
                    isVideo = PlayerUtils.resolveIsVideo(task.getPath(), isVideo, PlayerActivity.currentItem);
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
                isVideo = PlayerUtils.resolveIsVideo(task.getPath(), isVideo, PlayerActivity.currentItem);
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
                TextView nameView = (TextView)this.findViewById(R.id.app_music_name);
                TextView authorView = (TextView)this.findViewById(R.id.app_music_author);
                nameView.setText(task.getFileName());
                String author = task.getUrl();
                if (author == null || author.isEmpty()) {
                    author = this.getString(R.string.non_Artist);
                }
                authorView.setText(author);
                TextView videoTitle = (TextView)this.findViewById(R.id.tv_title);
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
     * for example 1.25 returns "1.25X" while the labels show "1.25X", a space and the suffix.
     */
    private String setPlaySpeed(float speed) {
        String curjump = getString(R.string.double_speed);
        playSpeed = speed;
        String rate = speed + "X";
        String speedText = rate + " " + curjump;
        this.speedToastText.setText(speedText);
        this.speedLabel.setText(speedText);
        this.speedValueText.setText(speedText);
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
            if (subtitleAdapter != null) {
                if (subtitles.size() > 0) {
                    mLvPlayerSubtitle.setVisibility(View.VISIBLE);
                    emptySubtitleText.setVisibility(View.GONE);
                    subtitleAdapter.setItems(subtitles);
                } else {
                    mLvPlayerSubtitle.setVisibility(View.GONE);
                    emptySubtitleText.setVisibility(View.VISIBLE);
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

            if (subtitleAdapter != null) {
                if (subtitles.size() > 0) {
                    mLvPlayerSubtitle.setVisibility(View.VISIBLE);
                    emptySubtitleText.setVisibility(View.GONE);
                    subtitleAdapter.setItems(subtitles);
                    subtitleList = subtitles;
                } else {
                    mLvPlayerSubtitle.setVisibility(View.GONE);
                    emptySubtitleText.setVisibility(View.VISIBLE);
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

    private ImageView backBtn;
    private ImageView moreBtn;
    private ListView mLvPlayerSubtitle;
    private ListView mLvPlayerTrack;

    /**
     * Makes the engine load the audio tracks for trackPath, then keeps its own copy of the result.
     * The copy lets the engine and audioTrackList change without affecting each other. The track list
     * shows when there are entries, the empty-state text when there are none. The cache is updated
     * even before the track adapter exists.
     */
    private void applyTrackFilter(final String trackPath) {
        if (mediaPlayer != null) {
            mediaPlayer.loadAudioTracks(trackPath);
            audioTrackList = mediaPlayer.getAudioTracks();
            audioTrackList = new ArrayList<>(audioTrackList);

            if (trackAdapter != null) {
                if (audioTrackList.size() > 0) {
                    mLvPlayerTrack.setVisibility(View.VISIBLE);
                    emptyTrackText.setVisibility(View.GONE);
                    trackAdapter.setItems(audioTrackList);
                } else {
                    mLvPlayerTrack.setVisibility(View.GONE);
                    emptyTrackText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Adds trackPath to the tracks already known. The engine first gets the cached list back, so
     * earlier additions and selections carry over, or reloads them from currentPath when there is
     * no cache. audioTrackList is replaced only when the adapter exists and the new list has entries.
     */
    private void refreshTracks(final String trackPath) {
        if (mediaPlayer != null) {
            if (audioTrackList != null && audioTrackList.size() > 0) {
                List<PlayerAudioInfo> tracks = audioTrackList;
                mediaPlayer.setAudioTracks(tracks);
            } else {
                mediaPlayer.loadAudioTracks(currentPath);
            }
            mediaPlayer.addAudioTrack(trackPath);
            List<PlayerAudioInfo> subs = mediaPlayer.getAudioTracks();
            subs = new ArrayList<>(subs);

            if (trackAdapter != null) {
                if (subs.size() > 0) {
                    mLvPlayerTrack.setVisibility(View.VISIBLE);
                    emptyTrackText.setVisibility(View.GONE);
                    trackAdapter.setItems(subs);
                    audioTrackList = subs;
                } else {
                    mLvPlayerTrack.setVisibility(View.GONE);
                    emptyTrackText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns false for a null path. Otherwise the answer depends only on MediaFileUtils' type for
     * the lower-cased full path.
     */
    private boolean isVideoFile(String path) {
        boolean flag = false;

        if (path != null) {
            String extName = path.substring(path.lastIndexOf(".") + 1);

            if (extName != null) {
                extName = extName.toLowerCase();
            }

            int type = MediaFileUtils.getFileType(path.toLowerCase());
            // 4 is the video file type
            if (type == 4) {
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Binds the speed list. Tapping either speed label opens or closes the same panel through
     * toggleLeftPanel.
     */
    private void initSpeedViews() {
        speedPanel = findViewById(R.id.fl_player_speed);
        speedLabel = findViewById(R.id.app_video_speed);
        speedValueText = findViewById(R.id.app_video_speed_v);
        speedListView = (ListView) findViewById(R.id.player_speed);
        speedAdapter = new SpeedAdapter(this);
        speedListView.setAdapter(speedAdapter);
        loadSpeedOptions();

        speedListView.setOnItemClickListener(this::onSpeedItemClick);

        speedLabel.setOnClickListener(this::onSpeedLabelClick);
        speedValueText.setOnClickListener(this::onSpeedValueClick);
    }

    /**
     * Chooses the speed by finding a known label such as "1.5X" inside the row's text. playSpeed
     * is set to 1.0 first, so text that matches no option leaves normal speed and the default
     * double_speed label. setPlaySpeed returns the label shown afterwards.
     */
    private void onSpeedItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        String text = speedListView.getItemAtPosition(position).toString();
        String speedStr = getString(R.string.double_speed);
        playSpeed = 1.0f;

        if (text.contains("0.25X")) {
            speedStr = setPlaySpeed(0.25f);
        } else if (text.contains("0.5X")) {
            speedStr = setPlaySpeed(0.5f);
        } else if (text.contains("0.75X")) {
            speedStr = setPlaySpeed(0.75f);
        } else if (text.contains("1.0X")) {
            speedStr = setPlaySpeed(1.0f);
        } else if (text.contains("1.25X")) {
            speedStr = setPlaySpeed(1.25f);
        } else if (text.contains("1.5X")) {
            speedStr = setPlaySpeed(1.5f);
        } else if (text.contains("1.75X")) {
            speedStr = setPlaySpeed(1.75f);
        } else if (text.contains("2.0X")) {
            speedStr = setPlaySpeed(2.0f);
        } else if (text.contains("3.0X")) {
            speedStr = setPlaySpeed(3.0f);
        } else if (text.contains("4.0X")) {
            speedStr = setPlaySpeed(4.0f);
        } else if (text.contains("5.0X")) {
            speedStr = setPlaySpeed(5.0f);
        }

        // The new speed reaches the engine only when one exists, but it is still stored in
        // PlayInfo so it can be applied again later.
        if (mediaPlayer != null) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "click mLvPlayerSpeed, choose speed: "
                    + speedStr + getDebugState());

            playbackSpeed = playSpeed;
            mediaPlayer.setSpeed(playbackSpeed);
        }

        if (playInfo != null) {
            playInfo.setPlaySpeed(playSpeed);
        }

        // The speed hint view shows only in portrait and only when bullet comments are enabled.
        if (BulletCommentHelper.isAvailable(getApplicationContext())) {
            if (isLandscape) {
                findViewById(R.id.tv_play_speed_bull).setVisibility(View.GONE);
            } else {
                findViewById(R.id.tv_play_speed_bull).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.tv_play_speed_bull).setVisibility(View.GONE);
        }

        speedToastLayout.setVisibility(View.VISIBLE);
        v.requestLayout();
        // The pending hide is removed before posting, so repeated picks keep a single hide that
        // runs 5000 ms after the last pick.
        uiHandler.removeCallbacks(hideSpeedToastRunnable);
        uiHandler.postDelayed(hideSpeedToastRunnable, hideDelayMillis * 5);

        speedLabel.setText(speedStr);
        speedValueText.setText(speedStr);
        toggleSpeedPanel();

        if (speedAdapter != null) {
            speedAdapter.selectById(position);
        }
    }

    private void onSpeedLabelClick(View v) {
        toggleSpeedPanel();
    }

    private void onSpeedValueClick(View v) {
        toggleSpeedPanel();
    }

    /**
     * Binds the subtitle list. A row click uses the text of the row's TextView as the subtitle
     * key, not the adapter item, and switches at the current playback time so playback carries on
     * from the same point.
     */
    private void initSubtitleViews() {
        subtitlePanel = findViewById(R.id.fl_player_subtitle);
        subtitleIcon = findViewById(R.id.iv_player_subtitle);
        TextView loadSubtitle = findViewById(R.id.tv_choose_subtitle);
        emptySubtitleText = findViewById(R.id.tv_subtitle_null);
        mLvPlayerSubtitle = findViewById(R.id.player_subtitle);

        subtitleAdapter = new SubtitleAdapter(this);
        mLvPlayerSubtitle.setAdapter(subtitleAdapter);
        emptySubtitleText.setVisibility(View.GONE);


        mLvPlayerSubtitle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                mLvPlayerSubtitle.getItemAtPosition(position).toString();
                TextView subtitleText = (TextView) v.findViewById(R.id.tv_player_subtitle);
                String subPath = subtitleText.getText().toString();

                abKeyA = subPath;

                if (mediaPlayer != null) {
                    int currentPos = mediaPlayer.getTime();
                    PlayerTrackInfo subtitleTrack = mediaPlayer.updateSubtitle(subPath, currentPos);
                    // When updateSubtitle returns null, abLabelA keeps its earlier value.
                    if (subtitleTrack != null) {
                        if (!subtitleTrack.getSubDesc().isEmpty() && subtitleTrack.getSubDesc().compareToIgnoreCase("LOCAL") == 0) {
                            abLabelA = subtitleTrack.getName();
                        } else {
                            abLabelA = "";
                        }
                    }

                    List<PlayerTrackInfo> subs = mediaPlayer.getSubtitles();
                    if (subtitleAdapter != null) {
                        subtitleAdapter.setItems(subs);
                    }
                    toggleSubtitlePanel();
                }
            }
        });

        subtitleIcon.setOnClickListener(this::onSubtitleIconClick);
        loadSubtitle.setOnClickListener(this::pickSubtitleFile);
    }

    private void onSubtitleIconClick(View v) {
        toggleSubtitlePanel();
    }

    /**
     * Opens the system picker for any file type with read permission. Request code 42 here and 43
     * for audio tracks tell the two results apart. The stats event reports position 0 when there
     * is no engine, and statsReporter must be set before this click arrives.
     */
    private void pickSubtitleFile(View v) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 42);

        int position = 0;
        if (mediaPlayer != null) {
            position = mediaPlayer.getTime();
        }
        statsReporter.reportUserAction(TrackingKeys.subtitleChoose, position);
    }

    /**
     * Same pattern as the subtitle panel for audio tracks. A successful switch also shows a tip.
     */
    private void initTrackViews() {
        audioPanel = findViewById(R.id.fl_player_track);
        audioIcon = findViewById(R.id.iv_player_track);
        TextView loadTrack = findViewById(R.id.tv_choose_track);
        emptyTrackText = findViewById(R.id.tv_track_null);
        mLvPlayerTrack = (ListView) findViewById(R.id.player_track);

        trackAdapter = new TrackAdapter(this);
        mLvPlayerTrack.setAdapter(trackAdapter);
        emptyTrackText.setVisibility(View.GONE);

        mLvPlayerTrack.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                mLvPlayerTrack.getItemAtPosition(position).toString();

                TextView trackText = (TextView) v.findViewById(R.id.tv_player_track);
                String trackPath = trackText.getText().toString();
                abKeyB = trackPath;

                if (mediaPlayer != null) {
                    int currentPos = mediaPlayer.getTime();
                    PlayerAudioInfo audioTrack = mediaPlayer.updateAudioTrack(trackPath, currentPos);

                    if (audioTrack != null) {
                        if (!audioTrack.getSubDesc().isEmpty() && audioTrack.getSubDesc().compareToIgnoreCase("LOCAL") == 0) {
                            abLabelB = audioTrack.getName();
                        } else {
                            abLabelB = "";
                        }
                    }

                    List<PlayerAudioInfo> subs = mediaPlayer.getAudioTracks();
                    if (trackAdapter != null) {
                        trackAdapter.setItems(subs);
                    }
                    toggleAudioPanel();
                    PlayerUtils.showToast(PlayerActivity.this.getString(R.string.track_switch));
                }
            }
        });

        audioIcon.setOnClickListener(this::onTrackIconClick);
        loadTrack.setOnClickListener(this::pickAudioTrackFile);
    }

    private void onTrackIconClick(View v) {
        toggleAudioPanel();
    }

    private void pickAudioTrackFile(View v) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 43);

        int position = 0;
        if (mediaPlayer != null) {
            position = mediaPlayer.getTime();
        }
        statsReporter.reportUserAction(TrackingKeys.trackChoose, position);
    }

    /**
     * timerOptions is static, so the options are loaded once and later instances reuse the list
     * already built.
     */
    private void initTimerViews() {
        timerPanel = findViewById(R.id.fl_player_timer);
        timerListView = (ListView) findViewById(R.id.lv_player_timer);
        timerAdapter = new TimerAdapter(this);
        timerListView.setAdapter(timerAdapter);

        if (timerOptions == null || timerOptions.size() == 0) {
            loadTimerOptions();
        } else {
            timerAdapter.setItems(timerOptions);
        }


        timerListView.setOnItemClickListener(this::onTimerItemClick);
    }

    /**
     * Maps list position straight to timer mode 0 to 4. Picking the mode already pending changes
     * nothing: for example, with mode 2 pending, tapping row 2 only closes the panel, while
     * tapping row 3 sets mode 3. That also shows a tip, saves the start time and reschedules the
     * timer. Positions above 4 never change the mode.
     */
    private void onTimerItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "timingOff select: " + position + getDebugState());

        PlayerSpeedOption option = (PlayerSpeedOption) timerListView.getItemAtPosition(position);
        String timing = "";
        if (option != null) {
            timing = option.getDesc();
        }

        // A null option leaves timing as an empty string, not null, so this block still runs; only
        // a null description skips it.
        if (timing != null) {
            boolean bChanged = false;

            if (position == 0 && pendingTimerMode != 0) {  // 不开启
                setTimerOption(position, getString(R.string.not_open));
                timerMode = 0;
                pendingTimerMode = 0;
                bChanged = true;
            } else if (position == 2 && pendingTimerMode != 2) {
                setTimerOption(position, timing);
                timerMode = 2;
                pendingTimerMode = 2;
                bChanged = true;
            } else if (position == 3 && pendingTimerMode != 3) {
                setTimerOption(position, timing);
                timerMode = 3;
                pendingTimerMode = 3;
                bChanged = true;
            } else if (position == 4 && pendingTimerMode != 4) {
                setTimerOption(position, timing);
                timerMode = 4;
                pendingTimerMode = 4;
                bChanged = true;
            } else if (position == 1 && pendingTimerMode != 1) { // 播完当前视频
                String timer = getString(R.string.play_one_complete);
                setTimerOption(position, timer);
                timerMode = 1;
                pendingTimerMode = 1;
                bChanged = true;
            }

            if (bChanged) {
                PlayerUtils.showToast(getString(R.string.play_timer_setting));
                timerStartStamp = System.currentTimeMillis();
                // The preferences file "player" is opened in mode 0 (private), so the start time
                // survives a restart of the process.
                SharedPreferences spf = getSharedPreferences("player", Context.MODE_PRIVATE);
                spf.edit().putLong("waitPlayTimeStamp", timerStartStamp).apply();

                restartTimerTask(timerMode);

                if (menuPopup != null) {
                    menuPopup.setTimerMode(timerMode);
                }
            }
        }
        toggleTimerPanel();

        if (timerAdapter != null) {
            timerAdapter.selectById(position);
        }
    }

    /**
     * Removing first means each pick replaces any pending run instead of adding a second one. The
     * delay is PlayerTimings.TIMING_DELAY_MS.
     */
    private void restartTimerTask(int timerMode) {
        delayHandler.removeCallbacks(timerTask);
        delayHandler.postDelayed(timerTask, PlayerTimings.TIMING_DELAY_MS);
    }

    /**
     * A new Message is built on each call and sent right away to delayHandler's queue.
     */
    private void sendTimerMessage() {
        Message message = new Message();
        message.what = NOTIFY_DELETE;
        delayHandler.sendMessage(message);
    }

    /**
     * Runs the reset on the UI thread because it touches views and the widget RemoteViews. This
     * lets timer code call it from any thread.
     */
    private void postTimerStop() {
        runOnUiThread(() -> stopForTimer());
    }

    /**
     * Stops playback through togglePlayback and changes the widget image. It then clears
     * keep-screen-on so the device may sleep, brings the cover to the front and turns the timer
     * off everywhere it is shown. remoteViews and activityContext must already be set.
     */
    private void stopForTimer() {
        isPaused = true;
        if (isPaused) {
            togglePlayback();
            remoteViews.setImageViewResource(R.id.widget_play, R.drawable.widget_pause);
        }

        activityContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (coverView != null) {
            coverView.setVisibility(View.VISIBLE);
            coverView.bringToFront();
        }

        timerMode = 0;
        pendingTimerMode = 0;
        if (menuPopup != null) {
            menuPopup.setTimerMode(timerMode);
            menuPopup.setTimerText(getString(R.string.play_timer));
        }

        // Row 0 is the off entry, so the adapter selection and the stored option both return to
        // not_open.
        setTimerOption(timerMode, getString(R.string.not_open));
        if (timerAdapter != null) {
            timerAdapter.selectById(0);
        }
    }

    /**
     * Only called with an engine set. It gives back the cached tracks, then applies each entry
     * flagged selected in list order.
     */
    private void restoreTracks() {
        if (audioTrackList != null && audioTrackList.size() > 0) {
            mediaPlayer.setAudioTracks(audioTrackList);
            for (PlayerAudioInfo subInfo : audioTrackList) {
                if (subInfo != null && subInfo.isSelected()) {
                    selectTrack(subInfo.getDesc());
                }
            }
        }
    }

    /**
     * Records the key, then switches at the current time so playback keeps its place, and
     * refreshes the track list from the engine.
     */
    private void selectTrack(String trackName) {
        abKeyB = trackName;
        PlaybackEngine player = mediaPlayer;
        if (player != null) {
            int currentPos = player.getTime();
            mediaPlayer.updateAudioTrack(trackName, currentPos);
            List<PlayerAudioInfo> subs = mediaPlayer.getAudioTracks();
            if (trackAdapter != null) {
                trackAdapter.setItems(subs);
            }
        }
    }

    /**
     * Mirrors restoreTracks for subtitles, with the same precondition that the engine exists.
     */
    private void restoreSubtitles() {
        if (subtitleList != null && subtitleList.size() > 0) {
            mediaPlayer.setSubtitles(subtitleList);
            for (PlayerTrackInfo subInfo : subtitleList) {
                if (subInfo != null && subInfo.isSelected()) {
                    selectSubtitle(subInfo.getDesc());
                }
            }
        }
    }

    private void selectSubtitle(String subtitlePath) {
        abKeyA = subtitlePath;

        PlaybackEngine player = mediaPlayer;
        if (player != null) {
            int currentPos = player.getTime();
            mediaPlayer.updateSubtitle(subtitlePath, currentPos);
            List<PlayerTrackInfo> subs = mediaPlayer.getSubtitles();
            if (subtitleAdapter != null) {
                subtitleAdapter.setItems(subs);
            }
        }
    }

    /**
     * Restores per-file state before playback.
     */
    private void loadPlayInfo() {
        // The previous file's path and position are captured before playInfo may be replaced by a
        // history entry below.
        String oldPath = "";
        int oldPos = 0;
        if (playInfo != null) {
            oldPos = playInfo.getPos();
            oldPath = playInfo.getPath();
        }

        boolean bresumeBgPlay = false;
        // the path changed since the last call
        if (currentName != currentPath) {
            // When fromType is 104, the saved position is kept for the new path; any other source
            // starts from zero.
            if (fromType != 104) {
                savedPosition = 0;
            }

            currentName = currentPath;
            bresumeBgPlay = false;
        } else {
            if (backAfterBackground) {
                bresumeBgPlay = true;
            }
        }

        // Speed returns to normal unless playback is coming back from the background.
        if (backAfterBackground == false) {
            playSpeed = 1.0f;
        }

        // Without auto-play-next and without a background resume, the A-B loop is cleared and
        // history is not read.
        if (rememberHistory == false && bresumeBgPlay == false) {
            if (playInfoList == null) {
                playInfoList = new ArrayList<>();
            }

            // savedPosition is captured before resetAbLoop and written back in background mode, so
            // a background resume keeps its place whatever resetAbLoop does.
            int currentPos = savedPosition;
            resetAbLoop();
            abRepeatDisabled = false;
            if (backAfterBackground) {
                savedPosition = currentPos;
            }
        } else {
            // Without a history manager nothing is restored and the method ends here.
            if (HistoryManager.getInstance() == null) {
                return;
            }

            // The first history match for currentPath wins. When there is none, the position is
            // zeroed on the existing playInfo, which may still belong to the previous file, or on
            // savedPosition when there is no playInfo.
            List<PlayInfo> list = HistoryManager.getInstance().findByName(currentPath);
            if (list != null && list.size() > 0) {
                playInfo = list.get(0);
            } else {
                if (playInfo != null) {
                    playInfo.pos = 0;
                } else {
                    savedPosition = 0;
                }
            }

            playInfoList = HistoryManager.getInstance().getAll();

            if (playInfo != null) {
                backAfterBackground = playInfo.isBOpenBackground();
                repeatStart = playInfo.getAbStartTime();
                repeatEnd = playInfo.getAbEndTime();
                abLabelA = playInfo.getSubtitlePath();
                abLabelB = playInfo.getTrackPath();
                currentProgress = playInfo.getDecodeType();

                // In background mode with the same path (ignoring case), a positive in-memory
                // position from before wins and is written back. With a different path, only
                // auto-play-next resumes from history.
                if (backAfterBackground) {
                    if (currentPath.compareToIgnoreCase(oldPath) == 0) {
                        if (oldPos > 0) {
                            savedPosition = oldPos;
                        }

                        playInfo.setPos(savedPosition);
                    } else {
                        if (rememberHistory) {
                            savedPosition = playInfo.getPos();

                            long duration = playInfo.getDuration();
                            // Restarts from zero when the stored position lies within 2000 of the
                            // end: position 598500 with duration 600000 differs by 1500, so
                            // playback starts over.
                            if (Math.abs(savedPosition - duration) < 2000) {
                                savedPosition = 0;
                            }
                        } else {
                            savedPosition = 0;
                        }
                    }
                } else {
                    savedPosition = playInfo.getPos();

                    long duration = playInfo.getDuration();
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "initDBdata, msavePos: " + savedPosition + ", duration: "
                            + duration);

                    // The foreground threshold is 1500: position 599000 of 600000 restarts, while
                    // 598000, which is 2000 away, resumes.
                    if (Math.abs(savedPosition - duration) < 1500) {
                        savedPosition = 0;
                    }
                }

                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "initDBdata, setToRemberPlayInfo, " + getDebugState());
                // Applies the restored subtitle, track, loop and decode values through
                // applyPlayInfo.
                applyPlayInfo(playInfo, true);
            } else {
                // With no entry for this file, only the single-repeat flag is taken from the
                // newest history entry to set the repeat and A-B button images. Both buttons must
                // already be bound.
                if (playInfoList != null && playInfoList.size() > 0) {
                    if (playInfoList.get(0) != null) {
                        abRepeatDisabled = playInfoList.get(0).isBSingleRepeat();
                        if (abRepeatDisabled) {
                            repeatButton.setImageResource(R.drawable.repeat_play);
                            abPlayButton.setImageResource(R.drawable.abplay);
                            resetAbButtons();
                        } else {
                            repeatButton.setImageResource(R.drawable.repeat_play_close);
                        }
                    }
                }
            }
        }
    }
	private static long lastStateTime;
	private static boolean pauseWhenPlaying;
	private static boolean startPaused;
	private boolean isTrackingSeek;
	private boolean timerPanelShown = false;
	private boolean subtitlePanelShown = false;
	private boolean audioPanelShown = false;
	/**
	 * Filled from getVolumeLevel when the playing state is reached from a notification intent.
	 */
	private int currentVolume = -1;
	/**
	 * Counts progress ticks while the app is in the background; after more than 300 ticks the
	 * notification is rebuilt and the count restarts.
	 */
	private int notificationRefreshCount = 0;
	private boolean lockHintShown = false;
	/**
	 * Lets one prepare skip reportStartPlay; the prepared state sets it back to true right after
	 * reading it, so clearing it affects only the next prepare.
	 */
	boolean shouldReportStart = true;
	/**
	 * One-shot flag set by resetPlayer's silent restart and consumed by the prepared state, which
	 * mutes the engine once.
	 */
	private boolean muteOnNextPrepared = false;
	/**
	 * One-shot flag that makes the next playing state skip applyDolbyMode for Dolby sources.
	 */
	private boolean skipDolbyApply = false;

	private void toggleSpeedPanel() {
		// The report carries the playback time, or 0 when no engine exists yet.
		statsReporter.reportUserAction(TrackingKeys.speed, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		if (speedPanelShown) {
			// Closing passes the panel's own width and opening passes 0, each over 300 ms; the
			// other panel toggles below use the same pattern.
			ViewCompat.animate(speedPanel).translationX((float) speedPanel.getWidth()).setDuration(300L);
			speedPanelShown = false;
		} else {
			ViewCompat.animate(speedPanel).translationX(0.0F).setDuration(300L);
			// Opening a panel also hides the main controller so the two do not overlap.
			updateControllerVisibility(false, false);
			speedPanelShown = true;
		}
	}

	private void toggleTimerPanel() {
		statsReporter.reportUserAction(TrackingKeys.timer, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		if (timerPanelShown) {
			ViewCompat.animate(timerPanel).translationX((float) timerPanel.getWidth()).setDuration(300L);
			timerPanelShown = false;
		} else {
			ViewCompat.animate(timerPanel).translationX(0.0F).setDuration(300L);
			updateControllerVisibility(false, false);
			timerPanelShown = true;
		}
	}

	private void toggleSubtitlePanel() {
		// Made visible before either branch, because the prepared state may have left this panel
		// INVISIBLE and the animation would then not be seen.
		subtitlePanel.setVisibility(View.VISIBLE);
		if (subtitlePanelShown) {
			ViewCompat.animate(subtitlePanel).translationX((float) subtitlePanel.getWidth()).setDuration(300L);
			subtitlePanelShown = false;
		} else {
			ViewCompat.animate(subtitlePanel).translationX(0.0F).setDuration(300L);
			updateControllerVisibility(false, false);
			subtitlePanelShown = true;
		}
	}

	private void toggleAudioPanel() {
		audioPanel.setVisibility(View.VISIBLE);
		if (audioPanelShown) {
			ViewCompat.animate(audioPanel).translationX((float) audioPanel.getWidth()).setDuration(300L);
			audioPanelShown = false;
		} else {
			ViewCompat.animate(audioPanel).translationX(0.0F).setDuration(300L);
			updateControllerVisibility(false, false);
			audioPanelShown = true;
		}
	}

	private void toggleControls() {
		// When the screen is locked, a tap only shows the lock button and restarts the auto-hide
		// timer; the normal controls stay hidden.
		if (isLocked) {
			findViewById(R.id.iv_player_lock).setVisibility(View.VISIBLE);
			setLeftBadgeVisibility(-1, false, false);
			setTopBadgeVisibility(false);
			uiHandler.removeCallbacks(hideControlsRunnable);
			uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
			return;
		}
		controlsVisible = !controlsVisible;
		setControllerShown(controlsVisible);
		// Showing the controls closes all four side panels, so a panel never stays open over the
		// controller.
		if (controlsVisible) {
			ViewCompat.animate(speedPanel).translationX((float) speedPanel.getWidth()).setDuration(300L);
			speedPanelShown = false;
			ViewCompat.animate(timerPanel).translationX((float) timerPanel.getWidth()).setDuration(300L);
			timerPanelShown = false;
			ViewCompat.animate(subtitlePanel).translationX((float) subtitlePanel.getWidth()).setDuration(300L);
			subtitlePanelShown = false;
			ViewCompat.animate(audioPanel).translationX((float) audioPanel.getWidth()).setDuration(300L);
			audioPanelShown = false;
		}
		if (controlsVisible) {
			// removeCallbacks before postDelayed keeps only one pending hide, so repeated taps
			// restart the 5000 ms delay instead of queueing several hides.
			uiHandler.removeCallbacks(hideControlsRunnable);
			uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
		}
		clockText.setText(TimeFormatter.formatTimeNow(activityContext));
	}

	private void updateProgress() {
		// Skipped while the user is dragging a seek bar (isTrackingSeek), so the timer does not
		// pull the thumb back under their finger.
		if (mediaPlayer != null && !isTrackingSeek) {
			int currentPosition = mediaPlayer.getTime();
			formattedDuration = PlayerUtils.formatTime(durationMs);
			progressBar.setProgress(currentPosition);
			seekBar.setProgress(currentPosition);
			// Secondary progress follows the position except when fromType is 105, where it is
			// left as is.
			if (fromType != 105) {
				progressBar.setSecondaryProgress(currentPosition);
				seekBar.setSecondaryProgress(currentPosition);
			}

			currentTimeView.setText(PlayerUtils.formatTime(currentPosition));
			durationText.setText(formattedDuration);
			currentTimeFullView.setText(PlayerUtils.formatTime(currentPosition));
			endTimeFullView.setText(formattedDuration);
			// Only positive positions are stored, so a 0 reported before playback settles does not
			// overwrite the saved position.
			if (playInfo != null && currentPosition > 0) {
				playInfo.setPos(currentPosition);
			}

			// Outside the A-B range the labels show the earlier repeat point, e.g. repeatStart
			// 30000 and repeatEnd 10000 show the formatted 10000 ms.
			if (isOutsideAbRange(currentPosition)) {
				int aPoint = Math.min(repeatStart, repeatEnd);
				currentTimeView.setText(PlayerUtils.formatTime(aPoint));
				currentTimeFullView.setText(PlayerUtils.formatTime(aPoint));
			}

			boolean background;
			if (!PlayLauncher.isTopActivity(activityContext.getApplicationContext(), "PlayerActivity")) {
				background = appInBackground;
			} else {
				background = appInBackground;
			}

			if (background) {
				if (notificationManager != null) {
					notificationRefreshCount++;
					// At the normal one-second tick this rebuilds the notification about every
					// five minutes; with the three-second tick it takes about fifteen.
					if (notificationRefreshCount > 300) {
						initNotification();
						notificationRefreshCount = 0;
						AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Refresh notification data");
					}

					if (this.remoteViews != null) {
						try {
							// Updates the remote views' time labels, then reposts with ID 8001 so
							// the shown notification picks up the new text; a null notification or
							// any exception falls back to createNotification.
							this.remoteViews.setTextViewText(R.id.widget_currentTime, PlayerUtils.formatTime(currentPosition));
							this.remoteViews.setTextViewText(R.id.widget_endTime, this.formattedDuration);
							if (notification != null) {
								notificationManager.notify(8001, notification);
								AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mNotificationManager.notify()");
							} else {
								initNotification();
								AlogLogger.info("AMB_PLAY_AmoebaPlayer", "remoteViews, createNotification");
							}
						} catch (Exception e) {
							AlogLogger.error("AMB_PLAY_AmoebaPlayer", "mNotificationManager.notify exception");
							initNotification();
							AlogLogger.error("AMB_PLAY_AmoebaPlayer", "mNotificationManager.notify exception, createNotification");
						}
						AlogLogger.info("AMB_PLAY_AmoebaPlayer", "remoteViews not null");
						// Each background tick that has remote views also starts a new thread that
						// runs checkService through refreshNotification.
						new Thread(this::refreshNotification).start();
					}
				}
			} else {
				notificationRefreshCount = 0;
			}
		}
	}

	private void refreshNotification() {
		checkService();
	}

	private void createProgressTask() {
		// A fresh TimerTask is needed for every schedule call, because java.util.Timer rejects a
		// task that was already scheduled or cancelled. run executes on the Timer thread, so the
		// work is posted to the UI thread where views can be touched.
		progressTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(() -> {
					updateProgress();
				});
			}
		};
	}

	private void onPlayerStateChanged(int playbackState) {
		if (mediaPlayer == null) {
			return;
		}
		if (playbackState == 2) {
			// preparing
			String mediaType = PlayLauncher.isNetworkUrl(currentPath) ? "nw_" + fileProtocol + "_" + FileOpenUtils.getFileExtension(getIntent().getStringExtra("file_name")) : FileOpenUtils.getFileExtension(currentPath);
			reportPlayInfo();
			QosReporter.getInstance().postOpenFileQos(mediaType, "1", "0");
			AlogLogger.info("AMB_PLAY_AmoebaPlayer", "MediaPlayerState.MPS_Preparing" + getDebugState());
		} else if (playbackState == 4) {
			// prepared
			surfaceView.requestFocus();

			AlogLogger.info("AMB_PLAY_AmoebaPlayer", "MediaPlayerState.MPS_Prepared" + getDebugState());
			lastStateTime = System.currentTimeMillis();

			reportPlayInfo();
			if (shouldReportStart) {
				statsReporter.reportStartPlay(mediaPlayer.getTime());
			}
			shouldReportStart = true;

			// A pending abKeyA that is a subtitle file refreshes the list and leaves the
			// panel closed: an open panel slides shut, a closed one becomes INVISIBLE. Any other
			// value goes through restoreSubtitles.
			if (!abKeyA.isEmpty()) {
				if (isSubtitleFile(abKeyA)) {
					refreshSubtitleList(abKeyA);
					subtitlePanel.setVisibility(View.VISIBLE);
					if (subtitlePanelShown) {
						ViewCompat.animate(subtitlePanel).translationX((float) subtitlePanel.getWidth()).setDuration(300L);
						subtitlePanelShown = false;
					} else {
						subtitlePanel.setVisibility(View.INVISIBLE);
					}
				} else {
					restoreSubtitles();
				}
			} else {
				// With no pending path, the list is loaded for the current media and an earlier
				// selection is reapplied at the current play time, so a reload keeps the chosen
				// subtitle.
				loadSubtitleList(currentPath);
				if (abLabelA != null && !abLabelA.isEmpty()) {
					if (mediaPlayer != null) {
						int time = mediaPlayer.getTime();
						mediaPlayer.updateSubtitle(abLabelA, time);
					}
					if (subtitleAdapter != null) {
						subtitleAdapter.selectByName(abLabelA);
					}
				}
			}
			// Audio tracks follow the same restore rules as the subtitles above.
			if (!abKeyB.isEmpty()) {
				if (isAudioTrackFile(abKeyB)) {
					refreshTracks(abKeyB);
					audioPanel.setVisibility(View.VISIBLE);
					if (audioPanelShown) {
						ViewCompat.animate(audioPanel).translationX((float) audioPanel.getWidth()).setDuration(300L);
						audioPanelShown = false;
					} else {
						audioPanel.setVisibility(View.INVISIBLE);
					}
				} else {
					restoreTracks();
				}
			} else {
				applyTrackFilter(currentPath);
				if (abLabelB != null && !abLabelB.isEmpty()) {
					if (mediaPlayer != null) {
						int time = mediaPlayer.getTime();
						mediaPlayer.updateAudioTrack(abLabelB, time);
					}
					if (trackAdapter != null) {
						trackAdapter.selectByName(abLabelB);
					}
				}
			}

			if (mediaPlayer != null) {
				mediaPlayer.start();
				// During a long press the fast-forward speed takes priority over the user's chosen
				// speed.
				if (isLongPressing) {
					showFastForwardSpeed();
				} else {
					applyPlaySpeed();
				}
				// Muting is skipped when the device volume is already 0. muteOnNextPrepared is
				// cleared after use, but needsReload is not cleared here.
				if (needsReload && getVolumeLevel() != 0) {
					mediaPlayer.setVolume(0);
				}
				if (muteOnNextPrepared && getVolumeLevel() != 0) {
					mediaPlayer.setVolume(0);
					muteOnNextPrepared = false;
				}
			}
			canRetry = true;
		} else if (playbackState == 8) {
			// playing
			if (getIntent().getBooleanExtra("intentFromNotice", false)) {
				currentVolume = getVolumeLevel();
				if (mediaPlayer != null && currentVolume != 0) {
					// Rescales the device volume to the engine's range, e.g. current 5 of max 15
					// gives 5 * 180 / 15 = 60.
					mediaPlayer.setVolume((currentVolume * 180) / maxVolume);
				}
				AlogLogger.info("AMB_PLAY_AmoebaPlayer", "MPS_Playing intentFromNotice, mCurVolume: " + currentVolume + ", mMaxVolume: " + maxVolume);
			}
			if (loadingLayout.getVisibility() == View.VISIBLE) {
				loadingLayout.setVisibility(View.GONE);
			}
			isVideo = PlayerUtils.resolveIsVideo(currentPath, isVideo, currentItem);
			if (isVideo) {
				audioCover.setVisibility(View.GONE);
			}
			// Outside PiP, the first playing state for which shouldShowLockHint holds shows the
			// lock hint once. isPaused is set first so togglePlayback acts on a playing state.
			if (!isInPipMode() && PlayerUtils.shouldShowLockHint(activityContext) && !lockHintShown) {
				lockHintShown = true;
				gestureGuide.setVisibility(View.VISIBLE);
				isPaused = true;
				togglePlayback();
			}
			// startPaused and pauseWhenPlaying are one-shot requests: either one pauses this
			// playback, then both are cleared.
			if (!startPaused && !pauseWhenPlaying) {
				isPaused = true;
				updatePlayState(isPaused);
			} else {
				startPaused = false;
				pauseWhenPlaying = false;
				if (mediaPlayer != null) {
					mediaPlayer.pause();
					isPaused = false;
					updatePlayState(isPaused);
				}
			}

			if (mediaPlayer != null && !TextUtils.isEmpty(currentPath)) {
				// Non-Dolby sources store the subwoofer value the engine returns; Dolby sources
				// apply dolbyEnabled unless skipDolbyApply asks to skip it once.
				if (!mediaPlayer.isDolby(currentPath)) {
					subwooferEnabled = mediaPlayer.setSubwooferEnabled(subwooferEnabled);
				} else if (skipDolbyApply) {
					skipDolbyApply = false;
				} else {
					applyDolbyMode(dolbyEnabled, false);
				}
			}
			canRetry = true;
			AlogLogger.info("AMB_PLAY_AmoebaPlayer", "MediaPlayerState.MPS_MoviePlaying" + getDebugState());
			// The time labels are looked up again and both bars get the new duration as their max,
			// so progress values are in the same milliseconds as getTime.
			currentTimeView = (TextView) findViewById(R.id.app_video_currentTime_l);
			durationText = (TextView) findViewById(R.id.app_video_endTime_r);
			currentTimeFullView = (TextView) findViewById(R.id.app_video_currentTime_left_full);
			endTimeFullView = (TextView) findViewById(R.id.app_video_endTime_left_full);
			durationMs = mediaPlayer.getDuration();
			String totalTime = PlayerUtils.formatTime(durationMs);
			progressBar.setMax(durationMs);
			seekBar.setMax(durationMs);
			durationText.setText(totalTime);
			endTimeFullView.setText(totalTime);

			// resetPlayer cancels the Timer and nulls it, so a new one is created here; the old
			// task is cancelled so two tasks never tick at once.
			if (progressTimer == null) {
				progressTimer = new Timer();
			}
			if (progressTask != null) {
				progressTask.cancel();
			}

			if (PlayerManager.getInstance() != null) {
				PlayerManager.getInstance().setActive(isPaused);
			}
			createProgressTask();

			// First tick after 100 ms, then every 1000 ms.
			progressTimer.schedule(progressTask, 100L, 1000L);
		} else if (playbackState == 16) {
			// In state 16 the same updates continue at a slower 3000 ms period; nothing is
			// rescheduled if no task exists.
			if (progressTask != null) {
				progressTask.cancel();
				createProgressTask();
				progressTimer.schedule(progressTask, 100L, 3000L);
			}
		} else if (playbackState != 64 && playbackState == 32) {
			// play end
			currentProgress = 0;
			compatRetryCount = 0;
			abLabelA = "";
			abKeyA = "";
			abLabelB = "";
			abKeyB = "";
			pauseWhenPlaying = false;
			if (isSeeking) {
				isSeeking = false;
			}
			isNewSource = false;
			isPaused = false;
			bookmarkLoaded = false;
			// fromType 104 and 105 never go through handlePlayEnd: they release when retry is
			// allowed and any network is up, and otherwise stop the local player.
			if (fromType != 104 && fromType != 105) {
				AlogLogger.info("AMB_PLAY_AmoebaPlayer", "KakuMediaPlayerState.MPS_PlayEnd, mbSingleRepeat: " + abRepeatDisabled + ", bShowErrorMsg: " + showErrorMsg + ", mRepeatMode: " + repeatMode);
				handlePlayEnd();
			} else if (canRetry && (NetworkMonitor.isWifiConnected(activityContext) || NetworkMonitor.isMobileConnected(activityContext) || NetworkMonitor.isNetworkConnected(activityContext))) {
				AlogLogger.info("AMB_PLAY_AmoebaPlayer", "online, neworkconnected, onrelease(), mPlayInfo null: " + (playInfo == null));
				releasePlayer();
			} else {
				AlogLogger.info("AMB_PLAY_AmoebaPlayer", "KakuMediaPlayerState.MPS_PlayEnd, online play, stopLocalPlayer");
				stopLocalPlayer();
			}
			repeatStart = 0;
			repeatEnd = 0;
			lastPosition = 0L;
			pendingFinish = false;
			lastErrorTime = 0L;
			lastStateTime = System.currentTimeMillis();
		}
	}

	private void handlePlayEnd() {
		// Single repeat restarts the same path after saving progress: video restarts from
		// resumePosition, anything else from position 1.
		if (abRepeatDisabled && !showErrorMsg) {
			AlogLogger.info("AMB_PLAY_AmoebaPlayer", "doPlayMode, mbSingleRepeat: " + getDebugState());
			saveWatchProgress(TrackingKeys.codeFourB, mediaPlayer.getTime());
			if (isVideo) {
				startVideoByPos(currentPath, (int) resumePosition, 0);
			} else {
				startVideoByPos(currentPath, 1, 0);
			}
			playEnded = false;
		} else if (repeatMode == 0) {
			// Modes 0 and 2 behave the same: fromType 102 to 105 saves with codeNine and releases,
			// any other type saves and plays the next item. Both need canRetry and a live engine.
			if (fromType != 102 && fromType != 103 && fromType != 104 && fromType != 105) {
				if (canRetry && mediaPlayer != null) {
					saveWatchProgress(TrackingKeys.codeFourB, mediaPlayer.getTime());
					playNextItem(false, "", false);
				}
			} else if (canRetry && mediaPlayer != null) {
				saveWatchProgress(TrackingKeys.codeNine, mediaPlayer.getTime());
				releasePlayer();
			}
			playEnded = false;
		} else if (repeatMode == 2) {
			if (fromType != 102 && fromType != 103 && fromType != 104 && fromType != 105) {
				if (canRetry && mediaPlayer != null) {
					saveWatchProgress(TrackingKeys.codeFourB, mediaPlayer.getTime());
					playNextItem(false, "", false);
				}
			} else if (canRetry && mediaPlayer != null) {
				saveWatchProgress(TrackingKeys.codeNine, mediaPlayer.getTime());
				releasePlayer();
			}
			playEnded = false;
		} else if (repeatMode == 3) {
			// Mode 3 saves progress and then hands over to resetPlayer, which either restarts
			// silently or parks at 0.
			saveWatchProgress(TrackingKeys.codeFourB, mediaPlayer.getTime());
			AlogLogger.info("AMB_PLAY_AmoebaPlayer", "OrderPlay# single mode");
			resetPlayer();
		}
	}

	private void resetPlayer() {
		boolean isOnline = playInfo != null && PlayLauncher.isNetworkUrl(playInfo.getPath());

		// Network sources return at once, before any state or UI is touched.
		if (isOnline) {
			return;
		}

		if (mediaPlayer != null) {
			if (canRetry) {
				// needsReload mirrors canRetry; the prepared state reads it to mute the next
				// start.
				needsReload = true;
				playEnded = false;
			} else {
				needsReload = false;
			}
		}

		playInfo = null;

		boolean topActivity = PlayLauncher.isTopActivity(activityContext.getApplicationContext(), "PlayerActivity");
		boolean needReset = true;

		// A video with no error, shown on top or in PiP, whose duration is non-negative is
		// restarted with autoStart off and a one-shot mute instead of being parked at 0.
		if (!showErrorMsg && isVideo && (topActivity || isInPipMode())) {
			long mediaDuration = mediaPlayer.getMediaDuration(currentPath);

			if (mediaDuration >= 0L) {
				AlogLogger.info("AMB_PLAY_AmoebaPlayer", "resetPlayerState startVideo");
				autoStart = false;
				muteOnNextPrepared = true;
				startVideo(currentPath, (int) resumePosition);
				isPaused = true;
				needReset = false;
			}
		}

		// Otherwise playback is marked ended, the controls are shown unless in PiP, and the engine
		// seeks to 0 and pauses.
		if (needReset) {
			isPaused = false;
			playEnded = true;
			updatePlayState(false);

			if (!isInPipMode()) {
				setControlsVisible(true);
			}

			AlogLogger.info("AMB_PLAY_AmoebaPlayer", "resetPlayerState, SeekTo 0" + getDebugState());
			mediaPlayer.seekTo(0, true);

			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
		}

		// Timer and task are both cancelled and nulled so the next playing state builds new ones.
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		if (progressTask != null) {
			progressTask.cancel();
			progressTask = null;
		}
		if (currentTimeView != null) {
			currentTimeView.setText("00:00:00");
		}
		if (currentTimeFullView != null) {
			currentTimeFullView.setText("00:00:00");
		}
		if (notificationVisible) {
			// The notification is updated only when this activity is not on top, showing 00:00:00
			// against the saved duration text; a failure rebuilds it.
			if (this.remoteViews != null && !topActivity) {
				try {
					this.remoteViews.setTextViewText(R.id.widget_currentTime, "00:00:00");
					this.remoteViews.setTextViewText(R.id.widget_endTime, this.formattedDuration);
					notificationManager.notify(8001, notification);
					updateRemotePlayButton(false);
				} catch (Exception e) {
					AlogLogger.error("AMB_PLAY_AmoebaPlayer", "mNotificationManager.notify exception");
					initNotification();
				}
			}
		}
		progressBar.setProgress(0);
		progressBar.setSecondaryProgress(0);
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
	}

	private void updatePlayState(boolean playing) {
		// Posts applyPlayState to the UI thread only when an engine exists, so it is safe to call
		// from timer or engine callback threads.
		if (mediaPlayer != null) {
			runOnUiThread(() -> applyPlaybackState(playing));
		}
	}
    private static RelativeLayout playerRootLayout;
    // seconds played so far, summed up on every pause
    private static long playedSeconds;
    // time of the last resume, in milliseconds
    private static long resumeTime;
    public static int activeSpeed;
    private Timer checkTimer;
    private boolean pipModeFlag;
    // 1: previous wrapped to the last item, 2: next wrapped to the first item
    private int wrapMode = -1;
    private boolean bottomIconsEnabled = true;
    private ImageView sideButton = null;
    private boolean userPaused = false;
    private boolean userResumed = false;
    /**
     * Cleared as soon as the user steps to a previous or next item.
     */
    private boolean initialPlay = true;

    /**
     * A paused state shows the play icons on both the center and bottom buttons; a playing state
     * shows the pause icons.
     */
    private void updatePlayPauseIcon(boolean isPaused) {
        if (isPaused) {
            centerPlayButton.setImageResource(R.drawable.video_play_h);
            bottomPlayButton.setImageResource(R.drawable.video_play);
        } else {
            centerPlayButton.setImageResource(R.drawable.video_pause_h);
            bottomPlayButton.setImageResource(R.drawable.video_pause);
        }
    }

    private void seekToPosition(int pos) {
        if (mediaPlayer != null) {
            // The player receives the negated position, e.g. pos 30000 is passed as -30000 with
            // the true flag, while both bars get the positive value.
            int nPos = pos * -1;
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "switchTopos, SeekTo: " + nPos + getDebugState());
            mediaPlayer.seekTo(nPos, true);
        }
        progressBar.setProgress(pos);
        seekBar.setProgress(pos);
        // For fromType 105 the secondary (buffered) progress is left as it was; otherwise it is
        // moved to the seek point too.
        if (fromType != 105) {
            progressBar.setSecondaryProgress(pos);
            seekBar.setSecondaryProgress(pos);
        }
    }

    private void hideControllerFrame() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "controller hide");
        controlOverlay.setVisibility(View.GONE);
    }

    private void hideControllerBars() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "controller hide");
        updateControllerVisibility(false, false);
    }

    private void hideToast() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "controller hide");
        setToastHidden(false);
    }

    private void hideSpeedToast() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "controller hide");
        setSpeedToastHidden(false);
    }

    private void showPopToastTask() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "showPopToastRunnable");
        showSwitchModeBubble();
    }

    private void showDownloadError() {
        // Ignored during a gesture or in PiP, and otherwise only acts in display modes 1, 2 or 4
        // or while loading is visible.
        if (!gestureActive && !checkPipMode()) {
            if (displayMode == 1
                    || displayMode == 2
                    || displayMode == 4
                    || loadingLayout.getVisibility() == View.VISIBLE) {
                // Stops playback, then hides loading and the URL error panel so only the retry
                // layout is shown, raised above the other views.
                stopLocalPlayer();
                loadingLayout.setVisibility(View.GONE);
                errorPanel.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                errorLayout.bringToFront();

                boolean isNetConnected = NetworkMonitor.isWifiConnected(activityContext)
                        || NetworkMonitor.isMobileConnected(activityContext)
                        || NetworkMonitor.isNetworkConnected(activityContext);
                if (!isNetConnected) {
                    ((TextView) findViewById(R.id.tv_retry_text)).setText(activityContext.getString(R.string.play_download_error));
                } else {
                    ((TextView) findViewById(R.id.tv_retry_text)).setText(activityContext.getString(R.string.play_download_error));
                }
            }
        }
    }

    /**
     * Stops playback and shows the URL error panel with the progress text and controller bars
     * hidden, replacing both the loading and retry layouts.
     */
    private void showUrlError() {
        if (!gestureActive && !checkPipMode()) {
            stopLocalPlayer();
            String errorMsg = getString(R.string.url_play_error);

            errorText.setText(errorMsg);
            errorPanel.setVisibility(View.VISIBLE);
            downloadPercent.setVisibility(View.GONE);
            errorPanel.bringToFront();
            setControlsVisible(false);
            loadingLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With force false this is the auto-hide path and respects an open A-B panel; with force true
     * it hides everything, closing that panel. showOverlay keeps controlOverlay visible, otherwise
     * the popup panels are hidden.
     */
    private void updateControllerVisibility(boolean force, boolean showOverlay) {
        if (!force) {
            // keep the controller while the A-B panel is open and try again later
            if (abPanelLayout.getVisibility() == View.VISIBLE) {
                controlOverlay.setVisibility(View.GONE);
                uiHandler.removeCallbacks(hideControlsRunnable);
                uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
                return;
            }
        } else if (abPanelLayout.getVisibility() == View.VISIBLE) {
            abPanelLayout.setVisibility(View.INVISIBLE);
        }

        // The aux frame is hidden on every path that gets this far.
        toastLayout.setVisibility(View.GONE);
        if (showOverlay) {
            controlOverlay.setVisibility(View.VISIBLE);
        } else {
            hideOverlays();
        }
        // Video hides both bars and the bottom group, going immersive in landscape; audio keeps
        // the bottom bar in portrait and collapses the left and right panels instead.
        if (isVideo) {
            findViewById(R.id.player_top_bar_layout).setVisibility(View.GONE);
            findViewById(R.id.player_bottom_bar_layout).setVisibility(View.GONE);
            bottomBarFull.setVisibility(View.GONE);
            if (isLandscape) {
                BulletCommentHelper.hide(activityContext);
            }
        } else {
            findViewById(R.id.player_top_bar_layout).setVisibility(View.GONE);
            bottomBar.setVisibility(View.INVISIBLE);
            bottomBarFull.setVisibility(View.GONE);

            setRightPanelVisibility(false);
            // In portrait the audio bottom bar is shown only outside PiP; landscape hides it.
            if (bottomIconsEnabled) {
                if (isLandscape) {
                    musicGif.setVisibility(View.GONE);
                    musicInfoLayout.setVisibility(View.GONE);
                } else if (!checkPipMode()) {
                    musicGif.setVisibility(View.VISIBLE);
                    musicInfoLayout.setVisibility(View.VISIBLE);
                }
            }
            // While the URL error panel is up, the control bars stay hidden so they do not cover
            // it.
            if (errorPanel.getVisibility() == View.VISIBLE) {
                setControlsVisible(false);
            }
        }

        brightnessProgress.setVisibility(View.GONE);
        volumeProgress.setVisibility(View.GONE);
        screenshotButton.setVisibility(View.GONE);
        noteButton.setVisibility(View.GONE);
        mShareButton.setVisibility(View.GONE);
        // Only the non-forced auto-hide removes the second lock button and records the controls as
        // hidden.
        if (!force) {
            lockButton.setVisibility(View.GONE);
            controlsVisible = false;
        }
        PlayerToastUtils.cancelToast(this);
    }

    private void setToastHidden(boolean hide) {
        toastLayout.setVisibility(View.GONE);
    }

    private void setSpeedToastHidden(boolean hide) {
        speedToastLayout.setVisibility(View.GONE);
    }

    private void hideLoadingLayout() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Does nothing while locked; otherwise it first runs the general hide, then fades the top,
     * right and bottom controls in or out to match show.
     */
    private void setControllerShown(boolean show) {
        if (isLocked) return;

        // The general hide also hides the lock and screenshot buttons and records the controls as
        // hidden, so both buttons and the flag follow show after it.
        updateControllerVisibility(false, show);
        controlsVisible = show;
        findViewById(R.id.iv_player_lock).setVisibility(show ? View.VISIBLE : View.GONE);
        setLeftBadgeVisibility(0, controllerShown, show);
        setTopBadgeVisibility(show);
        findViewById(R.id.player_top_bar_layout).startAnimation(show ? topBarInAnim : topBarOutAnim);
        findViewById(R.id.player_top_bar_layout).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        if (show) {
            speedToastLayout.setVisibility(View.GONE);
        }

        if (!show) {
            PlayerToastUtils.cancelToast(this);
        }

        setRightPanelVisibility(show);
        if (isLandscape) {
            bottomBarFull.startAnimation(show ? bottomBarInAnim : bottomBarOutAnim);
            bottomBarFull.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN, so landscape keeps the window
            // fullscreen while controls fade.
            getWindow().addFlags(1024);
            BulletCommentHelper.hide(activityContext);
        } else {
            findViewById(R.id.player_bottom_bar_layout).startAnimation(show ? bottomBarInAnim : bottomBarOutAnim);
            findViewById(R.id.player_bottom_bar_layout).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            Context appContext = getApplicationContext();
            // In portrait the fullscreen flag is cleared only when the immersive state is
            // reported, so the status bar returns.
            if (BulletCommentHelper.isAvailable(appContext)) {
                getWindow().clearFlags(1024);
            }
        }

        PlayerToastUtils.cancelToast(getApplicationContext());
    }

    /**
     * Pauses or resumes according to isPaused, updates stats, PiP actions and played time, and
     * finally tells PlayerManager the new state; it does nothing while locked.
     */
    private void togglePlayPause() {
        if (isLocked) return;

        if (isPaused) {
            long now = System.currentTimeMillis();
            // Adds the whole seconds since the last resume, e.g. resumed at 10000 ms and paused at
            // 73500 ms adds 63, dropping the half second.
            playedSeconds += (now - resumeTime) / 1000L;
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                isPaused = false;
                userPaused = true;
                statsReporter.reportUserAction(TrackingKeys.pause, mediaPlayer != null ? mediaPlayer.getTime() : 0);
                // In PiP the remote action is swapped to a play button so the next tap resumes.
                if (checkPipMode()) {
                    addPipAction(R.drawable.ic_play_arrow_64dp,
                            getString(R.string.play), 1, 1);
                }
            }
        } else if (mediaPlayer != null) {
            // Starting again clears the pause, resume, bookmark and cast flags before either
            // restart or resume.
            bookmarkLoaded = false;
            userPaused = false;
            userResumed = false;
            isPlaying = false;
            // A pending reload restarts instead of resuming: audio always restarts from 0, video
            // restarts only when shorter than 15000 ms and otherwise goes to onShowFirstFrame.
            if (needsReload) {
                needsReload = false;
                if (!isVideo) {
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "playPauseAction audio startVideo");
                    startVideo(currentPath, 0);
                } else {
                    if (mediaPlayer.getMediaDuration(currentPath) < 15000L) {
                        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "playPauseAction video startVideo");
                        startVideo(currentPath, 0);
                    } else {
                        onShowFirstFrame();
                    }
                }
            } else {
                // A plain resume reapplies the current volume level and restarts the played-time
                // clock.
                mediaPlayer.resume();
                currentVolume = getVolumeLevel();
                if (mediaPlayer != null && currentVolume != 0) {
                    // Scales the volume level to 0-150, e.g. level 7 of a maximum of 15 gives 1050
                    // / 15 = 70; a level of 0 skips the call.
                    mediaPlayer.setVolume(currentVolume * 150 / maxVolume);
                }
                isPaused = true;
                userResumed = true;
                resumeTime = System.currentTimeMillis();
                statsReporter.reportUserAction(TrackingKeys.resume, mediaPlayer != null ? mediaPlayer.getTime() : 0);

                if (checkPipMode()) {
                    addPipAction(R.drawable.ic_play_pause_64dp,
                            getString(R.string.pause), 2, 2);
                }
            }
        }

        // Runs on every path, so PlayerManager always gets the latest isPaused value, including
        // when nothing changed.
        if (PlayerManager.getInstance() != null) {
            PlayerManager.getInstance().setActive(isPaused);
        }
    }

    private void onClickPlayPause() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer",
                "onClickPlayPause: " + (isPaused ? "pause" : "play"));
        togglePlayback();
    }

    /**
     * Toggles first, so the icon and remote-button updates read the new isPaused value.
     */
    private void togglePlayback() {
        togglePlayPause();
        updatePlayPauseIcon(!isPaused);
        updateRemotePlayButton(isPaused);
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", (isPaused ? "play" : "pause") + ", -----state-----" + getDebugState());
    }

    /**
     * Pre-sets isPaused to the opposite of the wanted state so the toggle lands on play; if the
     * toggle returns early (locked or no player), isPaused is left as that opposite value.
     */
    private void applyPlaybackState(boolean play) {
        isPaused = !play;
        togglePlayPause();
        updatePlayPauseIcon(!isPaused);
        updateRemotePlayButton(isPaused);
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", (isPaused ? "play" : "pause") + ", -----state-----" + getDebugState());
    }

    /**
     * Clears the saved position and both A-B labels and keys, then resets the buttons and bounds
     * through resetAbButtons.
     */
    private void resetAbLoop() {
        savedPosition = 0;
        abLabelA = "";
        abKeyA = "";
        abLabelB = "";
        abKeyB = "";
        resetAbButtons();
    }

    /**
     * Zeroes the repeat bounds and returns both buttons, the hint text and the A-B play icon to
     * their unset look.
     */
    private void resetAbButtons() {
        repeatStart = 0;
        repeatEnd = 0;
        abButtonA.setText("A");
        abButtonB.setText("B");
        abButtonA.setBackgroundColor(colorOf(R.color.text_hint));
        abButtonB.setBackgroundColor(colorOf(R.color.text_hint));

        abHintText.setText(getString(R.string.ab_input));
        abPlayButton.setImageResource(R.drawable.abplay);
    }

    /**
     * Steps back one playlist item and restarts playback on it; lastPath and initialPlay change
     * even when the method returns early on an empty path.
     */
    private void playPrevious() {
        initialPlay = false;
        lastPath = currentPath;

        if (PlayerUtils.isEmptyPath(currentPath)) {
            return;
        }
        hideOverlays();
        resetAbLoop();
        // May also overwrite currentPath, currentItem and the shared repository; an empty result
        // skips the restart block.
        String strPath = getPreviousItemPath();
        if (!strPath.equals("")) {
            currentPath = strPath;
            // The video/audio mode and PlayInfo are recomputed from the new path before startVideo
            // runs.
            isVideo = PlayerUtils.resolveIsVideo(currentPath, isVideo, currentItem);
            playInfo = PlayerUtils.findPlayInfo(playInfoList, currentPath);
            isNewSource = true;
            isPaused = false;
            userResumed = false;
            needsReload = false;
            isPendingSwitch = false;
            isFromViewIntent = false;
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "playPre startVideo");
            // Always starts at position 0; the retry counter is cleared once the new item has
            // started.
            startVideo(strPath, 0);
            compatRetryCount = 0;

            if (rememberHistory && playInfo != null) {
                applyPlayInfo(playInfo, false);
            }
            if (mediaPlayer != null) {
                mediaPlayer.saveCurrentStreamIndexes();
            }
            if (currentItem != null) {
                PlayerManager.getInstance().setCurrentItem(currentItem);
            }

            // Going back always resets the next button's drawable to the plain next icon.
            ImageView ivPlayNext = (ImageView) findViewById(R.id.video_play_next);
            ivPlayNext.setImageDrawable(getResources().getDrawable(R.drawable.player_next));
            updateRemotePlayButton(isPaused);
            refreshTitleBar();

            uiHandler.removeCallbacks(hideControlsRunnable);
            uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
        }

        // Stats are reported whether or not a new path was found, using the player's current time.
        if (mediaPlayer != null) {
            statsReporter.reportUserAction(TrackingKeys.previous, mediaPlayer.getTime());
            if (isPaused) {
                statsReporter.reportPlayEvent(TrackingKeys.playState, mediaPlayer.getTime());
            } else {
                statsReporter.reportPlayEvent(TrackingKeys.playState, mediaPlayer.getTime());
            }
        }

        currentSource = resolveMediaType(currentPath);

        // Types 104 and 105 keep their controls as they are; the others refresh the controls for
        // the resolved source and restart the hide timer.
        if (fromType != 104 && fromType != 105) {
            updateControlsForType(currentSource);

            uiHandler.removeCallbacks(hideControlsRunnable);
            uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
        }
    }

    /**
     * Switches to the next item: bFromList true plays the given strPath, false asks the playlist
     * for the next one; switcher marks a user action for the stats.
     */
    private void playNextItem(boolean switcher, String strPath, boolean bFromList) {
        // Any open note dialog is dismissed before the track changes.
        if (noteBubbleDialog != null) {
            noteBubbleDialog.dismiss();
        }
        initialPlay = false;
        lastPath = currentPath;

        if (PlayerUtils.isEmptyPath(currentPath)) {
            return;
        }
        hideOverlays();
        resetAbLoop();
        if (!bFromList) {
            strPath = getNextItemPath();
        }
        if (!TextUtils.isEmpty(strPath)) {
            currentPath = strPath;
            isVideo = PlayerUtils.resolveIsVideo(currentPath, isVideo, currentItem);
            playInfo = PlayerUtils.findPlayInfo(playInfoList, currentPath);
            isNewSource = true;
            isPaused = false;
            userResumed = false;
            needsReload = false;
            isPendingSwitch = false;
            isFromViewIntent = false;
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "playNext startVideo, action: " + switcher + ", bFromList: " + bFromList + ", strPath: " + strPath);
            // Always starts at position 0, then resets the retry counter and applies PlayInfo when
            // rememberHistory is set.
            startVideo(strPath, 0);
            compatRetryCount = 0;

            if (rememberHistory && playInfo != null) {
                applyPlayInfo(playInfo, false);
            }
            if (mediaPlayer != null) {
                mediaPlayer.saveCurrentStreamIndexes();
            }
            if (currentItem != null) {
                PlayerManager.getInstance().setCurrentItem(currentItem);
            }

            updateRemotePlayButton(isPaused);
            refreshTitleBar();

            uiHandler.removeCallbacks(hideControlsRunnable);
            uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
        }

        // A user-triggered switch reports a next action and reschedules the hide; an automatic one
        // reports a play event with code "7".
        if (switcher) {
            if (mediaPlayer != null) {
                statsReporter.reportUserAction(TrackingKeys.next, mediaPlayer.getTime());
                if (isPaused) {
                    statsReporter.reportPlayEvent(TrackingKeys.playState, mediaPlayer.getTime());
                } else {
                    statsReporter.reportPlayEvent(TrackingKeys.playState, mediaPlayer.getTime());
                }
            }

            uiHandler.removeCallbacks(hideControlsRunnable);
            uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
        } else if (mediaPlayer != null) {
            statsReporter.reportPlayEvent("7", mediaPlayer.getTime());
        }

        currentSource = resolveMediaType(currentPath);

        if (fromType != 104 && fromType != 105) {
            updateControlsForType(currentSource);
        }
    }

    /**
     * Finds the current path in the playlist and moves currentPath, currentItem and the repository
     * to the following item, wrapping to the first one; it returns currentPath either way.
     */
    private String getNextItemPath() {
        // A random pick happens only when repeatMode is 2 and PlaybackControls.shuffleEnabled is set.
        int randomIdx = repeatMode == 2 && PlaybackControls.shuffleEnabled ? 1 : 0;
        int nextIndex = -1;

        List tmpList = PlaybackControls.playlistState.getValue();
        if (tmpList != null && tmpList.size() > 0) {
            int listSize = tmpList.size();
            for (int i = 0; i < listSize; i++) {
                DownloadTask task = (DownloadTask) tmpList.get(i);
                if (task != null && task.getPath() != null && task.getPath().equalsIgnoreCase(currentPath)) {
                    if (randomIdx != 0) {
                        // The random index runs from 1 to listSize; a hit on the current position
                        // becomes the next one, e.g. with 5 items at position 2, a draw of 2
                        // becomes 3.
                        nextIndex = new Random().nextInt(listSize) + 1;
                        if (nextIndex == i) {
                            nextIndex = i + 1;
                        }
                    } else {
                        nextIndex = i + 1;
                    }
                    break;
                }
            }
            DownloadTask item = null;
            // An index inside the list selects that item; it is never 0, so the first item is
            // reached only through the wrap branch.
            if (nextIndex > 0 && nextIndex < listSize) {
                item = (DownloadTask) tmpList.get(nextIndex);
                if (item != null) {
                    item.getPath();
                }
            } else if (nextIndex >= listSize || listSize == 1) {
                item = (DownloadTask) tmpList.get(0);
                if (item != null) {
                    item.getPath();
                }
                wrapMode = 2;
            }
            // If the current path is not in a list of more than one item, nextIndex stays -1,
            // nothing is chosen and the unchanged currentPath is returned.
            if (item != null) {
                currentPath = item.getPath();
                currentItem = item;
                PlaybackControls.pendingUpdate = true;
                PlaybackControls.currentItemState.setValue(currentItem);
            }
        }
        return currentPath;
    }

    /**
     * Finds the current path and moves currentPath, currentItem and the repository to the item
     * before it, wrapping to the last one; it returns currentPath either way.
     */
    private String getPreviousItemPath() {
        int i = 0;
        int randomIdx = (repeatMode == 2 && PlaybackControls.shuffleEnabled) ? 1 : 0;

        List tmpList = PlaybackControls.playlistState.getValue();
        if (tmpList != null && tmpList.size() > 0) {
            int listSize = tmpList.size();
            int currentIndex = -1;
            // After the loop, i equals the found index, or listSize when the path is not in the
            // list.
            for (; i < listSize; i++) {
                DownloadTask task = (DownloadTask) tmpList.get(i);
                if (task != null && task.getPath() != null && task.getPath().equalsIgnoreCase(currentPath)) {
                    currentIndex = i;
                    break;
                }
            }
            DownloadTask item = null;
            int prevIndex;
            // The random index runs from 1 to listSize and is compared with i; a draw equal to
            // listSize matches neither branch in a list of more than one item, so nothing changes.
            if (randomIdx != 0) {
                prevIndex = new Random().nextInt(listSize) + 1;
                if (prevIndex == i) {
                    prevIndex = i + 1;
                }
            } else {
                // Stepping back from index 0 gives -1, and a path not in the list gives -2; both
                // take the wrap branch to the last item.
                prevIndex = currentIndex - 1;
            }
            if (prevIndex >= 0 && prevIndex < tmpList.size()) {
                item = (DownloadTask) tmpList.get(prevIndex);
                if (item != null) {
                    item.getPath();
                }
            } else if (prevIndex < 0 || tmpList.size() == 1) {
                item = (DownloadTask) tmpList.get(tmpList.size() - 1);
                if (item != null) {
                    item.getPath();
                }
                wrapMode = 1;
            }
            // Moving to the chosen item marks PlaybackControls for an update and makes it the
            // repository's current item.
            if (item != null) {
                currentPath = item.getPath();
                currentItem = item;
                PlaybackControls.pendingUpdate = true;
                PlaybackControls.currentItemState.setValue(currentItem);
            }
        }
        return currentPath;
    }
    private TextView infoTextView = null;
    private int counter = 0;

    /**
     * 加载倍速选项
     */
    private void loadSpeedOptions() {
        // Builds one PlayerSpeedInfo per resource entry, using its array position as the index;
        // only entries containing "1.0X" start selected, e.g. ["0.5X","1.0X","1.5X"] gives indices
        // 0, 1 and 2 with only 1 selected.
        String[] speedArray = getResources().getStringArray(R.array.player_speed);
        speedOptions = new ArrayList<>();
        int index = 0;
        for (String speed : speedArray) {
            PlayerSpeedInfo info = new PlayerSpeedInfo();
            info.setDesc(speed);
            info.setIndex(index++);
            if (speed.contains("1.0X")) {
                info.setSelected(true);
            } else {
                info.setSelected(false);
            }
            if (speedOptions != null) {
                speedOptions.add(info);
            }
        }
        // The adapter may not exist yet; the list is still built so it can be attached later.
        if (speedAdapter != null) {
            speedAdapter.setItems(speedOptions);
        }
    }

    /**
     * 加载定时选项
     */
    private void loadTimerOptions() {
        // An early return keeps an existing static list, so a selection set by setTimerOption
        // survives later calls.
        if (timerOptions != null && timerOptions.size() != 0)
            return;
        String[] timerArray = getResources().getStringArray(R.array.player_timer);
        timerOptions = new ArrayList<>();
        int index = 0;
        for (String timer : timerArray) {
            PlayerSpeedOption option = new PlayerSpeedOption();
            option.setDesc(timer);
            option.setIndex(index++);
            // The entry whose text contains the not_open string starts selected.
            if (timer.contains(getString(R.string.not_open))) {
                option.setSelected(true);
            } else {
                option.setSelected(false);
            }
            if (timerOptions != null) {
                timerOptions.add(option);
            }
        }
        if (timerAdapter != null) {
            timerAdapter.setItems(timerOptions);
        }
    }

    /**
     * 设置定时选项
     *
     * @param index 选项索引
     * @param text  文本
     */
    private void setTimerOption(int index, String text) {
        // Every other option gets back its resource text and is deselected, then the chosen index
        // takes the given text and is selected; e.g. index 2 with "05:00" relabels option 2 and
        // resets the rest.
        if (timerOptions == null || timerOptions.size() <= 0)
            return;
        String[] timerArray = getResources().getStringArray(R.array.player_timer);
        int i = 0;
        for (String timer : timerArray) {
            // i < size guards against the resource array being longer than the list.
            if (i != index && i < timerOptions.size()) {
                timerOptions.get(i).setDesc(timer);
                timerOptions.get(i).setSelected(false);
            }
            i++;
        }
        // Index 0 is never selected here: the others are still reset, but option 0 is left as is
        // and the adapter is not refreshed.
        if (index > 0 && index < timerOptions.size() && timerOptions.get(index) != null) {
            timerOptions.get(index).setDesc(text);
            timerOptions.get(index).setSelected(true);
            if (timerAdapter != null) {
                timerAdapter.setItems(timerOptions);
            }
        }
    }

    /**
     * 在 UI 线程上更新定时项
     *
     * @param text 显示文本
     */
    private void postTimerTextOnUi(String text) {
        // Lets timer code on other threads update the label; updateTimerItem touches views and so
        // must run on the UI thread.
        runOnUiThread(() -> updateTimerItem(text));
    }

    /**
     * 更新定时项（在 UI 线程）
     *
     * @param text 显示文本
     */
    private void updateTimerItem(String text) {
        if (timerOptions == null || timerOptions.size() <= 0)
            return;
        for (PlayerSpeedOption option : timerOptions) {
            // Only the option whose index matches timerMode can change, and modes 0 and 1 keep
            // their fixed labels; e.g. timerMode 3 replaces option 3's text.
            if (timerMode == option.getIndex()) {
                if (timerMode != 0 && timerMode != 1) {
                    option.setDesc(text);
                }
                break;
            }
        }
        if (timerAdapter != null) {
            timerAdapter.setItems(timerOptions);
            // Assumes timerPanel is non-null whenever the adapter exists.
            timerPanel.invalidate();
        }
    }

    /**
     * 播放页面启动回调
     */
    @Override
    public void onStart() {
        // Reports the start with currentIndex as text (for example "-1" when no item is set)
        // before the framework's onStart.
        QosReporter.getInstance().postPlayerStart(
                TrackingKeys.bfq,
                TrackingKeys.bfq,
                "",
                Integer.toString(currentIndex)
        );
        super.onStart();
    }

    /**
     * 显示蓝牙检查提示
     */
    @Override
    public void turnOnTransfer() {
        PlayerUtils.showToast(getString(R.string.check_bluetooth));
    }

    /**
     * Activity 恢复回调
     */
    @Override
    protected void onResume() {
        super.onResume();
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onResume" + getDebugState());
        if (orientationListener != null) {
            orientationListener.enable();
        }
        getWindow().addFlags(128);
        // Marks the start of the foreground interval that onStop adds to lastPosition.
        lastDuration = System.currentTimeMillis();
        if (isScreenOn) {
            ignoreSurfaceChange = false;
            // A refresh rebuilds the surface instead of driving the existing player.
            if (needsRefresh) {
                initSurfaceView();
            } else {
                if (mediaPlayer != null) {
                    // Resumes only if the state recorded in onPause was 8, and not in background
                    // mode; otherwise it pauses and passes false to setPlayerVisible.
                    if (playState == 8) {
                        if (!backAfterBackground) {
                            mediaPlayer.resume();
                            updatePlayPauseIcon(true);
                        }
                    } else {
                        mediaPlayer.pause();
                        isPaused = false;
                        updatePlayPauseIcon(isPaused);
                    }
                    // In background mode with fromType 105, the local player is initialized again.
                    if (backAfterBackground && fromType == 105) {
                        initLocalPlayer();
                    }
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onResume play, msavePos: " + savedPosition);
                } else if (surfaceView != null) {
                    // With no player but an existing surface, this activity re-registers itself as
                    // the holder's callback.
                    surfaceView.getHolder().addCallback(this);
                } else {
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onResume startVideo");
                    // With neither player nor surface, it picks the mode and starts the current
                    // path: second argument 0 for video, 1 otherwise.
                    isVideo = PlayerUtils.resolveIsVideo(currentPath, isVideo, currentItem);
                    if (isVideo) {
                        startVideo(currentPath, 0);
                    } else {
                        startVideo(currentPath, 1);
                    }
                }
            }
            // Cleared so that a later onResume without an intervening onPause skips this block.
            isScreenOn = false;
        }
        if (ConfigUtil.isOnlinePlayShareOpen()) {
            checkShareText();
        }
        // Runs on every resume, whichever branch was taken above.
        stopBgService();
    }

    /**
     * Activity 暂停回调
     */
    @Override
    protected void onPause() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onPause");
        // History is saved on every pause, before the position is captured.
        generatePlayInfo();
        if (playInfoList != null && playInfoList.size() > 0 && HistoryManager.getInstance() != null) {
            HistoryManager.getInstance().save(playInfoList);
        }
        PrefsHolder.getInstance().setS2(TrackingKeys.bfq);
        PrefsHolder.getInstance().setS3(TrackingKeys.bfq);
        QosReporter.getInstance().postTimeQos(TrackingKeys.bfq, "");

        // In PIP mode the position and state are not captured; only a positive time replaces
        // savedPosition, so a player reporting 0 keeps the earlier value.
        if (mediaPlayer != null && !checkPipMode()) {
            int currentTime = mediaPlayer.getTime();
            if (currentTime > 0) {
                savedPosition = currentTime;
            }
            PlayInfo playInfo = mediaPlayer.getPlayInfo();
            if (playInfo != null) {
                playState = playInfo.playState;
                if (playState == 16) {
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }
            }
        }
        // Arms the restore logic in the next onResume.
        isScreenOn = true;
        if (noteManager != null && noteManager.isDialogShowing()) {
            noteManager.save();
            noteManager.dismiss();
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "playNoteEditDialog save");
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
        super.onPause();
    }

    /**
     * Activity 停止回调
     */
    @Override
    protected void onStop() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onStop");
        // Integer division drops partial seconds: resumed at 10 000 ms and stopped at 75 500 ms
        // adds 65.
        lastPosition += (System.currentTimeMillis() - lastDuration) / 1000L;
        if (backAfterBackground) {
            // A pending flag set by releasePlayer is consumed here, so the background service is
            // not started that one time.
            if (isPendingResume) {
                isPendingResume = false;
            } else {
                startBgService();
            }
        } else {
            stopBgService();
        }
        autoStart = true;
        if (orientationListener != null) {
            orientationListener.disable();
        }
        super.onStop();
    }

    /**
     * Activity 销毁回调
     */
    @Override
    protected void onDestroy() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "--onDestroy--" + getDebugState());
        // In background mode, the player, timers and service connection are kept and only
        // receivers are removed.
        if (backAfterBackground) {
            unregisterReceivers();
        } else {
            // The destroy broadcast goes out before timers are cancelled and the local player is
            // unloaded.
            sendActionBroadcast("com.iqiyi.amoeba.player.destroy");
            if (hideTimer != null) {
                hideTimer.cancel();
                hideTimer = null;
            }
            if (progressTask != null) {
                progressTask.cancel();
                progressTask = null;
            }
            unloadLocalPlayer();
            savedPosition = 0;
            fromType = -1;
            fromSwitch = false;
            unregisterReceivers();
            if (screenStateMonitor != null) {
                screenStateMonitor.release();
            }
            if (serviceConnection != null) {
                unbindService(serviceConnection);
            }
            stopBgService();
            exitRequested = false;
            seekPending = false;
            pendingFinish = false;
            lastErrorTime = 0L;
            if (mediaPlayer != null) {
                mediaPlayer.stopDownload();
            }
            DownloadManager.getInstance().setPlayingPath("");
        }
        // These flags are reset on both paths.
        isPendingResume = false;
        notificationBuilt = false;
        isPlaying = false;
        fullscreenMode = false;
        bookmarkLoaded = false;
        ignoreNextTap = false;
        isFromViewIntent = false;
        isLongPressing = false;
        super.onDestroy();
    }

    /**
     * 返回键处理
     */
    @Override
    public void onBackPressed() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onBackPressed");
        // 优先关闭面板
        if (subtitlePanelVisible) {
            // One panel is closed per press: subtitle, then audio, then speed, then the timer
            // panel; each call gets the panel width and 300.
            float w = subtitlePanel.getWidth();
            ViewCompat.animate(subtitlePanel).translationX(w).setDuration(300);
            subtitlePanelVisible = false;
            return;
        }
        if (audioPanelVisible) {
            float w = audioPanel.getWidth();
            ViewCompat.animate(audioPanel).translationX(w).setDuration(300);
            audioPanelVisible = false;
            return;
        }
        if (speedPanelShown) {
            float w = speedPanel.getWidth();
            ViewCompat.animate(speedPanel).translationX(w).setDuration(300);
            speedPanelShown = false;
            return;
        }
        if (timerPanelVisible) {
            float w = timerPanel.getWidth();
            ViewCompat.animate(timerPanel).translationX(w).setDuration(300);
            timerPanelVisible = false;
            return;
        }
        // History is saved before either exit path.
        generatePlayInfo();
        if (playInfoList != null && playInfoList.size() > 0 && HistoryManager.getInstance() != null) {
            HistoryManager.getInstance().save(playInfoList);
        }
        if (backAfterBackground) {
            // Background mode only marks the PIP exit and defers to the framework, keeping
            // playback alive.
            exitingFromPip = true;
            super.onBackPressed();
        } else {
            if (configDownloader != null && activeInstanceId == 3) {
                configDownloader.cancel();
                activeInstanceId = 0;
            }
            if (mediaPlayer != null) {
                mediaPlayer.stopDownload();
            }
            uiHandler.removeCallbacks(hideControlsRunnable);
            uiHandler.removeCallbacks(hideToastRunnable);
            lockButton.setSelected(false);
            if (hideTimer != null) {
                hideTimer.cancel();
                hideTimer = null;
            }
            if (progressTask != null) {
                progressTask.cancel();
                progressTask = null;
            }
            // Unlocking restores the controls before the screen is left.
            if (isLocked) {
                isLocked = false;
                lockButton.setSelected(false);
                setControlsVisible(controlsVisible);
            }

            if (mediaPlayer != null) {
                // A paused player goes through saveWatchProgress and a playing one through
                // commitProgress, both with codeFive and the current time.
                if (isPaused) {
                    saveWatchProgress(TrackingKeys.codeFive, mediaPlayer.getTime());
                } else {
                    commitProgress(TrackingKeys.codeFive, mediaPlayer.getTime());
                }
            }
            PrefsHolder.getInstance().setS4(TrackingKeys.xthtan);

            // Index, saved position and AB points are kept only when rememberHistory is set.
            if (!rememberHistory) {
                currentIndex = -1;
                savedPosition = 0;
                repeatStart = 0;
                repeatEnd = 0;
            }
            isPlaying = false;
            playInfo = null;
            bookmarkLoaded = false;
            playSpeed = 1.0F;
            super.onBackPressed();
        }
        // Cleared after either path.
        fromSwitch = false;
        exitRequested = false;
        isLongPressing = false;
    }

    /**
     * 释放播放器
     */
    private void releasePlayer() {
        // Unlike a back press, this always clears the current path, item and index, and sets
        // isPendingResume so the next onStop does not start the background service.
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onRelease");
        generatePlayInfo();
        if (playInfoList != null && playInfoList.size() > 0 && HistoryManager.getInstance() != null) {
            HistoryManager.getInstance().save(playInfoList);
        }
        sendActionBroadcast("com.iqiyi.amoeba.player.destroy");
        isPendingResume = true;
        currentPath = "";
        currentItem = null;
        currentIndex = -1;
        playInfo = null;
        uiHandler.removeCallbacks(hideControlsRunnable);
        uiHandler.removeCallbacks(hideToastRunnable);
        lockButton.setSelected(false);
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (isLocked) {
            isLocked = false;
            fromSwitch = false;
            lockButton.setSelected(false);
            setControlsVisible(controlsVisible);
        }
        // In background mode the full teardown happens here, because onDestroy on that path only
        // unregisters receivers.
        if (backAfterBackground) {
            stopBgService();
            unloadLocalPlayer();
            savedPosition = 0;
            fromType = -1;
            fromSwitch = false;
            unregisterReceivers();
            if (serviceConnection != null) {
                unbindService(serviceConnection);
            }
        }
        // finish() is skipped when a PIP exit is already under way.
        if (!exitingFromPip) {
            finish();
        }
    }

    /**
     * 注销广播接收器
     */
    private void unregisterReceivers() {
        // Each receiver is unregistered only if its flag is set, then its reference and flag are
        // cleared, so a repeated call does nothing; one exception skips the remaining steps
        // silently.
        try {
            if (closePipReceiver != null && closePipRegistered) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(closePipReceiver);
                closePipReceiver = null;
                closePipRegistered = false;
            }
            // The battery receiver is removed through the static activityContext, which must be
            // non-null.
            if (batteryReceiver != null && activityContext != null && isBatteryReceiverRegistered) {
                activityContext.unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
                isBatteryReceiverRegistered = false;
            }
            if (switchVideoReceiver != null && isSwitchReceiverRegistered) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(switchVideoReceiver);
                switchVideoReceiver = null;
                isSwitchReceiverRegistered = false;
            }
            if (menuPopup != null) {
                menuPopup.unregisterReceiver();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 显示快进提示
     */
    private void showFastForwardSpeed() {
        SharedPreferences sf =
                getSharedPreferences("player", MODE_PRIVATE);
        // Read at every long press, so a changed preference applies to the next one.
        fastForwardSpeed = sf.getFloat("speeds", 2.0F);
        if (mediaPlayer != null) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "long press, set speed: " + fastForwardSpeed + getDebugState());
            mediaPlayer.setSpeed(fastForwardSpeed);
        }
        // The overlay is set up only when it is not already visible; DecimalFormat keeps one
        // decimal, e.g. 2.0 shows as "2X", 1.5 as "1.5X" and 1.75 as "1.8X".
        if (speedOverlay != null && speedOverlay.getVisibility() != View.VISIBLE) {
            // Places the overlay's bottom edge at half the surface height.
            speedOverlay.setBottom((int) (surfaceView.getHeight() * 0.5));
            DecimalFormat speedFormat = new DecimalFormat("#########.#");
            String speedStr =
                    speedFormat.format(Float
                            .parseFloat(String.valueOf(fastForwardSpeed)));
            TextView speedValue =
                    findViewById(R.id.app_fast_dorward_speed);
            speedValue.setText(speedStr + "X");
            speedOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 结束手势
     */
    private void endGesture() {
        // While locked or without a player, nothing is committed, not even the speed restore after
        // a long press.
        if (mediaPlayer == null || isLocked)
            return;
        // 更新播放进度
        if (seekTarget >= 0
                && seekTarget != mediaPlayer.getTime()
                && hintShown
                && gestureActive) {
            // Stats take seconds: a player time of 65 000 ms and a target of 90 000 ms report a
            // drag from 65 to 90.
            statsReporter.setDragFrom(mediaPlayer.getTime() / 1000);
            statsReporter.setDragTo((int) (seekTarget / 1000));
            statsReporter.reportUserAction(TrackingKeys.seekGesture, mediaPlayer != null ? mediaPlayer.getTime() : 0);
            mediaPlayer.seekTo((int) -seekTarget, true);
            // The foreground interval counted by onStop restarts from this seek.
            lastDuration = System.currentTimeMillis();
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "endGesture, SeekTo: " + (-seekTarget) + getDebugState());
        }
        if (gestureActive) {
            // Every active gesture checks AB repeat, passing the target and hintShown.
            enforceAbRepeat((int) seekTarget, hintShown);
        }
        final float brightnessValue =
                getWindow().getAttributes().screenBrightness;
        SharedPreferences sf =
                getSharedPreferences("player", MODE_PRIVATE);
        // Brightness is reported only if it differs from the stored value (default 0), but the
        // current value is always stored afterwards.
        if (brightnessValue != sf.getFloat("brightnessValue", 0)) {
            statsReporter.reportUserAction(TrackingKeys.brightnessGesture, mediaPlayer != null ? mediaPlayer.getTime() : 0);
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "endGesture, set brightness: " + brightnessValue + getDebugState());
        }
        sf.edit().putFloat("brightnessValue", brightnessValue).apply();
        // A level above the drag start reports volume up and one below reports volume down; an
        // equal level reports nothing.
        if (dragStartPosition < getVolumeLevel()) {
            statsReporter.reportUserAction(TrackingKeys.volumeUpGesture, mediaPlayer != null ? mediaPlayer.getTime() : 0);
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "endGesture, volume up, mLastVolume: "
                    + dragStartPosition + ", getVolume: " + getVolumeLevel() + getDebugState());
        } else if (dragStartPosition > getVolumeLevel()) {
            statsReporter.reportUserAction(TrackingKeys.volumeDownGesture, mediaPlayer != null ? mediaPlayer.getTime() : 0);
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "endGesture, volume down, mLastVolume: "
                    + dragStartPosition + ", getVolume: " + getVolumeLevel() + getDebugState());
        }
        if (isLongPressing) {
            if (mediaPlayer != null) {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "long press end, set speed: " + playbackSpeed + getDebugState());
                // Restores playbackSpeed; isLongPressing stays set if there is no player.
                mediaPlayer.setSpeed(playbackSpeed);
                isLongPressing = false;
            }
            if (speedOverlay != null && speedOverlay.getVisibility() == View.VISIBLE) {
                speedOverlay.setVisibility(View.GONE);
            }
        }

        // 检查播放进度是否接近结束
        if (timerMode == 1 && mediaPlayer != null) {
            // With timerMode 1 and state 8, being within 3000 ms of the end triggers the timer
            // message; e.g. duration 600 000 and time 597 500 leave 2 500.
            int currentTime = mediaPlayer.getTime();
            int totalTime = mediaPlayer.getDuration();
            if (totalTime - currentTime <= 3000 && totalTime > 0
                    && playState == 8) {
                sendTimerMessage();
                delayHandler.removeCallbacks(timerTask);
            }
        }
        // Resets the gesture state and hides both progress bars, so the next gesture starts clean.
        gestureActive = false;
        gestureStartPos = -1;
        brightness = -1.0F;
        brightnessProgress.setVisibility(View.GONE);
        volumeProgress.setVisibility(View.GONE);
    }
    private boolean isDraggingProgress;
    boolean dragging = true;

    /**
     * Creates the shared player once, loading the library through loadPuma if the full one is not
     * yet loaded, and registers the surface callback only on that first creation so it is never
     * added twice. If playback is coming back from the background it restarts the current path
     * straight away.
     */
    private void initSurfaceView() {
        if (mediaPlayer == null) {
            mediaPlayer = new PlaybackEngine(surfaceView, this);
            if (!PlaybackEngine.loadFullPuma) {
                PlaybackEngine.loadPuma();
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
        // The gesture views are cleared only while the overlay is showing.
        if (this.controlOverlay.getVisibility() == View.VISIBLE) {
            this.elapsedText.setVisibility(View.GONE);
            this.seekDurationText.setVisibility(View.GONE);
            this.fastSeekLayout.setVisibility(View.GONE);
            this.fastSeekIcon.setVisibility(View.GONE);
            this.volumeText.setVisibility(View.GONE);
            this.brightnessText.setVisibility(View.GONE);
            this.controlOverlay.setVisibility(View.GONE);
            this.brightnessProgress.setVisibility(View.GONE);
            this.volumeProgress.setVisibility(View.GONE);
        }
        if (this.toastLayout.getVisibility() == View.VISIBLE) {
            this.toastLayout.setVisibility(View.GONE);
        }
    }

    private void showVolume(final int vol) {
        if (this.volumeProgress.getVisibility() == View.GONE) {
            this.volumeProgress.setVisibility(View.VISIBLE);
        }
        // Integer percentage of the maximum, e.g. level 7 of 15 gives 700 / 15 = 46; the text
        // shows this value unclamped, while the bar is held to 0..100.
        final int i = vol * 100 / this.maxVolume;
        this.volumeText.setText(i + "%");
        int volume = i;
        if (i >= 100) {
            volume = 100;
        } else if (i <= 0) {
            volume = 0;
        }
        this.volumeProgress.setProgress(volume);
    }

    /**
     * When locked only the lock button and controller mode 0 follow the flag; otherwise the
     * landscape or portrait control group does. The right panel and top badge follow the flag in
     * every case.
     */
    private void setControlsVisible(final boolean visible) {
        if (this.isLocked) {
            this.lockButton.setVisibility( visible ? View.VISIBLE : View.GONE);
            this.setLeftBadgeVisibility(0, visible, visible);
        } else if (this.isLandscape) {
            this.bottomBarFull.setVisibility( visible ? View.VISIBLE : View.GONE);
        } else {
            this.bottomBar.setVisibility( visible ? View.VISIBLE : View.GONE);
        }
        this.setRightPanelVisibility(visible);
        this.setTopBadgeVisibility(visible);
    }

    private void adjustVolume(final float fraction) {
        if (this.gestureStartPos == -1) {
            this.gestureStartPos = this.getVolumeLevel();
            if (this.gestureStartPos < 0) {
                this.gestureStartPos = 0;
            }
        }
        // The gesture fraction scales the full range and adds to the start level, e.g. max 15,
        // start 5 and fraction 0.3 give (int) 4.5 = 4, plus 5, so 9, which is then held to 0..max.
        int volume = (int) (fraction * this.maxVolume) + this.gestureStartPos;
        if (volume > this.maxVolume) {
            volume = this.maxVolume;
        } else if (volume < 0) {
            volume = 0;
        }
        // Flags 0 sets the volume without showing the system volume UI.
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        this.showVolume(volume);
    }

    private void adjustBrightness(final float delta) {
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
        attributes.screenBrightness = this.brightness + delta;
        if (attributes.screenBrightness > 1.0f) {
            attributes.screenBrightness = 1.0f;
        } else if (attributes.screenBrightness < 0.01f) {
            attributes.screenBrightness = 0.01f;
        }
        this.showBrightness(attributes.screenBrightness);
        this.getWindow().setAttributes(attributes);
    }

    private void showBrightness(final float level) {
        if (this.brightnessProgress.getVisibility() == View.GONE) {
            this.brightnessProgress.setVisibility(View.VISIBLE);
        }
        // Math.ceil returns a double, so the text reads like "46.0%" for 0.455, while the bar gets
        // the truncated 45.
        this.brightnessText.setText(Math.ceil(level * 100.0f) + "%");
        int percent = (int) (level * 100.0f);
        if (percent >= 100) {
            percent = 100;
        } else if (percent <= 0) {
            percent = 0;
        }
        this.brightnessProgress.setProgress(percent);
    }

    /**
     * fraction is a slide fraction, stepSeconds a step in seconds used only when fraction is 0,
     * checkAbPip runs the picture-in-picture A-B check, showOverlay keeps the overlay shown,
     * accurate is passed to seekTo and checkAbToast runs the A-B check with a toast.
     */
    private void slideProgress(final float fraction, final int stepSeconds, final boolean checkAbPip, final boolean showOverlay, final boolean accurate, final boolean checkAbToast) {
        if (mediaPlayer == null || this.isLocked) {
            return;
        }
        int nCurrentTime = mediaPlayer.getTime();
        long lTotalTime = mediaPlayer.getDuration();
        // A full slide covers at most 400 s, or half the duration for shorter media
        long span = Math.min(400000L, lTotalTime / 2L);
        if (fraction != 0.0f) {
            if (lTotalTime == 0L) {
                span = 100000L;
            }
            // Example: duration 600000 ms, position 100000, fraction 0.25; the span is min(400000,
            // 300000) = 300000, so the target is 100000 + 75000 = 175000.
            this.seekTarget = nCurrentTime + (long) (span * fraction);
        } else {
            // Step mode: stepSeconds = -10 moves the target 10000 ms back from the current
            // position.
            this.seekTarget = nCurrentTime + (long) (stepSeconds * 1000);
        }
        // The target is held between 0 and the duration before it is shown or sought to.
        if (this.seekTarget > lTotalTime) {
            this.seekTarget = lTotalTime;
        } else if (this.seekTarget <= 0L) {
            this.seekTarget = 0L;
        }
        this.seekDurationText.setText(PlayerUtils.formatTime((int) lTotalTime));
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
            if (!accurate) {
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
            if (showOverlay) {
                this.controlOverlay.setVisibility(View.VISIBLE);
            } else {
                this.controlOverlay.setVisibility(View.GONE);
            }
            if (checkAbToast && this.isOutsideAbRange((int)this.seekTarget)) {
                Toast.makeText(this.getApplicationContext(), this.getString(R.string.double_than_ab), Toast.LENGTH_SHORT).show();
            }
        }
        if (checkAbPip) {
            this.isOutsideAbRangePip((int)this.seekTarget);
        }
    }

    /**
     * Does nothing unless enabled is true; when the range is active and position falls outside it,
     * seeks to the lower bound and shows the ab_info toast, e.g. points 30000 and 10000 give
     * [10000, 30000], so position = 35000 jumps to 10000.
     */
    private void enforceAbRepeat(final int position, final boolean enabled) {
        if (!enabled) {
            return;
        }
        if (PlayerActivity.repeatStart != PlayerActivity.repeatEnd && PlayerActivity.repeatStart != 0 && PlayerActivity.repeatEnd != 0 && !this.abRepeatDisabled) {
            final int min = Math.min(PlayerActivity.repeatStart, PlayerActivity.repeatEnd);
            final int max = Math.max(PlayerActivity.repeatStart, PlayerActivity.repeatEnd);
            if (position > max || position < min) {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ABrepeatOpr, out of range, starttime: " + min + ", endtime: " + max + ", nCurrentTime: " + position);
                this.seekToPosition(min);
                PlayerUtils.showToast(this.getString(R.string.ab_info));
            }
        }
    }

    /**
     * Applies the same range rule as enforceAbRepeat, but sets the abHintText confirmation instead
     * of a toast and returns true only when it jumped to the lower bound.
     */
    private boolean isOutsideAbRange(int position) {
        boolean flag = true;
        boolean resultFlag = false;
        if (repeatStart == repeatEnd
                || repeatStart == 0
                || repeatEnd == 0
                | abRepeatDisabled)
            flag = false;
        if (flag) {
            int min = Math.min(repeatStart, repeatEnd);
            int max = Math.max(repeatStart, repeatEnd);

            if (position > max || position < min) {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ABrepeat, [" + min + "-" + max + "], nCurrentTime: " + position);
                seekToPosition(min);
                abHintText.setText(getString(R.string.ab_confirm));
                resultFlag = true;
            }
        }
        return resultFlag;
    }

    /**
     * Used by slideProgress when checkAbPip is set, which ignores the result; on a jump it updates
     * abHintText and also shows the ab_info toast.
     */
    private boolean isOutsideAbRangePip(final int position) {
        if (PlayerActivity.repeatStart != PlayerActivity.repeatEnd && PlayerActivity.repeatStart != 0 && PlayerActivity.repeatEnd != 0 && !this.abRepeatDisabled) {
            final int min = Math.min(PlayerActivity.repeatStart, PlayerActivity.repeatEnd);
            final int max = Math.max(PlayerActivity.repeatStart, PlayerActivity.repeatEnd);
            if (Math.abs(position - max) > 10) {
                AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ABrepeatPIP, [" + min + "-" + max + "], nCurrentTime: " + position);
                this.seekToPosition(min);
                this.abHintText.setText(this.getString(R.string.ab_confirm));
                PlayerUtils.showToast(this.getString(R.string.ab_info));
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
        this.fastSeekIcon.setImageResource(R.drawable.fast_forward);
        if (this.controlOverlay.getVisibility() == View.GONE) {
            this.controlOverlay.setVisibility(View.VISIBLE);
        }
        if (this.fastSeekLayout.getVisibility() == View.GONE) {
            this.fastSeekLayout.setVisibility(View.VISIBLE);
            this.fastSeekIcon.setVisibility(View.VISIBLE);
            this.findViewById(R.id.ll_fast_forward_rewind).setVisibility(View.VISIBLE);
            this.elapsedText.setVisibility(View.VISIBLE);
            this.seekDurationText.setVisibility(View.VISIBLE);
        }
        ((TextView) this.findViewById(R.id.app_currentTime_left_fast)).setText(time);
    }

    /**
     * Mirrors showFastForward with the rewind icon.
     */
    private void showFastRewind(String time) {
        this.fastSeekIcon.setImageResource(R.drawable.fast_rewind);
        if (this.controlOverlay.getVisibility() == View.GONE) {
            this.controlOverlay.setVisibility(View.VISIBLE);
        }
        if (this.fastSeekLayout.getVisibility() == View.GONE) {
            this.fastSeekLayout.setVisibility(View.VISIBLE);
            this.fastSeekIcon.setVisibility(View.VISIBLE);
            this.findViewById(R.id.ll_fast_forward_rewind).setVisibility(View.VISIBLE);
            this.elapsedText.setVisibility(View.VISIBLE);
            this.seekDurationText.setVisibility(View.VISIBLE);
        }
        ((TextView) this.findViewById(R.id.app_currentTime_left_fast)).setText(time);
    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
        // While the background toggle is visible, surface changes do not touch the layout or
        // playback.
        if (this.backgroundToggle.getVisibility() == View.VISIBLE) {
            return;
        }
        // The note-visible and one-shot ignore checks apply only when not coming from a switch.
        if (!PlayerActivity.fromSwitch) {
            if (PlayerActivity.this.noteManager != null && this.noteManager.isDialogShowing() ) {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setNavigationBarColor(Color.parseColor("#000000"));
        }
        // The rectangle starts at the origin and spans the surface's current size.
        final int[] array = { 0, 0 };
        final int left = array[0];
        final int top = array[1];
        final Rect videoRect = new Rect(left, top, left + surfaceView.getWidth(), top + surfaceView.getHeight());
        // When the player has to be created here, isSeeking copies fromSwitch so a switch still
        // goes through the restart branch below.
        if (mediaPlayer == null) {
            mediaPlayer = new PlaybackEngine(surfaceView, this);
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
                        if (PlayLauncher.isNetworkUrl(currentPath)) {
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
                            this.updatePlayPauseIcon(this.isPaused);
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
                        this.musicGif.setVisibility(View.GONE);
                        this.musicInfoLayout.setVisibility(View.GONE);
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
        if (BulletCommentHelper.isAvailable(this.getApplicationContext()) && !this.isLandscape) {
            this.findViewById(R.id.tv_play_speed_bull).setVisibility(View.VISIBLE);
            BulletCommentHelper.show(PlayerActivity.activityContext);
        } else {
            this.findViewById(R.id.tv_play_speed_bull).setVisibility(View.GONE);
            BulletCommentHelper.hide(PlayerActivity.activityContext);
        }
        if (!this.isLandscape) {
            setFullscreen(true);
        }
        updateLogo();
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
                this.lockButton.setSelected(true);
                updateBottomBar();
                return;
            }
            this.bottomBar.setVisibility(View.GONE);
            this.bottomBarFull.setVisibility(View.VISIBLE);
            this.gestureGuide.setVisibility(View.GONE);
            this.findViewById(R.id.battery_time_layout).setVisibility(View.VISIBLE);
            this.topControlBar.setVisibility(View.GONE);
            this.topControlBar.setVisibility(View.VISIBLE);
            this.lockButton.setVisibility(View.VISIBLE);
            this.setLeftBadgeVisibility(1, true, true);
            this.setTopBadgeVisibility(true);
            if (!this.isVideo) {
                musicInfoLayout.setVisibility(View.GONE);
                // The audio cover appears only while canRetry is true.
                if (this.canRetry) {
                    this.audioCover.setVisibility(View.VISIBLE);
                }
                this.playModeText.setVisibility(View.GONE);
                this.playModeTextFull.setVisibility(View.VISIBLE);
                this.playModeTextFull.setTextColor(colorOf(R.color.seek_background));
                this.subtitleIcon.setVisibility(View.GONE);
                this.audioIcon.setVisibility(View.GONE);
                this.castIcon.setVisibility(View.GONE);
                this.backgroundButton.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.ivPipEntry.setVisibility(View.GONE);
                } else {
                    this.ivPipEntry.setVisibility(View.GONE);
                }
            } else {
                this.audioCover.setVisibility(View.GONE);
                this.playModeText.setVisibility(View.VISIBLE);
                this.playModeTextFull.setVisibility(View.VISIBLE);
                this.playModeTextFull.setTextColor(colorOf(R.color.colorWhite));
                this.subtitleIcon.setVisibility(View.GONE);
                this.audioIcon.setVisibility(View.GONE);
                this.bottomBarFull.setVisibility(View.VISIBLE);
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
                    this.uiHandler.removeCallbacks(this.switchModeBubbleTask);
                    this.uiHandler.postDelayed(this.switchModeBubbleTask, PlayerActivity.hideDelayMillis * 1L);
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
                this.lockButton.setSelected(true);
                updateControllerVisibility(false, false);
                this.audioCover.setVisibility(View.GONE);
                return;
            }
            this.gestureGuide.setVisibility(View.GONE);
            this.findViewById(R.id.battery_time_layout).setVisibility(View.GONE);
            this.topControlBar.setVisibility(View.GONE);
            this.topControlBar.setVisibility(View.VISIBLE);
            this.bottomBar.setVisibility(View.VISIBLE);
            this.bottomBarFull.setVisibility(View.INVISIBLE);
            this.lockButton.setVisibility(View.VISIBLE);
            this.setLeftBadgeVisibility(1, true, true);
            this.setTopBadgeVisibility(true);
            this.audioCover.setVisibility(View.GONE);
            if (!this.isVideo) {
                // The audio panel icon and bottom bar are shown only when retry is allowed and not
                // in picture-in-picture.
                if (this.canRetry && !this.checkPipMode()) {
                    this.musicGif.setVisibility(View.VISIBLE);
                    musicInfoLayout.setVisibility(View.VISIBLE);
                }

                // While the error panel is showing, the controls stay hidden.
                if (this.errorPanel.getVisibility() == View.VISIBLE) {
                    this.setMusicInfoVisible(false);
                }
                // The subtitle and audio icons are hidden only once a path is set; with an empty
                // path they keep whatever state they had.
                if (!PlayerActivity.currentPath.isEmpty()) {
                    this.subtitleIcon.setVisibility(View.GONE);
                    this.audioIcon.setVisibility(View.GONE);
                }
                this.castIcon.setVisibility(View.GONE);
                this.backgroundButton.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.ivPipEntry.setVisibility(View.GONE);
                } else {
                    this.ivPipEntry.setVisibility(View.GONE);
                }
            } else {
                // INVISIBLE keeps the space these views take in the portrait video layout.
                this.musicGif.setVisibility(View.INVISIBLE);
                this.musicInfoLayout.setVisibility(View.INVISIBLE);
                this.subtitleIcon.setVisibility(View.GONE);
                this.audioIcon.setVisibility(View.GONE);
                if (this.isQsvMode()) {
                    this.castIcon.setVisibility(View.GONE);
                } else {
                    this.castIcon.setVisibility(View.VISIBLE);
                }
                this.gestureGuide.setVisibility(View.GONE);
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
        this.updateControllerVisibility(false, false);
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
        if (PlayLauncher.isNetworkUrl(PlayerActivity.currentPath)) {
            if (PlayerActivity.currentItem != null) {
                path = PlayerActivity.currentItem.getPath();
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
                    path = PlayerActivity.currentItem.getPath();
                }
            }
        }
        // With no item and a null path the result is false.
        if (path != null) {
            return path.toLowerCase().endsWith(".qsv");
        }
        return false;
    }
    private static boolean useAltLogo;
    private static boolean isBackgroundPlaying;
    private static boolean pausedAfterCast;
    private static boolean playInBackground;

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
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "--surfaceDestroyed--" + getDebugState());
        if (mediaPlayer != null) {
            int position = mediaPlayer.getTime();
            if (position > 0) {
                savedPosition = position;
            }
            if (mediaPlayer.getPlayInfo() != null) {
                playState = mediaPlayer.getPlayInfo().playState;
            }
            if (!playInBackground) {
                if (canRetry) {
                    stopLocalPlayer();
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
                        updatePlayPauseIcon(isPaused);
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
        gestureGuide.setVisibility(View.GONE);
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
        topControlBar.getLocationOnScreen(lTL);
        final int x = lTL[0], y = lTL[1];
        final int right = x + topControlBar.getWidth();
        final int bottom = y + topControlBar.getHeight();
        if (viewX >= x && viewX <= right) {
            if (viewY >= y && viewY <= bottom)
                return true;
        }
        if (isLandscape) {
            bottomBarFull.getLocationOnScreen(lTL);
            final int xLocal = lTL[0];
            final int yLocal = lTL[1];
            final int rightLocal = xLocal + bottomBarFull.getWidth();
            final int bottomLocal = yLocal + bottomBarFull.getHeight();
            if (viewX >= xLocal && viewX <= rightLocal) {
                if (viewY < yLocal || viewY > bottomLocal)
                    return false;
            } else
                return false;
        } else {
            bottomBar.getLocationOnScreen(lTL);
            final int xLeft = lTL[0];
            final int yTop = lTL[1];
            final int rightLeft = xLeft + bottomBar.getWidth();
            final int bottomLeft = yTop + bottomBar.getHeight();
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

                topControlBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                bottomBarFull.setVisibility(View.INVISIBLE);
            } else {
                if (!isLocked)
                    isLandscape = true;
                setFullscreen(false);
                topControlBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
                bottomBarFull.setVisibility(View.VISIBLE);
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
                topControlBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                bottomBarFull.setVisibility(View.INVISIBLE);
                reportFullscreenChange(false);

                if (BulletCommentHelper.isAvailable(getApplicationContext())) {
                    findViewById(R.id.tv_play_speed_bull).setVisibility(View.VISIBLE);
                    BulletCommentHelper.show(activityContext);
                } else
                    findViewById(R.id.tv_play_speed_bull).setVisibility(View.GONE);
            } else {
                if (!isLocked)
                    isLandscape = true;
                setFullscreen(false);
                topControlBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
                bottomBarFull.setVisibility(View.VISIBLE);
                setRightPanelVisibility(true);
                reportFullscreenChange(true);
                if (BulletCommentHelper.isAvailable(getApplicationContext()))
                    BulletCommentHelper.hide(activityContext);
            }
            if (gestureGuide.getVisibility() == View.VISIBLE && bottomLockShown) {
                bottomLockShown = false;
                gestureGuide.setVisibility(View.GONE);
                isPaused = false;
                togglePlayback();
            }
            PlayerToastUtils.cancelToast(this);
            uiHandler.removeCallbacks(hideControlsRunnable);
            uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
            super.onConfigurationChanged(newConfig);
        }
        clockText.setText(TimeFormatter.formatTimeNow(activityContext));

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
        final boolean atLeastKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        // 42: subtitle file picked, 43: audio track file picked
        if (requestCode == 42 || requestCode == 43) {
            if (resultCode == RESULT_OK && data != null) {

                Uri uri = data.getData();
                String playedPath = "";
                if (uri != null) {
                    if (atLeastKitKat && DocumentsContract.isDocumentUri(getApplicationContext(), uri)) {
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
        } else if (requestCode == REQUEST_CODE_CAST) {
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
        } else if (requestCode == REQUEST_CODE_SHARE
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
    private static boolean stateFlag;
    NoteEditDialogFragment noteDialog;
    private Timer timer;
    private LinearLayout topBar;
    private ListView playListView;
    private TextView tipText;
    private boolean gestureFlag;
    private ImageView sideIcon;
    public TextView titleText;
    private TextView bottomText = null;

    /**
     * Toggles single-item repeat. Turning it on also resets the A-B icon and buttons, so both
     * repeat modes are never shown as active at once.
     */
    public void startPlayRepeat(View view) {
        if (abRepeatDisabled) {
            abRepeatDisabled = false;
            repeatButton.setImageResource(R.drawable.repeat_play_close);
            PlayerUtils.showToast(getString(R.string.single_repeat_close));
            return;
        }
        abRepeatDisabled = true;
        repeatButton.setImageResource(R.drawable.repeat_play);
        abPlayButton.setImageResource(R.drawable.abplay);
        resetAbButtons();
        PlayerUtils.showToast(getString(R.string.single_repeat));
    }

    public void startABRepeat(View view) {
        // Acts only when the panel is hidden. A tap while it is showing does nothing.
        if (abPanelLayout.getVisibility() == View.INVISIBLE || abPanelLayout.getVisibility() == View.GONE) {
            int abStart = repeatStart;
            // An unset point shows its letter on the hint colour. A set point shows its formatted
            // time on blue.
            if (abStart == 0) {
                abButtonA.setText("A");
                abButtonA.setBackgroundColor(colorOf(R.color.text_hint));
            } else {
                abButtonA.setText(PlayerUtils.formatTime(abStart));
                abButtonA.setBackgroundColor(colorOf(R.color.color_blue));
            }
            int abEnd = repeatEnd;
            if (abEnd == 0) {
                abButtonB.setText("B");
                abButtonB.setBackgroundColor(colorOf(R.color.text_hint));
            } else {
                abButtonB.setText(PlayerUtils.formatTime(abEnd));
                abButtonB.setBackgroundColor(colorOf(R.color.color_blue));
            }
            // Shows the confirm hint only when B is set and differs from A. For example, A=0 and
            // B=30000 asks to confirm, while A=B=0 asks for input.
            if (repeatStart != repeatEnd && repeatEnd > 0) {
                abHintText.setText(getString(R.string.ab_confirm));
            } else {
                abHintText.setText(getString(R.string.ab_input));
            }
            abPanelLayout.setVisibility(View.VISIBLE);
            abHintText.setTextColor(colorOf(R.color.color_blue));
            // Lays out the panel after it becomes visible, so the layout uses the final state.
            layoutAbPanel();
        }
    }

    public void showPlayerMenu(View view) {
        // Blocks the menu with a toast until privacy consent has been given.
        if (!com.iqiyi.amoeba.common.prefs.AppPreferences.getInstance().isPrivacyAgreed()) {
            ToastUtil.showToast(appContext, "请进入全部功能模式后再次点击！");
            return;
        }
        int abStart = repeatStart;
        int abEnd = repeatEnd;
        boolean hasAbRange = (abStart == abEnd || abStart == 0 || abEnd == 0) ? false : true;
        boolean completed = false;
        if (currentItem != null) {
            // The completed flag is looked up by path in the file database. It stays false when
            // there is no current item or no record for it.
            DownloadTask file = FileDbManager.getInstance().getFile(currentItem.getPath());
            if (file != null) {
                completed = file.isCompleted();
            }
        }
        boolean isDolby = mediaPlayer != null ? mediaPlayer.isDolby(currentPath) : false;
        // The popup receives a snapshot of the current flags. Later changes to the static fields
        // do not reach a popup that is already open.
        PlayerMenuPopup playerMenuPopup = new PlayerMenuPopup(activityContext, currentItem, hasAbRange, backAfterBackground, completed, isVideo, isDolby, dolbyActive, savedSubwooferOn, fromType);
        menuPopup = playerMenuPopup;
        playerMenuPopup.setPlaybackOptions(0, null, isLandscape, playerController);
        // The popup background is fully transparent.
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        PlayerMenuPopup playerMenuPopup2 = menuPopup;
        playerMenuPopup2.setBackgroundDrawable(colorDrawable);
        playerMenuPopup2.showAtAnchor(view);
        StatsReporter statsReporter = this.statsReporter;
        String actionKey = TrackingKeys.menu;
        PlaybackEngine playbackEngine = mediaPlayer;
        statsReporter.reportUserAction(actionKey, playbackEngine != null ? playbackEngine.getTime() : 0);
        QosReporter.getInstance().postItemShow(TrackingKeys.bfq, "", TrackingKeys.bfcd);
        // Hides the player controls so they do not sit under the open menu.
        updateControllerVisibility(false, false);
    }

    /**
     * When notifications are enabled, turns background playback on and stops polling. Otherwise it
     * turns background playback off and queues another check after notificationCheckDelayMs.
     */
    private void checkNotificationSetting() {
        com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "check notification value");
        if (DeviceTypeDetector.isNotificationEnabled(activityContext.getApplicationContext())) {
            // Cancels the pending check before returning, so polling stops once the permission is
            // seen.
            uiHandler.removeCallbacks(checkNotifyTask);
            backAfterBackground = true;
            backgroundButton.setImageResource(R.drawable.play_background_in);
            PlayerViewUtils.applyBackground(backgroundToggle, true);
            PlayerUtils.showToast(getString(R.string.notification_open));
            return;
        }
        backAfterBackground = false;
        backgroundButton.setImageResource(R.drawable.play_background);
        PlayerViewUtils.applyBackground(backgroundToggle, false);
        // Removes any queued check before posting, so at most one check is ever pending.
        uiHandler.removeCallbacks(checkNotifyTask);
        // check again after a delay until notifications are enabled
        uiHandler.postDelayed(checkNotifyTask, notificationCheckDelayMs);
    }

    public void startPlayBackground(View view) {
        StatsReporter statsReporter = this.statsReporter;
        String actionKey = TrackingKeys.menuBackground;
        PlaybackEngine playbackEngine = mediaPlayer;
        // The action is reported before the privacy check, so blocked taps are counted too.
        statsReporter.reportUserAction(actionKey, playbackEngine != null ? playbackEngine.getTime() : 0);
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
            backgroundButton.setImageResource(R.drawable.play_background);
            PlayerViewUtils.applyBackground(backgroundToggle, false);
            stopBgService();
            PlayerUtils.showToast(getString(R.string.background_close));
            com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "background exit" + getDebugState());
        } else if (!DeviceTypeDetector.isNotificationEnabled(getApplicationContext())) {
            AmobaDialog dialog = new AmobaDialog().setTitle("通知栏权限申请").setMessage("检测到您未开启通知栏权限，未开启将无法体验后台播放功能。").setPositiveButton(getString(R.string.background_set), () -> openNotificationSettings()).setNegativeButton(getString(R.string.cancel), () -> cancelNotificationPrompt());
            dialog.setCancelable(true);
            dialog.show(getSupportFragmentManager(), "PlayerNotifyDialog");
        } else {
            uiHandler.removeCallbacks(checkNotifyTask);
            backAfterBackground = true;
            backgroundButton.setImageResource(R.drawable.play_background_in);
            PlayerViewUtils.applyBackground(backgroundToggle, true);
            PlayerUtils.showToast(getString(R.string.notification_open));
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
            uiHandler.postDelayed(checkNotifyTask, notificationCheckDelayMs);
        } catch (Exception e) {
            com.iqiyi.amoeba.common.log.AlogLogger.error("AMB_PLAY_AmoebaPlayer", "open Notification setting fail");
        }
    }

    private void cancelNotificationPrompt() {
        PlayerUtils.showToast(getString(R.string.notification_cancel));
    }

    public void startPicInPicture(View view) {
        if (!com.iqiyi.amoeba.common.prefs.AppPreferences.getInstance().isPrivacyAgreed()) {
            ToastUtil.showToast(appContext, "请进入全部功能模式后再次点击！");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StatsReporter statsReporter = this.statsReporter;
            String actionKey = TrackingKeys.pictureinpicture;
            PlaybackEngine playbackEngine = mediaPlayer;
            statsReporter.reportUserAction(actionKey, playbackEngine != null ? playbackEngine.getTime() : 0);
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
                        addPipAction(R.drawable.ic_fast_rewind_64dp, getString(R.string.fast_rewind), 4, 4);
                        // Chooses the play/pause icon from the paused state at the moment of
                        // entry.
                        if (isPaused) {
                            addPipAction(R.drawable.ic_play_pause_64dp, getString(R.string.play), 1, 1);
                        } else {
                            addPipAction(R.drawable.ic_play_arrow_64dp, getString(R.string.play), 1, 1);
                        }
                        addPipAction(R.drawable.ic_fast_forward_64dp, getString(R.string.fast_forward), 3, 3);
                    } catch (IllegalStateException unused) {
                        PlayerUtils.showToast(getString(R.string.pip_notsupport));
                    }
                }
                // Runs even without an engine. It closes an open A-B panel and resets its hint so
                // the panel is not left open in the small window.
                if (abPanelLayout.getVisibility() == View.VISIBLE) {
                    abPanelLayout.setVisibility(View.INVISIBLE);
                    abHintText.setText(getString(R.string.ab_input));
                }
            } else {
                startActivity(new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS", Uri.parse("package:" + getApplicationContext().getPackageName())));
                PlayerUtils.showToast(getString(R.string.turnon_pip));
            }
        } else {
            Toast.makeText(this, "Only support Android O ~", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, configuration);
        // Below API 26 only the base class handles the change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onPictureInPictureModeChanged: " + isInPictureInPictureMode);
        // The flag is true when entering the mode. Entering hides the controls, the button and the
        // bottom bar, then registers the remote-action receiver.
        if (isInPictureInPictureMode) {
            this.pipEntered = false;
            updateLogo();
            updateControllerVisibility(false, false);
            this.musicGif.setVisibility(View.GONE);
            this.musicInfoLayout.setVisibility(View.GONE);
            // handles the PIP remote actions: 1/2 play-pause, 3 forward, 4 rewind
            this.mediaControlReceiver = new BroadcastReceiver() {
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
            registerReceiver(this.mediaControlReceiver, new IntentFilter("media_control"));
        } else {
            // The exit path unregisters the receiver if one exists and restores the normal player
            // UI and flags.
            this.pipEntered = true;
            BroadcastReceiver broadcastReceiver = this.mediaControlReceiver;
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
                DownloadManager.getInstance().setPlayingPath("");
                this.mediaControlReceiver = null;
            }
            this.mediaControlReceiver = null;
            isRegistered = true;
            this.lockButton.setVisibility(View.VISIBLE);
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
        // isPlaying is set to the inverse of isPaused as read after togglePlayback returns.
        if (isPaused) {
            isPlaying = false;
        } else {
            isPlaying = true;
        }
    }

    /**
     * Does nothing while the screen is locked. Otherwise it shows the current position with a zero
     * offset and re-arms a 1000 ms hide. Removing the earlier post first stops an older timer from
     * hiding the overlay early.
     */
    private void showOverlay(int stepSeconds) {
        if (isLocked) {
            return;
        }
        slideProgress(0.0f, stepSeconds, false, true, true, true);
        controlOverlay.setVisibility(View.VISIBLE);
        uiHandler.removeCallbacks(hideLockTask);
        uiHandler.postDelayed(hideLockTask, hideDelayMillis);
    }

    /**
     * Has the same behaviour and timing as showOverlay.
     */
    private void showOverlayAgain(int stepSeconds) {
        if (isLocked) {
            return;
        }
        slideProgress(0.0f, stepSeconds, false, true, true, true);
        controlOverlay.setVisibility(View.VISIBLE);
        uiHandler.removeCallbacks(hideLockTask);
        uiHandler.postDelayed(hideLockTask, hideDelayMillis);
    }

    private void fastForwardPip(float fraction) {
        com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "PIP, fastForward");
        slideProgress(fraction, 0, true, false, false, false);
        // Re-adds the action after seeking so the window's action set is refreshed.
        addPipAction(R.drawable.ic_fast_forward_64dp, getString(R.string.fast_forward), 3, 3);
    }

    private void fastRewindPip(float fraction) {
        com.iqiyi.amoeba.common.log.AlogLogger.info("AMB_PLAY_AmoebaPlayer", "PIP, fastRewind");
        slideProgress(fraction, 0, true, false, false, false);
        addPipAction(R.drawable.ic_fast_rewind_64dp, getString(R.string.fast_rewind), 4, 4);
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
            inPipMode = false;
            finishAndRemoveTask();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 101 is handled. A single denial shows a storage-permission toast and
        // skips playback.
        if (requestCode == 101) {
            if (!allGranted(grantResults)) {
                Toast.makeText(getApplicationContext(), getString(R.string.check_permission_storage), Toast.LENGTH_SHORT).show();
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
     * Fails on any PERMISSION_DENIED. An empty result array contains no denial, so it returns
     * true.
     */
    private boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private int colorOf(int colorRes) {
        AppCompatActivity activity = activityContext;
        if (activity != null) {
            return activity.getApplicationContext().getResources().getColor(colorRes);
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
            String path = currentPath;
            // A missing or empty path returns without changing the orientation.
            if (path == null || path.isEmpty()) {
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
            findViewById(R.id.tv_play_top_bull).setVisibility(View.GONE);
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

    /**
     * Resolves the path and item for the requested source, starts playback from position 0, and
     * records switch statistics. The isVideo argument is used only by the fallback branch. The
     * other branches derive the flag from the file name or keep the previous value, and
     * resolveIsVideo makes the final decision.
     */
    public void playVideo(int fromType, int currentIndex, String playpath, boolean isVideo){
        // Clears A-B repeat before the path changes, so bounds from the previous item are not
        // applied to the new one.
        resetAbLoop();

        this.fromType = fromType;
        fileProtocol = "";
        if (this.fromType == 101) {
            this.currentIndex = currentIndex;
            // With index -1 no lookup is made, and the previous path and item stay in place.
            if (this.currentIndex != -1) {
                com.iqiyi.amoeba.common.data.DownloadTask downloadItem = DownloadManager.getInstance().getVisibleTask(this.currentIndex);

                if (downloadItem != null) {
                    this.currentPath = downloadItem.getPath();
                    this.currentItem = downloadItem;
                    this.isVideo = isVideoFile(downloadItem.getName());
                }
            }
        } else if (this.fromType == 103) {
            // The path is used as given, and a DownloadTask is built for it so that later readers
            // of currentItem have a name. For example, "/sdcard/Movies/a.mp4" gives the name
            // "a.mp4".
            this.currentPath = playpath;
            this.isVideo = isVideoFile(this.currentPath);
            com.iqiyi.amoeba.common.data.DownloadTask downloadItem = new com.iqiyi.amoeba.common.data.DownloadTask();
            downloadItem.setPath(this.currentPath);
            downloadItem.setName(this.currentPath.substring(this.currentPath.lastIndexOf("/") + 1));
            this.currentItem = downloadItem;
        } else if (this.fromType == 104 || this.fromType == 105) {
            // Only the path changes here; currentItem and isVideo keep their previous values.
            this.currentPath = playpath;
        } else {
            // Video items are looked up among search results and other items among pending tasks,
            // both by the same index.
            this.isVideo = isVideo;
            this.currentIndex = currentIndex;
            if (this.isVideo) {
                if (this.currentIndex != -1) {
                    com.iqiyi.amoeba.common.data.DownloadTask downloadItem = DownloadManager.getInstance().getSearchResult(
                            this.currentIndex);
                    if (downloadItem != null) {
                        this.currentPath = downloadItem.getPath();
                        this.currentItem = downloadItem;
                    }
                }
            } else {
                if (this.currentIndex != -1) {
                    com.iqiyi.amoeba.common.data.DownloadTask downloadItem = DownloadManager.getInstance().getPendingTask(
                            this.currentIndex);
                    if (downloadItem != null) {
                        this.currentPath = downloadItem.getPath();
                        this.currentItem = downloadItem;
                    }
                }
            }
        }

        // Makes the final video decision from the path, the flag so far and the item; orientation
        // is applied only for video.
        this.isVideo = PlayerUtils.resolveIsVideo(this.currentPath, this.isVideo, this.currentItem);
        if (this.isVideo) {
            applyVideoOrientation();
        }
        // Both flags are set before startVideo, so that call runs with them in effect.
        autoStart = true;
        needCallStop = false;

        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "switchToVideo startVideo");
        startVideo(this.currentPath, 0);

        // Statistics read mediaPlayer.getTime() after startVideo was called. Progress goes through
        // saveWatchProgress when paused and through commitProgress otherwise.
        if (this.mediaPlayer != null) {
            this.statsReporter.reportUserAction(StatsKeys.SWITCH_VIDEO, this.mediaPlayer.getTime());

            if (this.isPaused)
                saveWatchProgress(StatsKeys.SWITCH_VIDEO_PROGRESS, this.mediaPlayer.getTime());
            else {
                commitProgress(StatsKeys.SWITCH_VIDEO_PROGRESS, this.mediaPlayer.getTime());
            }
        }
        // The media type is recomputed from the new path, so the controls match the item that was
        // just started.
        this.currentSource = resolveMediaType(this.currentPath);
        updateControlsForType(this.currentSource);
    }

    /**
     * Swaps the play button icon and its broadcast for the paused state, then reposts notification
     * 8001 if PlayerService is running. When paused, the button sends
     * "com.iqiyi.amoeba.player.pause" with request code 4; otherwise it sends
     * "com.iqiyi.amoeba.player.play" with request code 5.
     */
    private void updateRemotePlayButton(boolean paused) {
        if (this.remoteViews != null) {

            if (paused) {
                this.remoteViews.setImageViewResource(R.id.widget_play, R.drawable.widget_play);
            } else {
                this.remoteViews.setImageViewResource(R.id.widget_play, R.drawable.widget_pause);
            }

            if (paused) {
                Intent intent = new Intent();
                intent.setAction("com.iqiyi.amoeba.player.pause");
                PendingIntent prevPendingIntent = PendingIntent.getBroadcast(this.appContext, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                this.remoteViews.setOnClickPendingIntent(R.id.widget_play, prevPendingIntent);
            }

            if (!paused) {
                Intent intent = new Intent();
                intent.setAction("com.iqiyi.amoeba.player.play");
                PendingIntent prevPendingIntent = PendingIntent.getBroadcast(this.appContext, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                this.remoteViews.setOnClickPendingIntent(R.id.widget_play, prevPendingIntent);
            }


            // Reposting is skipped while the service is stopped, so a notification cancelled by
            // stopBgService is not brought back by a later state change.
            if (notificationManager != null && PlayerUtils.isServiceRunning(activityContext.getApplicationContext(), "com.iqiyi.amoeba.player.PlayerService")) {
                this.notificationManager.notify(8001, this.notification);
            }
        }
    }

    /**
     * 创建通知
     */
    @SuppressLint("NewApi")
    private void initNotification() {

        // Builds the RemoteViews and the notification that startBgService shows through the
        // service. It must run before updateRemoteViews, which needs remoteViews. Each button gets
        // a broadcast PendingIntent with its own action string and request code, from 3 to 9.
        this.remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notify_playbar);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification reopens this activity with extras that describe the current
        // item, source type and lock state.
        Intent notificationIntent = new Intent(this, PlayerActivity.class);
        notificationIntent.putExtra("intentFromNotice", true);
        notificationIntent.putExtra("netdisk", isNetdisk);
        notificationIntent.putExtra("fromType", fromType);
        notificationIntent.putExtra("file_name", currentItem == null ? null : currentItem.getName());
        notificationIntent.putExtra("lock_screen", isLocked);

        // Request code 1 is used for the activity intent, and the broadcast intents use 3 to 9.
        PendingIntent touchIntent = PendingIntent.getActivity(this, 1, notificationIntent, 0x08000000);

        remoteViews.setOnClickPendingIntent(R.id.notice_playbar, touchIntent);

        Intent prevIntent = new Intent();
        prevIntent.setAction("com.iqiyi.amoeba.player.prv");
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(this, 3, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_prev, prevPendingIntent);

        if (isPaused) {
            Intent intent = new Intent();
            intent.setAction("com.iqiyi.amoeba.player.pause");
            PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_play, pausePendingIntent);
        }

        if (!isPaused) {
            Intent intent = new Intent();
            intent.setAction("com.iqiyi.amoeba.player.play");
            PendingIntent playPendingIntent = PendingIntent.getBroadcast(this, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_play, playPendingIntent);
        }

        Intent nextIntent = new Intent();
        nextIntent.setAction("com.iqiyi.amoeba.player.next");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 6, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_next, nextPendingIntent);

        Intent forwardIntent = new Intent();

        forwardIntent.setAction("com.iqiyi.amoeba.player.forward");
        PendingIntent forwardPendingIntent = PendingIntent.getBroadcast(this, 7, forwardIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_forward, forwardPendingIntent);


        Intent rewordIntent = new Intent();
        rewordIntent.setAction("com.iqiyi.amoeba.player.reword");
        PendingIntent rewordPendingIntent = PendingIntent.getBroadcast(this, 8, rewordIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_reword, rewordPendingIntent);

        Intent closeIntent = new Intent();
        closeIntent.setAction("com.iqiyi.amoeba.player.close");
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 9, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_close, closePendingIntent);


        // The title prefers the item's file name and falls back to the last path segment, so
        // "/data/v/clip.mkv" shows "clip.mkv". With an empty path the title is left unchanged.
        if (currentPath != null && !currentPath.isEmpty() && remoteViews != null
                && currentItem !=null && currentItem.getFileName() != null && !currentItem.getFileName().isEmpty()) {
            remoteViews.setTextViewText(R.id.widget_title, currentItem.getFileName());
        }  else if (currentPath != null && !currentPath.isEmpty() && remoteViews != null) {
            String strFileName = currentPath.substring(currentPath.lastIndexOf("/") + 1);
            remoteViews.setTextViewText(R.id.widget_title, strFileName);
        }


        // API 26 and up needs a channel. It is created with low importance and no sound, so
        // updates do not alert the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);

            notification = new Notification.Builder(PlayerActivity.this)
                    .setChannelId(channelId)
                    .setOngoing(true)
                    .setContentIntent(touchIntent)
                    .setCustomContentView(remoteViews)
                    .setCustomBigContentView(remoteViews)
                    .setSmallIcon(R.drawable.ic_logo).build();


        } else {
            // Below API 26 the compat builder is used with the same icon, content intent and
            // custom views.
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setSmallIcon(R.drawable.ic_logo);
            notificationBuilder.setContentIntent(touchIntent);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setCustomContentView(remoteViews);
            notificationBuilder.setCustomBigContentView(remoteViews);
            notificationBuilder.setSound(null);
            // 获取通知

            notification = notificationBuilder.build();
            notification.bigContentView = this.remoteViews;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView = this.remoteViews;
        }

        // Both content views are set directly on the built notification, and FLAG_NO_CLEAR keeps
        // the clear-all action from removing it.
        notification.contentView = this.remoteViews;
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.flags |= 0x24000000;

        // Marks that a notification has been built.
        notificationBuilt = true;
    }

    /**
     * The order matters: initNotification creates remoteViews and the notification, the service is
     * started next, and only then are the views filled with the title, times and play state.
     */
    private void startBgService() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startBGService");

        initNotification();

        startPlayerService();
        updateRemoteViews(isPaused);

        // When playback is paused, the engine is told it entered the background with true;
        // onServiceReady passes false instead.
        if (this.mediaPlayer != null && isPaused) {
            this.mediaPlayer.enterBackground(true);
        }
    }

    /**
     * Undoes startBgService. It asks receivers to unregister, cancels the notification and stops
     * PlayerService. If PlayerActivity is no longer the top activity, it also brings the engine
     * back to the foreground at its current time.
     */
    private void stopBgService() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "stopBGService");

        appInBackground = false;
        sendActionBroadcast("com.iqiyi.amoeba.player.unregister");

        // On API 26 and up only notification 8001 is cancelled; below that, every notification of
        // the app is cancelled.
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.cancel(8001);
            } else {
                notificationManager.cancelAll();
            }
        }

        Intent intent = new Intent();

        intent.setClass(getApplicationContext(), PlayerService.class);
        stopService(intent);

        if (!com.iqiyi.amoeba.player.util.PlayLauncher.isTopActivity(activityContext, "PlayerActivity")) {
            if (this.mediaPlayer != null) {
                int time = this.mediaPlayer.getTime();
                this.mediaPlayer.restoreForeground(time);
            }
        }
    }

    /**
     * Starts PlayerService only when it is not running, then updates the notification on the UI
     * thread and marks the app as in the background. If the service is already running, nothing
     * changes.
     */
    private void checkService() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "checkService");

        if (!PlayerUtils.isServiceRunning(activityContext.getApplicationContext(), "com.iqiyi.amoeba.player.PlayerService")) {
            startPlayerService();
            runOnUiThread(this::onServiceReady);
        }
    }

    /**
     * Runs on the UI thread after checkService has started the service.
     */
    private void onServiceReady() {
        updateRemoteViews(isPaused);
        if (this.mediaPlayer != null) {
            this.mediaPlayer.enterBackground(false);
        }
        appInBackground = true;
    }

    /**
     * Fills in the title, the current and end times and the play icon, then calls
     * updateRemotePlayButton, which also reposts the notification. Does nothing when there is no
     * item or no RemoteViews.
     */
    private void updateRemoteViews(boolean paused) {
        if (currentItem != null && remoteViews != null) {

            if (currentItem.getFileName() != null && !currentItem.getFileName().isEmpty()) {
                remoteViews.setTextViewText(R.id.widget_title, currentItem.getFileName());
            } else if (currentPath != null && !currentPath.isEmpty()) {
                String title = currentPath.substring(currentPath.lastIndexOf("/") + 1);
                remoteViews.setTextViewText(R.id.widget_title, title);
            }

            // The times are read from the engine on each call; without an engine the previous text
            // stays.
            if (mediaPlayer != null) {
                String duration = PlayerUtils.formatTime(this.mediaPlayer.getDuration());
                String time = PlayerUtils.formatTime(this.mediaPlayer.getTime());

                remoteViews.setTextViewText(R.id.widget_currentTime, time);
                remoteViews.setTextViewText(R.id.widget_endTime, duration);
            }

            if (paused) {
                remoteViews.setImageViewResource(R.id.widget_play, R.drawable.widget_play);
            } else {
                remoteViews.setImageViewResource(R.id.widget_play, R.drawable.widget_pause);
            }

            updateRemotePlayButton(paused);
        }
    }

    /**
     * Sets appInBackground before starting, so callers see background mode at once; it is reset to
     * false only when the start below API 26 fails. The Messenger lets the service send messages
     * back to delayHandler.
     */
    private void startPlayerService() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "startPlayerService");
        appInBackground = true;

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), PlayerService.class);
        intent.putExtra("messenger", new Messenger(delayHandler));

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra("ForegroundService", true);
                startForegroundService(intent);
            } else {
                intent.putExtra("ForegroundService", false);
                startService(intent);
            }
        } catch (Exception e) {
            // On API 26 and up one more foreground start is tried. If that also fails the error is
            // reported, and appInBackground stays true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    intent.putExtra("ForegroundService", true);
                    startForegroundService(intent);

                    AlogLogger.error("AMB_PLAY_AmoebaPlayer", "Player Foreground Service Exception, and try startForegroundService");

                } catch (Exception e2) {
                    PlayerUtils.reportError(e2.getMessage());
                    AlogLogger.error("AMB_PLAY_AmoebaPlayer", "Player Foreground Service Exception, and try startForegroundService Exception");
                }
            } else {
                AlogLogger.error("AMB_PLAY_AmoebaPlayer", "Player Foreground Service start Fail");
                appInBackground = false;
            }
        }
    }

    /**
     * Sends a broadcast that carries only an action, such as the unregister request from
     * stopBgService.
     */
    private void sendActionBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    /**
     * Builds a PlayInfo for currentPath from the playback, A-B and option state, and writes watch
     * progress for local files. It then replaces or appends the entry in playInfoList and copies
     * the option flags to the other entries.
     */
    private void generatePlayInfo() {
        PlayInfo currentPlayInfo = new PlayInfo();
        currentPlayInfo.setPath(currentPath);
        currentPlayInfo.setRunning(isPaused);
        currentPlayInfo.setAbStartTime(repeatStart);
        currentPlayInfo.setAbEndTime(repeatEnd);
        currentPlayInfo.setSubtitlePath(abLabelA);
        currentPlayInfo.setSubtitleName(abKeyA);
        currentPlayInfo.setTrackPath(this.abLabelB);
        currentPlayInfo.setTrackName(this.abKeyB);

        currentPlayInfo.setBOpenBackground(this.backAfterBackground);
        currentPlayInfo.setBSingleRepeat(this.abRepeatDisabled);
        currentPlayInfo.setDecodeType(this.currentProgress);
        currentPlayInfo.setVideo(this.isVideo);
        currentPlayInfo.setPlaySpeed(playSpeed);
        // Without an engine, only the copied state is stored, with no position or duration.
        if (this.mediaPlayer != null) {
            // Stream paths store the current time. The duration is resumePosition for source type
            // 105 and 0 for all others, and play state 32 resets the position to 0.
            if (PlayLauncher.isNetworkUrl(this.currentPath)) {
                currentPlayInfo.setPos(this.mediaPlayer.getTime());
                if (this.fromType == 105) {
                    currentPlayInfo.setDuration(this.resumePosition);
                } else {
                    currentPlayInfo.setDuration(0L);
                }
                if (playState == 32) {
                    currentPlayInfo.setPos(0);
                }
            } else {
                // For local files, play state 32 or fullscreenMode stores the full duration as the
                // position.
                int pos = this.mediaPlayer.getTime();
                long duration = this.mediaPlayer.getMediaDuration(this.currentPath);
                if (playState == 32 || fullscreenMode) {
                    pos = (int) duration;
                }
                // The file record is updated only for a positive position. Its status is the
                // percentage watched: pos 30000 of duration 120000 gives 30000 * 100 / 120000 =
                // 25.
                if (pos > 0) {
                    currentPlayInfo.setPos(pos);
                    long time = System.currentTimeMillis();
                    com.iqiyi.amoeba.common.data.DownloadTask fileDownloaded = FileDbManager.getInstance().getFile(this.currentPath);

                    // A zero duration skips the percentage, but the record is still written back.
                    if (fileDownloaded != null && 0L != duration) {
                        fileDownloaded.setStatus((int) (pos * 100.0F / duration));
                    }

                    if (fileDownloaded != null) FileDbManager.getInstance().saveFile(fileDownloaded);


                    AlogLogger.verbose("AMB_PLAY_AmoebaPlayer", "--Progress updated for " + this.currentPath + ", use time in mills: " + String.valueOf(System.currentTimeMillis() - time));

                }
                // The duration is queried from the engine again rather than reusing the local
                // value.
                currentPlayInfo.setDuration(this.mediaPlayer.getMediaDuration(this.currentPath));
            }
        }
        // The null check comes after the database work, so a null path returns only before the
        // list is touched.
        if (this.currentPath == null) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "generatePlayInfo, mCurPlaypath is null" + getDebugState());
            return;
        }

        // indexOfPath returns -1 when no entry matches, and the entry is then appended; otherwise
        // it replaces the match in place.
        int result = PlayerUtils.indexOfPath(this.playInfoList, this.currentPath);
        if (result != -1) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "generatePlayInfo exist and set, mPlayerList: " + (playInfoList == null ? "null" : "not null"));
            if (this.playInfoList != null) {
                this.playInfoList.set(result, currentPlayInfo);
            }
        } else {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "generatePlayInfo add, mPlayerList: " + (playInfoList == null ? "null" : "not null"));
            if (this.playInfoList != null) {
                this.playInfoList.add(currentPlayInfo);
            }
        }

        updatePlayInfoList(currentPlayInfo, this.backAfterBackground, this.abRepeatDisabled);
    }

    /**
     * Copies the background and single repeat flags to every entry whose path does not contain the
     * given entry's path. With single repeat on, those entries' A-B bounds are cleared to 0 and
     * the A-B button icon is reset once per matching entry. Each entry's path is dereferenced, so
     * entries need a non-null path.
     */
    private void updatePlayInfoList(PlayInfo info, boolean bOpenBackground, boolean bSingleRepeat) {
        if (this.playInfoList != null && this.playInfoList.size() > 0) {
            for (int i = 0; i < this.playInfoList.size(); i++) {
                PlayInfo temp = this.playInfoList.get(i);
                // The match is by substring, so with info's path "/v/a.mp4", both "/v/a.mp4" and
                // "/v/a.mp4.bak" are skipped.
                if (temp != null && info != null && !temp.getPath().contains(info.getPath())) {
                    temp.setBOpenBackground(bOpenBackground);
                    temp.setBSingleRepeat(bSingleRepeat);
                    if (bSingleRepeat) {
                        temp.setAbStartTime(0);
                        temp.setAbEndTime(0);
                        this.abPlayButton.setImageResource(R.drawable.abplay);
                    }
                }
            }
        }
    }
    private static int savedIndex = -1;
    private boolean abRepeatOn = false;

    /**
     * Restores per-file settings. With set true, the repeat and background-play flags also come
     * from info; with false the current flags are kept, and only bounds, labels, keys, position
     * and progress are copied. A null info resets the A-B loop, reapplies the last speed and
     * clears labels and keys.
     */
    private void applyPlayInfo(PlayInfo info,boolean set){
        if (info != null) {
            if(set)
            {
                abRepeatOn = info.isBSingleRepeat();
                backAfterBackground = info.isBOpenBackground();
            }

                repeatStart =  info.getAbStartTime();
                repeatEnd =  info.getAbEndTime();
                abLabelA = info.getSubtitleName();
                abKeyA = info.getSubtitlePath();
                abLabelB = info.getTrackName();
                abKeyB = info.getTrackPath();
                savedPosition = info.getPos();
                currentProgress = info.getDecodeType();

                // With repeat on, the repeat icon shows active and the A-B buttons are reset,
                // because a valid A-B loop below switches repeat off again.
                if (abRepeatOn) {
                    //关闭循环
                    repeatButton.setImageResource(R.drawable.repeat_play);
                    abPlayButton.setImageResource(R.drawable.abplay);
                    resetAbButtons();
                }
                else {
                    repeatButton.setImageResource(R.drawable.repeat_play_close);
                }

                if (backAfterBackground) {
                    backgroundButton.setImageResource(R.drawable.play_background_in);
                    PlayerViewUtils.applyBackground(backgroundToggle, true);
                } else {
                    backgroundButton.setImageResource(R.drawable.play_background);
                    PlayerViewUtils.applyBackground(backgroundToggle, false);
                }

                // A loop counts only with two nonzero, distinct bounds. For example, start 0 and
                // end 5000 is treated as unset, while 2000 and 5000 turns repeat off and marks the
                // A-B button active.
                if (repeatStart == repeatEnd || repeatStart == 0 || repeatEnd == 0) {
                    abPlayButton.setImageResource(R.drawable.abplay);
                }
                else
                {
                    abRepeatOn = false;
                    repeatButton.setImageResource(R.drawable.repeat_play_close);
                    abPlayButton.setImageResource(R.drawable.abplay_in);
                }

            // The seek runs after all icons are restored, using the negated saved value and true
            // as the engine's second argument.
            if (savedPosition >= 0 && mediaPlayer != null) {
                mediaPlayer.seekTo(savedPosition * -1, true);
                AlogLogger.info("AMB_PLAY_AmoebaPlayer","setToRemberPlayInfo SeekTo: " + (savedPosition * -1) + getDebugState());
            }
        }
        else
        {
            resetAbLoop();

            // playbackSpeed holds the last applied speed, so playback continues at it when nothing
            // was saved.
            playSpeed = playbackSpeed;
            // A zero speed is skipped, so the engine is never set to 0.
            if(playSpeed != 0.0f && mediaPlayer != null)
            {
                //如果没有存播放速度，就保持原来的速度
                String string =  getString(R.string.double_speed);
                speedToastText.setText(string);
                speedLabel.setText(string);
                speedValueText.setText(string);
                //list view panel
                if (speedAdapter != null) {
                    // The adapter selects entries by a name built from the speed plus X, e.g. 1.5
                    // gives 1.5X and 1.0 gives 1.0X.
                    String speed =  String.valueOf(playSpeed) + "X";
                    speedAdapter.selectByName(speed);
                }
                AlogLogger.info("AMB_PLAY_AmoebaPlayer","setToRemberPlayInfo, SetSpeed: " + playSpeed + getDebugState());
                mediaPlayer.setSpeed(playSpeed);
            }

            if (savedPosition >= 0 && mediaPlayer != null) {
                mediaPlayer.seekTo(savedPosition * -1, true);
                AlogLogger.info("AMB_PLAY_AmoebaPlayer","playInfo null, setToRemberPlayInfo SeekTo: " + (savedPosition * -1) + getDebugState());
            }

            // Labels and keys are cleared after the seek, so no A-B data from the previous file
            // remains.
            abLabelA = "";
            abKeyA = "";
            abLabelB = "";
            abKeyB = "";

        }
    }

    /**
     * Commits playSpeed as the remembered playbackSpeed and applies it. Without an engine nothing
     * happens, and playbackSpeed keeps its old value.
     */
    private void applyPlaySpeed()
    {
        if(mediaPlayer == null)
            return;
        playbackSpeed = playSpeed;
        mediaPlayer.setSpeed(playbackSpeed);
    }

    /**
     * Acts only when bullet comments are disabled. true clears FLAG_FULLSCREEN and shows the top
     * bullet view; false sets the flag and hides that view. Each branch runs only if the window is
     * currently in the opposite state.
     */
    private void setFullscreen(boolean isFullscreen) {
        if (!BulletCommentHelper.isAvailable(getApplicationContext())) {
            boolean mIsSystemUIVisible;
            // FLAG_FULLSCREEN is 0x400, so the masked value equals 1024 exactly when the flag is
            // set.
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 1024)
                mIsSystemUIVisible = false;
            else
                mIsSystemUIVisible = true;
            if (isFullscreen) {
                if (!mIsSystemUIVisible) {
                    findViewById(R.id.tv_play_top_bull).setVisibility(View.VISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            } else if (mIsSystemUIVisible) {
                findViewById(R.id.tv_play_top_bull).setVisibility(View.GONE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Returns true only for a nonempty supported path with no Wi-Fi, mobile or Ethernet
     * connection. It then shows the error panel, hides controls, disables retry and stops the
     * local player. With a network it shows the loading layout and returns false; empty or
     * unsupported paths change nothing.
     */
    private boolean showNoLanguageTip(String uri){
        boolean shown = false;
        if(uri != null && !uri.isEmpty() && PlayLauncher.isNetworkUrl(uri)){
            if(!NetworkMonitor.isWifiConnected(activityContext) && !NetworkMonitor.isMobileConnected(activityContext) && !NetworkMonitor.isEthernetConnected(activityContext)){
                //当前无网络
                errorPanel.setVisibility(View.VISIBLE);
                errorPanel.bringToFront();
                SpannableString spannableString = new SpannableString(activityContext.getString(R.string.no_lan_tips));
                ForegroundColorSpan span = new ForegroundColorSpan(activityContext.getResources().getColor(R.color.color_blue));
                // The colored span starts just after the first comma; with no comma, indexOf gives
                // -1 and the span starts at 0, covering the whole text.
                int start = activityContext.getString(R.string.no_lan_tips).indexOf(",") + 1;
                int end = activityContext.getString(R.string.no_lan_tips).length();
                spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                errorText.setText(activityContext.getString(R.string.no_lan_tips));
                onAbCloseClick(abIcon);
                setMusicInfoVisible(false);
                canRetry = false;
                // With this at 0, a later applyPlayInfo seeks to position 0.
                savedPosition = 0;
                //释放播放器
                stopLocalPlayer();

                shown = true;
            } else {
                errorPanel.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                loadingLayout.bringToFront();

                //非视频时，显示底部控制栏
                if(!isVideo) {
                    // Audio-only media keeps its bottom controls while loading.
                    setMusicInfoVisible(true);
                }
            }
        }
        return  shown;
    }

    /**
     * Shows the loading layout for supported paths and hides it otherwise. An empty string leaves
     * it untouched, and null throws on isEmpty.
     */
    private void updateSupportVisibility(String path){
        if(!path.isEmpty())
        {
            boolean support =  PlayLauncher.isNetworkUrl(path);
            loadingLayout.setVisibility(support ? View.VISIBLE : View.GONE);
        }
    }

    private void setMusicInfoVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        musicInfoLayout.setVisibility(visibility);
        musicGif.setVisibility(visibility);
        audioCover.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Resets the display to 0% and starts the download on a new thread, unless activeInstanceId is
     * 3.
     */
    private void startDecodeDownload(){
        showDownloadProgress(0);
        if(activeInstanceId != 3) {
            Thread decoderThread = new Thread(() -> downloadDecoder());
            decoderThread.start();
        }
    }

    /**
     * Runs off the UI thread. It registers this activity as the downloader's listener and asks
     * ConfigUtil to load config type 1 through it. It also starts a lazy font load when the engine
     * reports an empty, non-null font path.
     */
    private void downloadDecoder(){
        configDownloader = new ConfigDownloader(this);
        ConfigUtil.loadConfig(getApplicationContext(),1,configDownloader);

        if( mediaPlayer != null){
            String fontPath = mediaPlayer.getArialFontPath();
            if(null != fontPath){
                if(fontPath.isEmpty()){
                    //下载字体
                    ConfigUtil.lazyLoadFont();
                }
            }
        }

    }

    /**
     * Called with 0 before a download and with each percentage afterwards. Only a positive value
     * marks the download as running, so a retry can still start while the display reads 0%.
     */
    private void showDownloadProgress(int progress){
        String percentText = progress+"%";
        errorText.setText(getString(R.string.downloading_decode));
        downloadPercent.setVisibility(View.VISIBLE);
        downloadPercent.setText(percentText);
        if(progress > 0) {
            activeInstanceId = 3;
        }
    }

    /**
     * Stores the outcome under download_fullkaku in the player preferences and hides the controls.
     * errorText then becomes the next action: on success a tap exits the app, on failure a tap
     * retries the download.
     */
    private void showDownloadResult(boolean isSuccess){
        setMusicInfoVisible(false);
        SharedPreferences preferences = getSharedPreferences("player", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("download_fullkaku", isSuccess).apply();

        if(isSuccess){
            //下载完成, remind to quit app
            SpannableString mSpannedString = new SpannableString(appContext.getString(R.string.download_finish));
            ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(appContext.getResources().getColor(R.color.color_blue));
            // The blue span starts where the quit_cast text begins inside download_finish and runs
            // to the end.
            int start = appContext.getString(R.string.download_finish).indexOf(appContext.getString(R.string.quit_cast));
            int end = appContext.getString(R.string.download_finish).length();
            mSpannedString.setSpan(mForegroundColorSpan,start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            errorText.setText(mSpannedString);
            downloadPercent.setVisibility(View.GONE);
            activeInstanceId = 1;
            //在退出前删除老的文件
            ConfigUtil.removeHistoricLibFile("libkaku_media_player");

            errorText.setOnClickListener(this :: exitAfterDownload);
        }else{
            //下载失败
            errorText.setText(getString(R.string.download_failed));
            downloadPercent.setText(getString(R.string.download_retry));
            //下载失败, click retry download

            SpannableString mSpannedString = new SpannableString(appContext.getString(R.string.download_failed));
            ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(appContext.getResources().getColor(R.color.color_blue));
            int start = appContext.getString(R.string.download_failed).indexOf(appContext.getString(R.string.download_retry));
            int end = appContext.getString(R.string.download_failed).length();
            mSpannedString.setSpan(mForegroundColorSpan,start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            errorText.setText(mSpannedString);

            downloadPercent.setVisibility(View.GONE);
            activeInstanceId = 2;
            errorText.setOnClickListener(this :: retryDownload);
        }
    }
    /**
     * Reports the kill action with the current play time, or 0 without an engine. For fromType 102
     * the activity finishes and its own process is killed. Otherwise a local
     * broadcast_player_close_app broadcast asks listeners to close the app, and only this activity
     * finishes.
     */
    private void exitAfterDownload(View view){
        statsReporter.reportUserAction(TrackingKeys.killApp, (mediaPlayer == null ? 0 : mediaPlayer.getTime()));
        if(fromType == 102) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "updateDwonloadStatus: player is killing app");
            finish();
            Process.killProcess(Process.myPid());
        }else{
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "updateDwonloadStatus: player will kill app");

            Intent closePlayer = new Intent("broadcast_player_close_app");

            LocalBroadcastManager.getInstance(this).sendBroadcast(closePlayer);

            finish();
        }
    }
    /**
     * Restarts the download and records a retry event with the current play time.
     */
    private void retryDownload(View view){
        startDecodeDownload();
        statsReporter.reportUserAction(TrackingKeys.libraryDownloadRetry, (mediaPlayer == null ? 0 : mediaPlayer.getTime()));
    }
    private String checkDecodeSupport(){
        boolean isLowerVer = false;
        String maxSupportName = ConfigUtil.findLatestLibFile("libkaku_media_player");
        String curLibVerStr;

        if(null != maxSupportName && !maxSupportName.isEmpty()){
            File file = new File(maxSupportName);
            if(file.exists()) {
                curLibVerStr = ConfigUtil.parseLibVersion(maxSupportName);
                if(ConfigUtil.compareVersions(curLibVerStr, "2.3.1.300") < 0){
                    isLowerVer = true;
                }
            }
        }
        SpannableString mSpannedString = null;

        if (isLowerVer) {
            mSpannedString = new SpannableString(appContext.getString(R.string.decode_unmatched));
            ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(appContext.getResources().getColor(R.color.color_blue));
            int start = appContext.getString(R.string.decode_unmatched).indexOf(appContext.getString(R.string.download_decode));
            int end = appContext.getString(R.string.decode_unmatched).length();
            mSpannedString.setSpan(mForegroundColorSpan,start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else if(mediaPlayer != null && PlaybackEngine.loadFullPuma) {
            //已经是全功能解码器，告警
            maxSupportName = ConfigUtil.findLatestLibFile("libkaku_media_player");
            // With loadFullPuma set but no library file found, the unsupported prompt is shown.
            if(maxSupportName == null || maxSupportName.isEmpty()){
                mSpannedString = new SpannableString(appContext.getString(R.string.decode_play_unsupport));
                ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(appContext.getResources().getColor(R.color.color_blue));
                int start = appContext.getString(R.string.decode_play_unsupport).indexOf(appContext.getString(R.string.download_decode));
                int end = appContext.getString(R.string.decode_play_unsupport).length();
                mSpannedString.setSpan(mForegroundColorSpan,start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else{

                File file = new File(maxSupportName);
                // The library exists, so the finished-download prompt is reused and the method
                // returns early, skipping the blocked-state flags below.
                if(file.exists()) {
                    //has download success
                    showDownloadResult(true);
                    //stop play at the same time
                    stopLocalPlayer();

                    errorPanel.setVisibility(View.VISIBLE);
                    downloadPercent.setVisibility(View.GONE);
                    errorPanel.bringToFront();

                    return "";
                }

                //have not download  yet
                mSpannedString = null;

            }
        }else{
            mSpannedString = new SpannableString(appContext.getString(R.string.decode_play_unsupport));
            ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(appContext.getResources().getColor(R.color.color_blue));
            //下载解码器
            int start = appContext.getString(R.string.decode_play_unsupport).indexOf(appContext.getString(R.string.download_decode));
            int end = appContext.getString(R.string.decode_play_unsupport).length();
            mSpannedString.setSpan(mForegroundColorSpan,start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // When the library path was found but no file exists there, the span is still null and
        // errorText is emptied; a tap on it always starts a download.
        errorText.setText(mSpannedString);
        errorText.setOnClickListener(view -> {
            retryDecodeDownload(view);
        });
        String text = getString(R.string.decode_play_unsupport);
        downloadPercent.setVisibility(View.GONE);

        // These flags and the stop apply on every path that gets here, including the mismatch
        // prompt.
        decodeBlocked = true;
        decodeFallback = true;
        activeInstanceId = 1;
        stopLocalPlayer();
        return text;
    }
    private void retryDecodeDownload(View view){
        startDecodeDownload();
        statsReporter.reportUserAction(TrackingKeys.libraryDownload, (mediaPlayer == null ? 0 : mediaPlayer.getTime()));

    }

    /**
     * Returns the volume of the music stream, or 0 without an AudioManager or when the call throws.
     */
    private int getVolumeLevel(){
        int volume = 0;
        try {
            if (this.audioManager != null) {
                volume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
        catch(Exception e) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "getStreamVolume exceprion");
        }

        return volume;
    }

    //--- implements ConfigDownloadListner
    @Override
    public void onDownloadProgress(long total, long download){
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onDownloadProgress: total: " + total + ", progress: " + download);
        // A zero total is skipped, so there is no division by zero. The percentage is computed in
        // long before the cast: 500 of 2000 bytes gives 25.
        if(total == 0) return;
        final int temp = (int)(download * 100 / total);
        // The view update is posted to the UI thread, because the listener can be called from the
        // download thread.
        activityContext.runOnUiThread(() -> {
                handleDownloadProgress(temp);
        });
    }

    private void handleDownloadProgress(int progress){
            showDownloadProgress(progress);
    }

    @Override
    public void onDownloadResult(boolean bool, ConfigDownloader.ConfigDownloadResult errorCode){
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onDownloadResult: isSuccess: " + bool + ", errorCode: " + errorCode);
        boolean ret = bool;
        // Every result is sent to QoS, success or not, before the UI is updated.
        QosReporter.getInstance().postLazyLoadQos("player",errorCode);
        if(null != activityContext){
            activityContext.runOnUiThread(() -> {
                handleDownloadResult(ret);
            });
        }
        // The downloader reference is dropped after each result, so a retry builds a new one.
        configDownloader = null;
    }
    private void handleDownloadResult(boolean bool){
        showDownloadResult(bool);
    }

    /**
     * Sends a text share of the current media through a chooser that lists every ACTION_SEND
     * target except filtered ones. With no share path, or with no targets left after filtering,
     * nothing is shown.
     */
    private void shareVideo() {
        String sharePath;
        if(currentPath.contains("amoeba/.cache/") ){
            sharePath = lastError;
        } else {
            sharePath = currentPath;
        }

        if (sharePath == null)return;

        QosReporter.getInstance().postOnlinePlayShare("share",sharePath);

        final PackageManager mgr = getPackageManager();

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        String title = getString(R.string.online_or_http_share_default_title);

        List<ResolveInfo> list = mgr.queryIntentActivities(i, 0);

        // The filtered list replaces the full one only when it is non-null and nonempty.
        List<ResolveInfo> lil = StoragePaths.filterShareTargets(list);
        if (lil != null && lil.size() > 0) {
            list = lil;
        }

        List<LabeledIntent> intentList = new ArrayList<>();

        // When ConfigUtil asks for it, the file name replaces the default share title.
        if (ConfigUtil.needShowTitle()) {
            title = fileName;
        }

        String content;
        // With encryption on, the path is Base64-encoded and the text ends with .wpenc; otherwise
        // the raw path is embedded.
        if (ConfigUtil.needEncrypt()){
            String encodedName = EncryptUtil.encodeBase64(sharePath);
            String shareTip = getString(R.string.online_or_http_share_text_tip);
            String shareBody = getString(R.string.online_or_http_share_text, title, encodedName);
            shareTip = shareTip + shareBody;
            content = shareTip + ".wpenc";
        }
        else {
            String shareTip = getString(R.string.online_or_http_share_text_tip);
            String shareBody = getString(R.string.online_or_http_share_text, title, sharePath);
            content =  shareTip+ shareBody;
        }

        // Look for all possible intents
        if (!list.isEmpty()) {
            for (ResolveInfo res : list) {
                ActivityInfo activityInfo = res.activityInfo;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setComponent(new ComponentName(activityInfo.packageName, res.activityInfo.name));
                intent.setType("text/plain");
                // A target is skipped when its package or activity name contains amoeba in any
                // case, or contains bluetooth in lowercase as written.
                if (activityInfo.packageName.toLowerCase().contains("amoeba") ||
                        activityInfo.name.toLowerCase().contains("amoeba") ||
                        activityInfo.packageName.contains("bluetooth") ||
                        activityInfo.name.contains("bluetooth")) {    // 去掉蓝牙分享
                    continue;
                }
                intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                intent.setPackage(activityInfo.packageName);
                intentList.add(new LabeledIntent(intent, activityInfo.packageName, res.loadLabel(mgr), res.icon));
            }

            // If every target was filtered out, no chooser is shown.
            if(intentList.size() == 0)
            {
                return;
            }
            // Create the chooser and attach the N list as well
            Intent chooser = Intent.createChooser(intentList.remove(0), content);
            // The first intent becomes the chooser's main target, so only the rest go in as
            // initial intents; four targets give one main target and three extra.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
            startActivity(chooser);

        }
    }

    /**
     * Replaces any open panel with a fresh OrientationHelper attached to activityContext, shows it
     * at the panel anchor with its own height, then unlocks the screen.
     */
    public void clickPlayerlist(View v) {
        if (orientationHelper != null) {
            orientationHelper.dismiss();
            orientationHelper = null;
        }

        orientationHelper = new OrientationHelper();
        orientationHelper.attach(activityContext);
        orientationHelper.show(getWindow().getDecorView(), orientationHelper.getPanelHeight());
        setScreenLocked(false);
    }
    private static final String LOG_TAG = "AMB_PLAY_AmoebaPlayer";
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
    private Timer playerTimerTask;
    KakuPlayerMediaInfo kakuMediaInfo = null;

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
            video.url = currentPath;
            item = currentItem;
            castFromNotice = true;
        }
        // Old devices are cleared and discovery restarted before any picker opens, so the list is
        // built fresh.
        DlnaInfoProvider.getInstance().clearDevices();
        DlnaController.getInstance().start();
        if (item != null) {
            video.filePath = item.getPath();
            video.title = item.getFileName();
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
                devicePopup.showDevicePopup(v, isLandscape, connectionListener, false);
                setScreenLocked(false);
            } else {
                if (CastSession.getInstance().getDevice() != null) {
                    if (item.getPath() != null) {
                        // check current playing video
                        if (item.getPath().equals(CastSession.getInstance().getDevice().filePath)) {
                            if (castSwitching) {
                                devicePopup.showDevicePopup(v, isLandscape, connectionListener, true);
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
                                    .setTitle(getString(R.string.query_change_video))
                                    .setMessage(getString(R.string.switch_video_tips))
                                    .setPositiveButton(getString(R.string.ensure), () -> connectAndCast(video, v, connectionListener))
                                    .setNegativeButton(getString(R.string.cancel), null)
                                    .show(getSupportFragmentManager(), "SwithCastDialog");
                        }
                    }
                } else {
                    CastSession.getInstance().setDevice(video, currentIndex);
                    devicePopup.showDevicePopup(v, isLandscape, connectionListener, false);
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
                device.url = DlnaController.getInstance().resolveUri(device.filePath);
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
        devicePopup.showDevicePopup(v, isLandscape, connectionListener, castSwitching);
        setScreenLocked(false);
    }

    /**
     * Reopens the current path with dolby audio on or off at the current position. Track indexes
     * are saved before switching on. With no engine or an empty path, dolbyActive keeps its old
     * value, so the toast and the preference show the previous state.
     */
    private void applyDolbyMode(boolean dolby, boolean showHint) {
        if (mediaPlayer != null && !TextUtils.isEmpty(currentPath)) {
            if (dolby) {
                mediaPlayer.saveTrackIndexes();
            }
            dolbyActive = mediaPlayer.openDolbyAudio(currentPath, dolby, mediaPlayer.getTime());
        }
        if (showHint) {
            if (dolbyActive) {
                PlayerUtils.showToast(appContext.getString(R.string.open_dollby));
            } else {
                PlayerUtils.showToast(appContext.getString(R.string.close_dollby));
            }
            // The preference is written only when a hint is shown, so silent calls leave the
            // stored setting untouched.
            SharedPreferences sp = getSharedPreferences("player", Context.MODE_PRIVATE);
            sp.edit().putBoolean("dolby", dolbyActive).apply();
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
        screenshotName = "Screenshot_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        screenshotPath = FileCategory.WLAN_PLAY_DIR + File.separator + screenshotName;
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
        PlaybackEngine.saveBitmap(this.getApplicationContext(), bm, info.angle, screenshotName);
        statsReporter.reportUserAction(TrackingKeys.screenshot, (mediaPlayer != null) ? mediaPlayer.getTime() : 0);
    }

    private void showScreenshotFailedToast() {
        Toast.makeText(this, this.getString(R.string.tip_failed_screenshot), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the preview, hides it after 5000 ms, and toasts the saved path.
     */
    private void showScreenshotPreview(ViewGroup.LayoutParams params, Bitmap scaledBitmap) {
        AlogLogger.info(LOG_TAG, "App do with Screenshot  use time: " + (System.currentTimeMillis() - screenshotStartTime));
        mScreenshotImage.setLayoutParams(params);
        mScreenshotImage.setImageBitmap(scaledBitmap);
        screenshotCover.setVisibility(View.VISIBLE);
        screenshotCover.postDelayed(this::hideScreenshotPreview, 5000);
        Toast.makeText(this, this.getString(R.string.tip_save_gallery) + screenshotPath, Toast.LENGTH_LONG).show();
    }

    private void hideScreenshotPreview() {
        screenshotCover.setVisibility(View.GONE);
    }

    /**
     * Hides the preview, records keepPlaying, and opens activityClass with from=103 and the
     * screenshot's path and name. activityClass must be set before this runs.
     */
    private void shareScreenshot() {
        screenshotCover.setVisibility(View.GONE);
        if (isPaused) {
            keepPlaying = true;
            togglePlayPause();
        } else {
            keepPlaying = false;
        }
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("from", 103);
        intent.putExtra("file_path", screenshotPath);
        intent.putExtra("file_name", screenshotName);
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
                    screenshotButton.setVisibility(View.GONE);
                }
                break;
            case 0:
                screenshotButton.setVisibility(!controllerShown || !showRightPanel ? View.GONE : View.VISIBLE);
                break;
            case 1:
                if (controllerShown) {
                    screenshotButton.setVisibility(View.VISIBLE);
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
            if (currentPath != null && !PlayLauncher.isNetworkUrl(currentPath) && !currentPath.contains("amoeba/.cache/")) {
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
        noteButton.setVisibility(showMoreButton ? View.VISIBLE : View.GONE);
        if (!AppPreferences.getInstance().isPlayerNoteOpen() || !shouldShowBubbles()) {
            noteButton.setVisibility(View.GONE);
        }
        if (noteButton.getVisibility() == View.VISIBLE) {
            showHintIfAllowed();
        } else {
            hintView.setVisibility(View.GONE);
        }
        refreshNoteBubbles();
    }

    /**
     * The hint is skipped while gestureGuide is visible and is only scheduled while the guide flag
     * is still set.
     */
    private void showHintIfAllowed() {
        if (gestureGuide.getVisibility() == View.VISIBLE) return;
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
        if (gestureGuide.getVisibility() == View.VISIBLE || noteButton.getVisibility() != View.VISIBLE) {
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
     * Handles only the "broad_cast_switch_video" action; from values 104 and 105 take the http
     * branch, and all others are treated as local playback.
     */
    private class SwitchVideoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("broad_cast_switch_video".equals(action)) {
                // Missing "from" extra defaults to 100, which takes the local branch.
                fromType = intent.getIntExtra("from", 100);

                if (fromType == 104 || fromType == 105) {
                    long availableSize = MemoryUtils.getAvailableExternalMemorySize(appContext);
                    long fileSize = getIntent().getLongExtra("file_size", -1L);
                    // Mode 105 drops to 104 when free external space is unknown (-1) or the size
                    // exceeds 80% of it; for example, with 1000 bytes free, a 900-byte file is
                    // over the 800 limit. The size comes from the activity's launch intent, not
                    // from this broadcast.
                    if (fromType == 105 && ((availableSize == -1L) || (fileSize > availableSize * 0.8))) {
                        fromType = 104;
                    }

                    // Any switch while not in online play also ends up as mode 104.
                    if(!isOnlinePlay){
                        fromType = 104;
                    }

                    // A broadcast not from the notice reads from and pos from its extras again;
                    // one from the notice keeps the index and only saves the current player time
                    // into playInfo.pos.
                    if (!intent.getBooleanExtra("intentFromNotice", false)) {
                        fromType = intent.getIntExtra("from", 100);
                        currentIndex = intent.getIntExtra("pos", 0);
                    }else {
                        if(mediaPlayer!=null&&playInfo!=null){
                            playInfo.pos = mediaPlayer.getTime();
                        }
                    }
                    currentPath = intent.getStringExtra("http_path");
                    // A null or empty http_path builds no DownloadTask and leaves currentItem as
                    // it was.
                    if (currentPath != null && !currentPath.isEmpty()){
                        if(PlayLauncher.isNetworkUrl(currentPath)){
                            // Stream details are read only for network URLs; for other paths
                            // fileName keeps its previous value.
                            isVideo = intent.getBooleanExtra("is_video", true);

                            fileProtocol = intent.getStringExtra("file_protocol");

                            if (intent.getStringExtra("file_name") != null){
                                fileName = intent.getStringExtra("file_name");
                                if (fileName != null){
                                    fileName = fileName.toLowerCase();
                                    // m3u8 streams are always played online
                                    if (fileName.contains("m3u8")){
                                        fromType = 104;
                                    }
                                }
                            }
                        }
                        DownloadTask item = new DownloadTask();
                        item.setPath(currentPath);
                        item.setName(fileName);
                        currentItem = item;
                    }
                }else {
                    // Local branch: pos defaults to 0 and videomode to false when the extras are
                    // missing.
                    currentIndex = intent.getIntExtra("pos", 0);
                    isVideo = intent.getBooleanExtra("videomode", false);

                    videoCardType = intent.getIntExtra("videoCardType", 0);


                    currentPath = intent.getStringExtra("file_path");

                    // Only an empty file_path falls back to http_path; a null file_path stays
                    // null.
                    if (currentPath != null && currentPath.isEmpty()) {
                        currentPath = intent.getStringExtra("http_path");
                    }
                }

                // Each switch gets a new reporter with play time reset to 0, so stats never carry
                // over between items.
                statsReporter = new StatsReporter(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getS3(), Integer.toString(currentIndex));
                statsReporter.setPlayTime(0);
                needsReload = false;
                isPendingSwitch = false;

                // Playback starts before any note seek; turnToNotePos then delays its seek, and a
                // missing playPos (-1) means no seek.
                playVideo(fromType, currentIndex, currentPath, isVideo);

                int playPos = intent.getIntExtra("playPos", -1);
                if(playPos != -1){
                    turnToNotePos(playPos);
                }
            }
        }
    }

    /**
     * Opens the note editor for the given note, or for the note saved at the current position when
     * note is null.
     */
    private void showNoteDialog(VideoInfo note) {
        hideHint();
        // The hint is hidden even when there is no player, but no dialog opens without one.
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.getTime();
        int posInt = mediaPlayer.getTime();

        if (note == null) {
            // The key is plain string concatenation; for example, path "/sdcard/a.mp4" at time
            // 12000 gives "/sdcard/a.mp4" followed by "12000".
            currentNote = FileDbManager.getInstance().getVideoNoteByKey(currentPath + posInt);
        } else {
            currentNote = note;
        }

        // A note's title is held in playUrl and its description in cover; a new note starts with
        // both blank.
        boolean isCreate = (currentNote == null);
            final String title =  isCreate ? "" : currentNote.playUrl ;
            final String des = isCreate ? "" : currentNote.cover;
            noteManager = NoteEditDialogFragment.newInstance(title, des);

            noteManager.setCallback(new NoteEditDialogFragment.NoteEditCallback() {
                @Override
                public boolean onSave(String inputTitle, String inputDescription) {
                    // When both fields are empty the callback returns false and nothing is saved.
                    if (TextUtils.isEmpty(inputDescription)) {
                        if (TextUtils.isEmpty(inputTitle)) {
                            return false;
                        }
                    } else {
                        // Without a title, the first ten characters of the description are used
                        if (TextUtils.isEmpty(inputTitle) && !TextUtils.isEmpty(inputDescription)) {
                            // A description of up to 10 characters becomes the whole title; one of
                            // 25 characters gives its first 10.
                            if (inputDescription.length() < 11) {
                                inputTitle = inputDescription;
                            } else {
                                inputTitle = inputDescription.substring(0, 10);
                            }
                        }
                    }

                    // posInt was captured when the dialog opened, so the note keeps that position
                    // even if playback moved. extra repeats the lookup key so reopening at the
                    // same time finds this note.
                    if (currentNote == null) {
                        currentNote = new VideoInfo();
                        currentNote.sortTime = System.currentTimeMillis();
                        currentNote.title = currentPath;
                        currentNote.duration = posInt;
                        currentNote.setPlayUrl(inputTitle);
                        currentNote.setCover(inputDescription);
                        currentNote.extra = currentPath + posInt;

                    } else {
                        currentNote.setPlayUrl(inputTitle);
                        currentNote.setCover(inputDescription);
                        currentNote.sortTime = System.currentTimeMillis();
                    }

                    // sortTime is stamped again on both paths, so the saved value is the save
                    // time.
                    currentNote.sortTime = System.currentTimeMillis();

                    FileDbManager.getInstance().saveVideoNote(currentNote);
                    ToastUtil.showShortToast(PlayerActivity.this, getString(R.string.note_created_succ));
                    return true;
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onClosed() {
                    AlogLogger.info(TAG, "dismiss dialog.");
                    // Playback is reapplied only when keepPlaying was set at open time.
                    if (keepPlaying) {
                        applyPlaybackState(true);
                    }

                    needCallStop = false;
                    // The backPressed flag is consumed here so the next close starts from false.
                    if(noteManager != null && noteManager.backPressed){
                        ignoreSurfaceChange = false;
                        noteManager.backPressed = false;
                    }else {
                        ignoreSurfaceChange = true;
                    }
                }
            });

        // When isPaused is set, applyPlaybackState(false) runs before the dialog shows and
        // keepPlaying makes onClosed call applyPlaybackState(true); otherwise onClosed leaves
        // playback alone.
        if (isPaused) {
            applyPlaybackState(false);
            keepPlaying = true;
        } else {
            keepPlaying = false;
        }

        noteManager.show(getSupportFragmentManager(), "takeNote");

        // Reports the note action with the player time, or 0 without a player.
        statsReporter.reportUserAction(TrackingKeys.note, mediaPlayer != null ? mediaPlayer.getTime() : 0);
    }

    /**
     * Hides both bubble layers when notes are switched off or bubbles are not allowed for this
     * path. Otherwise it schedules a one-shot task 1000 ms later on bubbleTimer. The task moves
     * the work to TaskExecutor, builds the bubble views there and attaches them on the UI thread.
     */
    private void refreshNoteBubbles() {
        if (!AppPreferences.getInstance().isPlayerNoteOpen() || !shouldShowBubbles()) {
            leftNoteLayer.setVisibility(View.GONE);
            mHorizontalContainer.setVisibility(View.GONE);
            return;
        }

        bubbleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TaskExecutor.execute(() -> refreshProgress());
            }

            private void refreshProgress() {
                final int visibility = bottomBar.getVisibility();
                //当前播放器没有展示时
                if (visibility != View.VISIBLE && bottomBarFull.getVisibility() != View.VISIBLE) {
                    return;
                }

                // The left bar being visible selects the landscape layer; otherwise the bottom
                // container is used.
                final boolean isLand = bottomBar.getVisibility() == View.VISIBLE;

                //初始化泡泡
                final List<VideoInfo> notes = FileDbManager.getInstance().queryVideoNotesSorted(currentPath);
                // The count is taken before the visibility sync and the rebuild checks that
                // follow.
                noteCount = notes.size();

                runOnUiThread(() -> updateBubbleVisibility());

                // A rebuild is skipped when the active layer already holds one view per note, so
                // an edit that keeps the count does not rebuild.
                if (isLand && (leftNoteLayer.getChildCount() == noteCount)){
                    return;
                }

                if (!isLand && (mHorizontalContainer.getChildCount() == noteCount) ){
                    return;
                }

                List<ImageView> bubbles = new ArrayList<>();


                for (final VideoInfo note : notes) {
                    // A null note ends the whole refresh, so no bubbles are attached this round.
                    if (note == null) return;

                    final ImageView bubble = (ImageView) LayoutInflater.from(appContext).inflate(R.layout.view_note_bubble, null, false);

                    bubble.setTag(note);

                    bubble.setOnClickListener(v -> onNoteBubbleClick(note, notes, v));

                    // Each bubble is 25dp tall and as wide as its content.
                    final FrameLayout.LayoutParams bubbleLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtil.dipToPx(getApplicationContext(), 25));
                    // Bubbles are placed only when the duration is known and nonzero, which also
                    // keeps the divisions below from dividing by zero.
                    if(mediaPlayer!=null&&mediaPlayer.getDuration()!=0){

                        // pendingCount ends up as the longer screen side.
                        pendingCount = ScreenUtil.getScreenHeight(getApplicationContext());
                        if(pendingCount < ScreenUtil.getScreenWidth(getApplicationContext())){
                            pendingCount = ScreenUtil.getScreenWidth(getApplicationContext());
                        }
                        int lMarginLeft;

                        // Layer widths are cached after the first nonzero read and reused for
                        // later notes and refreshes.
                        if (bottomBar.getVisibility() == View.VISIBLE){
                            if(leftBubbleWidth == 0){
                                leftBubbleWidth = leftNoteLayer.getWidth();
                            }
                            lMarginLeft = leftBubbleWidth;
                        }else {
                            if(rightBubbleWidth == 0){
                                rightBubbleWidth = mHorizontalContainer.getWidth();
                                // The bar is not laid out yet; try again later
                                if(rightBubbleWidth < pendingCount*7/10){
                                    rightBubbleWidth = 0;
                                    refreshNoteBubbles();
                                    return;
                                }
                            }
                            lMarginLeft = rightBubbleWidth;
                        }

                        int fullTime = mediaPlayer.getDuration();
                        // Bubble offset is 33dp for the bottom bar and 40dp for the left layer.
                        int bubbleMarginLeft = 33;
                        if (bottomBar.getVisibility() == View.VISIBLE) {
                            bubbleMarginLeft = 40;
                        }
                        // Position of the note on the bar, shifted back by the bubble's share of its width
                        int disNum = (int) (note.duration * lMarginLeft / fullTime - note.duration * ScreenUtil.dipToPx(getApplicationContext(), bubbleMarginLeft) / fullTime);
                        // Near the start the shifted value can be negative, so the unshifted
                        // position is used instead.
                        if (disNum < 0){
                            disNum = (int) (note.duration * lMarginLeft/mediaPlayer.getDuration());
                        }
                        bubbleLp.setMargins(disNum, 0, 0, 0);
                        bubble.setLayoutParams(bubbleLp);
                        bubbles.add(bubble);
                    }

                }

                // Views are created off the UI thread but only attached on it.
                runOnUiThread(() -> addBubbleViews(bubbles));
            }

            private void updateBubbleVisibility(){
                // Each bubble layer mirrors the visibility of its control bar.
                leftNoteLayer.setVisibility(bottomBar.getVisibility());
                mHorizontalContainer.setVisibility(bottomBarFull.getVisibility());
            }

            private void onNoteBubbleClick(VideoInfo note, List<VideoInfo> allNotes, View v) {
                // The dialog gets every note for this path along with the tapped one.
                noteBubbleDialog = NoteDialogFragment.newInstance(note.playUrl, note.cover, note, allNotes);
                noteBubbleDialog.show(getSupportFragmentManager(), note.playUrl);
                noteBubbleDialog.setListener(new NoteDialogFragment.NoteDialogListener() {
                    @Override
                    public void onPlay(VideoInfo note) {
                        // title holds the note's media path, so a note whose file no longer exists
                        // shows an error dialog instead of seeking.
                        if (!new File(note.title).exists()) {
                            NoteUtil.showRelatedErrorDialog(PlayerActivity.this);
                            return;
                        }

                        QosReporter.getInstance().postItemClick(TrackingKeys.bfq,"",TrackingKeys.videoNoteYl,TrackingKeys.videoNoteYlPlay);

                        // Playback resumes after the seek only when not paused and a player
                        // exists.
                        seekToPosition((int) note.duration);
                        if (isPaused)
                            return;
                        if (mediaPlayer != null) {
                            mediaPlayer.resume();
                        }
                    }

                    @Override
                    public void onEdit(VideoInfo note) {
                        showNoteDialog(note);
                        QosReporter.getInstance().postItemClick(TrackingKeys.bfq,"",TrackingKeys.videoNoteYl,TrackingKeys.videoNoteYlEdit);
                    }

                    @Override
                    public void onDelete(VideoInfo note) {
                        // Deletion waits for the confirm dialog, but result 102 is set as soon as
                        // delete is requested.
                        NoteUtil.showDeleteConfirm(PlayerActivity.this, view -> deleteNote(note, view), false);
                        QosReporter.getInstance().postItemClick(TrackingKeys.bfq,"",TrackingKeys.videoNoteYl,TrackingKeys.videoNoteYlDelete);
                        setResult(102);
                    }

                    private void deleteNote(VideoInfo note, final View v) {
                        // Deleting by key and refreshing changes the note count, so the bubbles
                        // are rebuilt.
                        FileDbManager.getInstance().deleteVideoNoteByKey(note.extra);
                        refreshNoteBubbles();
                        ToastUtil.showLongToast(PlayerActivity.this, getString(R.string.note_deleted));
                    }
                });
                statsReporter.reportUserAction(TrackingKeys.notePaopao, mediaPlayer != null ? mediaPlayer.getTime() : 0);
            }

            // Both layers are cleared first, and bubbles go to whichever layer's bar is visible
            // when they are attached.
            private void addBubbleViews(List<ImageView> bubbles) {
                mHorizontalContainer.removeAllViews();
                leftNoteLayer.removeAllViews();

                for (ImageView bubble: bubbles) {
                    if (bottomBar.getVisibility() == View.VISIBLE){
                        leftNoteLayer.addView(bubble);
                    }else {
                        mHorizontalContainer.addView(bubble);
                    }

                }
            }
        }, 1000L);
    }

    /**
     * Reads playPos from the launch intent, defaulting to -1, and hands it to turnToNotePos.
     */
    private void handleNotePosIntent() {
        if (getIntent() != null) {
            int playPos = getIntent().getIntExtra("playPos", -1);
            AlogLogger.info(TAG, "turnToNotePosPlay, playPos: " + playPos);
            turnToNotePos(playPos);
        }
    }

    private void turnToNotePos(int notePos) {
        AlogLogger.info(TAG, "turnToNotePosPlay pos: " + notePos);
        // Only positive positions seek, so 0 and the -1 default do nothing; the 2000 ms delay runs
        // on delayHandler.
        if (notePos > 0) {
            delayHandler.postDelayed(() -> seekToPos(notePos), 2000L);
        }
    }

    private void seekToPos(int notePos) {
        seekToPosition(notePos);
    }

    // Bubbles are shown when no path is set, or for an existing file outside the app cache
    private boolean shouldShowBubbles() {
        return TextUtils.isEmpty(currentPath) || (new File(currentPath).exists() && !currentPath.contains("amoeba/.cache/"));
    }

    // Opens the link of a share text found on the clipboard
    private void checkShareText(){
        try{
            // The first element is the clipboard text tested for the share tip, and the second is
            // the share data opened in the dialog.
            Pair<String, String> pair = InputUtils.readClipboard(this);
            String clipboardText = pair.first;
            if (clipboardText.contains(getString(R.string.online_or_http_share_text_tip))) {
                String shareData = pair.second;
                if(shareData != null){
                    // The clipboard is cleared before the dialog opens, and any earlier dialog is
                    // closed so only one stays open.
                    ClipboardUtil.copyText(this, "");
                    if (httpPlayDialog != null) {
                        httpPlayDialog.dismiss();
                    }
                    QosReporter.getInstance().postOnlinePlayShare("sniff",shareData);
                    httpPlayDialog = PlayLauncher.createHttpPlayDialog(this, shareData, 101);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void clearPendingState(){
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    public int getPageType() {
        return 2;
    }

    @Override
    public int getPageMode() {
        return R.layout.activity_player;
    }

    /**
     * Locks or unlocks the controls; nothing changes when the screen is already in that state.
     */
    private void setScreenLocked(boolean locked) {
        if (isLocked != locked) {
            toggleLock();
        }
    }

    /**
     * In picture-in-picture the play/pause action follows the paused state.
     */
    private void updatePipPlayAction(boolean paused) {
        if (checkPipMode()) {
            if (paused) {
                addPipAction(R.drawable.ic_play_arrow_64dp, getString(R.string.play), 1, 1);
            } else {
                addPipAction(R.drawable.ic_play_pause_64dp, getString(R.string.pause), 2, 2);
            }
        }
    }

    /**
     * The logo is drawn over videos only, and not in picture-in-picture.
     */
    private boolean shouldShowLogo() {
        return isVideo && !isInPipMode();
    }

    /**
     * An audio file that can be added as an extra audio track.
     */
    private boolean isAudioTrackFile(String path) {
        return path != null && MediaFileUtils.getFileType(path.toLowerCase()) == MediaFileUtils.getFileType("a.mp3");
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
    }
}
