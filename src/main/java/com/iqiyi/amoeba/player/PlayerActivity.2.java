/*
 * Runs a full-screen media player screen that turns touches, menu taps, notification actions and
 * system broadcasts into playback, seek, volume, brightness and overlay changes. Raw touches reach
 * mTouchListener, which measures drag distance and direction and then forwards each event to the
 * gestureDetector field, whose callbacks in gestureListener choose between seeking, volume,
 * brightness, tap and long-press handling. Menu actions arrive through playerController, and
 * notification actions arrive as message codes on delayHandler. Most playback state (the engine,
 * path, position, play state, speed, audio toggles) is held in static fields, so every instance
 * reads and writes the same values. Stats are reported with the engine's current time, or 0 when
 * no engine exists.
 */
package com.iqiyi.amoeba.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.i;
import androidx.core.g.k;
import com.iqiyi.amoeba.common.data.FileItem;
import com.iqiyi.amoeba.common.listener.ConfigDownloadListener;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.player.a.TimerAdapter;
import com.iqiyi.amoeba.player.info.PlayerSpeedInfo;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.tools.BulletCommentHelper;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Serves as the surface, animation, config-download, playback and close callback target at once,
 * so one instance receives events from all of those sources.
 */
public class PlayerActivity extends PausableActivity implements
		SurfaceHolder.Callback,
		Animation.AnimationListener,
		ConfigDownloadListener,
		PlaybackCallback,
		PlayerCloseListener {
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

	/**
	 * Shared by all instances and null whenever no engine is loaded, which is why every stats call
	 * checks it before reading the time.
	 */
	private static PlaybackEngine mediaPlayer;
	FrameLayout leftNoteLayer;
	private Timer progressTimer;
	private boolean isPaused = false;
	private boolean pauseRequested = false;
	private boolean notificationVisible = false;

	private GestureDetector gestureDetector;

	private LinearLayout controlLayout;
	private Context appContext;

	private boolean touchLocked = false;
	private boolean controlsVisible = true;

	private static RelativeLayout controlLayout2;
	private static TimerAdapter timerAdapter;
	private boolean isLandscape;
	private int maxVolume;
	private float lastTouchX;
	private FrameLayout speedOverlay;
	private LinearLayout bottomBar;
	private FrameLayout controlOverlay;
	private TextView downloadPercent;
	private Handler uiHandler;

	/**
	 * Compared with 8 before a long press is honoured, and reloaded from the engine's play info
	 * when the notification stop action runs.
	 */
	private static int playState;
	/**
	 * Delay in milliseconds (5 × 1000 = 5000) used when the control-bar hide task is re-posted
	 * after a tap.
	 */
	private static long controlsHideDelay = 5 * 1000;
	private static String currentPath = "";
	private static int savedPosition = 0;
	private static boolean fromSwitch = false;
	private static float playbackSpeed = 1;
	private static int repeatStart = 0;
	private static int repeatEnd = 0;
	private boolean isLocked = false;// 是否锁屏
	/**
	 * When a horizontal drag ends, lastPosition is advanced by the whole seconds measured from
	 * lastDuration at touch-down.
	 */
	private static long lastPosition;
	private static long lastDuration;
	private int gestureStartPos = -1;

	private int dragStartPosition = -1;
	private TextView abHintText = null;
	private int castState = 0;
	private static ImageView coverView;

	private boolean gestureActive;
	private boolean hintShown = false;
	private List<PlayerSpeedInfo> playInfoList2;
	private boolean isVideo = true;
	private static androidx.appcompat.app.c_2 alertDialog;

	private TextView anchorView = null;
	/**
	 * Compared with 104 and 105: only these two values allow sharing, and 105 also records the
	 * engine position at each touch-down.
	 */
	private int fromType = -1;
	private int lastPlayerType = -1;
	private LinearLayout errorPanel = null;
	private TextView errorText = null;
	private TextView currentTimeText = null;
	private boolean canRetry = true;
	private ImageView lockButton3 = null;
	private boolean bottomLockShown = false;
	private static boolean backAfterBackground = false;
	private static boolean dolbyEnabled = false;
	private static boolean subwooferEnabled = false;
	/**
	 * Seconds per double-tap seek, applied as +10 on the right edge zone and −10 on the left edge
	 * zone.
	 */
	private int seekStepSeconds = 10;
	/**
	 * Starts null, and every reporting path calls it without a null check, so it must be assigned
	 * before any menu, gesture or notification message arrives.
	 */
	StatsReporter statsReporter = null;
	private boolean isSeekGesture = false;

	private boolean isScrollingForward  = false; // 是否向前滑动

	private int mCurrentPosition = 0;
	private boolean isLongPressing = false;


	/**
	 * Each callback logs the action, does its work and reports a tracking key together with the
	 * current playback time.
	 */
	PlayerControl playerController = new PlayerControl() {
		@Override
		public void onTransferClick(FileItem fileItem, int position, Drawable icon) {
			AlogLogger.info(TAG, "menu click transfer" + getCurrentTitle());
			statsReporter.reportUserAction(TrackingKeys.menuTransfer, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		}

		@Override
		public void onAddToMySharingClick() {
			AlogLogger.info(TAG, "menu click addToMySharing" + getCurrentTitle());
			statsReporter.reportUserAction(TrackingKeys.menuAddToMySharing, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		}

		@Override
		public boolean onShareClick() {
			AlogLogger.info(TAG, "menu click share" + getCurrentTitle());
			// 只有这两种来源支持分享
			if (105 != fromType && 104 != fromType) {
				return false;
			}
			shareCurrentFile();
			statsReporter.reportUserAction(TrackingKeys.menuShare, mediaPlayer != null ? mediaPlayer.getTime() : 0);
			return true;
		}

		@Override
		public void onABRepeatClick() {
			// AB repeat and background play both use the menu dialog's decor view, so nothing
			// happens when the dialog or its window is missing.
			if (alertDialog != null && alertDialog.getWindow() != null) {
				AlogLogger.info(TAG, "menu click checkABrepeat" + getCurrentTitle());
				startABRepeat(alertDialog.getWindow().getDecorView());
				statsReporter.reportUserAction(TrackingKeys.menuABRepeat, mediaPlayer != null ? mediaPlayer.getTime() : 0);
			}
		}

		@Override
		public boolean onDolbyClick() {
			AlogLogger.info(TAG, "menu click checkDoblly" + getCurrentTitle());
			// Flips the shared flag first, applies the new value and returns it, so the menu shows
			// the state that was just set.
			dolbyEnabled = !dolbyEnabled;
			applyDolby(dolbyEnabled, true);
			return dolbyEnabled;
		}

		@Override
		public boolean onSubwooferClick() {
			AlogLogger.info(TAG, "menu click checkSubwoofer" + getCurrentTitle());
			subwooferEnabled = !subwooferEnabled;
			// When a file is loaded, the engine's return value replaces the toggled flag, so the
			// toast, the stats and the saved preference follow what the engine accepted rather
			// than what was requested.
			if (mediaPlayer != null && !TextUtils.isEmpty(currentPath)) {
				subwooferEnabled = mediaPlayer.setSubwoofer(subwooferEnabled);
			}
			if (subwooferEnabled) {
				PlayerUtils.showToast(appContext.getString(R.string.open_subwoofer));
			} else {
				PlayerUtils.showToast(appContext.getString(R.string.close_subwoofer));
			}
			statsReporter.reportUserAction(TrackingKeys.menuSubwoofer, mediaPlayer != null ? mediaPlayer.getTime() : 0);
			// Mode 0 is private storage; the flag is saved under "subwoofer" in the "player"
			// preferences so later playback can read it.
			getSharedPreferences("player", 0).edit().putBoolean("subwoofer", subwooferEnabled).apply();
			return subwooferEnabled;
		}

		@Override
		public void onBackgroundPlayClick() {
			if (alertDialog != null && alertDialog.getWindow() != null) {
				AlogLogger.info(TAG, "menu click background");
				startPlayBackground(alertDialog.getWindow().getDecorView());
				statsReporter.reportUserAction(TrackingKeys.menuBackgroundPlay, mediaPlayer != null ? mediaPlayer.getTime() : 0);
				// After background play starts, the activity leaves the screen only when
				// backAfterBackground is set.
				if (backAfterBackground) {
					onBackPressed();
				}
			}
		}

		@Override
		public void onTrackClick() {
			AlogLogger.info(TAG, "menu click checkTrack" + getCurrentTitle());
			showTrackPanel();
			statsReporter.reportUserAction(TrackingKeys.menuTrack, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		}

		@Override
		public void onSubtitleClick() {
			AlogLogger.info(TAG, "menu click checkSubtitle" + getCurrentTitle());
			showSubtitlePanel();
			statsReporter.reportUserAction(TrackingKeys.menuSubtitle, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		}

		@Override
		public void onTimingOffClick() {
			AlogLogger.info(TAG, "menu click timingOff");
			showTimingOffPanel();
			statsReporter.reportUserAction(TrackingKeys.menuTimingOff, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		}

		@Override
		public void onFavoriteClick(FileItem fileItem, int position) {
			AlogLogger.info(TAG, "menu click favoriteFile" + getCurrentTitle());
			statsReporter.reportUserAction(TrackingKeys.menuFavorite, mediaPlayer != null ? mediaPlayer.getTime() : 0);
		}

		@Override
		public void onSwitchClick() {
			// Reads the stored switch, inverts it, writes it back and then reports which direction
			// it went.
			boolean switchOn = !AppPreferences.getInstance().isPlayerSwitchOn();
			AppPreferences.getInstance().setPlayerSwitchOn(switchOn);
			statsReporter.reportUserAction(switchOn ? TrackingKeys.playerSwitchOn : TrackingKeys.playerSwitchOff,
					mediaPlayer != null ? mediaPlayer.getTime() : 0);
		}
	};

	public static i.c_2 notificationBuilder;

	public PlayerActivity() {
	}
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
	private Runnable hideSpeedRunnable = () -> {
		hideAuxFrame();
	};
	private Runnable hideSpeedRunnable2 = () -> {
		hideAuxLayout();
	};
	private Runnable hidePanelTask = () ->{
		showPopToastTask();
	};
	private Runnable hideProgressTask = () ->{
		showDownloadError();
	};
	private Runnable resetStateTask = () ->{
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
				switch (k.a(event)) {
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
				slideProgress(-moveX / (controlLayout2.getWidth()), 0, false, true, false, false);
			} else {
				// Upward drags are positive; with a height of 950, a 200 px upward drag gives
				// 200/(950+50) = 0.2.
				float volume2Percent = (float) ((moveY) / (controlLayout2.getHeight() + 50));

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
				lockButton3.setVisibility(View.GONE);

				isPaused = false;
				togglePlayback();

				gestureStartPos = getVolumeLevel();
				if (mediaPlayer != null && gestureStartPos != 0) {
					mediaPlayer.setVolume(gestureStartPos * 180 / maxVolume);
				}

				controlsVisible = false;

				toggleControlsLock();

				if ( isVideo && isLandscape) {
					if (Looper.myLooper() == null) {
						Looper.prepare();
					}
					showSwitchModeBubble();
					Looper.loop();
				}
			} else {
				int x = (int) e.getX();
				int y = (int) e.getY();
				// Tapping outside the panels toggles the controls, while tapping inside with the
				// top bar showing only restarts the 5 s hide timer.
				boolean inside = isPointInsidePanels(x, y);
				if (!inside) {
					toggleControlsLock();
					isSeekGesture = true;
				} else {
					if (findViewById(R.id.player_top_bar_layout).getVisibility() != View.GONE
							&& findViewById(R.id.player_top_bar_layout).getVisibility() != View.INVISIBLE) {
						uiHandler.removeCallbacks(hideControlsRunnable);
						uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
					} else {
						toggleControlsLock();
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
						playState = mediaPlayer.getPlayInfo().state;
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
				postPlaybackReset();
			}
		}
	};

	class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Percent is level*100/scale, with scale defaulting to 100: 90 of 200 gives 45, and
			// the charging flag changes only how the level is drawn.
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				int percent = level * 100 / scale;
				int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
				if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
					PlayerViewUtils.setBatteryLevel(batteryView, percent, true);
				} else {
					if (percent < 10) {
						PlayerViewUtils.setBatteryLevel(batteryView, percent, false);
					} else {
						PlayerViewUtils.setBatteryLevel(batteryView, percent, false);
					}
				}
			} else if (android.content.Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
				// A low-battery broadcast shows a fixed drawable and does not compute a level.
				batteryView.setBackgroundResource(R.drawable.jz_battery_level_10);
			}
		}
	}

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

	/**
	 * Handles only double taps and always returns true from onDown, so the detector reports the
	 * down event as handled and keeps receiving the rest of the gesture.
	 */
	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			AlogLogger.info(TAG, "Double Tap");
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

	/**
	 * Reacts only when the broadcast action matches BROAD_CAST_CLOSE_PIP, and ignores any other
	 * action it receives.
	 */
	private class ClosePipReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			AlogLogger.info(TAG, "ClosePIPReceiver onReceive" );
			if (BROAD_CAST_CLOSE_PIP.equals(intent.getAction())) {
				exitPip();
			}
		}
	}

	/**
	 * Casts the binder to PlayerService.LocalBinder and hands the service to the PlayerManager
	 * singleton; this cast only works when the binder comes from that service's own LocalBinder,
	 * and a disconnect is only logged.
	 */
	private class PlayerServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AlogLogger.info(TAG, "onServiceConnected" + name);
			PlayerService.LocalBinder localBinder = (PlayerService.LocalBinder) service;
			PlayerService playerService = localBinder.getService();
			PlayerManager.getInstance().setPlayerService(playerService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			AlogLogger.info(TAG, "onServiceDisconnected" + name);
		}

	}

}
