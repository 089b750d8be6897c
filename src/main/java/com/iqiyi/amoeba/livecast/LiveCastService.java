/*
 * Runs screen casting as a foreground service. onStartCommand posts the ongoing notification and
 * reads the RTMP URL, orientation, debug mask and projection grant from the intent extras. It then
 * creates a capture display from a MediaProjection, loads encoder settings in configureStream and
 * starts pushing with startScreenRecord. Bound clients reach the instance through LocalBinder to
 * mute, change video parameters, or stop and restart capture, and ReconnectRunnable reads and
 * writes the package-level reconnect fields and recording flag. onDestroy swaps in an end notice,
 * reports cast time and disconnect code from CastPrefs, resets them and tears capture down.
 */
package com.iqiyi.amoeba.livecast;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.livecast.floatwindow.FloatWindowManager;
import com.velreren.qyrecorder.EncoderFactory;
import com.velreren.qyrecorder.IScreenCaptureDisplay;
import com.velreren.qyrecorder.StreamFactory;

import java.io.File;

public class LiveCastService extends Service {
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    /**
     * One id serves both the ongoing notification from startForeground and the end notice posted
     * in onDestroy, so the end notice replaces the ongoing one instead of adding a second entry.
     */
    public static int NOTIFICATION_ID = 28671;
    /**
     * Set in onDestroy when CastPrefs.disconnectCode equals CastPrefs.failCode. It only picks
     * which end toast is shown and is cleared right after.
     */
    private boolean castFailed = false;
    /**
     * Stays empty until an intent carries "rtmpURL". A later intent without that key keeps the
     * previous value, because the current value is the getString default. stopCapture and
     * restartCapture do nothing while it is empty.
     */
    private String rtmpUrl = "";
    private IScreenCaptureDisplay captureDisplay = null;
    /**
     * When true, width and height swap before they reach the encoder. The field starts false, but
     * any intent with extras sets it from "isPortrait" with a default of true.
     */
    private boolean isPortrait = false;
    /**
     * Passed to setModuleDebug in configureStream, and bit 0 picks the debug flag in
     * restartCapture. It starts at 20, but any intent with extras replaces it with
     * "debugSdkModules", defaulting to 0.
     */
    private long debugModules = 20;
    ScreenStateReceiver screenReceiver;

    private final int audioSourceType = 0;

    private final int audioSampleRate = 44100;

    private final boolean useAudioEncoder = false;
    private AudioCallbacks.PcmDataListener audioCallback = null;
    private AudioPcmRecorder audioRecorder = null;

    /**
     * These four start values are overwritten by configureStream on every start.
     * setVideoCodecParams can change them afterwards.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private int videoBitrate = 2000;
    private int videoFrameRate = 30;

    /**
     * Passed unchanged to setAudioCodecParams on each configureStream.
     */
    private int audioChannels = 2;
    private int audioBitrate = 64;
    /**
     * Set by onBind and by each onStartCommand that has an intent, and cleared in onDestroy.
     * isRunning reads only this reference, so a service stopped through the null-intent path never
     * marks itself running.
     */
    private static LiveCastService instance;

    public static boolean isRunning() {
        return instance != null;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // The binder is created lazily once and reused for every later bind.
        if (binder == null) {
            binder = new LocalBinder();
        }

        instance = this;
        return binder;
    }

    public class LocalBinder extends Binder {
        public LiveCastService getService() {
            return LiveCastService.this;
        }
    }

    /**
     * Does nothing until a capture display exists. The stored preference is the inverse of muted,
     * and startScreenRecord reapplies it on each start, so the choice outlives the current stream.
     */
    public void setMuted(boolean muted) {
        if (captureDisplay != null) {
            captureDisplay.audioRecordSilent(muted);

            CastPrefs.setAudioEnabled(getApplicationContext(), !muted);

            AlogLogger.info("AMB_CAST_LiveCastSvc", "静音：" + muted);
        }
    }

