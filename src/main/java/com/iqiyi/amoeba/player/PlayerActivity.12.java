/*
 * Runs the player screen. Playback state lives in static fields so that it outlasts a single
 * activity instance, and the lifecycle callbacks hand it on in order: onPause records the position
 * and play state, onResume uses them to resume, pause or start a video, and onStop and onDestroy
 * either hand playback to a background service or tear everything down. Speed and sleep-timer
 * menus are built from string-array resources into option lists that are pushed to adapters. When
 * the finger lifts, endGesture commits and reports the seek, brightness and volume changes made
 * during a touch gesture. A back press first closes one open side panel, then saves history and
 * exits.
 */
package com.iqiyi.amoeba.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.i;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.download.ConfigDownloadListener;
import com.iqiyi.amoeba.common.download.ConfigDownloader;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.note.NoteEditDialogFragment;
import com.iqiyi.amoeba.player.a.SpeedAdapter;
import com.iqiyi.amoeba.player.a.TimerAdapter;
import com.iqiyi.amoeba.player.history.HistoryManager;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.info.PlayerSpeedInfo;
import com.iqiyi.amoeba.player.info.PlayerSpeedOption;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放器 Activity：倍速、定时关闭与手势控制
 */
public class PlayerActivity extends PausableActivity implements SurfaceHolder.Callback, Animation.AnimationListener,
        ConfigDownloadListener, PlaybackCallback, PlayerCloseListener {

    // 播放器上下文和状态
    private static androidx.appcompat.app.c_2 activityContext;
    /**
     * Shared by all instances; the null checks on it decide which branch onResume, onPause,
     * onBackPressed and endGesture take.
     */
    private static PlaybackEngine mediaPlayer;
    /**
     * Static, so the list and its current selection persist across instances; loadTimerOptions
     * builds it only while it is null or empty.
     */
    private static List<PlayerSpeedOption> timerOptions;
    private static PlayInfo playInfo;
    /**
     * Copied from the player's PlayInfo in onPause; onResume resumes playback only when it equals
     * 8 and pauses otherwise, and a value of 16 sets castFlag.
     */
    private static int playState;

    // 定时播放相关
    private static int timerMode;
    /**
     * Static adapter that receives timerOptions after each build or change; it may be null, so
     * every push to it is guarded.
     */
    private static TimerAdapter timerAdapter;

    // 播放信息
    private static String currentPath = "";
    /**
     * -1 means no current item; onBackPressed (unless autoPlayNext is set) and releasePlayer reset
     * it.
     */
    private static int currentIndex = -1;
    private static DownloadTask currentItem;
    /**
     * Last positive player time captured in onPause; onDestroy and releasePlayer zero it.
     */
    private static int savedPosition;
    /**
     * Running total of whole seconds spent in the foreground; onStop adds (now - lastDuration) /
     * 1000 each time.
     */
    private static long lastPosition;
    /**
     * Despite the name, holds a millisecond timestamp: set in onResume and after a gesture seek,
     * read in onStop.
     */
    private static long lastDuration;
    /**
     * Reset to 1.0 on a back press that leaves playback.
     */
    private static float playSpeed = 1.0F;
    /**
     * Speed restored when a long-press fast-forward ends.
     */
    private static float playbackSpeed = 1.0F;

    private static boolean isSwitchReceiverRegistered;
    /**
     * Set in onPause and cleared at the end of onResume's main block, so that block runs only
     * after a pause.
     */
    private static boolean isScreenOn;
    /**
     * repeatStart and repeatEnd are cleared on back press unless autoPlayNext is set.
     */
    private static int repeatStart;
    private static int repeatEnd;
    /**
     * Forced back to true in every onStop.
     */
    private static boolean autoStart = true;
    private static boolean fromSwitch;
    private static boolean needsRefresh;
    private static boolean finishing;
    /**
     * When true, onStop starts the background service, onDestroy only unregisters receivers, and
     * back press skips the full teardown.
     */
    private static boolean backAfterBackground;
    /**
     * Set on a back press in background mode; releasePlayer then skips finish().
     */
    private static boolean exitingFromPip;
    /**
     * Set by releasePlayer so that the next onStop consumes it and does not start the background
     * service once.
     */
    private static boolean isPendingResume;
    /**
     * closePipRegistered, isBatteryReceiverRegistered and isSwitchReceiverRegistered gate
     * unregisterReceivers, so each receiver is unregistered at most once.
     */
    private static boolean closePipRegistered;
    private static boolean isBatteryReceiverRegistered;
    /**
     * True only when the play state captured in onPause was 16; cleared on destroy and on back
     * press.
     */
    private static boolean castFlag;

    public static i.c_2 notificationBuilder;
    /**
     * Back press cancels downloadTask only when this equals 3, then sets it to 0.
     */
    public static int activeInstanceId;
    public static Class<?> activityClass;

    /**
     * If its dialog is open during onPause, the note is saved and the dialog dismissed so the edit
     * is not lost.
     */
    NoteEditDialogFragment noteManager;
    /**
     * Rebuilt from scratch on every loadSpeedOptions call.
     */
    private List<PlayerSpeedInfo> playInfoList2;
    private SpeedAdapter speedAdapter;
    /**
     * On back press it decides whether progress goes through saveWatchProgress (true) or
     * commitProgress (false).
     */
    private boolean isPaused = false;                   // 是否在暂停状态
    private int maxVolume;
    /**
     * Gesture seek target in milliseconds; -1 means none, and endGesture acts only when it is 0 or
     * more.
     */
    private long seekTarget = -1L;                      // 目标进度
    /**
     * These four panel flags are checked by onBackPressed in a fixed order; the first one set is
     * closed and the press ends there.
     */
    private boolean brightnessPanelShown = false;
    private boolean rightPanelHidden = false;
    private boolean menuVisible = false;
    private boolean audioPanelHidden = false;
    private boolean controlsVisible = true;             // 控制栏可见性
    /**
     * While set, endGesture ignores the gesture; back press and releasePlayer clear it and restore
     * the controls.
     */
    private boolean isLocked = false;                   // 锁屏状态
    /**
     * Only an active gesture commits a seek or AB-repeat check; endGesture resets it along with
     * gestureStartPos and brightness.
     */
    private boolean gestureActive;
    private int gestureStartPos = -1;
    /**
     * Volume level recorded at the start of a drag; endGesture compares it with the current level
     * to report up or down.
     */
    private int dragStartPosition = -1;
    private float brightness = -1.0F;
    private LinearLayout audioPanel;
    private Button abButtonA = null;
    private TextView infoTextView = null;
    private int counter = 0;
    boolean autoResume = true;
    private LinearLayout speedPanel;
    private ProgressBar loadingBar;
    private ProgressBar bufferingBar;

    // 控制相关 View
    private SurfaceView surfaceView = null;
    private FrameLayout controlOverlay;
    private ImageView lockButton2;                      // 锁屏按钮

    // 音量控制
    private AudioManager audioManager;
    public TextView titleView;

    // 进度条和计时器
    private SeekBar seekBar;
    /**
     * hideTimer and progressTask are cancelled and nulled on back press, release and destroy so
     * that no task outlives the screen.
     */
    private Timer hideTimer;
    private TimerTask progressTask = null;
    PlayerControl playerController;

    /**
     * Shown by showFastForwardSpeed while a long press runs and hidden again in endGesture.
     */
    private FrameLayout speedOverlay;                   // 长按快进倍速提示
    private FrameLayout auxFrame;
    private View bottomGradientView;
    private View brightnessPanel;
    private boolean autoPlayNext = false;
    private boolean isVideo = true;
    private int fromType = -1;

    /**
     * hideControlsRunnable and hideSpeedRunnable are removed from this handler on back press and
     * release.
     */
    private Handler uiHandler;
    private ConfigDownloader downloadTask;
    /**
     * Enabled in onResume and disabled in both onPause and onStop.
     */
    private OrientationEventListener orientationListener;
    private SwitchVideoReceiver closeReceiver;

    // 服务连接和广播接收器
    private PlayerServiceConnection serviceConnection;
    /**
     * Released only on the full-teardown path of onDestroy.
     */
    private ScreenStateMonitor playbackHelper;
    private ClosePipReceiver closePipReceiver;
    private PlayerActivity.BatteryReceiver batteryReceiver2;

    /**
     * endGesture calls it without a null check, so it must be set before any gesture ends.
     */
    StatsReporter statsReporter = null;
    /**
     * Refreshed from the "player" preferences key "speeds" (default 2.0) at each long press.
     */
    private float fastForwardSpeed = 2.0F;              // 长按快进倍速

    /**
     * unregisterReceivers also asks it to unregister its own receiver.
     */
    private PlayerMenuPopup decoderHelper = null;

    // 生命周期和状态标志
    private List<PlayInfo> playInfoList = null;         // 播放信息列表
    private boolean fullscreenMode = false;
    private boolean exitRequested = false;
    private boolean pendingFinish = false;
    private long lastErrorTime = 0L;
    private boolean seekPending = false;
    private boolean bookmarkLoaded = false;
    private boolean ignoreNextTap = false;
    private boolean isFromViewIntent = false;
    private boolean isLongPressing = false;             // 长按处理
    private boolean ignoreSurfaceChange = false;
    /**
     * A gesture seek is committed only when this is set.
     */
    private boolean hintShown = false;

    private Runnable hideControlsRunnable;
    private Runnable hideSpeedRunnable;
    /**
     * endGesture removes timerTask from this handler once playback is near its end.
     */
    private Handler delayHandler;

    // 广播接收器：关闭画中画
    private class ClosePipReceiver extends BroadcastReceiver {
        /**
         * Any action other than the close-PIP action is logged and ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ClosePIPReceiver onReceive");
            if ("broad_cast_close_pip".equals(intent.getAction())) {
                exitPip();
            }
        }
    }

    /**
     * 加载倍速选项
     */
    private void loadSpeedOptions() {
        // Builds one PlayerSpeedInfo per resource entry, using its array position as the index;
        // only entries containing "1.0X" start selected, e.g. ["0.5X","1.0X","1.5X"] gives indices
        // 0, 1 and 2 with only 1 selected.
        String[] speedArray = getResources().getStringArray(AppResources.ArrayRes.player_speed);
        playInfoList2 = new ArrayList<>();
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
            if (playInfoList2 != null) {
                playInfoList2.add(info);
            }
        }
        // The adapter may not exist yet; the list is still built so it can be attached later.
        if (speedAdapter != null) {
            speedAdapter.setItems(playInfoList2);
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
        String[] timerArray = getResources().getStringArray(AppResources.ArrayRes.player_timer);
        timerOptions = new ArrayList<>();
        int index = 0;
        for (String timer : timerArray) {
            PlayerSpeedOption option = new PlayerSpeedOption();
            option.setDesc(timer);
            option.setIndex(index++);
            // The entry whose text contains the not_open string starts selected.
            if (timer.contains(getString(AppResources.StringRes.not_open))) {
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
        String[] timerArray = getResources().getStringArray(AppResources.ArrayRes.player_timer);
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
            // Assumes bottomGradientView is non-null whenever the adapter exists.
            bottomGradientView.invalidate();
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
    public void onPageExit() {
        PlayerUtils.showToast(getString(AppResources.StringRes.check_bluetooth));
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
                            setPlayerVisible(true);
                        }
                    } else {
                        mediaPlayer.pause();
                        isPaused = false;
                        setPlayerVisible(isPaused);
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
                    isVideo = PlayerUtils.resolveVideoMode(currentPath, isVideo, currentItem);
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
                    castFlag = true;
                } else {
                    castFlag = false;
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
            if (playbackHelper != null) {
                playbackHelper.release();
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
            DownloadManager.getInstance().setSortKey("");
        }
        // These flags are reset on both paths.
        isPendingResume = false;
        finishing = false;
        castFlag = false;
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
        if (menuVisible) {
            // One panel is closed per press: menu, then audio, then brightness, then the right
            // panel; each call gets the panel width and 300.
            float w = speedPanel.getWidth();
            androidx.core.g.z.o(speedPanel).b(w).a(300);
            menuVisible = false;
            return;
        }
        if (audioPanelHidden) {
            float w = audioPanel.getWidth();
            androidx.core.g.z.o(audioPanel).b(w).a(300);
            audioPanelHidden = false;
            return;
        }
        if (brightnessPanelShown) {
            float w = brightnessPanel.getWidth();
            androidx.core.g.z.o(brightnessPanel).b(w).a(300);
            brightnessPanelShown = false;
            return;
        }
        if (rightPanelHidden) {
            float w = bottomGradientView.getWidth();
            androidx.core.g.z.o(bottomGradientView).b(w).a(300);
            rightPanelHidden = false;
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
            if (downloadTask != null && activeInstanceId == 3) {
                downloadTask.cancel();
                activeInstanceId = 0;
            }
            if (mediaPlayer != null) {
                mediaPlayer.stopDownload();
            }
            uiHandler.removeCallbacks(hideControlsRunnable);
            uiHandler.removeCallbacks(hideSpeedRunnable);
            lockButton2.setSelected(false);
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
                lockButton2.setSelected(false);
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

            // Index, saved position and AB points are kept only when autoPlayNext is set.
            if (!autoPlayNext) {
                currentIndex = -1;
                savedPosition = 0;
                repeatStart = 0;
                repeatEnd = 0;
            }
            castFlag = false;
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
        uiHandler.removeCallbacks(hideSpeedRunnable);
        lockButton2.setSelected(false);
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
            lockButton2.setSelected(false);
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
            if (batteryReceiver2 != null && activityContext != null && isBatteryReceiverRegistered) {
                activityContext.unregisterReceiver(batteryReceiver2);
                batteryReceiver2 = null;
                isBatteryReceiverRegistered = false;
            }
            if (closeReceiver != null && isSwitchReceiverRegistered) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
                closeReceiver = null;
                isSwitchReceiverRegistered = false;
            }
            if (decoderHelper != null) {
                decoderHelper.unregisterReceiver();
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
                    findViewById(AppResources.IdRes.app_fast_dorward_speed);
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
        loadingBar.setVisibility(View.GONE);
        bufferingBar.setVisibility(View.GONE);
    }

    /**
     * 服务连接
     */
    private class PlayerServiceConnection implements ServiceConnection {
        /**
         * The binder cast succeeds only for an in-process PlayerService; the service is handed to
         * the PlayerManager singleton.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceConnected" + name);
            PlayerService.LocalBinder binder =
                    (PlayerService.LocalBinder) service;
            PlayerService playerService = binder.getService();
            PlayerManager.getInstance().setPlayerService(playerService);

        }

        /**
         * Only logs; nothing here clears the service held by PlayerManager.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected" + name);
        }
    }

    /**
     * Gesture 检测
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true claims the touch so the detector goes on to report the double tap.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Toggles playback only when a player exists, but consumes the tap either way.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Double Tap");
            if (mediaPlayer != null) {
                togglePlayback();
            }
            return true;
        }
    }
}
