/*
 * Builds and wires the player screen: initViews looks up every control, picks icons from saved
 * state (repeat mode, background play, AB range, orientation, locale, OS level), attaches the
 * seek-bar and click handlers that drive the shared PlaybackEngine, and fills the shared
 * PlaybackControls playlist, current item, repeat and autoplay state before subscribing to their
 * changes. Many fields are static, so the engine, current item, path, AB range and drag timers
 * outlive one activity instance and are read here before being set again. A nested receiver maps
 * battery broadcasts onto the battery icon, and a service connection hands the bound PlayerService
 * to PlayerManager. currentPath, currentItem, isVideo, fromType, gestureListener, mTouchListener
 * and surfaceView are read, not created, in initViews, so they must be set before it runs or by
 * the helper calls at its start.
 */
package com.iqiyi.amoeba.player;

import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.i;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.TabType;
import com.iqiyi.amoeba.common.listener.ConfigDownloadListener;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.note.NoteEditDialogFragment;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.iqiyi.amoeba.player.viewmodel.PlaybackControls;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class PlayerActivity extends PausableActivity implements SurfaceHolder.Callback,
        Animation.AnimationListener, ConfigDownloadListener,
        PlaybackCallback, PlayerCloseListener {

    /**
     * Milliseconds (5,000 = 5 s) that controls stay up after the last seek-bar move; each user
     * move removes and reposts hideControlsRunnable with this delay. It is static, so every
     * instance shares it.
     */
    private static long controlsHideDelay = 5_000;

    private ImageView abPlayButton;

    private ImageView mPrevButton;

    private ImageView mNextButton;

    private ImageView bottomPlayButton;

    private ImageView mPrevButtonFull;

    private ImageView mNextButtonFull;

    private LinearLayout loadingLayout;

    private LinearLayout controlLayout;

    // 播放失败布局
    private LinearLayout errorLayout;

    private LinearLayout auxLayout;

    private LinearLayout musicInfoLayout;

    private LinearLayout errorPanel;

    private TextView elapsedText;

    private TextView durationText3;

    private TextView durationView;

    // 音量提示
    private TextView durationText2;

    // 屏幕亮度调节提示
    private TextView brightnessText;

    private TextView mSubtitleText;

    private TextView emptyPlaylistText;

    private LinearLayout controlPanel;

    // 音频快进、快退标志
    private ImageView coverImage;

    private TextView mToastText;

    private TextView downloadPercent;

    private ProgressBar loadingBar;

    private ProgressBar bufferingBar;

    public ImageView batteryView;

    public TextView titleView;

    private TextView hintView;

    private TextView errorText;

    private TextView anchorView;

    private TextView loadingText;

    private Runnable hideControlsRunnable;

    private FrameLayout controlOverlay;

    //ab panel
    private FrameLayout abPanelLayout = null;

    private FrameLayout auxFrame;

    private static RelativeLayout controlLayout2;

    private TextView errorText2;

    // 顶部标题栏
    private LinearLayout controlBar;

    private ImageView backgroundToggle;

    private ViewGroup controlBarLeft;

    private ViewGroup bottomControlsGroup;

    private boolean hasVideo = false;

    boolean autoResume2 = true;

    private FloatingActionButton fab;

    /**
     * Chooses between the repeat_play and repeat_play_close icons in initViews, and is forced to
     * false there whenever a stored AB range is active.
     */
    private boolean abRepeatDisabled = false;

    private ImageView ivOrientation;

    private ImageView altLogoView;

    // 定时器Timer
    private Timer hideTimer;

    private GestureDetector gestureDetector;

    // GestureListener回调
    private GestureDetector.OnGestureListener gestureListener;

    /**
     * Static engine shared across instances; both seek-bar listeners check it for null before
     * seeking or reading its time.
     */
    private static PlaybackEngine mediaPlayer;

    private ImageView pipButton;

    private Button abButtonA = null;

    private Button abButtonB = null;

    private TextView mAbOkText = null;

    private TextView decodeText = null;

    private TextView abHintText = null;

    private ImageView abIcon = null;

    private boolean isVideo = true;
    private SurfaceView surfaceView = null;

    // 音量相关
    private AudioManager audioManager;

    private int maxVolume;

    /**
     * Static item under playback. It becomes the only playlist entry for network paths, fills an
     * empty playlist, and is published as currentItemState.
     */
    private static DownloadTask currentItem;

    private static PlayInfo playInfo;

    private List<PlayInfo> playInfoList = null;

    private long seekTarget = -1;

    /**
     * Stays -1 unless set elsewhere. The value 105 makes seek bars seek only on release, and 101
     * sends the playlist to visibleTasks instead of the pending or search lists.
     */
    private int fromType = -1;

    private boolean mAutoPlayEnabled = true;

    private boolean isLandscape;

    private FrameLayout mHorizontalContainer;

    FrameLayout leftNoteLayer;

    private Handler uiHandler;

    /**
     * Static path read by initViews to resolve the media type, to test for a network path and to
     * check the .amoeba_encrypt suffix.
     */
    private static String currentPath = "";

    private static ImageView coverView;

    private static ImageView centerPlayButton;

    private PlaybackControls controlView;

    /**
     * Replaced in initViews by the channel_name string resource, so the literal only holds until
     * then.
     */
    private static String channelName = "wanplay_channel_name";

    /**
     * Static flag that selects the "in" or plain background-play icon and the matching state of
     * backgroundToggle.
     */
    private static boolean backAfterBackground = false;

    public static i.c_2 notificationBuilder;

    private String currentSource;

    /**
     * Reconciled with PlaybackControls.repeatModeState in initViews. A value already in the shared
     * state wins, and only an empty state is seeded from this field.
     */
    public static int repeatMode;

    public static String playerTag = "player_tag";

    public static int activeInstanceId = 0;

    private RemoteViews remoteViews;

    public static Class<?> activityClass;

    /**
     * repeatStart and repeatEnd hold the AB range. initViews treats it as active only when both
     * are nonzero and differ.
     */
    private static int repeatStart;

    private static int repeatEnd;

    /**
     * Whole seconds accumulated between the end of one drag and the start of the next. Example:
     * lastDuration stamped at 10,000 ms and the next drag starting at 13,500 ms adds 3, because of
     * integer division.
     */
    private static long lastPosition;

    /**
     * Holds a wall-clock time in milliseconds (System.currentTimeMillis) stamped when a drag is
     * released, not a media length.
     */
    private static long lastDuration;

    private View.OnTouchListener mTouchListener;

    private FrameLayout speedOverlay;

    private ImageView lockButton3;

    private ImageView lockButton4;

    private ImageView castIcon;

    private ImageView repeatButton;

    private ImageView backgroundButton;

    private ImageView brightnessIcon;

    private ImageView bottomControls;

    // 锁定视频屏幕
    private ImageView lockButton2;

    // 生成截图
    private ImageView ivLockIcon;

    // 生成笔记
    private ImageView ivMoreButton;

    private ImageView mShareButton;

    public View contentView;

    NoteEditDialogFragment noteManager;

    private int videoCardType = 0;

    /**
     * Passed together with the saved newPlayMode1 preference to PlayerViewUtils.setRepeatMode to
     * set the play-list mode icons.
     */
    private int mDefaultPlayMode = 3;

    /**
     * Engine time captured when a drag starts on either seek bar.
     */
    private int mCurrentPosition = 0;

    KakuPlayerMediaInfo mediaInfo = null;

    PlayerControl playerController;

    /**
     * Non-null only on API 26 (O) and later, where picture-in-picture params exist. Code that uses
     * it must check for null on older systems.
     */
    private PictureInPictureParams.Builder pipParamsBuilder;

    private ImageView ivPipEntry;

    // 音视频截图
    private ImageView mScreenshotImage;

    boolean hasVisibleNote;

    private ImageView audioCover;

    private ImageView subtitleIcon;

    private ImageView audioIcon;

    /**
     * Receives drag-from and drag-to times and the drag action. The small bar's release handler
     * returns early when it is null.
     */
    StatsReporter statsReporter = null;

    /**
     * Turns battery broadcasts into the battery icon state. BATTERY_CHANGED updates the level and
     * charging flag, and BATTERY_LOW forces the 10% drawable.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                // Converts the raw level to a percentage of scale with integer math. Example:
                // level 45 with scale 50 gives 90. A missing scale falls back to 100, so the raw
                // level is used as-is.
                int level = intent.getIntExtra("level", 0) * 100 / intent.getIntExtra("scale", 100);
                // status 2: charging
                if (intent.getIntExtra("status", 1) == 2) {
                    PlayerViewUtils.setBatteryLevel(batteryView, level, true);
                } else if (level < 10) {
                    PlayerViewUtils.setBatteryLevel(batteryView, level, false);
                } else {
                    PlayerViewUtils.setBatteryLevel(batteryView, level, false);
                }
            } else if ("android.intent.action.BATTERY_LOW".equals(intent.getAction())) {
                batteryView.setBackgroundResource(AppResource.AppDrawables.jz_battery_level_10);
            }
        }
    }

    /**
     * On connect, casts the binder to PlayerService.LocalBinder, which holds only for an
     * in-process binding, and registers the service with the PlayerManager singleton. Disconnect
     * only logs and leaves PlayerManager's reference as it was.
     */
    private class PlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceConnected" + name);
            PlayerService playerService = ((PlayerService.LocalBinder) service).getService();
            PlayerManager.getInstance().setPlayerService(playerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected" + name);
        }
    }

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

        centerPlayButton = findViewById(AppResource.IdRes.app_video_play);

        mPrevButton = findViewById(AppResource.IdRes.video_play_pre);
        mNextButton = findViewById(AppResource.IdRes.video_play_next);
        bottomPlayButton = findViewById(AppResource.IdRes.app_video_play_full);
        mPrevButtonFull = findViewById(AppResource.IdRes.video_play_pre_full);
        mNextButtonFull = findViewById(AppResource.IdRes.video_play_next_full);

        ImageView backButton = findViewById(AppResource.IdRes.iv_back);

        brightnessIcon = findViewById(AppResource.IdRes.app_video_fullscreen);
        bottomControls = findViewById(AppResource.IdRes.app_video_fullscreen_full);

        lockButton2 = findViewById(AppResource.IdRes.iv_player_lock);
        ivLockIcon = findViewById(AppResource.IdRes.iv_player_screenshot);
        ivMoreButton = findViewById(AppResource.IdRes.iv_player_note);
        mShareButton = findViewById(AppResource.IdRes.iv_player_share);

        contentView = findViewById(AppResource.IdRes.iv_screenshot_cover);
        mScreenshotImage = findViewById(AppResource.IdRes.iv_screenshot_img);

        controlBar = findViewById(AppResource.IdRes.player_top_bar_layout);
        controlBarLeft = findViewById(AppResource.IdRes.player_bottom_bar_layout);
        bottomControlsGroup = findViewById(AppResource.IdRes.player_bottom_bar_layout_full);
        auxLayout = findViewById(AppResource.IdRes.ll_player_speed_toast);
        loadingLayout = findViewById(AppResource.IdRes.player_cache_toast_layout);
        controlLayout = findViewById(AppResource.IdRes.player_stop_toast_layout);
        errorLayout = findViewById(AppResource.IdRes.player_retry_layout);

        durationView = findViewById(AppResource.IdRes.tv_toast_speed);

        durationText2 = findViewById(AppResource.IdRes.tv_volume);
        brightnessText = findViewById(AppResource.IdRes.tv_brightness);

        controlOverlay = findViewById(AppResource.IdRes.fl_touch_layout);
        lockButton4 = findViewById(AppResource.IdRes.iv_fast_forward_gif);
        speedOverlay = findViewById(AppResource.IdRes.fl_touch_speed_layout);
        abPanelLayout = findViewById(AppResource.IdRes.fl_AB_layout);
        auxFrame = findViewById(AppResource.IdRes.fl_toast_layout);

        elapsedText = findViewById(AppResource.IdRes.app_currentTime_left_fast);
        durationText3 = findViewById(AppResource.IdRes.app_endTime_left_fast);
        controlPanel = findViewById(AppResource.IdRes.ll_video_fast_rewind);
        coverImage = findViewById(AppResource.IdRes.iv_fast_forward_rewind);

        mToastText = findViewById(AppResource.IdRes.tv_toast);
        downloadPercent = findViewById(AppResource.IdRes.tv_download);

        // The music stream's maximum volume is cached once. The GestureDetector wraps
        // gestureListener, which must already be set because it is not created here.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        gestureDetector = new GestureDetector(getApplicationContext(), gestureListener);

        progressBar = findViewById(AppResource.IdRes.app_video_seekBar);
        seekBar = findViewById(AppResource.IdRes.app_video_seekBar_full);
        controlLayout2 = findViewById(AppResource.IdRes.app_video_box);

        pipButton = findViewById(AppResource.IdRes.music_gif);
        musicInfoLayout = findViewById(AppResource.IdRes.ll_music_info);
        loadingBar = findViewById(AppResource.IdRes.pbLight);
        bufferingBar = findViewById(AppResource.IdRes.pbVoice);

        anchorView = findViewById(AppResource.IdRes.tv_play_mode);
        loadingText = findViewById(AppResource.IdRes.tv_play_mode_v);
        audioCover = findViewById(AppResource.IdRes.iv_audio_bg);

        errorPanel = findViewById(AppResource.IdRes.ll_player_error_layout);
        errorText = findViewById(AppResource.IdRes.tv_error_text);
        errorText2 = findViewById(AppResource.IdRes.tv_retry);

        // Media type is derived from the static path, then passed to updateControlsForType after
        // the icons are set.
        currentSource = resolveMediaType(currentPath);

        lockButton3 = findViewById(AppResource.IdRes.iv_video_guide);
        coverView = findViewById(AppResource.IdRes.iv_video_dark);

        ivPipEntry = findViewById(AppResource.IdRes.iv_player_PIP);

        abButtonA = findViewById(AppResource.IdRes.abstart_time);
        abButtonB = findViewById(AppResource.IdRes.abend_time);
        mAbOkText = findViewById(AppResource.IdRes.tv_ab_ok);
        decodeText = findViewById(AppResource.IdRes.tv_ab_exit);
        abHintText = findViewById(AppResource.IdRes.tv_AB_info);
        abIcon = findViewById(AppResource.IdRes.iv_ab_close);

        abPlayButton = findViewById(AppResource.IdRes.iv_player_AB);
        repeatButton = findViewById(AppResource.IdRes.iv_player_repeat);
        backgroundToggle = findViewById(AppResource.IdRes.iv_player_playground_top);
        batteryView = findViewById(AppResource.IdRes.battery_level);
        titleView = findViewById(AppResource.IdRes.video_current_time);

        ivOrientation = findViewById(AppResource.IdRes.iqiyi_logo);
        altLogoView = findViewById(AppResource.IdRes.iqiyi_logo_pip);

        castIcon = findViewById(AppResource.IdRes.iv_player_cast);
        hintView = findViewById(AppResource.IdRes.note_guide_tip);
        mHorizontalContainer = findViewById(AppResource.IdRes.bb_container_hor);
        leftNoteLayer = findViewById(AppResource.IdRes.bb_container_ver);

        // First icon choice for the repeat button. The AB-range check below can replace it.
        if (abRepeatDisabled) {
            repeatButton.setImageResource(AppResource.AppDrawables.repeat_play);
        } else {
            repeatButton.setImageResource(AppResource.AppDrawables.repeat_play_close);
        }

        // Notification play-bar views are built from this app's package and the
        // layout_notify_playbar layout.
        remoteViews = new RemoteViews(getPackageName(), AppResource.Layout2.layout_notify_playbar);

        channelName = getString(AppResource.StringRes.channel_name);
        fab = findViewById(AppResource.IdRes.floatbutton);

        backgroundButton = findViewById(AppResource.IdRes.iv_player_background);
        if (backAfterBackground) {
            backgroundButton.setImageResource(AppResource.AppDrawables.play_background_in);
            PlayerViewUtils.applyBackground(backgroundToggle, true);
        } else {
            backgroundButton.setImageResource(AppResource.AppDrawables.play_background);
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
            lockButton3.setImageResource(AppResource.AppDrawables.gesture_guide);
        } else {
            lockButton3.setImageResource(AppResource.AppDrawables.gesture_guide_sz);
        }

        // Outside a Chinese locale the subtitle and audio icons switch to their English variants.
        // The Chinese ones are left as set in the layout.
        if (!PlayerUtils.isChineseLocale()) {
            subtitleIcon.setImageResource(AppResource.AppDrawables.subtitle_en);
            audioIcon.setImageResource(AppResource.AppDrawables.audio_en);
        }

        // A stored AB range counts only when both ends are nonzero and different. For example,
        // start 0 with end 30,000 is treated as no range. An active range also re-enables repeat,
        // overriding the earlier icon.
        if (repeatStart != repeatEnd && repeatStart != 0 && repeatEnd != 0) {
            abRepeatDisabled = false;
            repeatButton.setImageResource(AppResource.AppDrawables.repeat_play_close);
            abPlayButton.setImageResource(AppResource.AppDrawables.abplay_in);

        } else {
            abPlayButton.setImageResource(AppResource.AppDrawables.abplay);

        }

        updateControlsForType(currentSource);
        // Reads newPlayMode1 from the private "player" preferences, defaulting to 0, and applies
        // it to both the normal and fullscreen play-list buttons.
        SharedPreferences player = getSharedPreferences("player", Context.MODE_PRIVATE);
        int newPlayMode1 = player.getInt("newPlayMode1", 0);

        PlayerViewUtils.setRepeatMode((ImageView) findViewById(AppResource.IdRes.video_play_list_full),
                (ImageView) findViewById(AppResource.IdRes.video_play_list), mDefaultPlayMode, newPlayMode1);

        // 全屏按钮
        brightnessIcon.setOnClickListener(this::onFullscreenClick);
        // 退出全屏播放按钮
        bottomControls.setOnClickListener(this::onExitFullscreenClick);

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

        // Handlers follow the view ids found above, not the field names. For example lockButton2,
        // found as iv_player_lock, triggers onRepeatClick, and ivLockIcon, found as
        // iv_player_screenshot, triggers onPlayerClick.
        centerPlayButton.setOnClickListener(this::onControlToggleClick);
        mPrevButton.setOnClickListener(this::onPreviousClick);
        mNextButton.setOnClickListener(this::onNextClick);

        bottomPlayButton.setOnClickListener(this::onControlToggleFullClick);
        mPrevButtonFull.setOnClickListener(this::onPreviousFullscreenClick);
        mNextButtonFull.setOnClickListener(this::onNextFullscreenClick);

        lockButton2.setOnClickListener(this::onRepeatClick);
        ivLockIcon.setOnClickListener(this::onPlayerClick);
        ivMoreButton.setOnClickListener(this::onResetClick);
        mShareButton.setOnClickListener(this::onSaveProgressClick);

        // contentView, found as the screenshot cover, opens onAbPanelClick when tapped.
        contentView.setOnClickListener(this::onAbPanelClick);

        // The play-mode labels in portrait and fullscreen trigger onRetryClick and
        // onRetryFullClick.
        anchorView.setOnClickListener(this::onRetryClick);
        loadingText.setOnClickListener(this::onRetryFullClick);

        fab.setOnClickListener(this::onSpeedClick);

        // AB panel buttons: set point A, set point B, confirm, exit and close. The retry text on
        // the error layout restarts playback through onPlayerRetryClick.
        abButtonA.setOnClickListener(this::onPointAClick);
        abButtonB.setOnClickListener(this::onPointBClick);
        mAbOkText.setOnClickListener(this::onAbConfirmClick);
        decodeText.setOnClickListener(this::onAbExitClick);
        abIcon.setOnClickListener(this::onAbCloseClick);
        errorText2.setOnClickListener(this::onPlayerRetryClick);

        // Picks the playlist source. A network path always gets a single-item list of currentItem.
        // Otherwise an unencrypted path with fromType other than 101 uses pending tasks for audio
        // outside the downloads tab, or search results for video or the downloads tab. The
        // encrypted path or fromType 101 uses visibleTasks.
        if (!isVideo && videoCardType != TabType.DOWNLOADS.getValue()) {
            ArrayList<DownloadTask> downloads;
            if (PlayerUtils.isNetworkPath(currentPath)) {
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
            PlaybackControls.playlistState.setItems(downloads);
        } else {
            ArrayList<DownloadTask> downloads;
            if (PlayerUtils.isNetworkPath(currentPath)) {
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
            PlaybackControls.playlistState.setItems(downloads);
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
        PlaybackControls.repeatModeState.addListener(this, this::setRepeatMode);
        // The autoplay flag is pushed into shared state before the listener is added. Later
        // changes reach setAutoSaveEnabled.
        PlaybackControls.autoPlayState.setValue(mAutoPlayEnabled);
        PlaybackControls.autoPlayState.addListener(this, this::setAutoSaveEnabled);

        // Changes to the shared current item call onPlayDataChanged, which keeps this screen in
        // step when the playlist switches items.
        PlaybackControls.currentItemState.addListener(this, this::onPlayDataChanged);
        // 加载快进gif
        com.a.a.e_2.b(getApplicationContext())
                .g()
                .a(Integer.valueOf(AppResource.AppDrawables.fast_forward_gif))
                .a(lockButton4);

        new GestureDetector(this, new GestureListener());

        // 手势触摸监听
        controlLayout2.setOnTouchListener(mTouchListener);
        // The same touch listener serves the video box and the surface, so gestures behave the
        // same on either. surfaceView must be non-null by this point.
        surfaceView.setOnTouchListener(mTouchListener);

        // The stop-toast layout starts hidden whatever the layout file declares.
        controlLayout.setVisibility(View.GONE);
    }

}
