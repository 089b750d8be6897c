/*
 * Runs a full-screen media player screen around one static playback engine. Speed, subtitle,
 * audio-track and sleep-timer side panels each get an adapter and click handlers from an init
 * method. Each handler sends the choice to the engine, copies it into the current PlayInfo or into
 * static fields, and refreshes its adapter from the engine's lists. Much state is static (engine,
 * PlayInfo, paths, resume position, speed, timer mode), so it outlives any single instance in the
 * process. loadPlayInfo uses play history to decide the resume point and which subtitle, track,
 * A-B loop and decode settings to apply again.
 */
package com.iqiyi.amoeba.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.i;
import com.iqiyi.amoeba.common.config.ConfigDownloadListener;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.player.a.SpeedAdapter;
import com.iqiyi.amoeba.player.a.SubtitleAdapter;
import com.iqiyi.amoeba.player.a.TimerAdapter;
import com.iqiyi.amoeba.player.a.TrackAdapter;
import com.iqiyi.amoeba.player.config.PlayerTimings;
import com.iqiyi.amoeba.player.history.HistoryManager;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.info.PlayerAudioInfo;
import com.iqiyi.amoeba.player.info.PlayerSpeedOption;
import com.iqiyi.amoeba.player.info.PlayerTrackInfo;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.tools.BulletCommentHelper;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Acts as the surface, animation, config-download, playback and close callback at once, so the
 * engine and the views report back into this one instance.
 */
