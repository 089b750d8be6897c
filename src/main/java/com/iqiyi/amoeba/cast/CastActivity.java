/*
 * Drives the phone-side remote control for a video cast to a device through the DLNA classes. It
 * covers play and pause, previous and next through the session playlist, seeking, playback speed,
 * device switching, volume and brightness drags, fullscreen, and exit or minimising to a floating
 * window. Commands go out through CastDispatcher with result listeners. State coming back (polled
 * positions from a one-second Timer, loss and recovery from DlnaInfoProvider, device changes from
 * the picker) becomes Message codes posted to the static UiHandler, which updates the views. The
 * playback flags and watchdog timers are static, so the poll task, the static callbacks and the
 * handler share them across screen instances.
 */
package com.iqiyi.amoeba.cast;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

import com.iqiyi.amoeba.cast.dlna.CastSession;
import com.iqiyi.amoeba.cast.dlna.CastVideo;
import com.iqiyi.amoeba.cast.dlna.DlnaInfoProvider;
import com.iqiyi.amoeba.cast.dlna2.CastDispatcher;
import com.iqiyi.amoeba.cast.dlna2.DlnaController;
import com.iqiyi.amoeba.cast.device.DlnaDevicePopup;
import com.iqiyi.amoeba.cast.floatview.FloatWindowManager;
import com.iqiyi.amoeba.cast.listener.ControlStateListener;
import com.iqiyi.amoeba.cast.listener.IQimoResultListener;
import com.iqiyi.amoeba.cast.listener.QimoActionBaseResult;
import com.iqiyi.amoeba.cast.listener.SessionQimoResultListener;
import com.iqiyi.amoeba.cast.service.CastService;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.player.R;
import com.iqiyi.amoeba.player.a.SpeedAdapter;
import com.iqiyi.amoeba.player.info.PlayerSpeedInfo;
import com.iqiyi.amoeba.player.statusbar.StatusBarUtils;
import com.iqiyi.amoeba.player.tools.BulletCommentHelper;
import com.iqiyi.amoeba.player.util.PlayerToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 投屏控制界面：播放控制 + 手势 + 倍速面板 + 沉浸式设计 + log
 */
