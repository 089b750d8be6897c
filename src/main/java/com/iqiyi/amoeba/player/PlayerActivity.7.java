/*
 * Runs the player screen. It turns the playback engine's callbacks (state, progress, buffering
 * mode, errors, subtitle loading, first frame) into shown or hidden loading, stall, error and
 * control panels, and it sends QoS and user-action stats. The player, the current path, the play
 * state and several flags are static, so every instance and callback shares the values the last
 * writer stored. Callbacks that touch views are posted to the UI thread with runOnUiThread. A
 * switch between power mode (0) and compat mode (1) restarts the current path at the engine's
 * current time through startVideoByPos. onError may make one such compat restart by itself before
 * it shows the error panel.
 */
package com.iqiyi.amoeba.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.i;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.listener.ConfigDownloadListener;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.player.download.PlayerDownloadTask;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.network.NetworkMonitor2;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.tools.OctopusLoader;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.iqiyi.amoeba.player.util.UrlChecker;

import java.io.File;
import java.util.List;
import java.util.Timer;

public class PlayerActivity extends PausableActivity implements SurfaceHolder.Callback, Animation.AnimationListener, ConfigDownloadListener, PlaybackCallback, PlayerCloseListener {

    /**
     * Shared engine instance. It can be null, so every use in this class is guarded by a null
     * check.
     */
    private static LocalPlayer mediaPlayer;
    private static PlayInfo playInfo;
    /**
     * Last state from onStateChanged. 8 is treated as playing: it gates mode switching, the error
     * panel and the codec report. onSeek also tests for 64.
     */
    private static int playState;
    /**
     * Mode last given to onSeek, after normalisation. The default 3 is the value that hides the
     * A-B panel and the error layout.
     */
    private static int displayMode = 3;
    /**
     * Delay in milliseconds before hideControlsRunnable runs after a mode switch.
     */
    private static long controlsHideDelay = 5000L;
    /**
     * Once network buffering is shown, hideProgressTask runs after this many milliseconds (45 s)
     * unless it is rescheduled first.
     */
    private static long bufferTimeout = 45000L;
    /**
     * Path that mode switches and stall restarts start again. onError compares it with the failing
     * path to decide whether to report the failure again.
     */
    private static String currentPath = "";
    /**
     * Set back to 0 whenever the error panel is shown.
     */
    private static int savedPosition;
    private static DownloadTask currentItem;
    /**
     * repeatStart and repeatEnd are both cleared to 0 at the end of every onError call.
     */
    private static int repeatStart;
    private static int repeatEnd;
    /**
     * One-shot flag: the next updateSubtitleState call clears it and returns without showing any
     * toast.
     */
    private static boolean isRestoring;
    private static boolean decodeBlocked;
    /**
     * Used only as the Context for the NetworkMonitor2 checks and the no-LAN string in onError.
     */
    private static AppCompatActivity alertDialog;
    private static String abLabelA;
    private static String abLabelB;
    /**
     * Read by onCompleted, which clears it and then restarts playback from position 0 in a paused,
     * locked state.
     */
    private static boolean needsReload;
    /**
     * Set to true just before the automatic restart that follows a finished stall.
     */
    private static boolean autoStart = true;
    private static boolean castFlag;
    /**
     * Cleared when the user picks the close action on the stall prompt.
     */
    private static boolean backAfterBackground;
    public static i.c_2 notificationBuilder;
    public static Class<?> activityClass;
    private TextView currentTimeView;
    private TextView durationText;
    private Timer hideTimer;
    private LinearLayout bottomBar;
    private LinearLayout controlBar;
    private LinearLayout loadingLayout;
    private LinearLayout controlLayout;
    private LinearLayout errorLayout;
    private FrameLayout auxFrame;
    private ImageView abPlayButton;
    private Handler uiHandler;
    private TextView durationText3;
    private TextView durationView;
    private TextView mToastText;
    private TextView downloadPercent;
    private boolean isInPip;
    /**
     * Limits onError's automatic fallback to compat mode to a single attempt, because it only
     * restarts while the count is below 1.
     */
    private int compatRetryCount;
    /**
     * abKeyA and abKeyB are emptied together with the static labels at the start of every onError
     * call.
     */
    private String abKeyA;
    private String abKeyB;
    private Context appContext;
    private boolean hasVideo = false;
    private List<PlayInfo> playInfoList = null;
    private boolean isPaused = false;
    private boolean isLocked = false;
    /**
     * Holds the mode (0 power, 1 compat) last passed to startVideoByPos by a user switch. The
     * stall restart passes it back to startVideo.
     */
    private int currentProgress = 0;
    private Button abButtonA = null;
    private TextView decodeText = null;
    private ImageView abIcon = null;
    /**
     * Recomputed by PlayerUtils.resolvePlayable. While it is false, mode switching does nothing
     * and stall restarts always use mode 1.
     */
    private boolean isVideo = true;
    /**
     * The text of this label decides the direction of the next mode switch in clickPlayerMode.
     */
    private TextView anchorView = null;
    private TextView loadingText = null;
    /**
     * Launch origin code. 102 makes the stall close action kill the process, 105 lets onError
     * delete a file that failed to open, and checkOctopus sets 104 on failure.
     */
    private int fromType = -1;
    private LinearLayout errorPanel = null;
    private TextView errorText = null;
    /**
     * Set to false once the error panel is shown. After that, a finished stall on an m3u8 path
     * does not restart playback.
     */
    private boolean canRetry = true;
    private ImageView ivOrientation = null;
    private ImageView altLogoView = null;
    private ImageView repeatButton = null;
    /**
     * Decides whether onError shows the error panel. While it is true, onSeek also keeps the
     * loading layout hidden.
     */
    private boolean showErrorMsg = false;
    StatsReporter statsReporter = null;
    boolean firstStart = true;
    /**
     * Set before a user switch to compat mode, so the next non-8 call to applyStatusBarColor skips
     * one hardware-codec report and clears the flag.
     */
    private boolean skipCodecReport = false;
    /**
     * Reset at the start of onError. While it is true, onError leaves the error text as it is.
     */
    private boolean decodeFallback = false;
    /**
     * Protocol part of the network QoS keys, which are built as "nw_<protocol>_<format>".
     */
    private String fileProtocol = "";
    // whether we have reported file open/decode result
    private boolean errorReported = false;
    private boolean fullscreenMode = false;
    /**
     * Cleared after an automatic compat fallback, which blocks the user from switching back to
     * power mode. Any error without compat fallback sets it back to true.
     */
    private boolean compatAllowed = true;
    /**
     * Stopped and set to null when checkOctopus cannot confirm a usable loader.
     */
    private PlayerDownloadTask octopusLoader = null;
    /**
     * Holds the result of OctopusLoader.loadOctopusIfNeeded. Once it is true, the loader is not
     * called again.
     */
    private boolean exitRequested = false;
    /**
     * lastErrorTime and bookmarkLoaded are both reset at the start of onError.
     */
    private long lastErrorTime = 0L;
    private boolean bookmarkLoaded = false;
    /**
     * Held false while updateStopUi restarts playback, and set back to true right after startVideo
     * returns.
     */
    private boolean needCallStop = true;
    /**
     * Filled from currentPath only while it is empty. updateStopUi takes the format and protocol
     * for its stall QoS from it.
     */
    private String lastPath = "";
    /**
     * Swaps the generic network-URL open error for the message that the share zone is not on the
     * LAN.
     */
    private boolean isFromScanner = false;
    /**
     * Runnables posted on uiHandler. Each is removed before it is posted again, so at most one
     * copy of each is pending.
     */
    private Runnable hideControlsRunnable;
    private Runnable hideSpeedRunnable;
    private Runnable hideProgressTask;
    PlayerControl playerController;

