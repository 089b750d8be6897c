/*
 * Runs a media player screen: it toggles play and pause, steps through a playlist, shows and hides
 * the controller bars and error panels, and reacts to battery, service-binding, double-tap and
 * PiP-close events. Playback state is kept in static fields shared by every instance of the
 * activity, such as mediaPlayer, currentPath, currentItem and the pause/resume timing. A tap goes
 * through togglePlayback to togglePlayPause, which updates the player, the stats and
 * PlayerManager, and then refreshes the icons. Track changes go through playPrevious or
 * playNextItem, which pick a path from PlaybackControls.playlist, sync
 * PlaybackControls.repository, call startVideo and reschedule hideControlsRunnable on uiHandler.
 */
package com.iqiyi.amoeba.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.i;
import com.iqiyi.amoeba.common.callback.ConfigDownloadListener;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.note.NoteDialogFragment;
import com.iqiyi.amoeba.player.tools.BulletCommentHelper;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.net.NetworkMonitor2;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.util.PlayerToastUtils;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.iqiyi.amoeba.player.viewmodel.PlaybackControls;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;
import java.util.List;
import java.util.Random;
import java.util.Timer;

public class PlayerActivity extends PausableActivity implements SurfaceHolder.Callback,
        Animation.AnimationListener,
        ConfigDownloadListener,
        PlaybackCallback,
        PlayerCloseListener {

    /**
     * Static, so one player is shared across activity instances; every method that uses it checks
     * for null first.
     */
    private static PlaybackEngine mediaPlayer;
    private static PlayInfo playInfo;
    /**
     * Starts at 3; showDownloadError acts only when this is 1, 2 or 4, or when the loading layout
     * is showing.
     */
    private static int displayMode = 3;
    private static ImageView centerPlayButton;
    private static RelativeLayout playerRootLayout;
    /**
     * Delay in milliseconds used each time hideControlsRunnable is reposted, so the controls hide
     * 5 seconds after the last reschedule.
     */
    private static long controlsHideDelay = 5000L;
    /**
     * Path now playing; the playlist lookups compare it to item paths ignoring case and overwrite
     * it with the chosen item.
     */
    private static String currentPath = "";
    private static int savedPosition;
    private static DownloadTask currentItem;
    /**
     * A-B repeat bounds; resetAbButtons sets both back to 0.
     */
    private static int repeatStart;
    private static int repeatEnd;
    // seconds played so far, summed up on every pause
    private static long playedSeconds;
    // time of the last resume, in milliseconds
    private static long resumeTime;
    private static androidx.appcompat.app.c_2 activityContext;
    private static String abKeyA;
    private static String abKeyB;
    /**
     * When set, the next play toggle restarts the media instead of resuming it; the flag is
     * cleared before that restart.
     */
    private static boolean needsReload;
    private static boolean castFlag;
    private static boolean bookmarkLoaded;
    private static boolean isNewSource;
    public static i.c_2 notificationBuilder;
    public static int activeSpeed;

    private ImageView bottomPlayButton;
    private Timer checkTimer;
    private boolean isLandscape;
    private SeekBar progressBar;
    private ImageView lockButton2;
    private LinearLayout controlBar;
    private ViewGroup controlBarLeft;
    private ViewGroup bottomControlsGroup;
    private LinearLayout bottomBar;
    private LinearLayout auxLayout;
    private LinearLayout loadingLayout;
    private LinearLayout titleLayout;
    private LinearLayout errorLayout;
    private int maxVolume;
    private FrameLayout controlOverlay;
    private FrameLayout speedOverlay;
    private FrameLayout auxFrame;
    private TextView durationText;
    private SeekBar seekBar;
    private ImageView abPlayButton;
    /**
     * Runs hideControlsRunnable; callers always remove the pending copy before posting, so at most
     * one hide is queued.
     */
    private Handler uiHandler;
    private String currentSource;
    private ProgressBar loadingBar;
    private ProgressBar bufferingBar;
    private TextView downloadPercent;
    private boolean pipModeFlag;
    private ImageView bottomBarIcon;
    private Animation fadeInAnim;
    private Animation fadeOutAnim;
    private Animation fadeInAnim2;
    private Animation fadeOutAnim2;
    private int compatRetryCount;
    private String abLabelA;
    private String abLabelB;
    private ImageView ivLockIcon;
    private ImageView ivMoreButton;
    private ImageView mShareButton;
    public TextView titleView;
    boolean controllerShown;
    NoteDialogFragment noteBubbleDialog;
    /**
     * Searched by PlayerUtils.findPlayInfo for the new path on every track switch; starts as null.
     */
    private List<PlayInfo> playInfoList = null;
    /**
     * Flipped by togglePlayPause only when mediaPlayer is non-null; both track-switch methods
     * reset it to false before startVideo.
     */
    private boolean isPlaying = false;
    private boolean controlsVisible = true;
    private boolean isLocked = false;
    private int currentVolume = -1;
    private Button abButtonA = null;
    private Button abButtonB = null;
    private TextView abHintText = null;
    private ImageView abIcon = null;
    private FrameLayout abPanelLayout = null;
    /**
     * Chooses between the video and audio controller layouts, and decides how a pending reload
     * restarts in togglePlayPause.
     */
    private boolean isVideo = true;
    /**
     * Values 104 and 105 skip updateControlsForType after a track switch; 105 also leaves the
     * secondary progress untouched in seekToPosition.
     */
    private int fromType = -1;
    // 1: previous wrapped to the last item, 2: next wrapped to the first item
    private int wrapMode = -1;
    private LinearLayout errorPanel = null;
    private TextView errorText = null;
    private TextView currentTimeText = null;
    private boolean bottomIconsEnabled = true;
    private ImageView sideButton = null;
    /**
     * When true, the new item's PlayInfo is applied right after startVideo on a track switch.
     */
    private boolean autoPlayNext = false;
    /**
     * While true, neither showDownloadError nor showUrlError changes the screen.
     */
    private boolean gestureActive = false;
    StatsReporter statsReporter = null;
    private boolean isPendingSwitch = false;
    private boolean userPaused = false;
    private boolean userResumed = false;
    private boolean isFromViewIntent = false;
    KakuPlayerMediaInfo mediaInfo = null;
    /**
     * Cleared as soon as the user steps to a previous or next item.
     */
    private boolean initialPlay = true;
    private String lastPath = "";
    private Runnable hideControlsRunnable;
    PlayerControl playerController;

    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Integer percentage from level and scale, e.g. level 45 and scale 50 give 4500 /
                // 50 = 90; missing extras default to level 0 and scale 100, giving 0.
                int percent = intent.getIntExtra("level", 0) * 100 / intent.getIntExtra("scale", 100);
                // Charging passes true to the indicator; every other status passes false whatever
                // the level.
                if (intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING) {
                    BatteryIndicator.setBatteryLevel(batteryView, percent, true);
                } else if (percent < 10) {
                    BatteryIndicator.setBatteryLevel(batteryView, percent, false);
                } else {
                    BatteryIndicator.setBatteryLevel(batteryView, percent, false);
                }
            } else if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                // The low-battery broadcast sets a fixed drawable directly instead of computing a
                // percentage.
                batteryView.setBackgroundResource(AppResource.AppDrawables.jz_battery_level_10);
            }
        }
    }

    /**
     * Hands the bound service to the PlayerManager singleton so other code can reach it; on
     * disconnect it only logs and clears nothing.
     */
    private class PlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceConnected" + name);
            // The cast requires the binder to be a PlayerService.LocalBinder; any other binder
            // throws ClassCastException here.
            PlayerService service = ((PlayerService.LocalBinder) binder).getService();
            PlayerManager.getInstance().setService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected" + name);
        }
    }

    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Double Tap");
            if (mediaPlayer != null) {
                togglePlayback();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
    }

    private class ClosePipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ClosePIPReceiver onReceive");
            // Only this action closes the PiP window; any other broadcast delivered here is just
            // logged.
            if ("broad_cast_close_pip".equals(intent.getAction())) {
                closePipWindow();
            }
        }
    }

    /**
     * A paused state shows the play icons on both the center and bottom buttons; a playing state
     * shows the pause icons.
     */
    private void updatePlayPauseIcon(boolean isPaused) {
        if (isPaused) {
            centerPlayButton.setImageResource(AppResource.AppDrawables.video_play_h);
            bottomPlayButton.setImageResource(AppResource.AppDrawables.video_play);
        } else {
            centerPlayButton.setImageResource(AppResource.AppDrawables.video_pause_h);
            bottomPlayButton.setImageResource(AppResource.AppDrawables.video_pause);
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

    private void hideAuxFrame() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "controller hide");
        setAuxFrameHidden(false);
    }

    private void hideAuxLayout() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "controller hide");
        setAuxLayoutHidden(false);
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

                boolean isNetConnected = NetworkMonitor2.isWifi(activityContext)
                        || NetworkMonitor2.isMobileNetwork(activityContext)
                        || NetworkMonitor2.isNoNetwork(activityContext);
                if (!isNetConnected) {
                    ((TextView) findViewById(AppResource.IdRes.tv_retry_text)).setText(activityContext.getString(AppResource.StringRes.play_download_error));
                } else {
                    ((TextView) findViewById(AppResource.IdRes.tv_retry_text)).setText(activityContext.getString(AppResource.StringRes.play_download_error));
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
            String errorMsg = getString(AppResource.StringRes.url_play_error);

            errorText.setText(errorMsg);
            errorPanel.setVisibility(View.VISIBLE);
            downloadPercent.setVisibility(View.GONE);
            errorPanel.bringToFront();
            setControlBarsVisible(false);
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
        auxFrame.setVisibility(View.GONE);
        if (showOverlay) {
            controlOverlay.setVisibility(View.VISIBLE);
        } else {
            hidePopupPanels();
        }
        // Video hides both bars and the bottom group, going immersive in landscape; audio keeps
        // the bottom bar in portrait and collapses the left and right panels instead.
        if (isVideo) {
            findViewById(AppResource.IdRes.player_top_bar_layout).setVisibility(View.GONE);
            findViewById(AppResource.IdRes.player_bottom_bar_layout).setVisibility(View.GONE);
            bottomControlsGroup.setVisibility(View.GONE);
            if (isLandscape) {
                BulletCommentHelper.setImmersive(activityContext);
            }
        } else {
            findViewById(AppResource.IdRes.player_top_bar_layout).setVisibility(View.GONE);
            controlBarLeft.setVisibility(View.INVISIBLE);
            bottomControlsGroup.setVisibility(View.GONE);

            setRightPanelVisibility(false);
            // In portrait the audio bottom bar is shown only outside PiP; landscape hides it.
            if (bottomIconsEnabled) {
                if (isLandscape) {
                    bottomBarIcon.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                } else if (!checkPipMode()) {
                    bottomBarIcon.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                }
            }
            // While the URL error panel is up, the control bars stay hidden so they do not cover
            // it.
            if (errorPanel.getVisibility() == View.VISIBLE) {
                setControlBarsVisible(false);
            }
        }

        loadingBar.setVisibility(View.GONE);
        bufferingBar.setVisibility(View.GONE);
        ivLockIcon.setVisibility(View.GONE);
        ivMoreButton.setVisibility(View.GONE);
        mShareButton.setVisibility(View.GONE);
        // Only the non-forced auto-hide removes the second lock button and records the controls as
        // hidden.
        if (!force) {
            lockButton2.setVisibility(View.GONE);
            controlsVisible = false;
        }
        PlayerToastUtils.cancelToast(this);
    }

    private void setAuxFrameHidden(boolean hide) {
        auxFrame.setVisibility(View.GONE);
    }

    private void setAuxLayoutHidden(boolean hide) {
        auxLayout.setVisibility(View.GONE);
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

        // The lock icon is toggled before the general hide; updateControllerVisibility does not
        // touch iv_player_lock.
        findViewById(AppResource.IdRes.iv_player_lock).setVisibility(show ? View.VISIBLE : View.GONE);
        updateControllerVisibility(false, show);
        setTopBadgeVisibility(show);
        findViewById(AppResource.IdRes.player_top_bar_layout).startAnimation(show ? fadeInAnim : fadeOutAnim);
        findViewById(AppResource.IdRes.player_top_bar_layout).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        if (show) {
            auxLayout.setVisibility(View.GONE);
        }

        if (!show) {
            PlayerToastUtils.cancelToast(this);
        }

        setRightPanelVisibility(show);
        if (isLandscape) {
            bottomControlsGroup.startAnimation(show ? fadeInAnim2 : fadeOutAnim2);
            bottomControlsGroup.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN, so landscape keeps the window
            // fullscreen while controls fade.
            getWindow().addFlags(1024);
            BulletCommentHelper.setImmersive(activityContext);
        } else {
            findViewById(AppResource.IdRes.player_bottom_bar_layout).startAnimation(show ? fadeInAnim2 : fadeOutAnim2);
            findViewById(AppResource.IdRes.player_bottom_bar_layout).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            Context appContext = getApplicationContext();
            // In portrait the fullscreen flag is cleared only when the immersive state is
            // reported, so the status bar returns.
            if (BulletCommentHelper.isImmersive(appContext)) {
                getWindow().clearFlags(1024);
            }
        }

        PlayerToastUtils.cancelToast(getApplicationContext());
    }

    /**
     * Pauses or resumes according to isPlaying, updates stats, PiP actions and played time, and
     * finally tells PlayerManager the new state; it does nothing while locked.
     */
    private void togglePlayPause() {
        if (isLocked) return;

        if (isPlaying) {
            long now = System.currentTimeMillis();
            // Adds the whole seconds since the last resume, e.g. resumed at 10000 ms and paused at
            // 73500 ms adds 63, dropping the half second.
            playedSeconds += (now - resumeTime) / 1000L;
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                isPlaying = false;
                userPaused = true;
                statsReporter.reportUserAction(TrackingKeys.pause, mediaPlayer != null ? mediaPlayer.getTime() : 0);
                // In PiP the remote action is swapped to a play button so the next tap resumes.
                if (checkPipMode()) {
                    addPipAction(AppResource.AppDrawables.ic_play_arrow_64dp,
                            getString(AppResource.StringRes.play), 1, 1);
                }
            }
        } else if (mediaPlayer != null) {
            // Starting again clears the pause, resume, bookmark and cast flags before either
            // restart or resume.
            bookmarkLoaded = false;
            userPaused = false;
            userResumed = false;
            castFlag = false;
            // A pending reload restarts instead of resuming: audio always restarts from 0, video
            // restarts only when shorter than 15000 ms and otherwise goes to onCompleted.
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
                        onCompleted();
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
                isPlaying = true;
                userResumed = true;
                resumeTime = System.currentTimeMillis();
                statsReporter.reportUserAction(TrackingKeys.resume, mediaPlayer != null ? mediaPlayer.getTime() : 0);

                if (checkPipMode()) {
                    addPipAction(AppResource.AppDrawables.ic_play_pause_64dp,
                            getString(AppResource.StringRes.pause), 2, 2);
                }
            }
        }

        // Runs on every path, so PlayerManager always gets the latest isPlaying value, including
        // when nothing changed.
        if (PlayerManager.getInstance() != null) {
            PlayerManager.getInstance().setActive(isPlaying);
        }
    }

    private void onClickPlayPause() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer",
                "onClickPlayPause: " + (isPlaying ? "pause" : "play"));
        togglePlayback();
    }

    /**
     * Toggles first, so the icon and remote-button updates read the new isPlaying value.
     */
    private void togglePlayback() {
        togglePlayPause();
        onPlayStateChanged(isPlaying);
        updateRemotePlayButton(isPlaying);
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", (isPlaying ? "play" : "pause") + ", -----state-----" + getDebugState());
    }

    /**
     * Pre-sets isPlaying to the opposite of the wanted state so the toggle lands on play; if the
     * toggle returns early (locked or no player), isPlaying is left as that opposite value.
     */
    private void applyPlaybackState(boolean play) {
        isPlaying = !play;
        togglePlayPause();
        onPlayStateChanged(isPlaying);
        updateRemotePlayButton(isPlaying);
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", (isPlaying ? "play" : "pause") + ", -----state-----" + getDebugState());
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
        abButtonA.setBackgroundColor(colorOf(AppResource.Colors.text_hint));
        abButtonB.setBackgroundColor(colorOf(AppResource.Colors.text_hint));

        abHintText.setText(getString(AppResource.StringRes.ab_input));
        abPlayButton.setImageResource(AppResource.AppDrawables.abplay);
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
            isVideo = PlayerUtils.detectVideoMode(currentPath, isVideo, currentItem);
            playInfo = PlayerUtils.findPlayInfo(playInfoList, currentPath);
            isNewSource = true;
            isPlaying = false;
            userResumed = false;
            needsReload = false;
            isPendingSwitch = false;
            isFromViewIntent = false;
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "playPre startVideo");
            // Always starts at position 0; the retry counter is cleared once the new item has
            // started.
            startVideo(strPath, 0);
            compatRetryCount = 0;

            if (autoPlayNext && playInfo != null) {
                applyPlayInfo(playInfo, false);
            }
            if (mediaPlayer != null) {
                mediaPlayer.saveCurrentStreamIndexes();
            }
            if (currentItem != null) {
                PlayerManager.getInstance().setCurrentItem(currentItem);
            }

            // Going back always resets the next button's drawable to the plain next icon.
            ImageView ivPlayNext = (ImageView) findViewById(AppResource.IdRes.video_play_next);
            ivPlayNext.setImageDrawable(getResources().getDrawable(AppResource.AppDrawables.player_next));
            updateRemotePlayButton(isPlaying);
            refreshTitleBar();

            uiHandler.removeCallbacks(hideControlsRunnable);
            uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
        }

        // Stats are reported whether or not a new path was found, using the player's current time.
        if (mediaPlayer != null) {
            statsReporter.reportUserAction(TrackingKeys.previous, mediaPlayer.getTime());
            if (isPlaying) {
                logPlayingEvent(TrackingKeys.playState, mediaPlayer.getTime());
            } else {
                logPausedEvent(TrackingKeys.playState, mediaPlayer.getTime());
            }
        }

        currentSource = resolveSource(currentPath);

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
            isVideo = PlayerUtils.detectVideoMode(currentPath, isVideo, currentItem);
            playInfo = PlayerUtils.findPlayInfo(playInfoList, currentPath);
            isNewSource = true;
            isPlaying = false;
            userResumed = false;
            needsReload = false;
            isPendingSwitch = false;
            isFromViewIntent = false;
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "playNext startVideo, action: " + switcher + ", bFromList: " + bFromList + ", strPath: " + strPath);
            // Always starts at position 0, then resets the retry counter and applies PlayInfo when
            // autoPlayNext is set.
            startVideo(strPath, 0);
            compatRetryCount = 0;

            if (autoPlayNext && playInfo != null) {
                applyPlayInfo(playInfo, false);
            }
            if (mediaPlayer != null) {
                mediaPlayer.saveCurrentStreamIndexes();
            }
            if (currentItem != null) {
                PlayerManager.getInstance().setCurrentItem(currentItem);
            }

            updateRemotePlayButton(isPlaying);
            refreshTitleBar();

            uiHandler.removeCallbacks(hideControlsRunnable);
            uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
        }

        // A user-triggered switch reports a next action and reschedules the hide; an automatic one
        // reports a play event with code "7".
        if (switcher) {
            if (mediaPlayer != null) {
                statsReporter.reportUserAction(TrackingKeys.next, mediaPlayer.getTime());
                if (isPlaying) {
                    logPlayingEvent(TrackingKeys.playState, mediaPlayer.getTime());
                } else {
                    logPausedEvent(TrackingKeys.playState, mediaPlayer.getTime());
                }
            }

            uiHandler.removeCallbacks(hideControlsRunnable);
            uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
        } else if (mediaPlayer != null) {
            statsReporter.reportPlayEvent("7", mediaPlayer.getTime());
        }

        currentSource = resolveSource(currentPath);

        if (fromType != 104 && fromType != 105) {
            updateControlsForType(currentSource);
        }
    }

    /**
     * Finds the current path in the playlist and moves currentPath, currentItem and the repository
     * to the following item, wrapping to the first one; it returns currentPath either way.
     */
    private String getNextItemPath() {
        // A random pick happens only when repeatMode is 2 and shuffleEnabled is set.
        int randomIdx = repeatMode == 2 && shuffleEnabled ? 1 : 0;
        int nextIndex = -1;

        List tmpList = PlaybackControls.playlist.getItems();
        if (tmpList != null && tmpList.size() > 0) {
            int listSize = tmpList.size();
            for (int i = 0; i < listSize; i++) {
                DownloadTask item2 = (DownloadTask) tmpList.get(i);
                if (item2 != null && item2.getPath() != null && item2.getPath().equalsIgnoreCase(currentPath)) {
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
                PlaybackControls.repository.setCurrent(currentItem);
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
        int randomIdx = (repeatMode == 2 && shuffleEnabled) ? 1 : 0;

        List tmpList = PlaybackControls.playlist.getItems();
        if (tmpList != null && tmpList.size() > 0) {
            int listSize = tmpList.size();
            int currentIndex = -1;
            // After the loop, i equals the found index, or listSize when the path is not in the
            // list.
            for (; i < listSize; i++) {
                DownloadTask item2 = (DownloadTask) tmpList.get(i);
                if (item2 != null && item2.getPath() != null && item2.getPath().equalsIgnoreCase(currentPath)) {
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
                PlaybackControls.repository.setCurrent(currentItem);
            }
        }
        return currentPath;
    }

}