public class CastActivity extends BaseActivity
    implements ServiceConnection, Animation.AnimationListener {

  private static final String TAG = "AMB_DLNA_Activity";

  /**
   * Notification channel ids. The playlist notifications are built with CHANNEL_HIGH and then
   * given CHANNEL_LOW through setChannelId, so the later value is the one they carry.
   */
  private static final String CHANNEL_HIGH = "channel_cast_high";
  private static final String CHANNEL_LOW = "channel_cast_low";

  // 播放进度大于该值（ms）时不再自动恢复为播放状态
  private static final int LOSE_POINT_TIME = 6000;

  /**
   * Message codes for UiHandler. The poller, the static device callbacks and the picker post
   * these, so view changes are made in handleMessage instead of on the Timer thread that polls.
   */
  private static final int MSG_UI_STATE_PLAYING = 101;
  private static final int MSG_UI_LOST = 103;
  private static final int MSG_UI_RECOVERED = 104;
  private static final int MSG_UI_DEVICE_CHANGED = 105;
  private static final int MSG_UI_DEVICE_CONNECT = 106;
  private static final int MSG_UI_SPEED_HIDDEN = 107;
  private static final int MSG_UI_SPEED_SHOW = 108;
  private static final int MSG_UI_PLAYICON = 109;
  private static final int MSG_UI_PAUSEICON = 110;
  private static final int MSG_UI_STOPPED = 111;
  /**
   * Index of the playing item in deviceList. onCreate seeds it from
   * CastSession.getConnectionType() and the previous/next handlers move it. Like the flags below
   * it is static, so it survives recreation of the screen and static code can read it.
   */
  private static int currentIndex = -1;
  /**
   * Set by MSG_UI_LOST and MSG_UI_STOPPED, and cleared on recovery, on a device change or on
   * resumed playback. While it is true, taps do not toggle the controls, and a newly created
   * screen starts in the disconnected layout.
   */
  private static boolean deviceLost;
  /**
   * Delay before hideControlsTask hides the speed toast after a speed is picked.
   */
  private static long hideDelayMillis = 2000L;
  /**
   * Whether the UI treats the device as playing. togglePlayback picks pause or play from it, and
   * resetSpeed clears it, so the next position update decides whether playing is shown again.
   */
  private static boolean playing;
  /**
   * Mirrors the bars' visibility for UiHandler, which slides them back in only when this is false.
   */
  private static boolean controlsVisible = true;
  private SpeedAdapter speedAdapter;
  private long seekTarget = -1;
  private boolean speedPanelShown = false;
  private boolean speedSet = false;
  /**
   * Local show/hide state that toggleControls flips; hideAllControls(false) clears it.
   */
  private boolean controlsShown = true;
  /**
   * Volume percentage, from 0 to maxVolume, that drags and volume keys start from. endGesture
   * copies currentVolume into it once a drag ends.
   */
  private int baseVolume = DEFAULT_BASE_VOLUME;
  private int currentVolume = -1;
  /**
   * Window brightness the current drag started from. A negative value means it has not been read
   * yet, so adjustBrightness reads the window on the first scroll and endGesture sets it back to
   * -1.
   */
  private float baseBrightness = -1F;
  private static final int DEFAULT_BASE_VOLUME = 30;   //默认音量
  /**
   * Extra pixels added to the video box height when a vertical drag distance is turned into a
   * fraction.
   */
  private static final int SCREEN_MARGIN = 50;
  private static int lastSeekIndex;
  private static boolean seekPending;
  /**
   * Start times in ms of a run of failed position requests and of an unchanged position; 0 means
   * no run is being timed. They are static so the poll task keeps them across ticks.
   */
  private static Long failStartTime = 0L, posStuckTime = 0L;
  /**
   * Session position read on the previous poll tick. The next tick compares against it to spot a
   * stalled player, and UiHandler reads it to decide whether to resume.
   */
  private static int lastPosition = 0;
  private static boolean castStopping; // 当所有异常判断都返回停止cast时，只调用一次，防止异常同时出现而多次调用
  /**
   * The handler that static callbacks post to. onCreate creates it, onResume rebuilds it if
   * missing, and releaseCast sets it to null so later posts are dropped.
   */
  private static UiHandler uiHandler;
  /**
   * Playlist from CastSession that previous and next step through by currentIndex.
   */
  List<DownloadTask> deviceList;
  private boolean portraitMode = true;
  private AudioManager audioManager;
  private GestureDetector gestureDetector;
  private int maxVolume;//音量百分比上限
  private CastService castService;
  private DlnaDevicePopup deviceSelectView;
  /**
   * Duration in ms of the current video, also used as the seek bar's max.
   */
  private int duration = 0;
  private boolean fullscreen;
  private boolean guideShowing = false;
  private boolean horizontalGesture;
  private boolean seekGesture = false; // set when the last touch was a drag
  private Handler mainHandler;
  private float playbackSpeed = 1.0F;
  private SessionQimoResultListener castCallback;
  private IQimoResultListener resultListener;
  /**
   * True only after a bindService call succeeded, so onPause unbinds at most once per bind.
   */
  private boolean serviceBound = false;
  /**
   * Timer whose thread runs PlayStateTimerTask. startPolling reuses it; stopPolling and
   * releaseCast cancel it and drop it.
   */
  private Timer pollTimer;
  private TimerTask pollTask = null;
  private TextView titleText;
  private ListView speedList;
  private SeekBar seekBar;
  private TextView connectStateText;
  private TextView deviceNameText;
  private TextView deviceErrorText;
  private TextView currentTimeText;
  private TextView endTimeText;
  private TextView fastCurrentText;
  private TextView fastEndText;
  private TextView speedText;
  private TextView speedTextFull;
  private LinearLayout fastSeekLayout;
  private FrameLayout touchLayout;
  private TextView volumeText;
  private TextView brightnessText;
  private ProgressBar lightProgress;
  private ProgressBar voiceProgress;
  private TextView speedToastText;
  private LinearLayout speedToast;
  private LinearLayout topBar;
  private LinearLayout bottomBar;
  private LinearLayout fullBottomBar;
  private View speedPanel;
  private Button changeDeviceButton;
  private Button quitButton;
  private RelativeLayout videoBox; // id=app_cast_video_box
  private ImageView guideImage; // 引导遮罩
  private ImageView playButton;
  private ImageView prevButton;
  private ImageView nextButton;
  private ImageView fullPlayButton;
  private ImageView fullPrevButton;
  private ImageView fullNextButton;
  private ImageView fullscreenButton;
  private ImageView fullFullscreenButton;
  private Animation slideInTop;
  private Animation slideOutTop;
  private Animation slideInBottom;
  private Animation slideOutBottom;
  /**
   * Posted with a delay after a speed pick; all it does is hide the speed toast.
   */
  private Runnable hideControlsTask = () -> hideController();
  /**
   * Static, so the provider singleton that keeps it does not keep a destroyed screen. It stays set
   * after the screen goes, so the controller still follows a device that comes back.
   */
  private static final ControlStateListener CONTROL_STATE_LISTENER = new ControlStateListener() {
    @Override
    public void onDeactivated() {
      if (uiHandler != null) {
        Message msg = uiHandler.obtainMessage(MSG_UI_LOST);
        uiHandler.sendMessage(msg);
      }
    }

    @Override
    public void onActivated() {
      if (uiHandler != null) {
        Message msg = uiHandler.obtainMessage(MSG_UI_RECOVERED);
        uiHandler.sendMessage(msg);
      }
    }
  };

  /**
   * Lets other classes post to the screen's handler. It is null before any screen set it up and
   * after releaseCast.
   */
  public static Handler getUiHandler() {
    return uiHandler;
  }

  /**
   * Clears the stop latch and both 30-second timers so a new cast can be stopped again. playing
   * and deviceLost are left as they are.
   */
  public static void resetPlayState() {
    castStopping = false;
    failStartTime = 0L;
    posStuckTime = 0L;
  }

  @Override
  protected void onDestroy() {
    // Only the device popup is dropped here; the static uiHandler and the provider listener stay
    // set.
    AlogLogger.debug(TAG, "CastActivity onDestroy");
    deviceSelectView = null;
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    AlogLogger.debug(TAG, "CastActivity onPause");
    // Unbinds and stops polling before the screen leaves the foreground, so no position requests
    // run while it is hidden. onResume restarts both.
    if (serviceBound) {
      unbindService(this);
      serviceBound = false;
    }
    stopPolling();
    super.onPause();
  }

  private void exitCast() {
    // releaseCast runs first, while the session and handler still exist. It sends the stop
    // command, cancels polling and drops uiHandler so late callbacks post nothing. Only then is
    // the connection closed, the service stopped and the current device cleared.
    releaseCast();
    DlnaController.getInstance().disconnect();
    stopService(new Intent(getApplicationContext(), CastService.class));
    DlnaInfoProvider.getInstance().clearCurrentDevice();
    // The cast is over, so its background bubble (kept hidden while this screen shows) goes too.
    FloatWindowManager.getInstance().removeFloatView();
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AlogLogger.debug(TAG, "CastActivity onCreate");
    // Always keep the screen on and the UI visible, immersive style.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // FLAG_FULLSCREEN is set here and cleared again after setContentView. FLAG_LAYOUT_NO_LIMITS
    // lets the window extend under the system bars.
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // requestWindowFeature must be called before setContentView, so the layout is inflated only
    // after the window flags and feature are set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                         WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    setContentView(R.layout.activity_cast);
    // Paint the window black and make the navigation bar transparent.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    StatusBarUtils.setStatusBarColorCompat(this, Color.BLACK);
    // setNavigationBarColor exists only from Lollipop on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setNavigationBarColor(Color.TRANSPARENT);
      getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    }
    // The screen opens in the non-fullscreen layout, where bullet comments are hidden;
    // toggleFullscreen shows them again in fullscreen.
    if (BulletCommentHelper.isAvailable(getApplicationContext())) {
      BulletCommentHelper.hide(this);
    }
    mainHandler = new Handler(getMainLooper());
    // Replaces any handler left by an earlier screen, so messages from the static callbacks now
    // reach this instance through its weak reference.
    uiHandler = new UiHandler(this);

    // The session's connection type value serves as the starting playlist index.
    currentIndex = CastSession.getInstance().getConnectionType();

    //只显示连接状态，不显示报错信息
    connectStateText = (TextView) findViewById(R.id.connect_state);
    deviceErrorText = (TextView) findViewById(R.id.cast_device_status_error);
    deviceErrorText.setVisibility(View.GONE);
    deviceNameText = findViewById(R.id.device_name);
    // The device name is shown only when a current device exists; onNewIntent and
    // MSG_UI_DEVICE_CHANGED refresh it.
    if (DlnaInfoProvider.getInstance().getCurrentDevice() != null) {
      deviceNameText.setText(
          DlnaInfoProvider.getInstance().getCurrentDevice().getFriendlyName());
    }
    // initViews must run before updateNavIcons and the deviceLost branch below, because they use
    // the buttons and bars it looks up.
    initViews();
    // Method references to static methods, so the dispatcher holds no reference to this screen
    // through them.
    resultListener = CastActivity::onSpeedResult;
    castCallback = CastActivity::onCastResult;
    deviceList = CastSession.getInstance().getPlaylist();
    // updateNavIcons needs the list size. An empty playlist leaves the arrows as the layout draws
    // them.
    updateNavIcons(deviceList.size());
    deviceSelectView = new DlnaDevicePopup(CastActivity.this, false);
    deviceSelectView.setDeviceSelectListener(CastActivity::notifyConnecting);
    // Registers the static listener, so loss and recovery reach whichever screen currently owns
    // uiHandler.
    DlnaInfoProvider.getInstance().setListener(CONTROL_STATE_LISTENER);

    // deviceLost is static, so a screen created after the device dropped starts in the state the
    // handler would set: paused icon, hidden bars, and the next position treated as a seek result.
    if (deviceLost) {
      controlsVisible = false;
      seekPending = true;
      playing = false;
      connectStateText.setText(R.string.status_disconnect);
      updatePlayIcon(false);
      bottomBar.setVisibility(View.INVISIBLE);
      topBar.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Called by DlnaController once a device is connected; the screen shows it as connected again.
   */
  public static void onDeviceConnected() {
    if (uiHandler != null) {
      uiHandler.sendMessage(uiHandler.obtainMessage(MSG_UI_RECOVERED));
    }
  }

  /**
   * Result of pushing a video after a device change or a playlist step. On success the dispatcher
   * is told to play, and that outcome is only logged. On failure the error goes to QoS reporting
   * and no play is sent.
   */
  private static void onCastResult(QimoActionBaseResult result, String error) {
    if (result == QimoActionBaseResult.SUCCESS) {
      AlogLogger.debug(TAG, "Cast success");
      AlogLogger.info(TAG, "change device , castPushVideo success");
      CastDispatcher.getInstance().play(CastActivity::onChangeDeviceResult);
    } else {
      AlogLogger.info(TAG, "change device , castPushVideo Failed");
      AlogLogger.error(TAG, "castPushVideo Failed");
      QosReporter.postCastQos(error, true);
    }
  }

  private static void onChangeDeviceResult(QimoActionBaseResult result) {
    if (result == QimoActionBaseResult.SUCCESS) {
      AlogLogger.debug(TAG, "onChangeDevice castPlay success");
      AlogLogger.info(TAG, "change device , castPlay success");
    } else {
      AlogLogger.error(TAG, "onChangeDevice castPlay Failed");
      AlogLogger.info(TAG, "change device , castPlay Failed");
    }
  }

  // Tells the UI that connecting to a selected device has started.
  private static void notifyConnecting() {
    // Disables the change-device button through MSG_UI_DEVICE_CONNECT; MSG_UI_DEVICE_CHANGED
    // enables it again.
    if (uiHandler != null) {
      Message msg = uiHandler.obtainMessage(MSG_UI_DEVICE_CONNECT);
      uiHandler.sendMessage(msg);
    }
  }

  /**
   * Puts the UI back to a paused, freshly started state. The next position update is treated as a
   * seek result, the session position is zeroed and the speed labels return to the default speed
   * string. It runs on resume and before each playlist step.
   */
  public void resetSpeed() {
    seekPending = true;
    playing = false;
    updatePlayIcon(false);
    CastSession.getInstance().setPosition(0);
    if (speedToastText != null) {
      speedToastText.setText(R.string.double_speed);
    }
    if (speedTextFull != null) {
      speedTextFull.setText(R.string.double_speed);
    }
  }

  public void updateProgressUi() {
    // Reads duration and title from the session's current video. With no video, the seek bar and
    // labels keep their previous values.
    if (CastSession.getInstance().getDevice() != null) {
      duration = CastSession.getInstance().getDevice().duration;
      seekBar.setMax(duration);
      endTimeText.setText(formatTime(duration));
      titleText.setText(CastSession.getInstance().getDevice().title);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    AlogLogger.debug(TAG, "CastActivity onResume");
    updateProgressUi();
    // releaseCast may have nulled the static handler while this instance still lives, so the
    // handler is rebuilt before polling starts.
    if (uiHandler == null) {
      uiHandler = new UiHandler(this);
    }
    // Shows connecting until a position update or a recovery message says otherwise. With no
    // current device it switches straight to disconnected below.
    connectStateText.setText(R.string.status_connecting);
    startPolling();
    // Binds only to a service that is already running, so this bind does not by itself start a
    // cast service.
    if (CastService.isRunning()) {
      Intent intent = new Intent(this, CastService.class);
      serviceBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
    }
    if (DlnaInfoProvider.getInstance().getCurrentDevice() == null) {
      connectStateText.setText(R.string.status_disconnect);
    }
    // resetSpeed also clears playing, so the icon stays paused until a polled position may turn it
    // back.
    resetSpeed();
  }

  @Override
  protected void onStop() {
    AlogLogger.debug(TAG, "CastActivity onStop");
    super.onStop();
  }

  /**
   * Builds one unselected PlayerSpeedInfo per entry of R.array.player_speed, indexed from 0 in
   * array order, and passes them to the adapter if it exists.
   */
  private void loadSpeedOptions() {
    String[] speedArray = getResources().getStringArray(R.array.player_speed);
    List<PlayerSpeedInfo> infos = new ArrayList<>();
    int index = 0;
    for (String speed : speedArray) {
      PlayerSpeedInfo info = new PlayerSpeedInfo();
      info.setDesc(speed); //设置名称，1.0X等
      info.setIndex(index);
      info.setSelected(false);
      index++;
      infos.add(info);
    }
    if (speedAdapter != null) {
      speedAdapter.setItems(infos);
    }
  }

  /**
   * Slides the panel out by its own width when it is shown, or back to 0 when it is hidden, and
   * returns the new shown state. Sliding in also hides every other control. For example, a panel
   * at state false slides in and the method returns true, which callers store in speedPanelShown.
   */
  private boolean slideView(View view, boolean currentState) {
    boolean isAnimating = false;
    if (currentState) {
      ViewCompat.animate(view).translationX(view.getWidth()).setDuration(300L);
    } else {
      ViewCompat.animate(view).translationX(0f).setDuration(300L);
      // hide all the view
      hideAllControls(false);
      isAnimating = true;
    }
    return isAnimating;
  }

  /**
   * Hides the gesture hints, the top bar, both bottom bars and the volume and brightness bars. In
   * landscape the portrait bottom bar is made invisible rather than gone, so it keeps its layout
   * space. Passing false also marks the controls as hidden for toggleControls.
   */
  private void hideAllControls(boolean containPalyPop) {
    touchLayout.setVisibility(View.GONE);
    hideGestureHints();
    if (portraitMode) {
      findViewById(R.id.cast_top_bar_layout).setVisibility(View.GONE);
      bottomBar.setVisibility(View.GONE);
      fullBottomBar.setVisibility(View.GONE);
    } else {
      findViewById(R.id.cast_top_bar_layout).setVisibility(View.GONE);
      bottomBar.setVisibility(View.INVISIBLE);
      fullBottomBar.setVisibility(View.GONE);
    }
    lightProgress.setVisibility(View.GONE);
    voiceProgress.setVisibility(View.GONE);
    if (!containPalyPop) {
      controlsShown = false;
    }
    PlayerToastUtils.cancelToast(CastActivity.this);
  }

  private void hideSpeedToast(boolean hideAnimate) {
    speedToast.setVisibility(View.GONE);
  }

  private void hideController() {
    AlogLogger.debug(TAG, "controller hide");
    hideSpeedToast(false);
  }

  /**
   * Looks up the speed views, fills the adapter and wires the clicks. MSG_UI_SPEED_SHOW calls it
   * later if the device present at creation lacked the speed bit.
   */
  private void initSpeedPanel() {
    String[] speedArray = getResources().getStringArray(R.array.player_speed);
    // 获取倍速选择面板列表等内容
    speedPanel = findViewById(R.id.fl_player_speed);
    speedText = (TextView) findViewById(R.id.app_video_speed);
    speedTextFull = (TextView) findViewById(R.id.app_video_speed_v);
    speedList = (ListView) findViewById(R.id.player_speed);
    speedAdapter = new SpeedAdapter(this);
    speedList.setAdapter(speedAdapter);
    loadSpeedOptions();
    speedList.setOnItemClickListener((parent, view, position, id) ->
                                       onSpeedSelected(parent, view, position, id));
    speedText.setOnClickListener(v -> onSpeedTextClick(v));
    speedTextFull.setOnClickListener(v -> onSpeedTextFullClick(v));
  }

  /**
   * Maps the picked row's text to a speed by substring, sends it to the device, shows the speed
   * toast for hideDelayMillis and closes the panel. For a row reading 1.25X, playbackSpeed becomes
   * 1.25, the toast reads 1.25X followed by the double_speed string, and both speed buttons read
   * 1.25X. Text that matches no case keeps 1.0 and labels the buttons with the double_speed
   * string.
   */
  private void onSpeedSelected(AdapterView parent, View view, int position, long id) {
    String text = speedList.getItemAtPosition(position).toString();
    String speed = getString(R.string.double_speed);
    playbackSpeed = 1.0F;
    String trackLabel = speed;
    if (text.contains("0.5X")) {
      playbackSpeed = 0.5F;
      trackLabel = "0.5X";
      speed = "0.5X " + speed;
      speedToastText.setText(speed);
      speedTextFull.setText(speed);
    } else if (text.contains("0.75X")) {
      playbackSpeed = 0.75F;
      trackLabel = "0.75X";
      speed = "0.75X " + speed;
      speedToastText.setText(speed);
      speedTextFull.setText(speed);
    } else if (text.contains("1.0X")) {
      // The 1.0X case puts the normal_speed string in the toast; the buttons still get 1.0X below.
      playbackSpeed = 1.0F;
      speed = getString(R.string.normal_speed);
      speedToastText.setText(speed);
      trackLabel = "1.0X";
    } else if (text.contains("1.25X")) {
      playbackSpeed = 1.25F;
      trackLabel = "1.25X";
      speed = "1.25X " + speed;
      speedToastText.setText(speed);
      speedTextFull.setText(speed);
    } else if (text.contains("1.5X")) {
      playbackSpeed = 1.5F;
      trackLabel = "1.5X";
      speed = "1.5X " + speed;
      speedToastText.setText(speed);
      speedTextFull.setText(speed);
    } else if (text.contains("1.75X")) {
      playbackSpeed = 1.75F;
      trackLabel = "1.75X";
      speed = "1.75X " + speed;
      speedToastText.setText(speed);
      speedTextFull.setText(speed);
    } else if (text.contains("2.0X")) {
      playbackSpeed = 2.0F;
      trackLabel = "2.0X";
      speed = "2.0X " + speed;
      speedToastText.setText(speed);
      speedTextFull.setText(speed);
    }
    // The speed is sent on every pick, including picks that matched no label, and the callback
    // does nothing with the result.
    CastDispatcher.getInstance().setSpeed(playbackSpeed, resultListener);
    // The bullet-comment speed label shows only outside fullscreen, and only when bullet comments
    // are available.
    if (BulletCommentHelper.isAvailable(getApplicationContext()) && !fullscreen) {
      findViewById(R.id.tv_play_speed_bull).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.tv_play_speed_bull).setVisibility(View.GONE);
    }

    speedToast.setVisibility(View.VISIBLE);

    view.requestLayout();
    // Removing before posting restarts the delay, so quick repeated picks keep the toast up for
    // two seconds after the last pick.
    mainHandler.removeCallbacks(hideControlsTask);
    mainHandler.postDelayed(hideControlsTask, hideDelayMillis);
    // These run after the branch, so the fullscreen button ends up with the short label (for
    // example 1.25X), not the longer toast text set above.
    speedText.setText(trackLabel);
    speedTextFull.setText(trackLabel);
    // The panel is open when a row is tapped, so this slides it out and stores false.
    speedPanelShown = slideView(speedPanel, speedPanelShown);
    if (speedAdapter != null) {
      speedAdapter.selectById(position);
    }
  }

  private void onSpeedTextClick(View v) {
    speedPanelShown = slideView(speedPanel, speedPanelShown);
  }

  private void onSpeedTextFullClick(View v) {
    speedPanelShown = slideView(speedPanel, speedPanelShown);
  }

  // Init slide animations for control bars.
  private void initAnimations() {
    // Top bars slide 100 px and bottom bars 360 px. Only the out animations report to this
    // activity, whose listener methods do nothing.
    slideInTop = new TranslateAnimation(0, 0, -100, 0);
    slideInTop.setDuration(300);
    slideOutTop = new TranslateAnimation(0, 0, 0, -100);
    slideOutTop.setDuration(300);
    slideOutTop.setAnimationListener(this);
    slideInBottom = new TranslateAnimation(0, 0, 360, 0);
    slideInBottom.setDuration(300);
    slideOutBottom = new TranslateAnimation(0, 0, 0, 360);
    slideOutBottom.setDuration(300);
    slideOutBottom.setAnimationListener(this);
  }

  private void initViews() {
    // The speed controls depend on bit 0x80000 of the current device's feature bitmap. If it is
    // set, the full panel is built; if it is clear, the speed buttons are looked up and hidden.
    // With no current device neither runs, so speedText and speedAdapter stay null until
    // MSG_UI_SPEED_SHOW.
    if (DlnaInfoProvider.getInstance().getCurrentDevice() != null) {
      AlogLogger.debug(TAG, "featureBitmap :" +
                       DlnaInfoProvider.getInstance().getCurrentDevice().getTvguoFeatureBitmap());
      if ((DlnaInfoProvider.getInstance().getCurrentDevice().getTvguoFeatureBitmap()
           & 0x80000) != 0) {
        initSpeedPanel();
        AlogLogger.debug(TAG, "Support speed play");
      } else {
        speedPanel = findViewById(R.id.fl_player_speed);
        speedText = (TextView) findViewById(R.id.app_video_speed);
        speedTextFull = (TextView) findViewById(R.id.app_video_speed_v);
        speedText.setVisibility(View.GONE);
        speedTextFull.setVisibility(View.GONE);
        AlogLogger.debug(TAG, "Not Support speed play");
      }
    }

    initAnimations();

    playButton = (ImageView) findViewById(R.id.app_video_play);
    prevButton = (ImageView) findViewById(R.id.video_play_pre);
    nextButton = (ImageView) findViewById(R.id.video_play_next);
    fullPlayButton = (ImageView) findViewById(R.id.app_video_play_full);
    fullPrevButton = (ImageView) findViewById(R.id.video_play_pre_full);
    fullNextButton = (ImageView) findViewById(R.id.video_play_next_full);
    changeDeviceButton = (Button) findViewById(R.id.change_device);
    quitButton = (Button) findViewById(R.id.cast_quit);
    ImageView backButton = (ImageView) findViewById(R.id.iv_back);
    fullscreenButton = (ImageView) findViewById(R.id.app_video_fullscreen);
    fullFullscreenButton = (ImageView) findViewById(R.id.app_video_fullscreen_full);
    topBar = (LinearLayout) findViewById(R.id.cast_top_bar_layout);
    bottomBar = (LinearLayout) findViewById(R.id.cast_bottom_bar_layout);
    fullBottomBar = (LinearLayout) findViewById(R.id.player_bottom_bar_layout_full);
    speedToast = (LinearLayout) findViewById(R.id.ll_player_speed_toast);
    speedToastText = (TextView) findViewById(R.id.tv_toast_speed);
    volumeText = (TextView) findViewById(R.id.tv_volume);
    brightnessText = (TextView) findViewById(R.id.tv_brightness);
    touchLayout = (FrameLayout) findViewById(R.id.fl_touch_layout);
    fastCurrentText = (TextView) findViewById(R.id.app_currentTime_left_fast);
    fastEndText = (TextView) findViewById(R.id.app_endTime_left_fast);
    fastSeekLayout = (LinearLayout) findViewById(R.id.ll_video_fast_rewind);
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Volume is handled as a 0 to 100 percentage, not in the phone stream's own steps.
    maxVolume = 100;
    gestureDetector = new GestureDetector(getApplicationContext(), gestureListener);
    videoBox = (RelativeLayout) findViewById(R.id.app_cast_video_box);
    lightProgress = (ProgressBar) findViewById(R.id.pbLight);
    voiceProgress = (ProgressBar) findViewById(R.id.pbVoice);
    guideImage = (ImageView) findViewById(R.id.iv_video_guide);
    currentTimeText = (TextView) findViewById(R.id.app_video_currentTime_l);
    // Every touch on the video box goes through touchListener, which feeds gestureDetector.
    videoBox.setOnTouchListener(touchListener);
    fullscreenButton.setOnClickListener(v -> onFullscreenClick(v));
    fullFullscreenButton.setOnClickListener(v -> onFullFullscreenClick(v));
    changeDeviceButton.setOnClickListener(v -> onChangeDeviceClick(v));
    quitButton.setOnClickListener(v -> onQuitClick(v));
    seekBar = (SeekBar) findViewById(R.id.app_video_seekBar);
    endTimeText = (TextView) findViewById(R.id.app_video_endTime_r);
    titleText = (TextView) findViewById(R.id.tv_title);
    titleText.setVisibility(View.VISIBLE);

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        AlogLogger.verbose(TAG, "onStartTrackingTouch()" + String.valueOf(seekBar.getProgress()));
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Marks the next polled position as a seek result, so a stale position far from the new
        // thumb place is not drawn over it.
        seekPending = true;
        // Progress is in ms, the same unit setMax(duration) uses.
        CastDispatcher.getInstance().seek(seekBar.getProgress(), resultListener);
        AlogLogger.debug(TAG, " SeekTo:  seekbar onStopTrackingTouch SeekTo: " +
                        String.valueOf(seekBar.getProgress()));
        CastActivity.this.seekBar.setProgress(seekBar.getProgress());
        CastActivity.this.seekBar.setSecondaryProgress(seekBar.getProgress());
      }
    });
    // A view keeps one click listener, so this replaces the exitCast listener set above and the
    // quit button opens the confirmation dialog.
    quitButton.setOnClickListener(v -> onExitClick(v));
    // The back arrow minimises to the floating window instead of ending the cast.
    backButton.setOnClickListener(v -> onBackClick(v));
    playButton.setOnClickListener(v -> onPlayClick(v));
    nextButton.setOnClickListener(v -> onNextClick(v));
    prevButton.setOnClickListener(v -> onPrevClick(v));
    // the full-screen controls do what their small-screen twins do
    fullPlayButton.setOnClickListener(v -> onPlayClick(v));
    fullNextButton.setOnClickListener(v -> onNextClick(v));
    fullPrevButton.setOnClickListener(v -> onPrevClick(v));
  }

  private void onFullscreenClick(View v) {
    toggleFullscreen();
  }

  private void onFullFullscreenClick(View v) {
    toggleFullscreen();
  }

  private void onChangeDeviceClick(View v) {
    onChangeDevice(v);
  }

  private void onQuitClick(View v) {
    exitCast();
  }

  private void onExitClick(View v) {
    showExitDialog();
  }

  private void onBackClick(View v) {
    minimizeToFloat();
  }

  private void onPlayClick(View v) {
    togglePlayback();
  }

  private void onNextClick(View v) {
    playNextVideo();
  }

  private void onPrevClick(View v) {
    playPreviousVideo();
  }

  /**
   * Switches between pause and play on the device without waiting for the result. playing and the
   * icon change at once; polling stops while paused and restarts on play.
   */
  private void togglePlayback() {
    if (playing) {
      CastDispatcher.getInstance().pause(resultListener);
      playing = false;
      stopPolling();
    } else {
      CastDispatcher.getInstance().play(resultListener);
      playing = true;
      startPolling();
    }
    updatePlayIcon(playing);
  }

  private void updatePlayIcon(boolean isPlaying) {
    if (isPlaying) {
      // 当前播放中，显示播放键(在暂停时发送请求播放)
      playButton.setImageResource(R.drawable.video_play_h);
      fullPlayButton.setImageResource(R.drawable.video_play);
    } else {
      // 当前暂停中，显示暂停键(在播放时发送请求暂停)
      playButton.setImageResource(R.drawable.video_pause_h);
      fullPlayButton.setImageResource(R.drawable.video_pause);
    }
  }

  /**
   * Position requests start 2 s after this call and then run every second on the Timer thread. Any
   * earlier task is cancelled first, so only the latest task keeps polling.
   */
  private void startPolling() {
    if (pollTimer == null) {
      pollTimer = new Timer();
    }
    if (pollTask != null) {
      pollTask.cancel();
    }
    pollTask = new PlayStateTimerTask(this);
    pollTimer.schedule(pollTask, 2000L, 1000L);
  }

  /**
   * Timer.cancel ends the timer's thread, so polling needs a new Timer afterwards; startPolling
   * creates one when pollTimer is null.
   */
  private void stopPolling() {
    AlogLogger.debug(TAG, "stopGetPlayState");
    if (pollTask != null) {
      pollTask.cancel();
      pollTask = null;
    }
    if (pollTimer != null) {
      pollTimer.cancel();
      pollTimer.purge();
      pollTimer = null;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    updatePlayIcon(playing);
    if (DlnaInfoProvider.getInstance().getCurrentDevice() != null) {
      deviceNameText.setText(
          DlnaInfoProvider.getInstance().getCurrentDevice().getFriendlyName());
    }
  }

  /**
   * Clears the known devices and restarts DlnaController, then opens the picker anchored at the
   * tapped view; the picker reports back to onDeviceChanged.
   */
  private void onChangeDevice(View ipopponent) {
    DlnaInfoProvider.getInstance().clearDevices();
    DlnaController.getInstance().start();
    deviceSelectView.showDevicePopup(ipopponent, false, this::onDeviceChanged, false);
  }

  /**
   * Posts the change to the handler and then shows or hides the speed buttons by the new device's
   * 0x80000 feature bit. It then pushes the session's current video to the new device, with the
   * URL resolved again from the file path; onCastResult sends play if the push succeeds.
   */
  private void onDeviceChanged(boolean connected) {
    // device changed
    if (uiHandler != null) {
      Message msg = uiHandler.obtainMessage(MSG_UI_DEVICE_CHANGED);
      uiHandler.sendMessage(msg);

      if (DlnaInfoProvider.getInstance().getCurrentDevice() != null) {
        AlogLogger.debug(TAG, "onChangeDevice featureBitmap :" +
                         DlnaInfoProvider.getInstance().getCurrentDevice().getTvguoFeatureBitmap());
        if ((DlnaInfoProvider.getInstance().getCurrentDevice().getTvguoFeatureBitmap()
             & 0x80000) != 0) {
          Message msgspeed = uiHandler.obtainMessage(MSG_UI_SPEED_SHOW);
          uiHandler.sendMessage(msgspeed);
        } else {
          Message msgspeed = uiHandler.obtainMessage(MSG_UI_SPEED_HIDDEN);
          uiHandler.sendMessage(msgspeed);
          AlogLogger.debug(TAG, "onChangeDevice Not Support speed play");
        }
      }
    }

    CastVideo video = CastSession.getInstance().getDevice();
    if (video != null) {
      video.url = DlnaController.getInstance().resolveUri(video.filePath);
      String ext = FileUtils3.getFileExtension(video.filePath);
      CastDispatcher.getInstance().pushVideo(video, castCallback, ext);
    } else {
      AlogLogger.debug(TAG, "CastVideoInfo video is null");
    }
  }

  private void showExitDialog() {
    AmobaDialog dialog = new AmobaDialog();
    // Confirming ends the cast through exitCast; cancel is given no action.
    dialog.setTitle(getString(R.string.cast_exit_title))
        .setMessage(getString(R.string.cast_exit_tips))
        .setPositiveButton(getString(R.string.ensure), this::exitFromDialog)
        .setNegativeButton(getString(R.string.cancel), null).show(
        getSupportFragmentManager(), "CastExitDialog");
  }

  private void exitFromDialog() {
    exitCast();
  }

  /**
   * 释放投射相关的资源，主要是一些监听和timer。
   */
  private void releaseCast() {
    // The stop command is sent only when isNotLocalUri() is false, while the timers and the
    // handler are torn down in every case. Queued handler messages are removed before the
    // reference is dropped.
    if (!DlnaController.getInstance().isNotLocalUri()) {
      CastDispatcher.getInstance().stop(resultListener);
    }
    // 去掉定时器
    if (pollTimer != null) {
      pollTimer.cancel();
      pollTimer = null;
    }
    // 去掉定时任务
    if (pollTask != null) {
      pollTask.cancel();
      pollTask = null;
    }
    // 去掉uiHandler任务
    if (uiHandler != null) {
      uiHandler.removeCallbacksAndMessages(null);
      uiHandler = null;
    }
  }

  // 播放下一个
  private void playNextVideo() {

    // resetSpeed runs before the bounds check, so a press on the last item still resets the speed
    // labels and the paused state.
    resetSpeed();
    if ((deviceList != null) && (deviceList.size() > 0)) {
      //最后一个
      if (currentIndex >= (deviceList.size() - 1)) {
        return;
      }
      currentIndex += 1;
      DownloadTask task = deviceList.get(currentIndex);
      if (task != null) {
        String fileUri = DlnaController.getInstance().resolveUri(task.getPath());
        CastVideo videoInfo = new CastVideo(fileUri, task.getFileName(), task.getPath());
        // The duration text is parsed as an integer number of ms; text that is not a decimal
        // integer makes Integer.valueOf throw. Without duration text, the new CastVideo gets no
        // duration or title from here.
        if (task.getDurationText() != null) {
          seekBar.setMax(Integer.valueOf(task.getDurationText()));
          endTimeText.setText(formatTime(Integer.valueOf(task.getDurationText())));
          videoInfo.duration = Integer.valueOf(task.getDurationText());
          videoInfo.title = task.getFileName();
        }

        titleText.setText(task.getFileName());
        connectStateText.setText(R.string.status_connecting);
        // The session takes the new video and index before pushVideo, which reads the video back
        // from the session.
        CastSession.getInstance().setDevice(videoInfo, currentIndex);
        CastDispatcher.getInstance().pushVideo(CastSession.getInstance().getDevice(), castCallback, FileUtils3.getFileExtension(task.getPath()));
        updateNavIcons(deviceList.size());
        // While the background service runs, its notification is reposted to name the new file.
        // The fixed id 11 replaces the previous post, setChannelId moves it to CHANNEL_LOW, and
        // setDefaults(-1) and setPriority(-1) are DEFAULT_ALL and PRIORITY_LOW.
        if (CastService.isRunning()) {
          NotificationCompat.Builder builder =
              new NotificationCompat.Builder(getApplicationContext(),
                                           CHANNEL_HIGH).setContentTitle(getApplicationContext()
                                                              .getString(R.string.background_cast))
                  .setContentText(task.getFileName())
                  .setSmallIcon(Build.VERSION.SDK_INT >=
                     Build.VERSION_CODES.LOLLIPOP
                     ? R.drawable.icon_logo_transperent
                     : R.drawable.ic_logo)
                  .setDefaults(-1)
                  .setChannelId(CHANNEL_LOW)
                  .setPriority(-1);
          NotificationManager notifyMgr =
              (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
          notifyMgr.notify(11, builder.build());
        }
      }
    }
  }

  // 播放前一个
  private void playPreviousVideo() {
    // Same steps as playNextVideo in the other direction. At index 0 or below nothing is pushed,
    // but resetSpeed has already run.
    resetSpeed();
    if ((deviceList == null) || (deviceList.size() <= 0)) return;
    if (currentIndex < 1) return; //已经是第一个了，直接返回
    currentIndex -= 1;
    DownloadTask task = deviceList.get(currentIndex);
    if (task != null) {
      String fileUri = DlnaController.getInstance().resolveUri(task.getPath());
      CastVideo videoInfo = new CastVideo(fileUri, task.getFileName(), task.getPath());
      if (task.getDurationText() != null) {
        seekBar.setMax(Integer.valueOf(task.getDurationText()));
        endTimeText.setText(formatTime(Integer.valueOf(task.getDurationText())));
        videoInfo.duration = Integer.valueOf(task.getDurationText());
        videoInfo.title = task.getFileName();
      }

      titleText.setText(task.getFileName());
      connectStateText.setText(R.string.status_connecting);
      CastSession.getInstance().setDevice(videoInfo, currentIndex);
      CastDispatcher.getInstance().pushVideo(CastSession.getInstance().getDevice(), castCallback, FileUtils3.getFileExtension(task.getPath()));
      updateNavIcons(deviceList.size());
      if (CastService.isRunning()) {
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(getApplicationContext(),
                                         CHANNEL_HIGH).setContentTitle(getApplicationContext()
                                                            .getString(R.string.background_cast))
                .setContentText(task.getFileName())
                .setSmallIcon(Build.VERSION.SDK_INT >=
                   Build.VERSION_CODES.LOLLIPOP
                   ? R.drawable.icon_logo_transperent
                   : R.drawable.ic_logo)
                .setDefaults(-1)
                .setChannelId(CHANNEL_LOW)
                .setPriority(-1);
        NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.notify(11, builder.build());
      }
    }
  }

  /**
   * With one item, both arrows on both bars are greyed. Otherwise only the arrow pair of the
   * current mode is updated: the first item greys previous, the last greys next, and any other
   * item enables both. Example: 3 items, currentIndex 2, not fullscreen gives next
   * player_next_inva and previous player_last.
   */
  private void updateNavIcons(int deviceListCount) {
    if (deviceListCount == 0) {
      return;
    }
    if (deviceListCount == 1) {
      fullPrevButton.setImageResource(R.drawable.player_last_inva);
      fullNextButton.setImageResource(R.drawable.player_next_inva);
      prevButton.setImageResource(R.drawable.player_last_inva);
      nextButton.setImageResource(R.drawable.player_next_inva);
    } else {
      if (currentIndex == 0) {
        //第一个
        if (fullscreen) {
          fullPrevButton.setImageResource(R.drawable.player_last_inva);
          fullNextButton.setImageResource(R.drawable.player_next);
        } else {
          prevButton.setImageResource(R.drawable.player_last_inva);
          nextButton.setImageResource(R.drawable.player_next);
        }
      } else if ((deviceListCount > 0) && (currentIndex == deviceListCount - 1)) {
        if (fullscreen) {
          fullNextButton.setImageResource(R.drawable.player_next_inva);
          fullPrevButton.setImageResource(R.drawable.player_last);
        } else {
          nextButton.setImageResource(R.drawable.player_next_inva);
          prevButton.setImageResource(R.drawable.player_last);
        }
      } else {
        if (fullscreen) {
          fullNextButton.setImageResource(R.drawable.player_next);
          fullPrevButton.setImageResource(R.drawable.player_last);
        } else {
          nextButton.setImageResource(R.drawable.player_next);
          prevButton.setImageResource(R.drawable.player_last);
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    // A back press keeps the cast running and moves it to the floating window.
    minimizeToFloat();
  }

  // respond to volume key
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_UP:
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        // The local currentVolume and maxVolume here count the phone's music stream steps and hide
        // the fields of the same names; the device gets a percentage. Example: stream max 15 at 7,
        // volume up: baseVolume = 7*100/15 = 46, adjustVolume(1/15) adds (int)(6.67) = 6, so 52%
        // goes to the device and the stream is set to 8.
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        baseVolume = currentVolume * 100 / maxVolume;
        float delta = 0.0f;
        switch (keyCode) {
          case KeyEvent.KEYCODE_VOLUME_UP:
            currentVolume++;
            delta = 1.0f;
            break;
          case KeyEvent.KEYCODE_VOLUME_DOWN:
            currentVolume--;
            delta = -1.0f;
            break;
        }
        // Clamps the phone stream step to the range 0 to max before it is written back.
        if (currentVolume > maxVolume) {
          currentVolume = maxVolume;
        } else if (currentVolume < 0) {
          currentVolume = 0;
        }
        int percent = adjustVolume(delta / maxVolume);
        CastDispatcher.getInstance().setVolume(percent, resultListener);
        baseVolume = percent;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        break;
    }
    // The key event still goes to the superclass after the device volume is sent.
    return super.onKeyDown(keyCode, event);
  }

  /**
   * 把播放暂时移到后台 Enter floating-window mode: start CastService, broadcast the
   * float-window launch and finish the activity
   */
  private void minimizeToFloat() {
    Intent svc = new Intent(this, CastService.class);
    startService(svc);
    // The launch request goes out as an in-app broadcast through LocalBroadcastManager.
    Intent intent = new Intent(FxConstants.INTENT_ACTION_LAUNCH_FLOAT_WINDOW);
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    setResult(FxConstants.RESULT_FLOATING);
    finish();
  }

  /**
   * 控制视频处于全屏幕模式和窗口模式之间的切换
   */
  private void toggleFullscreen() {
    // Leaving fullscreen asks for portrait, shows the small bottom bar and hides bullet comments.
    // Entering fullscreen asks for landscape, shows the full bottom bar and shows them. Each
    // branch also sets the top bar's background colour for that mode.
    if (fullscreen) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      fullFullscreenButton.setImageResource(R.drawable.fullscreen_exit);
      bottomBar.setVisibility(View.VISIBLE);
      fullBottomBar.setVisibility(View.INVISIBLE);
      fullscreen = false;
      if (BulletCommentHelper.isAvailable(getApplicationContext())) {
        BulletCommentHelper.hide(this);
      }
      topBar.setBackgroundColor(getApplicationContext().getResources().getColor(R.color
                                                                              .bg_video_view));
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      fullscreenButton.setImageResource(R.drawable.fullscreen);
      bottomBar.setVisibility(View.INVISIBLE);
      fullBottomBar.setVisibility(View.VISIBLE);
      fullscreen = true;
      if (BulletCommentHelper.isAvailable(getApplicationContext())) {
        BulletCommentHelper.show(this);
      }
      topBar.setBackgroundColor(getApplicationContext().getResources().getColor(R.color
                                                                              .bg_video_grayview));
    }
    PlayerToastUtils.cancelToast(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Pads to two digits only below 10, so an hour count of 100 or more prints all its digits.
   */
  private static String padTime(int value) {
    return (value < 10 ? "0" : "") + value;
  }

  // 毫秒转为 时:分:秒
  private static String formatTime(int millis) {
    // Example: 3725000 ms gives 3725 s, which is 1 hour with 125 s left, so 2 minutes and 5
    // seconds, printed 01:02:05. Part seconds are dropped.
    int totalSeconds = millis / 1000;
    int hours = totalSeconds / 3600;
    int rest = totalSeconds % 3600;
    int minutes = rest / 60;
    int seconds = rest % 60;
    return padTime(hours) + ":" + padTime(minutes) + ":" + padTime(seconds);
  }

  /**
   * Poll task run once a second on the Timer thread. It holds the screen weakly and touches views
   * only by posting to uiHandler. Two watchdogs share static state: a position unchanged for over
   * 30 s while the device is not paused, or over 30 s of failed position requests, posts
   * MSG_UI_STOPPED once per castStopping latch.
   */
  private static class PlayStateTimerTask extends TimerTask {
    private final WeakReference<CastActivity> activityRef;

    PlayStateTimerTask(CastActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void run() {
      // A collected screen ends this tick; the Timer keeps scheduling ticks until it is cancelled.
      CastActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      //获取当前时间
      Long beginTime = System.currentTimeMillis();
      //判断当前position与后一秒的position值大小是否相等
      //相等，则记录时间，并判断若大于30s，则调用停止函数，脱离投射模式
      //不相等，则清空开始时间，证明其在播放
      if (lastPosition == CastSession.getInstance().getPosition()) {
        // The poller reads CastSession.getPosition(), the playback position in ms. If it has not
        // changed since the previous tick, this starts a stuck timer. posStuckTime == 0 means no
        // timer is running, and any change in position resets it to 0.
        if (posStuckTime == 0L) {
          posStuckTime = System.currentTimeMillis();
          AlogLogger.info(TAG, "posContinueTime: " + String.valueOf(posStuckTime));
        }

        // Example: the position sticks at 42000 from a tick at t = 0, and on the first tick past t
        // = 30 s the transport state is read. PAUSED_PLAYBACK or an empty state restarts the 30 s
        // wait; any other state posts one stop.
        if (System.currentTimeMillis() - posStuckTime > 30000L &&
            DlnaController.getInstance().getTransportInfo() != null) {
          String state = DlnaController.getInstance().getTransportInfo().getState();
          AlogLogger.info(TAG, "posContinueTime more than 30s, state: " + state);
          if (TextUtils.isEmpty(state) || state.equals("PAUSED_PLAYBACK")) { //暂停或状态为空时只刷新计时
            posStuckTime = System.currentTimeMillis();
            AlogLogger.info(TAG, "PAUSED_PLAYBACK and update posContinueTime: " +
                            String.valueOf(posStuckTime));
          } else {
            // castStopping is a latch: once it is set, further timeouts only log until
            // resetPlayState clears it.
            if (uiHandler != null && !castStopping) {
              Message msg = uiHandler.obtainMessage(MSG_UI_STOPPED);
              uiHandler.sendMessage(msg);
              castStopping = true;
              AlogLogger.info(TAG, "posContinueTime more than 30s, stop");
            } else {
              AlogLogger.info(TAG, "posContinueTime timeout, cast already stop");
            }
            // After the stop is posted, this tick sends no position request.
            return;
          }
        }
      } else {
        posStuckTime = 0L;
      }
      // Recorded before the request below, so the next tick compares against the position as it
      // stood on this tick.
      lastPosition = CastSession.getInstance().getPosition();
      //获取位置失败持续超过30s时停止投射，获取成功时清空失败时间
      CastDispatcher.getInstance()
          .getPosition(result -> onPositionResult(activity, result));
      Long endTime = System.currentTimeMillis();
    }

    /**
     * Success posts a position refresh and ends any failure run. The first failure starts a run,
     * and a failure more than 30 s after that start posts one stop, latched by castStopping like
     * the stuck check. Example: misses at 0 s, 1 s and so on up to 31 s; the 31 s miss stops the
     * cast.
     */
    private static void onPositionResult(CastActivity activity, QimoActionBaseResult result) {
      if (result == QimoActionBaseResult.SUCCESS) {
        if (uiHandler != null) {
          Message msg = uiHandler.obtainMessage(MSG_UI_STATE_PLAYING);
          uiHandler.sendMessage(msg);
        }
        failStartTime = 0L;
      } else {
        AlogLogger.info(TAG, "castGetPosition failed");
        if (failStartTime == 0L) {
          failStartTime = System.currentTimeMillis();
          AlogLogger.info(TAG, "castGetPosition failed time: " + String.valueOf(failStartTime));
        } else {
          if ((System.currentTimeMillis() - failStartTime) > 30000L) {
            if (uiHandler != null && !castStopping) {
              Message msg = uiHandler.obtainMessage(MSG_UI_STOPPED);
              uiHandler.sendMessage(msg);
              castStopping = true;
              AlogLogger.info(TAG, "getPositionFailedTime more than 30s, stop");
            } else {
              AlogLogger.info(TAG, "cast already stop");
            }
          }
        }
      }
    }
  }

  private void showModeSwitchToast() {
    // canSwitchMode returns true, so the bubble is shown every time this runs, offset 200 px right
    // of the display width.
    if (!canSwitchMode()) {
      return;
    }
    Point outSize = new Point();
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    display.getSize(outSize);
    String text = getString(R.string.toast_switch_mode);
    PlayerToastUtils.showBubble(this, text, outSize.x + 200, outSize.y);
  }

  private boolean canSwitchMode() {
    return true; //默认支持切换横竖屏
  }

  /**
   * Takes screen coordinates and tests them, edges included, against the top bar and then against
   * the bottom bar that the current mode uses.
   */
  private boolean isInsideControls(int x, int y) {
    // 判断点击位置是否落在顶栏或当前底栏内
    int[] location = new int[2];
    topBar.getLocationOnScreen(location);
    int x1 = location[0];
    int y1 = location[1];
    int width1 = topBar.getWidth();
    int height1 = topBar.getHeight();
    int x2 = x1 + width1;
    int y2 = y1 + height1;

    if ((x >= x1) && (x <= x2) && (y >= y1) && (y <= y2)) {
      return true;
    }

    if (fullscreen) {
      fullBottomBar.getLocationOnScreen(location);
      x1 = location[0];
      y1 = location[1];
      width1 = fullBottomBar.getWidth();
      height1 = fullBottomBar.getHeight();
      x2 = x1 + width1;
      y2 = y1 + height1;
    } else {
      bottomBar.getLocationOnScreen(location);
      x1 = location[0];
      y1 = location[1];
      width1 = bottomBar.getWidth();
      height1 = bottomBar.getHeight();
      x2 = x1 + width1;
      y2 = y1 + height1;
    }
    if ((x >= x1) && (x <= x2) && (y >= y1) && (y <= y2)) {
      return true;
    }

    return false;
  }

  /**
   * Opening the controls also slides the speed panel off by its width and marks it closed, so the
   * bars and an open panel are not shown together after this call.
   */
  private void toggleControls() {
    controlsShown = !controlsShown;
    animateControls(controlsShown);
    if (controlsShown && speedPanel != null) {
      ViewCompat.animate(speedPanel).translationX(speedPanel.getWidth()).setDuration(300L);
      speedPanelShown = false;
    }
  }

  /**
   * Starts the slide animation and sets the final visibility at once. Hidden bars become INVISIBLE
   * and keep their layout space. controlsVisible is written here for UiHandler.
   */
  private void animateControls(boolean visible) {
    controlsVisible = visible;
    topBar.startAnimation((visible) ? slideInTop : slideOutTop);
    topBar.setVisibility((visible ? View.VISIBLE : View.INVISIBLE));
    if (fullscreen) {
      fullBottomBar.startAnimation((visible) ? slideInBottom : slideOutBottom);
      fullBottomBar.setVisibility((visible ? View.VISIBLE : View.INVISIBLE));
    } else {
      bottomBar.startAnimation((visible) ? slideInBottom : slideOutBottom);
      bottomBar.setVisibility((visible ? View.VISIBLE : View.INVISIBLE));
    }
    PlayerToastUtils.cancelToast(getApplicationContext());
  }

  //----------Logic related to gestures
  // 音量、亮度等手势判断

  private int adjustVolume(float delta) {
    // delta is a fraction of the full range. Example: baseVolume 30 and delta 0.2 give (int)(20.0)
    // + 30 = 50; results are clamped to the range 0 to 100. The value is only shown here, and
    // callers send it to the device.
    int result = (int) (delta * maxVolume) + baseVolume;
    if (result > maxVolume) {
      result = maxVolume;
    } else if (result < 0) {
      result = 0;
    }
    currentVolume = result;
    showVolumeBar(result);
    return result;
  }

  /**
   * Brightness is a window override between 0.01 and 1. A negative window value means no override,
   * so a drag then starts from 0.5. Example: start 0.5 and delta 0.25 give 0.75, shown as 75.0%
   * with progress 75.
   */
  private void adjustBrightness(float delta) {
    if (baseBrightness < 0.0f) {
      baseBrightness = getWindow().getAttributes().screenBrightness;
      if (baseBrightness < 0.0f) {
        baseBrightness = 0.5f;
      } else if (baseBrightness < 0.01f) {
        baseBrightness = 0.01f;
      }
    }
    WindowManager.LayoutParams attr = getWindow().getAttributes();
    attr.screenBrightness = baseBrightness + delta;
    if (attr.screenBrightness > 1.0f) {
      attr.screenBrightness = 1.0f;
    } else if (attr.screenBrightness < 0.01f) {
      attr.screenBrightness = 0.01f;
    }
    showBrightnessBar(attr.screenBrightness);
    getWindow().setAttributes(attr);
  }

  /**
   * Ends a touch sequence. The volume reached becomes the new base, and the brightness base is
   * reset so the next drag reads the window again.
   */
  private void endGesture() {
    if (seekTarget >= 0 && seekGesture && horizontalGesture) {
      AlogLogger.debug(TAG, "endGesture SeekTo: " + String.valueOf((int) seekTarget));
    }
    float light = getWindow().getAttributes().screenBrightness;
    hideGestureHints();
    baseVolume = currentVolume;
    baseBrightness = -1;
    lightProgress.setVisibility(View.GONE);
    voiceProgress.setVisibility(View.GONE);
  }

  private void hideGestureHints() {
    // Acts only while the touch hint layer is shown. endGesture hides the volume bar this makes
    // visible right after.
    if (touchLayout.getVisibility() == View.VISIBLE) {
      fastCurrentText.setVisibility(View.GONE);
      fastEndText.setVisibility(View.GONE);
      fastSeekLayout.setVisibility(View.GONE);
      volumeText.setVisibility(View.GONE);
      brightnessText.setVisibility(View.GONE);
      touchLayout.setVisibility(View.GONE);
      lightProgress.setVisibility(View.GONE);
      voiceProgress.setVisibility(View.VISIBLE);
    }
  }

  /**
   * 显示声音的进度条
   *
   * @param percent 声音的总和值，占百分之几
   */
  private void showVolumeBar(int percent) {
    if (voiceProgress.getVisibility() == View.GONE) {
      voiceProgress.setVisibility(View.VISIBLE);
    }
    volumeText.setText(percent + "%");
    voiceProgress.setProgress(percent);
  }

  /**
   * 显示亮度的进度条
   *
   * @param currentLight 当前亮度的值
   */
  private void showBrightnessBar(float currentLight) {
    if (lightProgress.getVisibility() == View.GONE) {
      lightProgress.setVisibility(View.VISIBLE);
    }
    // Math.ceil returns a double, so the text carries one decimal, as in 75.0%.
    brightnessText.setText((Math.ceil(currentLight * 100)) + "%");
    int progress = (int) (100 * currentLight);
    if (progress >= 100) {
      progress = 100;
    } else if (progress <= 0) {
      progress = 0;
    }
    lightProgress.setProgress(progress);
  }

  // 触屏管理
  private GestureDetector.OnGestureListener gestureListener =
      new GestureDetector.SimpleOnGestureListener() {
        // Per-gesture state. gestureStarted is set on each down and cleared once the first scroll
        // or fling fixes the axis and the screen half; seekValue holds the volume the drag
        // reached.
        private boolean gestureStarted;
        private boolean rightHalf;
        private float downY;
        private int seekValue;

        @Override
        public boolean onDown(MotionEvent e) {
          // Each gesture starts from baseVolume, so a press with no drag sends the unchanged base
          // volume.
          currentVolume = baseVolume;
          seekValue = baseVolume;
          gestureStarted = true;
          downY = e.getY();
          return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
          // Sends the volume the gesture currently holds, which at press time is still baseVolume.
          CastDispatcher.getInstance().setVolume(seekValue, resultListener);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          final float startX = e1.getX();
          final float startY = e1.getY();
          final float endY = e2.getY();

          if (this.gestureStarted) {
            horizontalGesture = (Math.abs(velocityX) >= Math.abs(velocityY));
            rightHalf = startX > getResources().getDisplayMetrics().widthPixels * 0.5f;
            gestureStarted = false;
          }

          // A fling on the right half sends the volume the drag reached, and its result is
          // ignored.
          if (rightHalf) {
            CastDispatcher.getInstance().setVolume(seekValue, CastActivity::ignoreResult);
          }
          return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
          final float startX = e1.getX();
          final float startY = e1.getY();
          final float endY = e2.getY();
          final float endX = e2.getX();

          if (gestureStarted) {
            // The axis and the half are fixed from the first scroll event and kept for the rest of
            // the gesture.
            horizontalGesture = (Math.abs(distanceX) >= Math.abs(distanceY));
            rightHalf = startX > getResources().getDisplayMetrics().widthPixels * 0.5f;
            gestureStarted = false;
          }

          if (!horizontalGesture) {
            // Distance is measured from the press point on each event, not per event, so the value
            // is the base plus the whole drag. Example: videoBox 550 px high and finger 120 px
            // above the press point give 120 / 600 = 0.2. Horizontal drags change nothing here.
            final float deltaY = (startY - endY) / (videoBox.getHeight() + SCREEN_MARGIN);
            if (rightHalf) {
              seekValue = adjustVolume(deltaY);
            } else {
              adjustBrightness(deltaY);
            }
          }
          return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
          // Taps are ignored while the device is lost. A tap with the guide shown only dismisses
          // it. After that, a tap outside the bars toggles them, and a tap inside toggles them
          // only when the top bar is hidden.
          if (!deviceLost) {
            if (guideShowing) {
              guideShowing = false;
              guideImage.setVisibility(View.GONE);
              if (portraitMode && fullscreen) {
                showModeSwitchToast();
              }
            } else {
              int x = (int) e.getX();
              int y = (int) e.getY();
              boolean insideControls = isInsideControls(x, y);
              if (!insideControls) {
                toggleControls();
              } else {
                int visibility = findViewById(R.id.cast_top_bar_layout).getVisibility();
                if (visibility == View.GONE || visibility == View.INVISIBLE) {
                  toggleControls();
                }
              }
            }
          }
          return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
          AlogLogger.error(TAG, "Double Tap");
          return true;
        }
      };

  /**
   * Measures press time and movement to set seekGesture, then passes each event to
   * gestureDetector.
   */
  private View.OnTouchListener touchListener = new View.OnTouchListener() {
    private float downX;
    private float downY;
    private long downTime;
    private int moveX;
    private int moveY;
    private int idle = 1;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          downX = event.getX();
          downY = event.getY();
          moveX = 0;
          moveY = 0;
          downTime = System.currentTimeMillis();
          idle = 1;
          break;
        case MotionEvent.ACTION_MOVE:
          // Movement is summed per event from the previous point, so moveX and moveY are total
          // path length, not net displacement.
          moveX += Math.abs(event.getX() - downX);
          moveY += Math.abs(event.getY() - downY);
          downX = event.getX();
          downY = event.getY();
          break;
        case MotionEvent.ACTION_UP:
          // A release counts as a drag when the press lasted over 50 ms and the path exceeded 10
          // px on either axis. Example: 200 ms with 40 px of vertical travel is a drag, while 30
          // ms with 40 px is not.
          if ((System.currentTimeMillis() - downTime) > 50 && (moveX > 10 || moveY > 10)) {
            seekGesture = true;
          } else {
            seekGesture = false;
          }
          break;
        default:
          break;
      }
      // Dispatch gestures
      if (idle == 1) {
        // Dispatch gesture handling to detector
        boolean seek = gestureDetector.onTouchEvent(event);
        if (seek) {
          // adjust gesture handled
          return true;
        }
        // Capture gesture end
        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP) {
          // endGesture runs on a release that the detector did not consume.
          endGesture();
        }
      }
      // Returning false leaves unconsumed events to the view's own touch handling.
      return false;
    }
  };

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    CastService.CastBinder castBinder = (CastService.CastBinder) binder;
    castService = castBinder.getService();
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {}

  /**
   * Applies the posted state codes to the views on the looper of the thread that built it, which
   * is the main thread in onCreate and onResume. It holds the screen only weakly.
   */
  public static class UiHandler extends Handler {
    private final WeakReference<CastActivity> activityRef;

    public UiHandler(CastActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      CastActivity activity = activityRef.get();
      super.handleMessage(msg);
      // For a collected screen the message is ignored, static flags included.
      if (activity == null)
        return;
      switch (msg.what) {
        case MSG_UI_STATE_PLAYING: //播放中
          // Position updates are skipped while isNotLocalUri() is true or a stop is latched.
          if (DlnaController.getInstance().isNotLocalUri() || castStopping) {
            return;
          }
          int position = CastSession.getInstance().getPosition();
          if (!playing) {
            AlogLogger.debug(TAG, "cast is not connected");
            // While the UI shows paused, a positive position with lastPosition at most
            // LOSE_POINT_TIME switches back to playing and connected, and slides the bars in if
            // they were hidden. Example: lastPosition 4000 resumes; 7000 leaves the screen paused
            // while the seek bar still moves.
            if (position > 0 && lastPosition <= LOSE_POINT_TIME) {
              if (!controlsVisible) {
                activity.topBar.startAnimation(activity.slideInTop);
                activity.topBar.setVisibility(View.VISIBLE);
                activity.bottomBar.startAnimation(activity.slideInBottom);
                activity.bottomBar.setVisibility(View.VISIBLE);
              }
              playing = true;
              activity.updatePlayIcon(true);
              deviceLost = false;
              AlogLogger.debug(TAG, "play state isrunning");
              activity.connectStateText.setText(R.string.status_connected);
            }
          }
          if (seekPending) {
            // After seekTo, the progress may come with a little delay.
            // Only accept the first position if it is within 5 seconds of the seek bar.
            AlogLogger.debug(TAG, "seek stop" + String.valueOf(seekPending));
            seekPending = false;
            // Example: after a seek to 60000, a first position of 61200 differs by 1200 and is
            // drawn, while 20000 is dropped. seekPending is already cleared, so the next update is
            // drawn whatever its value.
            if (Math.abs(activity.seekBar.getProgress() - position) < 5000) {
              activity.seekBar.setProgress(position);
              activity.seekBar.setSecondaryProgress(position);
              AlogLogger.debug(
                  TAG, "gap1:" +
                            Math.abs(activity.seekBar.getProgress() - position));
            }
          } else {
            activity.seekBar.setProgress(position);
            activity.seekBar.setSecondaryProgress(position);
          }
          activity.currentTimeText.setText(formatTime(position));
          break;
        // Device lost: the UI is marked disconnected and paused, both bars are hidden and a long
        // centred toast is shown. The next position update is treated as a seek result.
        case MSG_UI_LOST: //连接断开
          AlogLogger.debug(TAG, "EVENT_CAST_DEVICE_LOST");
          deviceLost = true;
          controlsVisible = false;
          seekPending = true;
          playing = false;
          activity.connectStateText.setText(R.string.status_disconnect);
          activity.updatePlayIcon(false);
          activity.bottomBar.setVisibility(View.INVISIBLE);
          activity.topBar.setVisibility(View.INVISIBLE);
          Toast toast =
              Toast.makeText(
                  activity, activity.getString(R.string.status_disconnect_toast),
                  Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
          break;
        // Recovery assumes playback resumed: the icon switches to playing and the bars show
        // without animation.
        case MSG_UI_RECOVERED: //连接恢复
          AlogLogger.debug(TAG, "EVENT_CAST_DEVICE_CONNECTED");
          deviceLost = false;
          controlsVisible = true;
          seekPending = true;
          playing = true;
          activity.connectStateText.setText(R.string.status_connected);
          activity.updatePlayIcon(true);
          activity.bottomBar.setVisibility(View.VISIBLE);
          activity.topBar.setVisibility(View.VISIBLE);
          break;
        // Re-enables the change button that MSG_UI_DEVICE_CONNECT disabled.
        case MSG_UI_DEVICE_CHANGED: //切换设备
          activity.changeDeviceButton.setEnabled(true);
          activity.connectStateText.setText(R.string.status_connected);
          deviceLost = false;
          //切换完成后重新设置设备名字
          if (DlnaInfoProvider.getInstance().getCurrentDevice() != null) {
            activity.deviceNameText.setText(
                DlnaInfoProvider.getInstance().getCurrentDevice().getFriendlyName());
          }
          break;
        case MSG_UI_DEVICE_CONNECT:
          activity.connectStateText.setText(R.string.status_connecting);
          activity.changeDeviceButton.setEnabled(false);
          break;
        case MSG_UI_SPEED_HIDDEN:
          if (activity.speedText != null) {
            activity.speedText.setVisibility(View.GONE);
          }
          if (activity.speedTextFull != null) {
            activity.speedTextFull.setVisibility(View.GONE);
          }
          break;
        case MSG_UI_SPEED_SHOW:
          // Builds the panel on first need, when the screen was created with a device lacking the
          // speed bit or with no device.
          if (activity.speedAdapter == null) {
            activity.initSpeedPanel();
          }
          activity.speedText.setVisibility(View.VISIBLE);
          activity.speedTextFull.setVisibility(View.VISIBLE);
          break;
        // Same images as updatePlayIcon(true) and updatePlayIcon(false), without changing playing.
        case MSG_UI_PLAYICON:
          activity.playButton.setImageResource(R.drawable.video_play_h);
          activity.fullPlayButton.setImageResource(R.drawable.video_play);
          break;
        case MSG_UI_PAUSEICON:
          activity.playButton.setImageResource(R.drawable.video_pause_h);
          activity.fullPlayButton.setImageResource(R.drawable.video_pause);
          break;
        // Stop from a watchdog gives the same disconnected state as a loss, without the toast or
        // the icon change, and polling ends. castStopping stays set until resetPlayState.
        case MSG_UI_STOPPED:
          AlogLogger.debug(TAG, "EVENT_CASTCONTROLLER_RECEIVE_STOPPED");
          deviceLost = true;
          controlsVisible = false;
          seekPending = true;
          playing = false;
          activity.connectStateText.setText(R.string.status_disconnect);
          activity.bottomBar.setVisibility(View.INVISIBLE);
          activity.topBar.setVisibility(View.INVISIBLE);
          activity.stopPolling();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Broadcast action that asks for the floating window, and the result code minimizeToFloat hands
   * back.
   */
  private final static class FxConstants {
    final static String INTENT_ACTION_LAUNCH_FLOAT_WINDOW = "broad_cast_launch_float_window";
    final static int RESULT_FLOATING = 2003;
  }

  /**
   * Results delivered to resultListener are not acted on.
   */
  private static void onSpeedResult(QimoActionBaseResult retCode) {}

  private static void ignoreResult(QimoActionBaseResult result) {}

  @Override
  public void onAnimationStart(Animation animation) {}

  @Override
  public void onAnimationEnd(Animation animation) {}

  @Override
  public void onAnimationRepeat(Animation animation) {}
}