    /**
     * Parameters arrive as height then width. They are swapped for portrait: with h=720, w=1280
     * and isPortrait true, the encoder gets W=720, H=1280. The values are not saved to
     * preferences, so the next configureStream reloads the stored ones over them.
     */
    public void setVideoCodecParams(int bitrate, int framerate, int h, int w) {

        videoBitrate = bitrate;
        videoFrameRate = framerate;
        videoHeight = h;
        videoWidth = w;

        int W = 0;
        int H = 0;

        W = isPortrait ? videoHeight : videoWidth;
        H = isPortrait ? videoWidth : videoHeight;

        StreamFactory.getInstance().setVideoCodecParams(videoBitrate, videoFrameRate, W, H);
        AlogLogger.info("AMB_CAST_LiveCastSvc", "设置 mVideoBitrateKbit： " + videoBitrate + " , mVideoFramerate: " + videoFrameRate + " , w: " + W + " , h: " + H +
        " , [" + videoWidth + ", " + videoHeight + "]");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        AlogLogger.info("AMB_CAST_LiveCastSvc", "LiveCastService onCreate");
        // Kept for onStartCommand, which turns the projection grant from the intent extras into a
        // MediaProjection.
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Registers the screen-state receiver as soon as the service exists.
        // registerScreenReceiver returns early if one is already registered.
        registerScreenReceiver();
    }

    private boolean channelCreated = false;

