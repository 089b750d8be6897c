/*
 * Drives playback of one media item and mirrors its state into an ongoing notification while the
 * app is in the background. playVideo works out a path and a DownloadTask from the caller's source
 * type, then starts playback and reports switch statistics. For background play, startBgService
 * builds the RemoteViews and notification, starts PlayerService with a Messenger around
 * delayHandler, and then fills in the views; stopBgService cancels the notification and stops the
 * service. Many fields are static, so the current path, item, index and A-B bounds are shared by
 * every instance of the activity. generatePlayInfo saves the current state into playInfoList and
 * writes watch progress to the file database.
 */
package com.iqiyi.amoeba.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.listener.ConfigDownloadListener;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.StatsKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import java.util.List;
import java.util.Timer;

public class PlayerActivity extends PausableActivity implements
        SurfaceHolder.Callback, Animation.AnimationListener, ConfigDownloadListener, PlaybackCallback, PlayerCloseListener
{

    private Context appContext;
    private LinearLayout auxLayout;
    private ImageView abPlayButton;

    public TextView titleView;
    private static String abLabelA;
    private static String abLabelB;
    private String abKeyA;
    private String abKeyB;
    private Timer hideTimer;

    /**
     * Static, so a new instance starts with the item chosen by the last playVideo call; playVideo
     * only overwrites it when a lookup succeeds.
     */
    private static com.iqiyi.amoeba.common.data.DownloadTask currentItem = null;
    /**
     * Stays null unless it is assigned elsewhere; generatePlayInfo and updatePlayInfoList then
     * skip storing and syncing entries instead of failing.
     */
    private List<PlayInfo> playInfoList = null;
    private boolean isPaused = false;
    private boolean isLocked = false;
    private boolean updatePending = false;

    private int currentProgress = 0;
    private Button abButtonA = null;

    /**
     * Index into DownloadManager's lists; -1 means there is no index, so playVideo does no lookup.
     */
    private static int currentIndex = -1;
    private static boolean isInitialized = false;

    /**
     * Starts empty rather than null. Like currentItem it is static, so it keeps the previous path
     * when a lookup in playVideo returns nothing.
     */
    private static String currentPath = "";
    private static int savedPosition = 0;
    private boolean isVideo = true;
    private String currentSource;

    /**
     * Selects how playVideo resolves the path. 101, 103, 104 and 105 have their own branches, and
     * any other value goes to the index lookup branch; it stays -1 until playVideo runs.
     */
    private int fromType = -1;

    public static int activeInstanceId;

    private boolean abRepeatDisabled = false;
    private boolean isNetdisk = false;
    /**
     * Set in initNotification; the null checks in updateRemotePlayButton and stopBgService stop
     * them from posting or cancelling before a notification has been built.
     */
    private static NotificationManager notificationManager = null;
    public static Notification notification;

    public static NotificationCompat.Builder notificationBuilder;
    /**
     * The channel id and name are used only on API 26 and up, where a notification without a
     * channel is not shown.
     */
    private static String channelId = "wanplay_channel_01";
    private static String channelName = "wanplay_channel_name";
    /**
     * Null until initNotification runs; updateRemoteViews and updateRemotePlayButton do nothing
     * while it is null.
     */
    private RemoteViews remoteViews;
    private ClosePipReceiver closePipReceiver;
    StatsReporter statsReporter = null;

    /**
     * Wrapped in a Messenger and passed to PlayerService, so messages sent by the service are
     * handled on this handler's thread.
     */
    private Handler delayHandler;
	private static AppCompatActivity activityContext;

    PlayerControl playerController;

    boolean autoResume2 = true;
    private String fileProtocol = "";
    private boolean fullscreenMode = false;

    private static float playbackSpeed = 1.0F;


    private long resumePosition = 0;

    private static boolean fromSwitch = false;
    private static boolean autoStart = true;

    private static boolean finishing = false;

    private static int playState;

    /**
     * Set to true when the service is started, and to false when it is stopped or fails to start
     * below API 26.
     */
    private static boolean appInBackground = false;
    private static boolean backAfterBackground = false;

    /**
     * A-B repeat bounds. generatePlayInfo copies them into every PlayInfo, and they are cleared to
     * 0 on other entries when single repeat is on.
     */
    private static int repeatStart = 0;
    private static int repeatEnd = 0;
    private static float playSpeed = 1f;
    private boolean needCallStop = true;

    /**
     * Static, so the engine outlives a single activity instance; every use is guarded by a null
     * check.
     */
    private static PlaybackEngine mediaPlayer;

    /**
     * Updates the battery indicator from battery broadcasts.
     */
    class BatteryReceiver extends BroadcastReceiver {
        /**
         * Handles two broadcasts: a battery change redraws the level, and a low battery broadcast
         * sets a fixed low-level background.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);

                // Scales the raw level to a percentage. For example, level 45 with scale 50 gives
                // 45 * 100 / 50 = 90. Integer division rounds down, so 199 of 200 gives 99.
                int rawLevel = level * 100 / scale;

                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                // The charging flag is true only for BATTERY_STATUS_CHARGING; full, discharging
                // and unknown states are all drawn as not charging.
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    BatteryIndicator.setBatteryLevel(batteryView, rawLevel, true);
                } else {

                    if (rawLevel < 10) {
                        BatteryIndicator.setBatteryLevel(batteryView, rawLevel, false);
                    } else {
                        BatteryIndicator.setBatteryLevel(batteryView, rawLevel, false);
                    }
                }
            } else if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                // The low battery broadcast carries no level here, so a fixed drawable is used
                // instead of BatteryIndicator.
                batteryView.setBackgroundResource(AppResource.AppDrawables.jz_battery_level_10);
            }
        }
    }

    /**
     * Leaves picture-in-picture when the "broad_cast_close_pip" action arrives; any other action
     * delivered to it is only logged.
     */
    private class ClosePipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ClosePIPReceiver onReceive");
            if ("broad_cast_close_pip".equals(intent.getAction())) {
                exitPip();
            }
        }
    }

    private class PlayerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceConnected" + name);
            // The cast only works for a binder returned by PlayerService in the same process; any
            // other binder type throws ClassCastException here.
            PlayerService.LocalBinder localBinder = (PlayerService.LocalBinder) binder;
            PlayerService playerService = localBinder.getService();
            // The service reference is handed to the PlayerManager singleton, which is where other
            // code gets it from.
            PlayerManager.getInstance().setPlayerService(playerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs, so PlayerManager keeps its reference to the service that was
            // disconnected.
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected" + name);
        }
    }

    /**
     * A double tap toggles playback when an engine exists; single taps are not handled here.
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
         * Returning true on the down event keeps the GestureDetector tracking the touch sequence,
         * which it needs in order to report a double tap.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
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
                    this.isVideo = PlayerUtils.isVideoFile(downloadItem.getName());
                }
            }
        } else if (this.fromType == 103) {
            // The path is used as given, and a DownloadTask is built for it so that later readers
            // of currentItem have a name. For example, "/sdcard/Movies/a.mp4" gives the name
            // "a.mp4".
            this.currentPath = playpath;
            this.isVideo = PlayerUtils.isVideoFile(this.currentPath);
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
                this.remoteViews.setImageViewResource(AppResource.IdRes.widget_play, AppResource.AppDrawables.widget_play);
            } else {
                this.remoteViews.setImageViewResource(AppResource.IdRes.widget_play, AppResource.AppDrawables.widget_pause);
            }

            if (paused) {
                Intent intent = new Intent();
                intent.setAction("com.iqiyi.amoeba.player.pause");
                PendingIntent prevPendingIntent = PendingIntent.getBroadcast(this.appContext, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                this.remoteViews.setOnClickPendingIntent(AppResource.IdRes.widget_play, prevPendingIntent);
            }

            if (!paused) {
                Intent intent = new Intent();
                intent.setAction("com.iqiyi.amoeba.player.play");
                PendingIntent prevPendingIntent = PendingIntent.getBroadcast(this.appContext, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                this.remoteViews.setOnClickPendingIntent(AppResource.IdRes.widget_play, prevPendingIntent);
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
        this.remoteViews = new RemoteViews(getPackageName(), AppResource.Layout2.layout_notify_playbar);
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

        remoteViews.setOnClickPendingIntent(AppResource.IdRes.notice_playbar, touchIntent);

        Intent prevIntent = new Intent();
        prevIntent.setAction("com.iqiyi.amoeba.player.prv");
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(this, 3, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(AppResource.IdRes.widget_prev, prevPendingIntent);

        if (isPaused) {
            Intent intent = new Intent();
            intent.setAction("com.iqiyi.amoeba.player.pause");
            PendingIntent prevPendingIntent2 = PendingIntent.getBroadcast(this, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(AppResource.IdRes.widget_play, prevPendingIntent2);
        }

        if (!isPaused) {
            Intent intent = new Intent();
            intent.setAction("com.iqiyi.amoeba.player.play");
            PendingIntent prevPendingIntent3 = PendingIntent.getBroadcast(this, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(AppResource.IdRes.widget_play, prevPendingIntent3);
        }

        Intent nextIntent = new Intent();
        nextIntent.setAction("com.iqiyi.amoeba.player.next");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 6, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(AppResource.IdRes.widget_next, nextPendingIntent);

        Intent forwardIntent = new Intent();

        forwardIntent.setAction("com.iqiyi.amoeba.player.forward");
        PendingIntent forwardPendingIntent = PendingIntent.getBroadcast(this, 7, forwardIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(AppResource.IdRes.widget_forward, forwardPendingIntent);


        Intent rewordIntent = new Intent();
        rewordIntent.setAction("com.iqiyi.amoeba.player.reword");
        PendingIntent rewordPendingIntent = PendingIntent.getBroadcast(this, 8, rewordIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(AppResource.IdRes.widget_reword, rewordPendingIntent);

        Intent closeIntent = new Intent();
        closeIntent.setAction("com.iqiyi.amoeba.player.close");
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 9, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(AppResource.IdRes.widget_close, closePendingIntent);


        // The title prefers the item's file name and falls back to the last path segment, so
        // "/data/v/clip.mkv" shows "clip.mkv". With an empty path the title is left unchanged.
        if (currentPath != null && !currentPath.isEmpty() && remoteViews != null
                && currentItem !=null && currentItem.getFileName() != null && !currentItem.getFileName().isEmpty()) {
            remoteViews.setTextViewText(AppResource.IdRes.widget_title, currentItem.getFileName());
        }  else if (currentPath != null && !currentPath.isEmpty() && remoteViews != null) {
            String strFileName = currentPath.substring(currentPath.lastIndexOf("/") + 1);
            remoteViews.setTextViewText(AppResource.IdRes.widget_title, strFileName);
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
                    .setSmallIcon(AppResource.AppDrawables.ic_logo).build();


        } else {
            // Below API 26 the compat builder is used with the same icon, content intent and
            // custom views.
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.a(new NotificationCompat.d_2());
            notificationBuilder.a(AppResource.AppDrawables.ic_logo);
            notificationBuilder.a(touchIntent);
            notificationBuilder.a(true);
            notificationBuilder.a(remoteViews);
            notificationBuilder.b(remoteViews);
            notificationBuilder.a((Uri) null);
            // 获取通知

            notification = notificationBuilder.b();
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

        // Sets the static finishing flag once a notification has been built.
        finishing = true;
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
                remoteViews.setTextViewText(AppResource.IdRes.widget_title, currentItem.getFileName());
            } else if (currentPath != null && !currentPath.isEmpty()) {
                String str = currentPath.substring(currentPath.lastIndexOf("/") + 1);
                remoteViews.setTextViewText(AppResource.IdRes.widget_title, str);
            }

            // The times are read from the engine on each call; without an engine the previous text
            // stays.
            if (mediaPlayer != null) {
                String duration = PlayerUtils.formatTime(this.mediaPlayer.getDuration());
                String time = PlayerUtils.formatTime(this.mediaPlayer.getTime());

                remoteViews.setTextViewText(AppResource.IdRes.widget_currentTime, time);
                remoteViews.setTextViewText(AppResource.IdRes.widget_endTime, duration);
            }

            if (paused) {
                remoteViews.setImageViewResource(AppResource.IdRes.widget_play, AppResource.AppDrawables.widget_play);
            } else {
                remoteViews.setImageViewResource(AppResource.IdRes.widget_play, AppResource.AppDrawables.widget_pause);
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
            if (PlayerUtils.isStreamPath(this.currentPath)) {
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

                    if (fileDownloaded != null) FileDbManager.getInstance().updateFile(fileDownloaded);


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
                        this.abPlayButton.setImageResource(AppResource.AppDrawables.abplay);
                    }
                }
            }
        }
    }
}