public class PlayerActivity extends PausableActivity implements SurfaceHolder.Callback,
        Animation.AnimationListener, ConfigDownloadListener,
        PlaybackCallback, PlayerCloseListener {
    public static i.c_2 notificationBuilder;

    /**
     * Static, so every instance of this activity in the process shares one engine. Most uses check
     * it for null, but restoreTracks and restoreSubtitles dereference it directly, so they must
     * only run once it is set.
     */
    private static PlaybackEngine mediaPlayer;

    private static PlayInfo playInfo;
    /**
     * loadPlayInfo compares this with currentPath to detect a newly opened file, then copies
     * currentPath into it.
     */
    private static String currentName = "";
    private static String currentPath = "";
    /**
     * Resume position for the current file, in the same unit as PlayInfo.getDuration();
     * loadPlayInfo sets it to zero when it lies too close to the end.
     */
    private static int savedPosition = 0;
    /**
     * The speed last sent to the engine; playSpeed below is the chosen value, which loadPlayInfo
     * resets to 1.0 unless playback returns from the background.
     */
    private static float playbackSpeed = 1f;
    private static float playSpeed = 1f;
    /**
     * Hold a subtitle or track name only when that entry's sub-description is LOCAL, otherwise
     * empty; loadPlayInfo refills them from the subtitle and track paths stored in history.
     */
    private static String abLabelA;
    private static String abLabelB;
    /**
     * Sleep-timer choice as the list position 0 to 4, where 0 is off and 1 stops after the current
     * video; both fields are always set together.
     */
    private static int pendingTimerMode;
    private static int timerMode;
    private static List<PlayerSpeedOption> timerOptions;
    private static androidx.appcompat.app.c_2 activityContext;
    private static ImageView coverView;
    private static TimerAdapter timerAdapter;
    /**
     * Wall-clock milliseconds when a timer was chosen, also persisted under "waitPlayTimeStamp".
     */
    private static long timerStartStamp;
    public static int activeInstanceId;
    /**
     * A-B loop bounds copied from the restored PlayInfo.
     */
    private static int repeatStart = 0;
    private static int repeatEnd = 0;
    /**
     * Copied from PlayInfo.isBOpenBackground(); it decides whether loadPlayInfo keeps the speed
     * and how it picks the resume position.
     */
    private static boolean backAfterBackground = false;
    /**
     * Base delay; the speed tip is hidden after five times this, 5000 ms with the default.
     */
    private static long hideDelayMillis = 1000L;

    /**
     * Text of the last subtitle entry (abKeyA) and audio-track entry (abKeyB) chosen, either by a
     * click or by the restore methods.
     */
    private String abKeyA;
    private String abKeyB;
    public TextView titleView;

    private boolean brightnessPanelShown = false;
    private int currentProgress = 0;
    private boolean rightPanelHidden = false;
    private boolean menuVisible = false;
    private boolean audioPanelHidden = false;

    private ImageView backBtn;
    private ImageView moreBtn;
    private LinearLayout bottomBar;
    private LinearLayout loadingLayout;
    private ListView mLvPlayerSubtitle;
    private ListView mLvPlayerTrack;
    private boolean touchLocked = false;
    private ListView historyListView;
    private ListView episodeList;
    private View brightnessPanel;
    private View bottomGradientView;
    private TextView emptyPlaylistText;
    private LinearLayout auxLayout;
    private LinearLayout speedPanel;
    private LinearLayout audioPanel;
    private TextView speedLabel;
    private TextView mTimeText;
    private TextView mSubtitleText;
    private int gestureStartPos = -1;
    private int dragStartPosition = -1;
    private Handler delayHandler;
    private ImageView subtitleIcon;
    private ImageView audioIcon;
    private boolean bottomLockShown = false;
    private ImageView repeatButton = null;
    private boolean isLandscape = false;
    private boolean abRepeatDisabled = false;
    private SpeedAdapter speedAdapter;
    private SubtitleAdapter localPlaylist;
    private TrackAdapter onlinePlaylist;
    private Handler uiHandler;
    private Timer hideTimer;
    /**
     * Cached copies of the engine's subtitle and audio-track lists; the restore methods give them
     * back to the engine together with the selected entry.
     */
    private List<PlayerTrackInfo> subtitleList = null;
    private List<PlayerAudioInfo> qualityList = null;
    private PlayerMenuPopup decoderHelper = null;
    StatsReporter statsReporter = null;
    PlayerControl playerController;
    /*********************************************** 播放历史 ****************************************************************/
    private List<PlayInfo> playInfoList = null;
    private ImageView abPlayButton;

    private boolean isPaused = false;
    private int fromType = -1;
    private Runnable hideSpeedRunnable2;

    private boolean autoPlayNext = false;

    KakuPlayerMediaInfo mediaInfo = null;

    private RemoteViews remoteViews;

    /**
     * Drives the battery indicator from system broadcasts: a level change draws the percentage
     * with a charging flag, and a low-battery broadcast sets the lowest-level drawable directly.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                // Multiplying before dividing keeps integer precision: level 37 on scale 50 gives
                // 3700 / 50 = 74, where 37 / 50 * 100 would give 0. The scale default of 100
                // covers a missing extra.
                int percent = intent.getIntExtra("level", 0) * 100 / intent.getIntExtra("scale", 100);
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    BatteryIndicator.setBatteryLevel(batteryView, percent, true);
                } else if (percent < 10) {
                    BatteryIndicator.setBatteryLevel(batteryView, percent, false);
                } else {
                    BatteryIndicator.setBatteryLevel(batteryView, percent, false);
                }
            } else if ("android.intent.action.BATTERY_LOW"
                    .equals(intent.getAction())) {
                batteryView.setBackgroundResource(AppResources.AppDrawables.jz_battery_level_10);
            }
        }
    }

    /**
     * Gives the bound service to the PlayerManager singleton so other code can reach it; a
     * disconnect only logs, and nothing here clears the stored reference.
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
     * A double tap toggles play and pause when an engine exists.
     */
    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Double Tap");
            if (mediaPlayer != null) {
                togglePlayback();
            }
            return true;
        }

        /**
         * GestureDetector only goes on to report later events of a gesture, double taps included,
         * when onDown returns true.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
    }

    /**
     * Closes picture-in-picture when it receives the "broad_cast_close_pip" action; other actions
     * are ignored.
     */
    private class ClosePipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ClosePIPReceiver onReceive");
            if ("broad_cast_close_pip".equals(intent.getAction())) {
                closePip();
            }
        }
    }

    /**
     * Makes the engine load the audio tracks for trackPath, then keeps its own copy of the result.
     * The copy lets the engine and qualityList change without affecting each other. The track list
     * shows when there are entries, the empty-state text when there are none. The cache is updated
     * even before the track adapter exists.
     */
    private void applyTrackFilter(final String trackPath) {
        if (mediaPlayer != null) {
            mediaPlayer.loadAudioTracks(trackPath);
            qualityList = mediaPlayer.getAudioTracks();
            qualityList = new ArrayList<>(qualityList);

            if (onlinePlaylist != null) {
                if (qualityList.size() > 0) {
                    mLvPlayerTrack.setVisibility(View.VISIBLE);
                    mSubtitleText.setVisibility(View.GONE);
                    onlinePlaylist.setItems(qualityList);
                } else {
                    mLvPlayerTrack.setVisibility(View.GONE);
                    mSubtitleText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Adds trackPath to the tracks already known. The engine first gets the cached list back, so
     * earlier additions and selections carry over, or reloads them from currentPath when there is
     * no cache. qualityList is replaced only when the adapter exists and the new list has entries.
     */
    private void refreshTracks(final String trackPath) {
        if (mediaPlayer != null) {
            if (qualityList != null && qualityList.size() > 0) {
                List<PlayerAudioInfo> tracks = qualityList;
                mediaPlayer.setAudioTracks(tracks);
            } else {
                mediaPlayer.loadAudioTracks(currentPath);
            }
            mediaPlayer.addAudioTrack(trackPath);
            List<PlayerAudioInfo> subs = mediaPlayer.getAudioTracks();
            subs = new ArrayList<>(subs);

            if (onlinePlaylist != null) {
                if (subs.size() > 0) {
                    mLvPlayerTrack.setVisibility(View.VISIBLE);
                    mSubtitleText.setVisibility(View.GONE);
                    onlinePlaylist.setItems(subs);
                    qualityList = subs;
                } else {
                    mLvPlayerTrack.setVisibility(View.GONE);
                    mSubtitleText.setVisibility(View.VISIBLE);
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
            // 3 is the video file type
            if (type == 3) {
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
        brightnessPanel = findViewById(AppResources.IdRes.fl_player_speed);
        speedLabel = findViewById(AppResources.IdRes.app_video_speed);
        mTimeText = findViewById(AppResources.IdRes.app_video_speed_v);
        episodeList = (ListView) findViewById(AppResources.IdRes.player_speed);
        speedAdapter = new SpeedAdapter(this);
        episodeList.setAdapter(speedAdapter);
        loadSpeedOptions();

        episodeList.setOnItemClickListener(this::onSpeedItemClick);

        speedLabel.setOnClickListener(this::onSpeedLabelClick);
        mTimeText.setOnClickListener(this::onSpeedValueClick);
    }

    /**
     * Chooses the speed by finding a known label such as "1.5X" inside the row's text. playSpeed
     * is set to 1.0 first, so text that matches no option leaves normal speed and the default
     * double_speed label. setPlaySpeed returns the label shown afterwards.
     */
    private void onSpeedItemClick(AdapterView<?> adapterView, View v, int position, long i) {
        String text = episodeList.getItemAtPosition(position).toString();
        String speedStr = getString(AppResources.StringRes.double_speed);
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
        if (BulletCommentHelper.isBulletCommentEnabled(getApplicationContext())) {
            if (isLandscape) {
                findViewById(AppResources.IdRes.tv_play_speed_bull).setVisibility(View.GONE);
            } else {
                findViewById(AppResources.IdRes.tv_play_speed_bull).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(AppResources.IdRes.tv_play_speed_bull).setVisibility(View.GONE);
        }

        auxLayout.setVisibility(View.VISIBLE);
        v.requestLayout();
        // The pending hide is removed before posting, so repeated picks keep a single hide that
        // runs 5000 ms after the last pick.
        uiHandler.removeCallbacks(hideSpeedRunnable2);
        uiHandler.postDelayed(hideSpeedRunnable2, hideDelayMillis * 5);

        speedLabel.setText(speedStr);
        mTimeText.setText(speedStr);
        toggleLeftPanel();

        if (speedAdapter != null) {
            speedAdapter.selectById(position);
        }
    }

    private void onSpeedLabelClick(View v) {
        toggleLeftPanel();
    }

    private void onSpeedValueClick(View v) {
        toggleLeftPanel();
    }

    /**
     * Binds the subtitle list. A row click uses the text of the row's TextView as the subtitle
     * key, not the adapter item, and switches at the current playback time so playback carries on
     * from the same point.
     */
    private void initSubtitleViews() {
        speedPanel = findViewById(AppResources.IdRes.fl_player_subtitle);
        subtitleIcon = findViewById(AppResources.IdRes.iv_player_subtitle);
        TextView loadSubtitle = findViewById(AppResources.IdRes.tv_choose_subtitle);
        emptyPlaylistText = findViewById(AppResources.IdRes.tv_subtitle_null);
        mLvPlayerSubtitle = findViewById(AppResources.IdRes.player_subtitle);

        localPlaylist = new SubtitleAdapter(this);
        mLvPlayerSubtitle.setAdapter(localPlaylist);
        emptyPlaylistText.setVisibility(View.GONE);


        mLvPlayerSubtitle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long i) {
                mLvPlayerSubtitle.getItemAtPosition(position).toString();
                TextView mTvCube0 = (TextView) v.findViewById(AppResources.IdRes.tv_player_subtitle);
                String subPath = mTvCube0.getText().toString();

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
                    if (localPlaylist != null) {
                        localPlaylist.setItems(subs);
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
        audioPanel = findViewById(AppResources.IdRes.fl_player_track);
        audioIcon = findViewById(AppResources.IdRes.iv_player_track);
        TextView loadTrack = findViewById(AppResources.IdRes.tv_choose_track);
        mSubtitleText = findViewById(AppResources.IdRes.tv_track_null);
        mLvPlayerTrack = (ListView) findViewById(AppResources.IdRes.player_track);

        onlinePlaylist = new TrackAdapter(this);
        mLvPlayerTrack.setAdapter(onlinePlaylist);
        mSubtitleText.setVisibility(View.GONE);

        mLvPlayerTrack.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long i) {
                mLvPlayerTrack.getItemAtPosition(position).toString();

                TextView mTvCube0 = (TextView) v.findViewById(AppResources.IdRes.tv_player_track);
                String trackPath = mTvCube0.getText().toString();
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
                    if (onlinePlaylist != null) {
                        onlinePlaylist.setItems(subs);
                    }
                    toggleAudioPanel();
                    PlayerUtils.showTip(PlayerActivity.this.getString(AppResources.StringRes.track_switch));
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
        bottomGradientView = findViewById(AppResources.IdRes.fl_player_timer);
        historyListView = (ListView) findViewById(AppResources.IdRes.lv_player_timer);
        timerAdapter = new TimerAdapter(this);
        historyListView.setAdapter(timerAdapter);

        if (timerOptions == null || timerOptions.size() == 0) {
            loadTimerOptions();
        } else {
            timerAdapter.setItems(timerOptions);
        }


        historyListView.setOnItemClickListener(this::onTimerItemClick);
    }

    /**
     * Maps list position straight to timer mode 0 to 4. Picking the mode already pending changes
     * nothing: for example, with mode 2 pending, tapping row 2 only closes the panel, while
     * tapping row 3 sets mode 3. That also shows a tip, saves the start time and reschedules the
     * timer. Positions above 4 never change the mode.
     */
    private void onTimerItemClick(AdapterView<?> adapterView, View v1, int position, long i) {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "timingOff select: " + position + getDebugState());

        PlayerSpeedOption option = (PlayerSpeedOption) historyListView.getItemAtPosition(position);
        String timing = "";
        if (option != null) {
            timing = option.getDesc();
        }

        // A null option leaves timing as an empty string, not null, so this block still runs; only
        // a null description skips it.
        if (timing != null) {
            boolean bChanged = false;

            if (position == 0 && pendingTimerMode != 0) {  // 不开启
                setTimerOption(position, getString(AppResources.StringRes.not_open));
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
                String timer = getString(AppResources.StringRes.play_one_complete);
                setTimerOption(position, timer);
                timerMode = 1;
                pendingTimerMode = 1;
                bChanged = true;
            }

            if (bChanged) {
                PlayerUtils.showTip(getString(AppResources.StringRes.play_timer_setting));
                timerStartStamp = System.currentTimeMillis();
                // The preferences file "player" is opened in mode 0 (private), so the start time
                // survives a restart of the process.
                SharedPreferences spf = getSharedPreferences("player", 0);
                spf.edit().putLong("waitPlayTimeStamp", timerStartStamp).apply();

                restartTimerTask(timerMode);

                if (decoderHelper != null) {
                    decoderHelper.setTimerMode(timerMode);
                }
            }
        }
        toggleRightPanel();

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
        message.what = 112;
        delayHandler.sendMessage(message);
    }

    /**
     * Runs the reset on the UI thread because it touches views and the widget RemoteViews. This
     * lets timer code call it from any thread.
     */
    private void postPlaybackReset() {
        runOnUiThread(() -> onPlaybackResume());
    }

    /**
     * Stops playback through togglePlayback and changes the widget image. It then clears
     * keep-screen-on so the device may sleep, brings the cover to the front and turns the timer
     * off everywhere it is shown. remoteViews and activityContext must already be set.
     */
    private void onPlaybackResume() {
        isPaused = true;
        if (isPaused) {
            togglePlayback();
            remoteViews.setImageViewResource(AppResources.IdRes.widget_play, AppResources.AppDrawables.widget_pause);
        }

        activityContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (coverView != null) {
            coverView.setVisibility(View.VISIBLE);
            coverView.bringToFront();
        }

        timerMode = 0;
        pendingTimerMode = 0;
        if (decoderHelper != null) {
            decoderHelper.setTimerMode(timerMode);
            decoderHelper.setTimerText(getString(AppResources.StringRes.play_timer));
        }

        // Row 0 is the off entry, so the adapter selection and the stored option both return to
        // not_open.
        setTimerOption(timerMode, getString(AppResources.StringRes.not_open));
        if (timerAdapter != null) {
            timerAdapter.selectById(0);
        }
    }

    /**
     * Only called with an engine set. It gives back the cached tracks, then applies each entry
     * flagged selected in list order.
     */
    private void restoreTracks() {
        if (qualityList != null && qualityList.size() > 0) {
            mediaPlayer.setAudioTracks(qualityList);
            for (PlayerAudioInfo subInfo : qualityList) {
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
            if (onlinePlaylist != null) {
                onlinePlaylist.setItems(subs);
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
            if (localPlaylist != null) {
                localPlaylist.setItems(subs);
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
        if (autoPlayNext == false && bresumeBgPlay == false) {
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
                        if (autoPlayNext) {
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
                            repeatButton.setImageResource(AppResources.AppDrawables.repeat_play);
                            abPlayButton.setImageResource(AppResources.AppDrawables.abplay);
                            resetAbButtons();
                        } else {
                            repeatButton.setImageResource(AppResources.AppDrawables.repeat_play_close);
                        }
                    }
                }
            }
        }
    }

}