    /**
     * The channel id must match the one passed to both NotificationCompat builders. Below Android
     * O channels don't exist, so the method returns without creating one. The flag is per service
     * instance, so each new instance creates the channel again.
     */
    private void createNotificationChannel() {
        if (channelCreated) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        String channelId = "channel_id_live_cast";
        String channelName = "AmoebaLiveCastNotification";
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        channelCreated = true;

    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            /**
             被杀了的时候，recreated 的 intent 可能为空，这里处理一下，退出，不要因为空指针崩溃
             */
            CastPrefs.killed = true;
            stopSelf();
            return super.onStartCommand(intent, Service.START_NOT_STICKY,
                    startId);
        }
        else{
            AlogLogger.info("AMB_CAST_LiveCastSvc", "onStartCommand");
        }
        instance = this;
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, CastingActivity.class);
        // Request code 0 and the same target activity are shared with onDestroy's intent.
        // FLAG_CANCEL_CURRENT makes the newest PendingIntent replace the older one, so after the
        // cast ends a tap delivers the "notifyCastOver" extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        String text = getString(R.string.livecasting_toast);
        String title = getString(R.string.live_cast);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), "channel_id_live_cast")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_logo_transperent: R.drawable.ic_logo)
                .setDefaults(-1)
                .setPriority(-1);

        NotificationCompat.Builder builder = notificationBuilder.setContentIntent(pendingIntent);

       Notification notification = builder.build();

       // The service goes foreground before getMediaProjection runs below, since newer Android
       // versions require a foreground service for screen capture.
       startForeground(NOTIFICATION_ID, notification);


        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            rtmpUrl = bundle.getString("rtmpURL", rtmpUrl);

            AlogLogger.debug("AMB_CAST_LiveCastSvc", rtmpUrl);
            isPortrait = bundle.getBoolean("isPortrait", true);
            debugModules = bundle.getLong("debugSdkModules", 0);
        }
        // The projection is obtained once per service instance and reused by later starts. Without
        // extras there is no grant to turn into one, so the service stops.
        if (mediaProjection == null) {
            if (bundle == null) {
                stopSelf();
                return super.onStartCommand(intent, Service.START_NOT_STICKY, startId);
            }
            int resultCode = bundle.getInt("resultCode");
            Intent data = bundle.getParcelable("resultData");
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        }
        // Any running stream is stopped, and its reconnect watch cleared, before a new display is
        // built, so two displays never push at once.
        if(recording || StreamFactory.getInstance().isStarted()) {
            stopReconnectWatch();
            stopScreenRecord();
        }
        captureDisplay = EncoderFactory.createDisplay(this, mediaProjection);
        configureStream();

        startScreenRecord();

        return super.onStartCommand(intent, Service.START_NOT_STICKY, startId);

    }

    /**
     * Reads encoder settings from the "live_cast" preferences, defaulting to 5120 kbit, 25 fps and
     * 1920x1080. In portrait that becomes W=1080, H=1920. The third threshold argument is an
     * integer fifth of the bitrate: 5120 / 5 = 1024.
     */
    private void configureStream() {
        StreamFactory.getInstance().setModuleDebug(debugModules);
        SharedPreferences sharedPreferences = getSharedPreferences("live_cast", 0);
        videoBitrate = sharedPreferences.getInt("bit_rate", 5 * 1024);
        videoFrameRate = sharedPreferences.getInt("frame_rate", 25);
        videoHeight = sharedPreferences.getInt("video_height", 1080);
        videoWidth = sharedPreferences.getInt("video_width", 1920);

        int W = isPortrait ? videoHeight : videoWidth;
        int H = isPortrait ? videoWidth : videoHeight;
        AlogLogger.info("AMB_CAST_LiveCastSvc", "初始化 mVideoBitrateKbit： " + videoBitrate + " , mVideoFramerate: " + videoFrameRate + " , w: " + W + " , h: " + H +
        " , [" + videoWidth + ", " + videoHeight + "]");
        StreamFactory.getInstance().setVideoCodecParams(videoBitrate, videoFrameRate, W, H);
        StreamFactory.getInstance().setAudioCodecParams(audioChannels, audioBitrate);
        StreamFactory.getInstance().videoOutputBitrateThrehold(256, 2.0f, videoBitrate/5, 3f);
        StreamFactory.getInstance().appVersion2livepublish("2.0.99");
        StreamFactory.getInstance().maxRtmpBufferMillisecond(5000);

        // Hands the recorder the full path of a bundled native library inside this app's
        // nativeLibraryDir.
        StreamFactory.getInstance().info2Recorder("C2N_CURL_PATH", getApplicationInfo().nativeLibraryDir + File.separator + "libmctocurl.so");
        StreamFactory.getInstance().info2Recorder("C2N_APP_INFO", "{\"APP_TYPE\":\"233_1016\",\"NET_TYPE\":\"wifi\" }");
        StreamFactory.getInstance().info2Recorder("C2N_ROOM_ID", "654321");
    }

    /**
     * True only while the last startRecord call returned zero or more. ReconnectRunnable combines
     * it with StreamFactory.isStarted to decide whether to restart.
     */
    boolean recording=false;
    /**
     * Needs captureDisplay to be set, so it runs only after createDisplay. The third startRecord
     * argument is true when the URL contains "stream_type=CGLIVE", and the debug argument here is
     * always 0. A negative return means failure, which leaves recording false.
     */
    private int startScreenRecord() {
        AlogLogger.debug("AMB_CAST_LiveCastSvc", "start screen record... audioSourceType: " + audioSourceType
        + " , rtmp_default_URL: " + rtmpUrl);
        int ret = captureDisplay.startRecord(rtmpUrl, audioSourceType,
                (rtmpUrl.contains("stream_type=CGLIVE")), 0);
        recording = ret >= 0;
        captureDisplay.audioRecordSilent(!CastPrefs.isAudioEnabled(getApplicationContext())); // 是否录音
        // stopScreenRecord unregisters the receiver, so each new start registers it again.
        registerScreenReceiver();
        if(ret < 0){
            AlogLogger.error("AMB_CAST_LiveCastSvc", "start record failed");
        }
        return ret;
    }

    /**
     * Releases any audio recorder and unregisters the screen receiver. It stops the display but
     * keeps it, and only onDestroy destroys it.
     */
    private void stopScreenRecord() {
        AlogLogger.debug("AMB_CAST_LiveCastSvc", "stop screen record...");
        if(audioRecorder != null){
            if(audioRecorder != null){
                audioRecorder.stopRecording();
                audioRecorder.setDataListener(null);
                audioRecorder = null;
            }
        }

        if(audioRecorder != null){
            AlogLogger.debug("AMB_CAST_LiveCastSvc", "AMB_CAST_LiveCastSvc stopRecord, stop audio");
            audioRecorder.stopRecording();
            audioRecorder.setDataListener(null);
            audioRecorder = null;
        }
        unregisterScreenReceiver();
        if(captureDisplay != null)
            captureDisplay.stopRecord();
        recording = false;
    }

    /**
     * Posts the end notice first, then reports and resets the CastPrefs stats, clears instance,
     * stops the reconnect watch and recording, and destroys the display. stopForeground(false)
     * leaves the end notice on screen.
     */
    @Override
    public void onDestroy() {

        createNotificationChannel();
        Intent notoficationIntent = new Intent(this, CastingActivity.class);
        notoficationIntent.putExtra("notifyCastOver", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notoficationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        String text = getString(R.string.livecast_end_toast);
        String title = getString(R.string.live_cast);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), "channel_id_live_cast")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_logo_transperent: R.drawable.ic_logo)
                .setDefaults(-1)
                .setPriority(-1);

        NotificationCompat.Builder builder = notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);


        super.onDestroy();
        // Whole seconds since CastPrefs.castStartTime, e.g. 95,500 ms elapsed gives 95. It stays 0
        // when no start time was recorded.
        long castTimeSeconds = 0;
        if(CastPrefs.castStartTime != 0)
            castTimeSeconds = (System.currentTimeMillis() - CastPrefs.castStartTime)/1000;
        QosReporter.getInstance().postLivecastPublish(CastPrefs.publishId,
                CastPrefs.castType,
                    Long.toString(castTimeSeconds),
                    Integer.toString(CastPrefs.disconnectCode) );
        if(CastPrefs.disconnectCode == CastPrefs.failCode
                ){
            castFailed = true;
        }
        // Resetting these shared values keeps the next cast from reporting this cast's start time,
        // publish id or disconnect code.
        CastPrefs.castStartTime = 0;
        CastPrefs.publishId = "0";
        CastPrefs.disconnectCode = 0;

        instance = null;
        stopReconnectWatch();
        stopScreenRecord();
        if(captureDisplay != null) {
            captureDisplay.onDestroy();
            captureDisplay = null;
        }
        stopForeground(false);
        String toastText = getString(castFailed ? R.string.livecast_faild_toast : R.string.livecast_disconnect_toast);
        castFailed = false;
        ToastUtil.showLongToast(getBaseContext(), toastText);
        FloatWindowManager.getInstance().removeFloatWindow();


        AlogLogger.debug("AMB_CAST_LiveCastSvc", "LiveCastService onDestroy...");
        AlogLogger.info("AMB_PING_PostHandler", "LiveCastService onDestroy..., now: " + System.currentTimeMillis()
        + " , cast time: " + (castTimeSeconds * 1000));
    }

    /** 注册屏幕监听 */
    private void registerScreenReceiver() {
        // A non-null field means a receiver is already registered. Both onCreate and
        // startScreenRecord call this, so the check stops a second registration.
        if (screenReceiver != null) return;
        screenReceiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter();
        // 屏幕灭屏广播
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        //屏幕亮屏广播
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    }

    /**
     * Nulling the field lets a later registerScreenReceiver create and register a fresh receiver.
     */
    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    /**
     * Passes screen on/off to the capture display. It does nothing while captureDisplay is null.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AlogLogger.info("AMB_CAST_LiveCastSvc", "onReceiveMsg");
            String action = intent.getAction();
            if (captureDisplay == null) return;
            if(action.equals(Intent.ACTION_SCREEN_ON)){
                AlogLogger.info("AMB_CAST_LiveCastSvc", "ACTION_SCREEN_ON");
                captureDisplay.noticeLockScreenStatus(false);
            }
            else if(action.equals(Intent.ACTION_SCREEN_OFF)){
                AlogLogger.info("AMB_CAST_LiveCastSvc", "ACTION_SCREEN_OFF");
                captureDisplay.noticeLockScreenStatus(true);
            }
        }
    }
    /**
     * Stops only the stream. The display, projection and receiver stay, so restartCapture can call
     * startRecord again on the same display.
     */
    public void stopCapture(){
        if(captureDisplay != null && !rtmpUrl.isEmpty()) {
            captureDisplay.stopRecord();
            recording = false;
        }
    }

    /**
     * Returns 1 on a successful start and 0 on failure, or when there is no display or URL.
     * ReconnectRunnable adds this to reconnectTimes, so only successful restarts count.
     * debugModules 20 (binary 10100) gives debugFlag 0, and 21 gives 1.
     */
    public int restartCapture(){
        if(captureDisplay != null && !rtmpUrl.isEmpty()) {
            int debugFlag = (debugModules & 0x00000001) == 0 ? 0 : 1;
            int ret = captureDisplay.startRecord(rtmpUrl, audioSourceType,
                (rtmpUrl.contains("stream_type=CGLIVE")), debugFlag);
            recording = ret >= 0;
            return ret < 0 ? 0 : 1;
        }
        return 0;
    }

    /**
     * Acts only while reconnecting. Clearing reconnectRunnable also stops a run already in
     * progress from reposting itself, because its finally block checks that field. The handler
     * itself is kept.
     */
    public void stopReconnectWatch() {
        if (reconnecting) {
            reconnectTimes = 0;
            reconnecting = false;
            if (reconnectHandler != null && reconnectRunnable != null) {
                reconnectHandler.removeCallbacks(reconnectRunnable);
                reconnectRunnable = null;
            }
        }
    }


    private LocalBinder binder = null;

    volatile boolean reconnecting = false; // reconnect runnable 可能被两个线程读写
    Handler reconnectHandler = null;
    Runnable reconnectRunnable = null;
    /**
     * Counts successful restarts. ReconnectRunnable stops rescheduling once it reaches 50.
     */
    int reconnectTimes = 0;
    /**
     * Static, so the count is shared by every service instance. ReconnectRunnable increments it on
     * each tick that finds the stream up and resets it after forcing a stop.
     */
    static int stallCount=0;
}