    /**
     * Updates battery level views from sticky battery broadcasts.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale",100);
                // Scales the raw level to a percentage, e.g. level 45 with scale 50 gives 90.
                int percent = level * 100 / scale;
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                               BatteryManager.BATTERY_STATUS_UNKNOWN);
                // The boolean passed to setBatteryLevel is true only while the status is charging,
                // so the charging look is kept apart from the discharging one.
                if (chargePlug == BatteryManager.BATTERY_STATUS_CHARGING) {
                    PlayerViewUtils.setBatteryLevel(batteryView,percent, true);
                } else {
                    if (percent < 10) {
                        PlayerViewUtils.setBatteryLevel(batteryView, percent,false);
                    } else {
                        PlayerViewUtils.setBatteryLevel(batteryView, percent,false);
                    }
                }
            }else if(Intent.ACTION_BATTERY_LOW.equals(intent.getAction())){
                // A low-battery broadcast forces the 10% drawable whatever the last level was.
                batteryView.setBackgroundResource(AppResources.AppDrawables.jz_battery_level_10);
            }
        }
    }

    /**
     * Gives the bound PlayerService to the PlayerManager singleton so other code can reach it. A
     * disconnect is only logged and the stored service is left in place.
     */
    private class PlayerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer","onServiceConnected"+name);
            // The cast requires the binder to come from PlayerService's own LocalBinder, which
            // means an in-process bind.
            PlayerService.LocalBinder localBinder = (PlayerService.LocalBinder) iBinder;
            PlayerService playerService = localBinder.getService();
            PlayerManager.getInstance().setPlayerService(playerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer","onServiceDisconnected"+name);
        }
    }

    /**
     * A double tap toggles play and pause, but only while a player exists.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Double Tap");
            if(mediaPlayer!=null){
                togglePlayback();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Leaves picture-in-picture when the "broad_cast_close_pip" action arrives. Any other action
     * is ignored.
     */
    private class ClosePipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer","ClosePIPReceiver onReceive");
            String actionType = intent.getAction();
            if ("broad_cast_close_pip".equals(actionType)) {
                exitPip();
            }
        }
    }

    /**
     * Switches the current file between power mode (0) and compat mode (1). It restarts playback
     * at the current time, relabels the mode views, refreshes playInfo and reports the switch.
     */
    private void clickPlayerMode() {
        // A mode switch is refused while buffering is shown, and only the failure toast appears.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            PlayerUtils.showToast(getString(AppResources.StringRes.trans_fail));
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "clickPlayerMode, mPlayerCacheToast visible and return.");
            return;
        }

        // 8: playing
        if (playState != 8) {
            // When not playing, the failure message is shown in the toast frame and hidden after 5
            // s. Removing the callback first keeps one pending hide.
            mToastText.setText(getString(AppResources.StringRes.trans_fail));
            mToastText.setVisibility(View.VISIBLE);
            auxFrame.setVisibility(View.VISIBLE);

            uiHandler.removeCallbacks(hideSpeedRunnable);
            uiHandler.postDelayed(hideSpeedRunnable, 5000);
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "clickPlayerMode, not MPS_Playing and return.");
            return;
        }
        // Audio-only items have no mode switch, so nothing happens, not even a reschedule of the
        // timers.
        if (!isVideo) return;
        // If the label shows the power label, the code moves to compat mode (1). Otherwise it
        // moves to power mode (0), but only while compatAllowed is still true.
        if (anchorView.getText().toString().contains(getString(AppResources.StringRes.mode_power_h))) {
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
                anchorView.setText(getString(AppResources.StringRes.mode_compat_h));
                loadingText.setText(getString(AppResources.StringRes.mode_compat_h));
                mToastText.setText(getString(AppResources.StringRes.mode_compat_trans));
                mToastText.setVisibility(View.VISIBLE);
                auxFrame.setVisibility(View.VISIBLE);

                // The playInfo list is rebuilt before the lookup, so the entry found matches the
                // restarted path. If nothing is found, the old playInfo stays.
                generatePlayInfo();

                // Update play info
                PlayInfo playInfo2 = PlayerUtils.findPlayInfo(playInfoList, currentPath);
                if (playInfo2 != null) {
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "clickPlayerMode update mPlayInfo: " + getDebugState());
                    playInfo = playInfo2;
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
                    anchorView.setText(getString(AppResources.StringRes.mode_power_h));
                    loadingText.setText(getString(AppResources.StringRes.mode_power_h));
                    mToastText.setText(getString(AppResources.StringRes.mode_power_trans));
                    mToastText.setVisibility(View.VISIBLE);
                    auxFrame.setVisibility(View.VISIBLE);

                    generatePlayInfo();

                    // Update play info
                    PlayInfo playInfo2 = PlayerUtils.findPlayInfo(playInfoList, currentPath);
                    if (playInfo2 != null) {
                        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "clickPlayerMode update mPlayInfo: " + getDebugState());
                        playInfo = playInfo2;
                    }

                    statsReporter.reportUserAction(TrackingKeys.switchToPower, mediaPlayer.getTime());
                    AlogLogger.info("AMB_PLAY_AmoebaPlayer", "click: Compat->Save, -----state-----" + getDebugState());
                }
            } else {
                PlayerUtils.showToast(getString(AppResources.StringRes.unsupport_mode_power));
            }
        }

        // Auto hide toast
        uiHandler.removeCallbacks(hideSpeedRunnable);
        uiHandler.postDelayed(hideSpeedRunnable, 5000);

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
    public void onCompleted() {
        // The logo layout is updated only for a qsv path that has video.
        if (mediaPlayer != null && isQsvPath() && hasVideo) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "-- onShowFirstFrame(), video width & height\uff1a" +
                    mediaPlayer.getVideoWidth() + ", " + mediaPlayer.getVideoHeight());

            updateLogoLayout();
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
            if(controlLayout.getVisibility() != View.VISIBLE){
                updateControllerVisibility(false,false);
                findViewById(AppResources.IdRes.iv_player_stop_error).setVisibility(View.GONE);
                findViewById(AppResources.IdRes.tv_stop_cache).setVisibility(View.GONE);
                findViewById(AppResources.IdRes.stop_progressBar).setVisibility(View.VISIBLE);
                controlLayout.setVisibility(View.VISIBLE);
                controlLayout.bringToFront();
            }
        }else if(type == 2){
            // The timeout sets showErrorMsg only when it is the one opening the panel, so onSeek
            // then stops showing the loading layout.
            if (controlLayout.getVisibility() != View.VISIBLE) {
                controlLayout.setVisibility(View.VISIBLE);
                controlLayout.bringToFront();
                showErrorMsg = true;
            }
            findViewById(AppResources.IdRes.iv_player_stop_error).setVisibility(View.VISIBLE);
            findViewById(AppResources.IdRes.tv_stop_cache).setVisibility(View.VISIBLE);
            findViewById(AppResources.IdRes.stop_progressBar).setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            errorPanel.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);

            // Colours the stop_finish text blue from where the stop_ok text starts to its end. For
            // example, if stop_ok starts at index 12 of a 20-character text, characters 12 to 19
            // turn blue.
            SpannableString ss2 = new SpannableString(appContext.getString(AppResources.StringRes.stop_finish));
            ss2.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(AppResources.Color2.color_blue)),
                    appContext.getString(AppResources.StringRes.stop_finish).indexOf(appContext.getString(AppResources.StringRes.stop_ok)),
                    appContext.getString(AppResources.StringRes.stop_finish).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) findViewById(AppResources.IdRes.tv_stop_cache)).setText(ss2);
            ((TextView) findViewById(AppResources.IdRes.tv_stop_cache)).setOnClickListener(v -> onStopWaitClick(prog, protocol, format, v));
        } else if (type == 3) {
            // A finished stall does not restart an m3u8 path after an error panel has cleared
            // canRetry.
            if (!TextUtils.isEmpty(currentPath) && currentPath.endsWith("m3u8") && !canRetry) {
                return;
            }
            controlLayout.setVisibility(View.GONE);

            // needCallStop is held false during the restart and set back to true once startVideo
            // returns.
            needCallStop = false;

            autoStart = true;

            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onShowStopWaitUI startVideo");
            // Video restarts with the mode last chosen by the user. Anything else is forced into
            // mode 1.
            isVideo = PlayerUtils.resolvePlayable(currentPath, isVideo, currentItem);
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
    public void applyStatusBarColor(int type) {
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
    public void onSeek(int mode) {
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
                if(UrlChecker.isNetworkUrl(currentPath)){
                    if (errorLayout.getVisibility() != View.VISIBLE) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                    if (showErrorMsg) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                    // Each buffering report restarts the 45 s countdown, so hideProgressTask only
                    // runs after a stretch with no new buffering reports.
                    uiHandler.removeCallbacks(hideProgressTask);
                    uiHandler.postDelayed(hideProgressTask, bufferTimeout);
                }
                break;
            }

            case 3: {
                hideAbPanel();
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
    public void onSourceChanged(String currentPath, boolean duplicated, boolean isSubtitle) {
        // Only the subtitle flag is used. The path and the duplicate flag are ignored.
        runOnUiThread(() -> updateSubtitleState(isSubtitle));
    }

    private void updateSubtitleState(boolean isSubtitle){
        // A pending restore absorbs exactly one source change without any toast.
        if (isRestoring) {
            isRestoring = false;
            return;
        }
        if (currentPath != null && !currentPath.isEmpty()) {
            isVideo = PlayerUtils.resolvePlayable(currentPath, isVideo, currentItem);
        }
        // The success toast needs both a loaded subtitle and a video item. Otherwise the failure
        // toast is shown.
        if (isSubtitle && isVideo) {
            PlayerUtils.showToast(getString(AppResources.StringRes.subtitle_load));
        } else {
            PlayerUtils.showToast(getString(AppResources.StringRes.subtitle_load_failed));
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
        if (PlayerUtils.isNetworkPath(url)) {
            QosReporter.getInstance().postPlayerSuccessQos("nw_" + protocol + "_" + fmt, "miss_full", "0", "1");
        } else {
            QosReporter.getInstance().postPlayerSuccessQos(fmt, "miss_full", "0", "1");
        }
    }

    @Override
    public void onError(int iProError, String strProId, String strErrorInfo) {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "OnError, errorCode: " + iProError + ", errorInfo: " +
                strErrorInfo + ", path: " + strProId + getDebugState());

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
        castFlag = false;
        bookmarkLoaded = false;
        lastErrorTime = 0;

        String fmt = FileUtils3.getFileExtension(strProId);

        switch (iProError) {
            case 1: {
                // An open failure on a path other than currentPath is always reported. For the
                // current path, errorReported allows only one report.
                if (currentPath.compareToIgnoreCase(strProId) != 0) {
                    if (PlayerUtils.isNetworkPath(strProId)) {
                        QosReporter.getInstance().postOpenFileQos("nw_" + fileProtocol + "_" + fmt, "0", "1");
                    } else {
                        QosReporter.getInstance().postOpenFileQos(fmt, "0", "1");
                    }
                    errorReported = true;
                } else {
                    if (!errorReported) {
                        if (PlayerUtils.isNetworkPath(strProId)) {
                            QosReporter.getInstance().postOpenFileQos("nw_" + fileProtocol + "_" + fmt, "0", "1");
                        } else {
                            QosReporter.getInstance().postOpenFileQos(fmt, "0", "1");
                        }
                        errorReported = true;
                        // An item launched with fromType 105 that fails to open is deleted if it
                        // is non-empty, and a failed delete is only logged.
                        if (fromType == 105) {
                            File file = new File(strProId);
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
                if (UrlChecker.isNetworkUrl(currentPath)) {
                    // Special error prompt for Player launched from Scanner page
                    if (isFromScanner) {
                        strErrorInfo = getString(AppResources.StringRes.share_zone_not_in_lan);
                    } else {
                        strErrorInfo = getString(AppResources.StringRes.url_play_error);
                    }
                } else {
                    strErrorInfo = getString(AppResources.StringRes.error_open_local_file);
                }
                canCompat = false;
                break;
            }
            case 2: {
                strErrorInfo = getString(AppResources.StringRes.error_need_data);
                canCompat = false;
                break;
            }
            case 3: {
                strErrorInfo = getString(AppResources.StringRes.error_audio_nsync);
                canCompat = false;
                break;
            }
            case 4: {
                strErrorInfo = getString(AppResources.StringRes.error_video_nsync);
                canCompat = false;
                break;
            }
            case 5: {
                strErrorInfo = getString(AppResources.StringRes.error_video_engine_init_failed);
                canCompat = false;
                break;
            }
            case 6: {
                strErrorInfo = getString(AppResources.StringRes.error_audio_engine_init_failed);
                canCompat = false;
                break;
            }
            case 7: {
                strErrorInfo = getString(AppResources.StringRes.error_audio_sink_init_failed);
                canCompat = false;
                break;
            }
            case 8: {
                strErrorInfo = getString(AppResources.StringRes.error_video_dxva_decoder_init_failed);
                canCompat = false;
                break;
            }
            case 9: {
                strErrorInfo = getString(AppResources.StringRes.error_video_dxva_processor_init_failed);
                canCompat = false;
                break;
            }

            // Fallback to Compat Player here.
            case 10: {
                strErrorInfo = getString(AppResources.StringRes.error_video_decode_failed);
                canCompat = true;
                break;
            }
            case 12: {
                // Replace error msg with check decode support.
                strErrorInfo = checkDecodeSupport();
                canCompat = false;
                reportMissing(strProId, fileProtocol, fmt);
                break;
            }

            case 13:
            case 14:
            case 15: {
                // Replace error msg with check decode support.
                strErrorInfo = checkDecodeSupport();
                canCompat = false;
                reportMissing(strProId, fileProtocol, fmt);
                break;
            }

            case -11:
            case 19: {
                strErrorInfo = getString(AppResources.StringRes.play_http_error);
                canCompat = false;
                break;
            }

            case 20: {
                strErrorInfo = getString(AppResources.StringRes.error_player_unknown);
                canCompat = false;
                break;
            }
            default: {
                if (PlayerUtils.isNetworkPath(strProId)) {
                    strErrorInfo = getString(AppResources.StringRes.url_play_error);
                } else {
                    strErrorInfo = getString(AppResources.StringRes.error_open_local_file);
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
                    anchorView.setText(getString(AppResources.StringRes.mode_compat_h));
                    loadingText.setText(getString(AppResources.StringRes.mode_compat_h));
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

        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "OnError, bShowErrorMsg: " + showErrorMsg + ", strErrorInfo: " + strErrorInfo + getDebugState());

        // No error panel is shown while state 8 is current or when the mapped message is empty.
        if (showErrorMsg && playState != 8) {
            if(!strErrorInfo.isEmpty()){
                // A network path with no LAN, Wi-Fi or mobile connection shows the no-LAN tip in
                // place of the mapped message.
                if (PlayerUtils.isNetworkPath(currentPath)
                        && !NetworkMonitor2.isLanAvailable(alertDialog)
                        && !NetworkMonitor2.isWifi(alertDialog)
                        && !NetworkMonitor2.isMobile(alertDialog)) {
                    if (!decodeFallback) {
                        errorText.setText(alertDialog.getString(AppResources.StringRes.no_lan_tips));
                    }
                } else {
                    if (!decodeFallback) {
                        errorText.setText(strErrorInfo);
                    }
                }
                // Stops the player and shows the error panel alone, hiding loading, stall,
                // controls, logo and repeat button, and disables the stall retry.
                stopLocalPlayer();
                errorPanel.setVisibility(View.VISIBLE);
                downloadPercent.setVisibility(View.GONE);
                errorPanel.bringToFront();
                setControlsVisible2(false);

                loadingLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                controlLayout.setVisibility(View.GONE);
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
        if (octopusLoader != null) {
            octopusLoader.stop();
            octopusLoader = null;
        }
        fromType = 104;
        AlogLogger.error("AMB_PLAY_AmoebaPlayer", "checkOctopusExist(), reload octopus failed" + getDebugState());
    }

}
