/*
 * Drives a full-screen media player: a static PlaybackEngine is wired to on-screen controls, A-B
 * repeat and background-play state, battery and network indicators, and a side flow that downloads
 * a replacement decoder library. applyPlayInfo restores saved repeat, background-play, speed and
 * position settings into static fields, so they are shared across instances and survive
 * recreation. When the library is missing or too old, checkDecodeSupport stops playback and offers
 * a download. A ConfigDownloader then runs on a worker thread and reports through
 * onDownloadProgress and onDownloadResult, which post back to the UI thread via activityContext.
 * activeInstanceId tracks that flow so startDecodeDownload never starts a second thread while one
 * is reporting progress.
 */
package com.iqiyi.amoeba.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Process;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.download.ConfigDownloadListener;
import com.iqiyi.amoeba.common.download.ConfigDownloader;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.EncryptUtil;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.player.a.SpeedAdapter;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.network.NetworkMonitor2;
import com.iqiyi.amoeba.player.panel.OrientationHelper;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.tools.BulletCommentHelper;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class PlayerActivity extends PausableActivity implements SurfaceHolder.Callback, Animation.AnimationListener,ConfigDownloadListener, PlaybackCallback, PlayerCloseListener {

    //播放相关
    private Context appContext;
    /**
     * Static, so one engine is shared by every instance of this activity; most methods check it
     * for null before use.
     */
    private static PlaybackEngine mediaPlayer;
    public TextView titleView;
    public View contentView;
    PlayerControl playerController;
    private TextView durationView;
    private TextView mTimeText;
    private ImageView audioCover;

    //底部按钮
    private LinearLayout bottomBar;
    private ImageView abPlayButton;
    private ImageView pipButton;

    private ImageView backgroundButton;
    private TextView speedLabel;
    private LinearLayout loadingLayout;
    private LinearLayout controlBar;
    /**
     * Path of the current media; shareVideo reads it and shares lastError instead when the path
     * lies under amoeba/.cache/.
     */
    private static String currentPath = "";
    /**
     * Download-flow state. It is set to 3 once a positive progress is shown, to 1 after a
     * successful download or when checkDecodeSupport blocks playback, and to 2 after a failed
     * download. startDecodeDownload starts no new thread while it is 3.
     */
    public static int activeInstanceId;
    public static Class<?> activityClass;

    private Timer hideTimer;

    private int currentProgress = 0;

    private Button abButtonB = null;

    private TextView mAbOkText = null;
    private TextView decodeText = null;
    private TextView abHintText = null;
    private ImageView abIcon = null;
    private boolean isVideo = true;

    //use by long press，keep origin speed
    private static float playSpeed = 1.0f;
    /**
     * Speed last committed to the engine by applyPlaySpeed; applyPlayInfo copies it back into
     * playSpeed when no PlayInfo exists, so playback keeps the previous speed.
     */
    private static float playbackSpeed = 1.0f;

    /**
     * Launch source. exitAfterDownload kills the whole process only when it equals 102; otherwise
     * it broadcasts a close request.
     */
    private int fromType = -1;

    private LinearLayout auxLayout;
    private LinearLayout errorPanel = null;
    private TextView errorText = null;
    /**
     * Cleared when the no-network tip is shown.
     */
    private boolean canRetry = true;
    private ImageView repeatButton = null;
    private ImageView backgroundToggle = null;
    /**
     * shareVideo shares this value instead of currentPath when the current file is cached.
     */
    private String lastError;
    private AudioManager audioManager;
    private SpeedAdapter speedAdapter;
    StatsReporter statsReporter = null;

    private TextView downloadPercent;
    private ConfigDownloader downloadTask;
    private boolean decodeFallback = false;
    /**
     * Both this and decodeFallback are set whenever checkDecodeSupport blocks playback; this one
     * is static, so it persists for later instances.
     */
    private static boolean decodeBlocked;

    private String fileName = "";
    private OrientationHelper orientationHelper = null;
    ///背景播放状态
    private static boolean backAfterBackground;


    //A ,B点循环
    private static int repeatStart;
    /**
     * A-B loop bounds; applyPlayInfo treats a loop as unset when either bound is 0 or both are
     * equal.
     */
    private static int repeatEnd;
    /**
     * Seek target restored by applyPlayInfo, which passes it to seekTo negated; showNoLanguageTip
     * resets it to 0.
     */
    private static int savedPosition;
    private static int savedIndex = -1;
    private static String abLabelA;
    private static String abLabelB;
    private String abKeyA;
    private String abKeyB;

    /**
     * Maps battery broadcasts onto batteryView. The level is scaled to a percentage, e.g. level 45
     * of scale 100 gives 45, and the charging status selects the icon style.
     */
    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Missing extras default to 0 of 100, so a broadcast without them shows 0 percent.
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Integer arithmetic truncates: level 7 of scale 30 gives 700 / 30 = 23.
                int bettertPer = level * 100 / scale;
                int type = intent.getIntExtra(BatteryManager.EXTRA_STATUS,  BatteryManager.BATTERY_STATUS_UNKNOWN);
                if(type == BatteryManager.BATTERY_STATUS_CHARGING)
                {
                    PlayerViewUtils.setBatteryLevel(batteryView,bettertPer,true);
                }
                else
                {
                    if(bettertPer < 10)
                    {
                        PlayerViewUtils.setBatteryLevel(batteryView,bettertPer,false);
                    }
                    else
                    {
                        PlayerViewUtils.setBatteryLevel(batteryView,bettertPer,false);
                    }
                }
            }
            else if("android.intent.action.BATTERY_LOW".equals(intent.getAction())){
                // A low-battery broadcast forces the lowest-level drawable, whatever the last
                // computed percentage was.
                batteryView.setBackgroundResource(AppResources.AppDrawables.jz_battery_level_10);
            }
        }
    }



    KakuPlayerMediaInfo mediaInfo = null;
    private boolean abRepeatOn = false;

    /**
     * Leaves picture-in-picture on the broad_cast_close_pip action; any other action is ignored.
     */
    private class ClosePipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ClosePIPReceiver onReceive");
            if ("broad_cast_close_pip".equals(paramIntent.getAction()))
                exitPip();
        }
    }
    /**
     * Hands the bound PlayerService to the PlayerManager singleton. The cast requires the binder
     * to be a PlayerService.LocalBinder, or it throws ClassCastException.
     */
    private class PlayerServiceConnection implements ServiceConnection {
        private PlayerServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceConnected"+name);
            PlayerService playerService = ((PlayerService.LocalBinder)service).getService();
            PlayerManager.getInstance().setPlayerService(playerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection only logs; nothing is cleared in PlayerManager here.
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected"+name);

        }
    }

    /**
     * onDown returns true so the GestureDetector keeps tracking the touch sequence; without it a
     * double tap is never recognized. A double tap toggles playback only when an engine exists.
     */
    private  class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        //双击暂停
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Double Tap");
            if (mediaPlayer != null) {
                togglePlayback();
            }
            return true;
        }

    }

    /**
     * Restores per-file settings. With set true, the repeat and background-play flags also come
     * from info; with false the current flags are kept, and only bounds, labels, keys, position
     * and progress are copied. A null info resets the A-B loop, reapplies the last speed and
     * clears labels and keys.
     */
    private void applyPlayInfo(PlayInfo info,boolean set){
        if (info != null) {
            if(set)
            {
                abRepeatOn = info.isRepeatOn();
                backAfterBackground = info.isBackgroundPlay();
            }

                repeatStart =  info.getRepeatStart();
                repeatEnd =  info.getRepeatEnd();
                abLabelA = info.getLabelA();
                abKeyA = info.getKeyA();
                abLabelB = info.getLabelB();
                abKeyB = info.getKeyB();
                savedPosition = info.getPosition();
                currentProgress = info.getProgress();

                // With repeat on, the repeat icon shows active and the A-B buttons are reset,
                // because a valid A-B loop below switches repeat off again.
                if (abRepeatOn) {
                    //关闭循环
                    repeatButton.setImageResource(AppResources.AppDrawables.repeat_play);
                    abPlayButton.setImageResource(AppResources.AppDrawables.abplay);
                    resetAbButtons();
                }
                else {
                    repeatButton.setImageResource(AppResources.AppDrawables.repeat_play_close);
                }

                if (backAfterBackground) {
                    backgroundButton.setImageResource(AppResources.AppDrawables.play_background_in);
                    PlayerViewUtils.applyBackground(backgroundToggle, true);
                } else {
                    backgroundButton.setImageResource(AppResources.AppDrawables.play_background);
                    PlayerViewUtils.applyBackground(backgroundToggle, false);
                }

                // A loop counts only with two nonzero, distinct bounds. For example, start 0 and
                // end 5000 is treated as unset, while 2000 and 5000 turns repeat off and marks the
                // A-B button active.
                if (repeatStart == repeatEnd || repeatStart == 0 || repeatEnd == 0) {
                    abPlayButton.setImageResource(AppResources.AppDrawables.abplay);
                }
                else
                {
                    abRepeatOn = false;
                    repeatButton.setImageResource(AppResources.AppDrawables.repeat_play_close);
                    abPlayButton.setImageResource(AppResources.AppDrawables.abplay_in);
                }

            // The seek runs after all icons are restored, using the negated saved value and true
            // as the engine's second argument.
            if (savedPosition >= 0 && mediaPlayer != null) {
                mediaPlayer.seekTo(savedPosition * -1, true);
                AlogLogger.info("AMB_PLAY_AmoebaPlayer","setToRemberPlayInfo SeekTo: " + (savedPosition * -1) + getDebugState());
            }
        }
        else
        {
            resetAbLoop();

            // playbackSpeed holds the last applied speed, so playback continues at it when nothing
            // was saved.
            playSpeed = playbackSpeed;
            // A zero speed is skipped, so the engine is never set to 0.
            if(playSpeed != 0.0f && mediaPlayer != null)
            {
                //如果没有存播放速度，就保持原来的速度
                String string =  getString(AppResources.StringRes.double_speed);
                durationView.setText(string);
                speedLabel.setText(string);
                mTimeText.setText(string);
                //list view panel
                if (speedAdapter != null) {
                    // The adapter selects entries by a name built from the speed plus X, e.g. 1.5
                    // gives 1.5X and 1.0 gives 1.0X.
                    String speed =  String.valueOf(playSpeed) + "X";
                    speedAdapter.selectByName(speed);
                }
                AlogLogger.info("AMB_PLAY_AmoebaPlayer","setToRemberPlayInfo, SetSpeed: " + playSpeed + getDebugState());
                mediaPlayer.setSpeed(playSpeed);
            }

            if (savedPosition >= 0 && mediaPlayer != null) {
                mediaPlayer.seekTo(savedPosition * -1, true);
                AlogLogger.info("AMB_PLAY_AmoebaPlayer","playInfo null, setToRemberPlayInfo SeekTo: " + (savedPosition * -1) + getDebugState());
            }

            // Labels and keys are cleared after the seek, so no A-B data from the previous file
            // remains.
            abLabelA = "";
            abKeyA = "";
            abLabelB = "";
            abKeyB = "";

        }
    }

    /**
     * Static activity reference used for network checks and to reach the UI thread from download
     * callbacks; onDownloadResult posts through it only when it is non-null.
     */
    private static AppCompatActivity activityContext;

    /**
     * Commits playSpeed as the remembered playbackSpeed and applies it. Without an engine nothing
     * happens, and playbackSpeed keeps its old value.
     */
    private void applyPlaySpeed()
    {
        if(mediaPlayer == null)
            return;
        playbackSpeed = playSpeed;
        mediaPlayer.setSpeed(playbackSpeed);
    }

    /**
     * Acts only when bullet comments are disabled. true clears FLAG_FULLSCREEN and shows the top
     * bullet view; false sets the flag and hides that view. Each branch runs only if the window is
     * currently in the opposite state.
     */
    private void setFullscreen(boolean isFullscreen) {
        if (!BulletCommentHelper.isBulletCommentEnabled(getApplicationContext())) {
            boolean mIsSystemUIVisible;
            // FLAG_FULLSCREEN is 0x400, so the masked value equals 1024 exactly when the flag is
            // set.
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 1024)
                mIsSystemUIVisible = false;
            else
                mIsSystemUIVisible = true;
            if (isFullscreen) {
                if (!mIsSystemUIVisible) {
                    findViewById(AppResources.ViewIds.tv_play_top_bull).setVisibility(View.VISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            } else if (mIsSystemUIVisible) {
                findViewById(AppResources.ViewIds.tv_play_top_bull).setVisibility(View.GONE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Returns true only for a nonempty supported path with no Wi-Fi, mobile or Ethernet
     * connection. It then shows the error panel, hides controls, disables retry and stops the
     * local player. With a network it shows the loading layout and returns false; empty or
     * unsupported paths change nothing.
     */
    private boolean showNoLanguageTip(String uri){
        boolean shown = false;
        if(uri != null && !uri.isEmpty() && PlayerUtils.isSupportedPath(uri)){
            if(!NetworkMonitor2.isWifi(activityContext) && !NetworkMonitor2.isMobile(activityContext) && !NetworkMonitor2.isEthernet(activityContext)){
                //当前无网络
                errorPanel.setVisibility(View.VISIBLE);
                errorPanel.bringToFront();
                SpannableString spannableString = new SpannableString(activityContext.getString(AppResources.StringRes.no_lan_tips));
                ForegroundColorSpan span = new ForegroundColorSpan(activityContext.getResources().getColor(AppResources.Color2.color_blue));
                // The colored span starts just after the first comma; with no comma, indexOf gives
                // -1 and the span starts at 0, covering the whole text.
                int start = activityContext.getString(AppResources.StringRes.no_lan_tips).indexOf(",") + 1;
                int end = activityContext.getString(AppResources.StringRes.no_lan_tips).length();
                spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                errorText.setText(activityContext.getString(AppResources.StringRes.no_lan_tips));
                hideAbPanel();
                setControlsVisible2(false);
                canRetry = false;
                // With this at 0, a later applyPlayInfo seeks to position 0.
                savedPosition = 0;
                //释放播放器
                stopLocalPlayer();

                shown = true;
            } else {
                errorPanel.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                loadingLayout.bringToFront();

                //非视频时，显示底部控制栏
                if(!isVideo) {
                    // Audio-only media keeps its bottom controls while loading.
                    setControlsVisible2(true);
                }
            }
        }
        return  shown;
    }

    /**
     * Shows the loading layout for supported paths and hides it otherwise. An empty string leaves
     * it untouched, and null throws on isEmpty.
     */
    private void updateSupportVisibility(String str){
        if(!str.isEmpty())
        {
            boolean support =  PlayerUtils.isSupportedPath(str);
            loadingLayout.setVisibility(support ? View.VISIBLE : View.GONE);
        }
    }

    private void setControlsVisible2(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        bottomBar.setVisibility(visibility);
        pipButton.setVisibility(visibility);
        audioCover.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Resets the display to 0% and starts the download on a new thread, unless activeInstanceId is
     * 3.
     */
    private void startDecodeDownload(){
        showDownloadProgress(0);
        if(activeInstanceId != 3) {
            Thread ccc = new Thread(() -> downloadDecoder());
            ccc.start();
        }
    }

    /**
     * Runs off the UI thread. It registers this activity as the downloader's listener and asks
     * ConfigUtil to load config type 1 through it. It also starts a lazy font load when the engine
     * reports an empty, non-null font path.
     */
    private void downloadDecoder(){
        downloadTask = new ConfigDownloader(this);
        ConfigUtil.loadConfig(getApplicationContext(),1,downloadTask);

        if( mediaPlayer != null){
            String fontPath = mediaPlayer.getArialFontPath();
            if(null != fontPath){
                if(fontPath.isEmpty()){
                    //下载字体
                    ConfigUtil.lazyLoadFont();
                }
            }
        }

    }

    /**
     * Called with 0 before a download and with each percentage afterwards. Only a positive value
     * marks the download as running, so a retry can still start while the display reads 0%.
     */
    private void showDownloadProgress(int progress){
        String st2 = progress+"%";
        errorText.setText(getString(AppResources.StringRes.downloading_decode));
        downloadPercent.setVisibility(View.VISIBLE);
        downloadPercent.setText(st2);
        if(progress > 0) {
            activeInstanceId = 3;
        }
    }

    /**
     * Stores the outcome under download_fullkaku in the player preferences and hides the controls.
     * errorText then becomes the next action: on success a tap exits the app, on failure a tap
     * retries the download.
     */
    private void showDownloadResult(boolean isSuccess){
        setControlsVisible2(false);
        SharedPreferences preferences = getSharedPreferences("player",0);
        preferences.edit().putBoolean("download_fullkaku", isSuccess).apply();

        if(isSuccess){
            //下载完成, remind to quit app
            SpannableString mSpannedString = new SpannableString(appContext.getString(AppResources.StringRes.download_finish));
            ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(appContext.getResources().getColor(AppResources.Color2.color_blue));
            // The blue span starts where the quit_cast text begins inside download_finish and runs
            // to the end.
            int start = appContext.getString(AppResources.StringRes.download_finish).indexOf(appContext.getString(AppResources.StringRes.quit_cast));
            int end = appContext.getString(AppResources.StringRes.download_finish).length();
            mSpannedString.setSpan(mForegroundColorSpan,start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            errorText.setText(mSpannedString);
            downloadPercent.setVisibility(View.GONE);
            activeInstanceId = 1;
            //在退出前删除老的文件
            ConfigUtil.removeHistoricLibFile("libkaku_media_player");

            errorText.setOnClickListener(this :: exitAfterDownload);
        }else{
            //下载失败
            errorText.setText(getString(AppResources.StringRes.download_failed));
            downloadPercent.setText(getString(AppResources.StringRes.download_retry));
            //下载失败, click retry download

            SpannableString mSpannedString = new SpannableString(appContext.getString(AppResources.StringRes.download_failed));
            ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(appContext.getResources().getColor(AppResources.Color2.color_blue));
            int start = appContext.getString(AppResources.StringRes.download_failed).indexOf(appContext.getString(AppResources.StringRes.download_retry));
            int end = appContext.getString(AppResources.StringRes.download_failed).length();
            mSpannedString.setSpan(mForegroundColorSpan,start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            errorText.setText(mSpannedString);

            downloadPercent.setVisibility(View.GONE);
            activeInstanceId = 2;
            errorText.setOnClickListener(this :: retryDownload);
        }
    }
    /**
     * Reports the kill action with the current play time, or 0 without an engine. For fromType 102
     * the activity finishes and its own process is killed. Otherwise a local
     * broadcast_player_close_app broadcast asks listeners to close the app, and only this activity
     * finishes.
     */
    private void exitAfterDownload(View view){
        statsReporter.reportUserAction(TrackingKeys.killApp, (mediaPlayer == null ? 0 : mediaPlayer.getTime()));
        if(fromType == 102) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "updateDwonloadStatus: player is killing app");
            finish();
            Process.killProcess(Process.myPid());
        }else{
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "updateDwonloadStatus: player will kill app");

            Intent closePlayer = new Intent("broadcast_player_close_app");

            LocalBroadcastManager.getInstance(this).sendBroadcast(closePlayer);

            finish();
        }
    }
    /**
     * Restarts the download and records a retry event with the current play time.
     */
    private void retryDownload(View view){
        startDecodeDownload();
        statsReporter.reportUserAction(TrackingKeys.libraryDownloadRetry, (mediaPlayer == null ? 0 : mediaPlayer.getTime()));
    }
    private String checkDecodeSupport(){
        boolean isLowerVer = false;
        String maxSupportName = ConfigUtil.findLatestLibFile("libkaku_media_player");
        String curLibVerStr;

        if(null != maxSupportName && !maxSupportName.isEmpty()){
            File file = new File(maxSupportName);
            if(file.exists()) {
                curLibVerStr = ConfigUtil.parseLibVersion(maxSupportName);
                if(ConfigUtil.compareVersions(curLibVerStr, "2.3.1.300") < 0){
                    isLowerVer = true;
                }
            }
        }
        SpannableString mSpannedString = null;

        if (isLowerVer) {
            mSpannedString = new SpannableString(appContext.getString(AppResources.StringRes.decode_unmatched));
            ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(appContext.getResources().getColor(AppResources.Color2.color_blue));
            int start = appContext.getString(AppResources.StringRes.decode_unmatched).indexOf(appContext.getString(AppResources.StringRes.download_decode));
            int end = appContext.getString(AppResources.StringRes.decode_unmatched).length();
            mSpannedString.setSpan(mForegroundColorSpan,start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else if(mediaPlayer != null && PlaybackEngine.loadFullPuma) {
            //已经是全功能解码器，告警
            maxSupportName = ConfigUtil.findLatestLibFile("libkaku_media_player");
            // With loadFullPuma set but no library file found, the unsupported prompt is shown.
            if(maxSupportName == null || maxSupportName.isEmpty()){
                mSpannedString = new SpannableString(appContext.getString(AppResources.StringRes.decode_play_unsupport));
                ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(appContext.getResources().getColor(AppResources.Color2.color_blue));
                int start = appContext.getString(AppResources.StringRes.decode_play_unsupport).indexOf(appContext.getString(AppResources.StringRes.download_decode));
                int end = appContext.getString(AppResources.StringRes.decode_play_unsupport).length();
                mSpannedString.setSpan(mForegroundColorSpan,start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else{

                File file = new File(maxSupportName);
                // The library exists, so the finished-download prompt is reused and the method
                // returns early, skipping the blocked-state flags below.
                if(file.exists()) {
                    //has download success
                    showDownloadResult(true);
                    //stop play at the same time
                    stopLocalPlayer();

                    errorPanel.setVisibility(View.VISIBLE);
                    downloadPercent.setVisibility(View.GONE);
                    errorPanel.bringToFront();

                    return "";
                }

                //have not download  yet
                mSpannedString = null;

            }
        }else{
            mSpannedString = new SpannableString(appContext.getString(AppResources.StringRes.decode_play_unsupport));
            ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(appContext.getResources().getColor(AppResources.Color2.color_blue));
            //下载解码器
            int start = appContext.getString(AppResources.StringRes.decode_play_unsupport).indexOf(appContext.getString(AppResources.StringRes.download_decode));
            int end = appContext.getString(AppResources.StringRes.decode_play_unsupport).length();
            mSpannedString.setSpan(mForegroundColorSpan,start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // When the library path was found but no file exists there, the span is still null and
        // errorText is emptied; a tap on it always starts a download.
        errorText.setText(mSpannedString);
        errorText.setOnClickListener(view -> {
            retryDecodeDownload(view);
        });
        String text = getString(AppResources.StringRes.decode_play_unsupport);
        downloadPercent.setVisibility(View.GONE);

        // These flags and the stop apply on every path that gets here, including the mismatch
        // prompt.
        decodeBlocked = true;
        decodeFallback = true;
        activeInstanceId = 1;
        stopLocalPlayer();
        return text;
    }
    private void retryDecodeDownload(View view){
        startDecodeDownload();
        statsReporter.reportUserAction(TrackingKeys.libraryDownload, (mediaPlayer == null ? 0 : mediaPlayer.getTime()));

    }

    /**
     * Returns the volume of stream type 3, or 0 without an AudioManager or when the call throws.
     */
    private int getVolumeLevel(){
        int v1 = 0;
        try {
            if (this.audioManager != null) {
                v1 = this.audioManager.getStreamVolume(3);
            }
        }
        catch(Exception e) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "getStreamVolume exceprion");
        }

        return v1;
    }

    //--- implements ConfigDownloadListner
    @Override
    public void onDownloadProgress(long total, long download){
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onDownloadProgress: total: " + total + ", progress: " + download);
        // A zero total is skipped, so there is no division by zero. The percentage is computed in
        // long before the cast: 500 of 2000 bytes gives 25.
        if(total == 0) return;
        final int temp = (int)(download * 100 / total);
        // The view update is posted to the UI thread, because the listener can be called from the
        // download thread.
        activityContext.runOnUiThread(() -> {
                handleDownloadProgress(temp);
        });
    }

    private void handleDownloadProgress(int progress){
            showDownloadProgress(progress);
    }

    @Override
    public void onDownloadResult(boolean bool, ConfigDownloader.ConfigDownloadResult errorCode){
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onDownloadResult: isSuccess: " + bool + ", errorCode: " + errorCode);
        boolean ret = bool;
        // Every result is sent to QoS, success or not, before the UI is updated.
        QosReporter.getInstance().postLazyLoadQos("player",errorCode);
        if(null != activityContext){
            activityContext.runOnUiThread(() -> {
                handleDownloadResult(ret);
            });
        }
        // The downloader reference is dropped after each result, so a retry builds a new one.
        downloadTask = null;
    }
    private void handleDownloadResult(boolean bool){
        showDownloadResult(bool);
    }

    /**
     * Sends a text share of the current media through a chooser that lists every ACTION_SEND
     * target except filtered ones. With no share path, or with no targets left after filtering,
     * nothing is shown.
     */
    private void shareVideo() {
        String sharePath;
        if(currentPath.contains("amoeba/.cache/") ){
            sharePath = lastError;
        } else {
            sharePath = currentPath;
        }

        if (sharePath == null)return;

        QosReporter.getInstance().postOnlinePlayShare("share",sharePath);

        final PackageManager mgr = getPackageManager();

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        String title = getString(AppResources.StringRes.online_or_http_share_default_title);

        List<ResolveInfo> list = mgr.queryIntentActivities(i, 0);

        // The filtered list replaces the full one only when it is non-null and nonempty.
        List<ResolveInfo> lil = StoragePaths.filterResolveInfos(list);
        if (lil != null && lil.size() > 0) {
            list = lil;
        }

        List<LabeledIntent> intentList = new ArrayList<>();

        // When ConfigUtil asks for it, the file name replaces the default share title.
        if (ConfigUtil.needShowTitle()) {
            title = fileName;
        }

        String content;
        // With encryption on, the path is Base64-encoded and the text ends with .wpenc; otherwise
        // the raw path is embedded.
        if (ConfigUtil.needEncrypt()){
            String encodedName = EncryptUtil.encodeBase64(sharePath);
            String share1 = getString(AppResources.StringRes.online_or_http_share_text_tip);
            String share2 = getString(AppResources.StringRes.online_or_http_share_text, title, encodedName);
            share1 = share1 + share2;
            content = share1 + ".wpenc";
        }
        else {
            String share1 = getString(AppResources.StringRes.online_or_http_share_text_tip);
            String share2 = getString(AppResources.StringRes.online_or_http_share_text, title, sharePath);
            content =  share1+ share2;
        }

        // Look for all possible intents
        if (!list.isEmpty()) {
            for (ResolveInfo res : list) {
                ActivityInfo activityInfo = res.activityInfo;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setComponent(new ComponentName(activityInfo.packageName, res.activityInfo.name));
                intent.setType("text/plain");
                // A target is skipped when its package or activity name contains amoeba in any
                // case, or contains bluetooth in lowercase as written.
                if (activityInfo.packageName.toLowerCase().contains("amoeba") ||
                        activityInfo.name.toLowerCase().contains("amoeba") ||
                        activityInfo.packageName.contains("bluetooth") ||
                        activityInfo.name.contains("bluetooth")) {    // 去掉蓝牙分享
                    continue;
                }
                intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                intent.setPackage(activityInfo.packageName);
                intentList.add(new LabeledIntent(intent, activityInfo.packageName, res.loadLabel(mgr), res.icon));
            }

            // If every target was filtered out, no chooser is shown.
            if(intentList.size() == 0)
            {
                return;
            }
            // Create the chooser and attach the N list as well
            Intent chooser = Intent.createChooser(intentList.remove(0), content);
            // The first intent becomes the chooser's main target, so only the rest go in as
            // initial intents; four targets give one main target and three extra.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
            startActivity(chooser);

        }
    }

    /**
     * Replaces any open panel with a fresh OrientationHelper attached to activityContext, shows it
     * at the panel anchor with its own height, then unlocks the screen.
     */
    public void clickPlayerlist(View v) {
        if (orientationHelper != null) {
            orientationHelper.dismiss();
            orientationHelper = null;
        }

        orientationHelper = new OrientationHelper();
        orientationHelper.attach(activityContext);
        orientationHelper.show(getPanelAnchor(), orientationHelper.getPanelHeight());
        setScreenLocked(false);
    }
}
