/*
 * A media-player screen that drives a shared playback engine from a state-change handler and keeps
 * the seek bars, time labels and a background notification up to date. onPlayerStateChanged is the
 * hub. The preparing state reports open-file stats. The prepared state restores subtitle and
 * audio-track choices and starts playback. The playing state arms a Timer whose task posts
 * updateProgress to the UI thread, and play end hands off to handlePlayEnd or resetPlayer
 * according to repeat mode and fromType. Most playback state is static, so it lives as long as the
 * process rather than one activity instance, and every path checks mediaPlayer for null before
 * using it.
 */
package com.iqiyi.amoeba.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.i;
import com.iqiyi.amoeba.common.callback.ConfigDownloadListener;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.FileNameUtils;
import com.iqiyi.amoeba.player.a.SubtitleAdapter;
import com.iqiyi.amoeba.player.a.TrackAdapter;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.info.PlayerSpeedInfo;
import com.iqiyi.amoeba.player.info.PlayerSpeedOption;
import com.iqiyi.amoeba.player.network.NetworkMonitor;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.util.PlayLauncher;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.iqiyi.amoeba.player.util.TimeFormatter;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends PausableActivity
		implements SurfaceHolder.Callback, Animation.AnimationListener, ConfigDownloadListener, PlaybackCallback, PlayerCloseListener {
	private static PlaybackEngine mediaPlayer;
	private static PlayInfo playInfo;
	private static List<PlayerSpeedOption> speedOptions;
	/**
	 * Milliseconds before hideControlsRunnable fires; toggleControls re-posts it with this delay
	 * each time the controls are shown, which restarts the countdown.
	 */
	private static long hideDelay = 5000L;
	private static String currentPath = "";
	private static int currentProgress;
	private static DownloadTask currentItem;
	private static boolean notificationPending;
	/**
	 * A-B repeat points in milliseconds; they are not kept in order, so readers take Math.min of
	 * the two, and play end resets both to 0.
	 */
	private static int repeatStart;
	private static int repeatEnd;
	private static long lastPosition;
	private static long lastStateTime;
	private static ImageView floatingIcon;
	private static androidx.appcompat.app.c_2 activityContext;
	private static boolean isSeeking;
	private static String subtitlePath;
	private static String audioTrackPath;
	private static NotificationManager notificationManager;
	private static boolean needsReload;
	private static boolean pauseWhenPlaying;
	private static boolean startPaused;
	private static boolean appInBackground;
	private static boolean dolbyEnabled;
	private static boolean subwooferEnabled;
	private static boolean isNewSource;
	public static Notification notification;
	public static i.c_2 notificationBuilder;
	/**
	 * Read by handlePlayEnd: 0 and 2 advance or release, and 3 resets to the start. Any other
	 * value does nothing there.
	 */
	public static int repeatMode;
	private TextView currentTime;
	private TextView endTime;
	private TextView currentTimeFull;
	private TextView endTimeFull;
	private ImageView audioCover;
	private Timer progressTimer;
	private SeekBar progressBar;
	private List<PlayerSpeedInfo> speedInfos;
	private ImageView moreIcon;
	private LinearLayout bottomBar;
	private LinearLayout loadingLayout;
	private int maxVolume;
	private SeekBar seekBar;
	private View speedPanel;
	private View timerPanel;
	private LinearLayout subtitlePanel;
	private LinearLayout audioPanel;
	private SubtitleAdapter subtitleAdapter;
	private TrackAdapter audioTrackAdapter;
	private Handler uiHandler;
	private LinearLayout extraLayout;
	private boolean isTrackingSeek;
	private int compatRetryCount;
	private String selectedSubtitle;
	private String selectedAudioTrack;
	private RemoteViews remoteViews;
	private String durationText;
	public TextView clockView;
	private SurfaceView surfaceView = null;
	private boolean isPlaying = false;
	private boolean speedPanelShown = false;
	private boolean timerPanelShown = false;
	private boolean subtitlePanelShown = false;
	private boolean audioPanelShown = false;
	private boolean morePanelShown = false;
	private boolean controlsVisible = true;
	private boolean isLocked = false;
	/**
	 * Filled from getVolumeLevel when the playing state is reached from a notification intent.
	 */
	private int currentVolume = -1;
	private float brightness = -1.0F;
	private boolean refreshPending = false;
	private Button actionButton = null;
	private TextView hintTextView = null;
	private ImageView stateIcon = null;
	/**
	 * Counts progress ticks while the app is in the background; after more than 300 ticks the
	 * notification is rebuilt and the count restarts.
	 */
	private int notificationRefreshCount = 0;
	private boolean isVideo = true;
	private int fromType = -1;
	private boolean canRetry = true;
	private ImageView lockHintImage = null;
	private boolean lockHintShown = false;
	private TimerTask progressTask = null;
	private boolean singleRepeat = false;
	private boolean showErrorMsg = false;
	StatsReporter statsReporter = null;
	/**
	 * Lets one prepare skip reportStartPlay; the prepared state sets it back to true right after
	 * reading it, so clearing it affects only the next prepare.
	 */
	boolean shouldReportStart = true;
	private String fileProtocol = "";
	/**
	 * One-shot flag set by resetPlayer's silent restart and consumed by the prepared state, which
	 * mutes the engine once.
	 */
	private boolean muteOnNextPrepared = false;
	private int durationMs = 0;
	private boolean pendingFinish = false;
	private long lastErrorTime = 0L;
	private boolean bookmarkLoaded = false;
	/**
	 * One-shot flag that makes the next playing state skip applyDolbyMode for Dolby sources.
	 */
	private boolean skipDolbyApply = false;
	KakuPlayerMediaInfo mediaInfo = null;
	private Runnable hideControlsRunnable;
	PlayerControl playerController;

	// Updates the battery indicator from system battery broadcasts
	class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
				// Scales the raw level to a percentage, e.g. level 45 with scale 50 gives 45 * 100
				// / 50 = 90; integer division drops the remainder.
				int level = intent.getIntExtra("level", 0) * 100 / intent.getIntExtra("scale", 100);
				// Status 2 is the charging status, so the icon is drawn with its charging flag
				// set.
				if (intent.getIntExtra("status", 1) == 2) {
					BatteryIcon.update(PlayerActivity.this.batteryView, level, true);
				} else if (level < 10) {
					BatteryIcon.update(PlayerActivity.this.batteryView, level, false);
				} else {
					BatteryIcon.update(PlayerActivity.this.batteryView, level, false);
				}
			} else if ("android.intent.action.BATTERY_LOW".equals(intent.getAction())) {
				PlayerActivity.this.batteryView.setBackgroundResource(AppResource.DrawableRes.jz_battery_level_10);
			}
		}
	}

	/**
	 * Unwraps the bound service from its binder and registers it with the PlayerManager singleton,
	 * so later calls through the manager reach the running service; disconnect only logs.
	 */
	private class PlayerServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceConnected" + name);
			PlayerService service = ((PlayerService.PlayerBinder) binder).getService();
			PlayerManager.getInstance().setPlayerService(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected" + name);
		}
	}

	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Double Tap");
			if (PlayerActivity.mediaPlayer != null) {
				PlayerActivity.this.togglePlayback();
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
			// Only the close-PiP action leaves picture-in-picture; any other action delivered here
			// is ignored.
			if ("broad_cast_close_pip".equals(intent.getAction())) {
				PlayerActivity.this.exitPip();
			}
		}
	}

	private void toggleSpeedPanel() {
		// The report carries the playback time, or 0 when no engine exists yet.
		statsReporter.reportUserAction(TrackingKeys.speed, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		if (speedPanelShown) {
			// Closing passes the panel's own width and opening passes 0, each over 300 ms; the
			// other panel toggles below use the same pattern.
			androidx.core.g.z.o(speedPanel).b((float) speedPanel.getWidth()).a(300L);
			speedPanelShown = false;
		} else {
			androidx.core.g.z.o(speedPanel).b(0.0F).a(300L);
			// Opening a panel also hides the main controller so the two do not overlap.
			updateControllerVisibility(false, false);
			speedPanelShown = true;
		}
	}

	private void toggleTimerPanel() {
		statsReporter.reportUserAction(TrackingKeys.timer, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		if (timerPanelShown) {
			androidx.core.g.z.o(timerPanel).b((float) timerPanel.getWidth()).a(300L);
			timerPanelShown = false;
		} else {
			androidx.core.g.z.o(timerPanel).b(0.0F).a(300L);
			updateControllerVisibility(false, false);
			timerPanelShown = true;
		}
	}

	private void toggleSubtitlePanel() {
		// Made visible before either branch, because the prepared state may have left this panel
		// INVISIBLE and the animation would then not be seen.
		subtitlePanel.setVisibility(View.VISIBLE);
		if (subtitlePanelShown) {
			androidx.core.g.z.o(subtitlePanel).b((float) subtitlePanel.getWidth()).a(300L);
			subtitlePanelShown = false;
		} else {
			androidx.core.g.z.o(subtitlePanel).b(0.0F).a(300L);
			updateControllerVisibility(false, false);
			subtitlePanelShown = true;
		}
	}

	private void toggleAudioPanel() {
		audioPanel.setVisibility(View.VISIBLE);
		if (audioPanelShown) {
			androidx.core.g.z.o(audioPanel).b((float) audioPanel.getWidth()).a(300L);
			audioPanelShown = false;
		} else {
			androidx.core.g.z.o(audioPanel).b(0.0F).a(300L);
			updateControllerVisibility(false, false);
			audioPanelShown = true;
		}
	}

	private void toggleControls() {
		// When the screen is locked, a tap only shows the lock button and restarts the auto-hide
		// timer; the normal controls stay hidden.
		if (isLocked) {
			findViewById(AppResource.IdRes.iv_player_lock).setVisibility(View.VISIBLE);
			updateControlState(-1, false);
			setTopBadgeVisibility(false);
			uiHandler.removeCallbacks(hideControlsRunnable);
			uiHandler.postDelayed(hideControlsRunnable, hideDelay);
			return;
		}
		controlsVisible = !controlsVisible;
		setControlsVisible(controlsVisible);
		// Showing the controls closes all four side panels, so a panel never stays open over the
		// controller.
		if (controlsVisible) {
			androidx.core.g.z.o(speedPanel).b((float) speedPanel.getWidth()).a(300L);
			speedPanelShown = false;
			androidx.core.g.z.o(timerPanel).b((float) timerPanel.getWidth()).a(300L);
			timerPanelShown = false;
			androidx.core.g.z.o(subtitlePanel).b((float) subtitlePanel.getWidth()).a(300L);
			subtitlePanelShown = false;
			androidx.core.g.z.o(audioPanel).b((float) audioPanel.getWidth()).a(300L);
			audioPanelShown = false;
		}
		if (controlsVisible) {
			// removeCallbacks before postDelayed keeps only one pending hide, so repeated taps
			// restart the 5000 ms delay instead of queueing several hides.
			uiHandler.removeCallbacks(hideControlsRunnable);
			uiHandler.postDelayed(hideControlsRunnable, hideDelay);
		}
		clockView.setText(TimeFormatter.formatTimeNow(activityContext));
	}

	private void updateProgress() {
		// Skipped while the user is dragging a seek bar (isTrackingSeek), so the timer does not
		// pull the thumb back under their finger.
		if (mediaPlayer != null && !isTrackingSeek) {
			int currentPosition = mediaPlayer.getTime();
			durationText = PlayerUtils.formatTime(durationMs);
			progressBar.setProgress(currentPosition);
			seekBar.setProgress(currentPosition);
			// Secondary progress follows the position except when fromType is 105, where it is
			// left as is.
			if (fromType != 105) {
				progressBar.setSecondaryProgress(currentPosition);
				seekBar.setSecondaryProgress(currentPosition);
			}

			currentTime.setText(PlayerUtils.formatTime(currentPosition));
			endTime.setText(durationText);
			currentTimeFull.setText(PlayerUtils.formatTime(currentPosition));
			endTimeFull.setText(durationText);
			// Only positive positions are stored, so a 0 reported before playback settles does not
			// overwrite the saved position.
			if (playInfo != null && currentPosition > 0) {
				playInfo.setPos(currentPosition);
			}

			// Outside the A-B range the labels show the earlier repeat point, e.g. repeatStart
			// 30000 and repeatEnd 10000 show the formatted 10000 ms.
			if (isOutsideAbRange(currentPosition)) {
				int aPoint = Math.min(repeatStart, repeatEnd);
				currentTime.setText(PlayerUtils.formatTime(aPoint));
				currentTimeFull.setText(PlayerUtils.formatTime(aPoint));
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
						createNotification();
						notificationRefreshCount = 0;
						AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Refresh notification data");
					}

					if (this.remoteViews != null) {
						try {
							// Updates the remote views' time labels, then reposts with ID 8001 so
							// the shown notification picks up the new text; a null notification or
							// any exception falls back to createNotification.
							this.remoteViews.setTextViewText(AppResource.IdRes.widget_currentTime, PlayerUtils.formatTime(currentPosition));
							this.remoteViews.setTextViewText(AppResource.IdRes.widget_endTime, this.durationText);
							if (notification != null) {
								notificationManager.notify(8001, notification);
								AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mNotificationManager.notify()");
							} else {
								createNotification();
								AlogLogger.info("AMB_PLAY_AmoebaPlayer", "remoteViews, createNotification");
							}
						} catch (Exception e) {
							AlogLogger.error("AMB_PLAY_AmoebaPlayer", "mNotificationManager.notify exception");
							createNotification();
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
			String mediaType = PlayerUtils.isNetworkPath(currentPath) ? "nw_" + fileProtocol + "_" + FileNameUtils.getFileExtension(getIntent().getStringExtra("file_name")) : FileNameUtils.getFileExtension(currentPath);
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

			// A pending subtitlePath that is a subtitle file refreshes the list and leaves the
			// panel closed: an open panel slides shut, a closed one becomes INVISIBLE. Any other
			// value goes through restoreSubtitles.
			if (!subtitlePath.isEmpty()) {
				if (isSubtitleFile(subtitlePath)) {
					refreshSubtitleList(subtitlePath);
					subtitlePanel.setVisibility(View.VISIBLE);
					if (subtitlePanelShown) {
						androidx.core.g.z.o(subtitlePanel).b((float) subtitlePanel.getWidth()).a(300L);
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
				if (selectedSubtitle != null && !selectedSubtitle.isEmpty()) {
					if (mediaPlayer != null) {
						int time = mediaPlayer.getTime();
						mediaPlayer.updateSubtitle(selectedSubtitle, time);
					}
					if (subtitleAdapter != null) {
						subtitleAdapter.selectByName(selectedSubtitle);
					}
				}
			}
			// Audio tracks follow the same restore rules as the subtitles above.
			if (!audioTrackPath.isEmpty()) {
				if (isAudioTrackFile(audioTrackPath)) {
					refreshAudioTracks(audioTrackPath);
					audioPanel.setVisibility(View.VISIBLE);
					if (audioPanelShown) {
						androidx.core.g.z.o(audioPanel).b((float) audioPanel.getWidth()).a(300L);
						audioPanelShown = false;
					} else {
						audioPanel.setVisibility(View.INVISIBLE);
					}
				} else {
					restoreAudioTracks();
				}
			} else {
				loadAudioTrackList(currentPath);
				if (selectedAudioTrack != null && !selectedAudioTrack.isEmpty()) {
					if (mediaPlayer != null) {
						int time = mediaPlayer.getTime();
						mediaPlayer.updateAudioTrack(selectedAudioTrack, time);
					}
					if (audioTrackAdapter != null) {
						audioTrackAdapter.selectByName(selectedAudioTrack);
					}
				}
			}

			if (mediaPlayer != null) {
				mediaPlayer.startPlayback();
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
			isVideo = PlayerUtils.resolveVideoMode(currentPath, isVideo, currentItem);
			if (isVideo) {
				audioCover.setVisibility(View.GONE);
			}
			// Outside PiP, the first playing state for which shouldShowLockHint holds shows the
			// lock hint once. isPlaying is set first so togglePlayback acts on a playing state.
			if (!isInPipMode() && PlayerUtils.shouldShowLockHint(activityContext) && !lockHintShown) {
				lockHintShown = true;
				lockHintImage.setVisibility(View.VISIBLE);
				isPlaying = true;
				togglePlayback();
			}
			// startPaused and pauseWhenPlaying are one-shot requests: either one pauses this
			// playback, then both are cleared.
			if (!startPaused && !pauseWhenPlaying) {
				isPlaying = true;
				updatePlayState(isPlaying);
			} else {
				startPaused = false;
				pauseWhenPlaying = false;
				if (mediaPlayer != null) {
					mediaPlayer.pause();
					isPlaying = false;
					updatePlayState(isPlaying);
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
			currentTime = (TextView) findViewById(AppResource.IdRes.app_video_currentTime_l);
			endTime = (TextView) findViewById(AppResource.IdRes.app_video_endTime_r);
			currentTimeFull = (TextView) findViewById(AppResource.IdRes.app_video_currentTime_left_full);
			endTimeFull = (TextView) findViewById(AppResource.IdRes.app_video_endTime_left_full);
			durationMs = mediaPlayer.getDuration();
			String totalTime = PlayerUtils.formatTime(durationMs);
			progressBar.setMax(durationMs);
			seekBar.setMax(durationMs);
			endTime.setText(totalTime);
			endTimeFull.setText(totalTime);

			// resetPlayer cancels the Timer and nulls it, so a new one is created here; the old
			// task is cancelled so two tasks never tick at once.
			if (progressTimer == null) {
				progressTimer = new Timer();
			}
			if (progressTask != null) {
				progressTask.cancel();
			}

			if (PlayerManager.getInstance() != null) {
				PlayerManager.getInstance().setActive(isPlaying);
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
			selectedSubtitle = "";
			subtitlePath = "";
			selectedAudioTrack = "";
			audioTrackPath = "";
			pauseWhenPlaying = false;
			if (isSeeking) {
				isSeeking = false;
			}
			isNewSource = false;
			isPlaying = false;
			bookmarkLoaded = false;
			// fromType 104 and 105 never go through handlePlayEnd: they release when retry is
			// allowed and any network is up, and otherwise stop the local player.
			if (fromType != 104 && fromType != 105) {
				AlogLogger.info("AMB_PLAY_AmoebaPlayer", "KakuMediaPlayerState.MPS_PlayEnd, mbSingleRepeat: " + singleRepeat + ", bShowErrorMsg: " + showErrorMsg + ", mRepeatMode: " + repeatMode);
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
		if (singleRepeat && !showErrorMsg) {
			AlogLogger.info("AMB_PLAY_AmoebaPlayer", "doPlayMode, mbSingleRepeat: " + getDebugState());
			saveWatchProgress(TrackingKeys.codeFourB, mediaPlayer.getTime());
			if (isVideo) {
				startVideoByPos(currentPath, resumePosition, 0);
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
		boolean isOnline = playInfo != null && PlayerUtils.isNetworkPath(playInfo.getPath());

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
				startVideo(currentPath, resumePosition);
				isPlaying = true;
				needReset = false;
			}
		}

		// Otherwise playback is marked ended, the controls are shown unless in PiP, and the engine
		// seeks to 0 and pauses.
		if (needReset) {
			isPlaying = false;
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
		if (currentTime != null) {
			currentTime.setText("00:00:00");
		}
		if (currentTimeFull != null) {
			currentTimeFull.setText("00:00:00");
		}
		if (notificationActive) {
			// The notification is updated only when this activity is not on top, showing 00:00:00
			// against the saved duration text; a failure rebuilds it.
			if (this.remoteViews != null && !topActivity) {
				try {
					this.remoteViews.setTextViewText(AppResource.IdRes.widget_currentTime, "00:00:00");
					this.remoteViews.setTextViewText(AppResource.IdRes.widget_endTime, this.durationText);
					notificationManager.notify(8001, notification);
					updateRemotePlayButton(false);
				} catch (Exception e) {
					AlogLogger.error("AMB_PLAY_AmoebaPlayer", "mNotificationManager.notify exception");
					createNotification();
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
			runOnUiThread(() -> applyPlayState(playing));
		}
	}
}
