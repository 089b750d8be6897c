/*
 * Runs the full-screen player screen: it reads the launching intent to decide where the media
 * comes from (a download task by index, a local file path, a network URL or a content URI from a
 * view intent), stores the chosen item in the PlayerManager singleton, and lays out the video or
 * audio controls to match. parseIntent fills the playback state that the rest of the screen reads,
 * so it must run before updateControlsForType builds the title and buttons from currentPath and
 * currentItem. Playback state sits in static fields, so it outlives one activity instance, for
 * example when the screen is relaunched from a notice intent. Nested receivers and a service
 * connection feed battery changes, picture-in-picture close requests and the bound player service
 * back into the screen.
 */
package com.iqiyi.amoeba.player;
import android.Manifest.permission;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.i;
import androidx.core.content.ContextCompat;
import com.iqiyi.amoeba.common.config.ConfigDownloadListener;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.database.greendao.db.QsvDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.UriUtils;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.tools.MemoryUtils;
import com.iqiyi.amoeba.player.util.PathUtil;
import com.iqiyi.amoeba.player.util.PlayLauncher;
import com.iqiyi.amoeba.player.util.PlayerToastUtils;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;

import java.io.File;

public class PlayerActivity extends PausableActivity implements SurfaceHolder.Callback,
        Animation.AnimationListener, ConfigDownloadListener,
        PlaybackCallback, PlayerCloseListener {

    /**
     * Static, so the engine and the fields below are shared by every instance of this activity for
     * the life of the process; a relaunch from a notice reads the same player and info instead of
     * starting over.
     */
    private static PlaybackEngine mediaPlayer;

    private static PlayInfo playInfo;

    /**
     * Milliseconds; toggleLock reposts hideControlsRunnable with this delay, so controls hide 5
     * seconds after the last lock toggle.
     */
    private static long controlsHideDelay = 5000L;

    private static long bufferTimeout = 45000L;

    /**
     * currentName is filled from currentPath only while it is still empty, so a name set before
     * any source is resolved is never overwritten by a path.
     */
    private static String currentPath = "";
    private static String currentName = "";
    private static boolean isLocalSource;
    /**
     * Index into the DownloadManager lists; -1 means no index, and every lookup in parseIntent
     * skips the list when it is -1. Note that parseIntent reads it with a default of 0, not -1.
     */
    private static int currentIndex = -1;
    /**
     * Start position parsed from the "pos" string extra of network launches; it keeps its earlier
     * value when that extra is empty and becomes 0 when it does not parse.
     */
    private static int savedPosition;

    private static DownloadTask currentItem;

    private static boolean inPipMode;
    private static androidx.appcompat.app.c_2 activityContext;
    private static boolean backAfterBackground;

    public static i.c_2 notificationBuilder;

    private ImageView audioCover;
    private ImageView brightnessBar;
    private ImageView bottomControls;
    private boolean isLandscape;
    private ImageView lockButton;
    private LinearLayout controlBar;
    private ViewGroup controlBarLeftGroup;
    private ViewGroup bottomControlsGroup;
    private LinearLayout audioPanel;
    private View overlayView;
    private View maskView;
    private LinearLayout controlPanel;
    private ImageView audioRepeatButton;
    private ImageView audioSpeedButton;
    private ImageView backgroundButton;
    private ImageView ivPipEntry;
    private Handler uiHandler;
    private TextView infoText;
    private LinearLayout settingsPanel;
    private boolean hasStarted;
    private ImageView pipButton;
    private ImageView castIcon;
    private ClosePipReceiver closePipReceiver;
    private ImageView lockButton2;
    private ImageView subtitleIcon;
    public TextView statusText;

    private boolean isLocked = false;

    private float brightness = -1.0F;

    private boolean hintShown = false;

    private boolean isVideo = true;
    private TextView anchorView = null;
    private TextView loadingText = null;
    /**
     * Source code that picks a branch in parseIntent: 101 reads a visible download task, 103 a
     * local file path, 104 and 105 a network URL, 102 is set by setMediaSource, and any other
     * value reads a search result or pending task.
     */
    private int fromType = -1;

    private ImageView backgroundIcon = null;
    private ImageView backgroundToggle = null;

    private boolean isOnlinePlay = true;
    private boolean isNetdisk = false;

    private UriUtils fileUtils = new UriUtils();
    /**
     * Created anew on every parseIntent call, keyed by the current index, with its play time reset
     * to zero.
     */
    StatsReporter statsReporter = null;

    /**
     * Reset to empty on each parseIntent call and only filled for network URLs, so a stale
     * protocol never carries over to a local file.
     */
    private String fileProtocol = "";

    private String fileName = "";

    private int videoCardType = 0;
    private boolean isFromViewIntent = false;

    KakuPlayerMediaInfo mediaInfo = null;

    /**
     * Cleared for network sources (104 and 105) in parseIntent; true for every other source.
     */
    private boolean needCallStop = true;
    private boolean isFromScanner = false;
    /**
     * One-shot flag for showSwitchModeBubble: it is cleared the first time the bubble passes its
     * checks, so the toast is shown at most once per instance.
     */
    private boolean showBubble = true;

    private Runnable hideControlsRunnable;

    PlayerControl playerController;


    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true from onDown lets the detector go on receiving the gesture, which
         * double-tap detection needs.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Play/Pause quick toggle.
         *
         * @param e The down motion event of the first tap of the double-tap.
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "Double Tap");

            // With no engine yet there is nothing to toggle, but the tap is still reported as
            // consumed.
            if (mediaPlayer != null) {
                togglePlayback();
            }
            return true;
        }
    }

    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles both the battery-changed broadcast, which carries level and scale, and the
            // low-battery broadcast, which only switches to the 10 percent drawable.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Converts the raw level to a percentage of scale: level 45 with scale 100 gives
                // 45, and level 90 with scale 200 also gives 45. The default scale of 100 makes a
                // missing level read as 0 percent.
                int mElectricity = level * 100 / scale;
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                // While charging the indicator gets the charging flag; otherwise the same
                // percentage is shown with the flag off.
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    BatteryIndicator.setBatteryLevel(batteryView, mElectricity, true);
                } else {
                    if (mElectricity < 10) {
                        BatteryIndicator.setBatteryLevel(batteryView, mElectricity, false);
                    } else {
                        BatteryIndicator.setBatteryLevel(batteryView, mElectricity, false);
                    }
                }
            } else if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                batteryView.setBackgroundResource(R.drawable.jz_battery_level_10);
            }
        }
    }

    /**
     * 多窗口切换接收器
     */
    private class ClosePipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "ClosePIPReceiver onReceive");
            String action = intent.getAction();
            // Only the matching action leaves picture-in-picture; any other action this receiver
            // gets is logged and ignored.
            if ("broad_cast_close_pip".equals(action)) {
                exitPip();
            }
        }
    }

    private class PlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceConnected" + name);
            // The cast only holds when the service hands back its own local binder, as an
            // in-process bound service does; the service is then shared through the PlayerManager
            // singleton rather than kept here.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            PlayerService playerService = binder.getService();
            PlayerManager.getInstance().setPlayerService(playerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AlogLogger.info("AMB_PLAY_AmoebaPlayer", "onServiceDisconnected" + name);
        }
    }

    private void setMediaSource(Uri intent, String type) {
        // The "player" preferences remember the temporary copy made for the previous URI, so it
        // can be deleted before a new one is made and copies do not pile up.
        SharedPreferences prefs = getSharedPreferences("player", Context.MODE_PRIVATE);
        String tempFile = prefs.getString("tempFile", null);
        if (tempFile != null) {
            new File(tempFile).delete();
            prefs.edit().putString("tempFile", null).apply();
        }

        Uri mUri = intent;
        AlogLogger.warn("AMB_PLAY_AmoebaPlayer", "uri: " + mUri);
        // When the URI cannot be resolved to a file path, its content is copied into a file; that
        // copy is flagged as a local source and remembered as tempFile for the next call to
        // delete.
        currentPath = fileUtils.getPath(getApplicationContext(), mUri);
        AlogLogger.warn("AMB_PLAY_AmoebaPlayer", "real path: " + currentPath);
        if (currentPath == null || currentPath.length() == 0) {
            currentPath = PathUtil.copyUriToFile(getApplicationContext(), mUri);
            isLocalSource = true;
            prefs.edit().putString("tempFile", currentPath).apply();
        } else {
            isLocalSource = false;
        }

        AlogLogger.warn("AMB_PLAY_AmoebaPlayer", "play path: " + currentPath);

        if (currentName.isEmpty()) {
            currentName = currentPath;
        }

        // A MIME type that is neither video/ nor audio/ leaves isVideo as it was.
        if (type.startsWith("video/")) {
            isVideo = true;
        } else if (type.startsWith("audio/")) {
            isVideo = false;
        }
        fromType = 102;
        // A file already known to the file database becomes the current item; otherwise
        // currentItem keeps what parseIntent set earlier.
        currentItem = FileDbManager.getInstance().getFile(currentPath);
        if (currentItem != null) {
            PlayerManager.getInstance().setCurrentItem(currentItem);
        }
    }

    private void parseIntent() {
        final Intent intent = getIntent();
        isFromScanner = intent.getBooleanExtra("isScanner", false);
        boolean fromNotice = intent.getBooleanExtra("intentFromNotice", false);
        // A normal launch reads the source code and list position; a launch from a notice keeps
        // the existing path and index and first saves the engine's current time into playInfo so
        // playback can resume there.
        if (!fromNotice) {
            fromType = intent.getIntExtra("from", 100);
            currentIndex = intent.getIntExtra("pos", 0);
        } else {
            if (mediaPlayer != null && playInfo != null) {
                playInfo.pos = mediaPlayer.getTime();
            }
            fromType = intent.getIntExtra("fromType", -1);
            isLocked = intent.getBooleanExtra("lock_screen", false);
        }
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "LoadFromSourceData, from notice: " + fromNotice);

        statsReporter = new StatsReporter(
                PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getS3(),
                Integer.toString(currentIndex));
        statsReporter.setPlayTime(0);
        reportPlayInfo();

        fileProtocol = "";
        // Each branch below resolves currentPath and currentItem for one source code; a branch
        // that finds no task or path leaves both unchanged.
        if (fromType == 101) {
            if (currentIndex != -1) {
                DownloadTask task = DownloadManager.getInstance().getVisibleTask(currentIndex);
                if (task != null) {
                    currentPath = task.getPath();
                    if (currentName.isEmpty()) {
                        currentName = currentPath;
                    }

                    currentItem = task;
                    isVideo = PlayerUtils.isVideoFile(task.getName());
                }
            }
        } else if (fromType == 103) {
            if (!fromNotice) {
                currentPath = getIntent().getStringExtra("file_path");
            }
            if (currentPath != null && !currentPath.isEmpty()) {
                isVideo = PlayerUtils.isVideoFile(currentPath);

                DownloadTask task = new DownloadTask();
                task.setPath(currentPath);
                if (fromNotice) {
                    // From a notice there is no file_name extra, so the name is taken from the
                    // text after the last slash: "/sdcard/Music/a.mp3" gives "a.mp3".
                    task.setName(currentPath.substring(currentPath.lastIndexOf("/") + 1));
                } else {
                    task.setName(getIntent().getStringExtra("file_name"));
                }

                currentItem = task;
            }
        } else if (fromType == 104 || fromType == 105) {
            long size = MemoryUtils.getAvailableExternalMemorySize(getApplicationContext());
            long needLength = getIntent().getLongExtra("file_size", -1L);


            // Falls back from 105 to 104 when free external space is unknown (-1) or the file
            // would take more than 80 percent of it: with 1,000 MB free, a 900 MB file exceeds 800
            // MB and gets 104, while a 700 MB file stays 105.
            if (fromType == 105 && (size == -1L || (double) needLength > size * 0.8)) {
                fromType = 104;
            }

            isNetdisk = getIntent().getBooleanExtra("netdisk", false);
            // Unless the source is a network disk, a disabled online-play flag also forces 104.
            if (!isOnlinePlay && !isNetdisk) {
                fromType = 104;
            }

            checkOctopus();
            if (!fromNotice) {
                currentPath = getIntent().getStringExtra("http_path");
            }
            // Extra fields are read only for real network URLs; other paths still get a
            // DownloadTask, named by whatever fileName holds.
            if (currentPath != null && !currentPath.isEmpty()) {
                if (PlayLauncher.isNetworkUrl(currentPath)) {
                    isVideo = getIntent().getBooleanExtra("is_video", true);
                    fileProtocol = getIntent().getStringExtra("file_protocol");
                    String posStr = getIntent().getStringExtra("pos");
                    if (!TextUtils.isEmpty(posStr)) {
                        try {
                            savedPosition = Integer.parseInt(posStr);
                        } catch (NumberFormatException e) {
                            savedPosition = 0;
                        }
                    }
                    if (getIntent().getStringExtra("file_name") != null) {
                        fileName = getIntent().getStringExtra("file_name");
                        if (fileName != null) {
                            // Lowercased first so "M3U8" and "m3u8" both force code 104.
                            fileName = fileName.toLowerCase();
                            if (fileName.contains("m3u8")) {
                                fromType = 104;
                            }
                            clearUnknownCache();
                        }
                    }
                }

                DownloadTask task = new DownloadTask();
                task.setPath(currentPath);
                task.setName(fileName);
                currentItem = task;
            }
            needCallStop = false;
        } else {
            // For any other code the videomode extra picks the list: video reads a search result
            // by index, audio reads a pending task by index.
            if (!fromNotice) {
                isVideo = getIntent().getBooleanExtra("videomode", false);
                videoCardType = intent.getIntExtra("videoCardType", 0);
                if (isVideo) {
                    if (currentIndex != -1) {
                        DownloadTask task = DownloadManager.getInstance().getSearchResult(currentIndex);
                        if (task != null) {
                            currentPath = task.getPath();
                            if (currentName.isEmpty()) {
                                currentName = currentPath;
                            }

                            currentItem = task;
                        }
                    }
                } else {
                    if (currentIndex != -1) {
                        DownloadTask task = DownloadManager.getInstance().getPendingTask(currentIndex);
                        if (task != null) {
                            currentPath = task.getPath();
                            if (currentName.isEmpty()) {
                                currentName = currentPath;
                            }

                            currentItem = task;
                        }
                    }
                }
            }
        }

        String action = intent.getAction();
        String type = intent.getType();

        // A view intent with a MIME type overrides whatever the branches above chose, but only
        // once storage permission is held; otherwise a dialog asks for it and the source is left
        // unset for now.
        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            isFromViewIntent = false;

            // 权限检查
            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission.WRITE_EXTERNAL_STORAGE)
                    + ContextCompat.checkSelfPermission(getApplicationContext(), permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                new AmobaDialog().setMessage(getString(R.string.tip_storage_permisson))
                        .setPositiveButton(getString(R.string.confirm_ok), this::requestStoragePermission)
                        .setCancelListener(this::requestStoragePermissionAgain)
                        .show(getSupportFragmentManager(), "storagePermission");
            } else {
                setMediaSource(intent.getData(), type);
                isFromViewIntent = true;
            }

        }

        // Publishing the item last means the PlayerManager singleton sees the final choice,
        // including one made by setMediaSource.
        if (currentItem != null) {
            PlayerManager.getInstance().setCurrentItem(currentItem);
        }
    }

    private void requestStoragePermission() {
        // Both the confirm button and the dialog's cancel path request the same pair with request
        // code 101, so the permission result is handled the same way either way.
        ActivityCompat.requestPermissions(PlayerActivity.this,
                new String[]{permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE},
                101);
    }

    private void requestStoragePermissionAgain() {
        ActivityCompat.requestPermissions(PlayerActivity.this,
                new String[]{permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE},
                101);
    }

    private void restoreBrightness() {
        // 设置屏幕亮度为上一次保存的亮度
        SharedPreferences preferences = this.getSharedPreferences("player", Context.MODE_PRIVATE);
        // Restores the brightness saved earlier, defaulting to 0.5; values above 1 are capped,
        // since the window accepts at most 1 for full brightness.
        brightness = preferences.getFloat("brightnessValue", 0.5f);
        if (brightness > 1) {
            brightness = 1;
        }
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "mCurBrightness: " + brightness);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.screenBrightness = brightness;

        if (params.screenBrightness > 1) {
            params.screenBrightness = 1;
        }
        this.getWindow().setAttributes(params);
    }

    private void showSwitchModeBubble() {
        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "popToastInformation, showBubble: " + showBubble);
        if (!showBubble) {
            return;
        }

        // Both checks run before showBubble is cleared, so a bubble blocked by canShowTip can
        // still appear on a later call.
        if (!PlayerUtils.canShowTip(activityContext)) {
            return;
        }

        showBubble = false;

        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        int[] loc = new int[2];
        // The toast is placed at the anchor's on-screen x and at the display height, that is,
        // along the bottom edge below the anchor.
        anchorView.getLocationOnScreen(loc);
        Point point = new Point();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(point);
        PlayerToastUtils.showToast(PlayerActivity.this,
                getString(R.string.toast_switch_mode), loc[0], point.y);
        Looper.loop();
    }

    private void updateControlsForType(String type) {
        // Three layouts: "video", "audio", and anything else, which follows the video layout apart
        // from the lock and subtitle handling.
        if (type.equals("video")) {
            setControlsVisible2(false);
            brightnessBar.setVisibility(View.VISIBLE);
            bottomControls.setVisibility(View.VISIBLE);

            // In picture-in-picture the lock and subtitle buttons are hidden; outside it the
            // subtitle icon and hint appear only when notes are open or bubbles are not to be
            // shown.
            if (checkPipMode()) {
                findViewById(R.id.iv_player_lock).setVisibility(View.GONE);
                lockButton2.setVisibility(View.GONE);
                subtitleIcon.setVisibility(View.GONE);
            } else {
                findViewById(R.id.iv_player_lock).setVisibility(View.VISIBLE);
                lockButton2.setVisibility(View.VISIBLE);
                if (AppPreferences.getInstance().isPlayerNoteOpen() || !shouldShowBubbles()) {
                    subtitleIcon.setVisibility(View.VISIBLE);
                    showHintIfAllowed();
                }
            }
            TextView titleTextView = findViewById(R.id.tv_title);
            titleTextView.setText(getDisplayTitle(currentPath, currentItem));
            titleTextView.setVisibility(View.VISIBLE);

            audioCover.setVisibility(View.GONE);
            anchorView.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setTextColor(colorOf(R.color.colorWhite));

            if (isQsvMode()) {
                castIcon.setVisibility(View.GONE);
            } else {
                castIcon.setVisibility(View.VISIBLE);
            }

            if (backAfterBackground) {
                backgroundButton.setImageResource(R.drawable.play_background_in);
            } else {
                backgroundButton.setImageResource(R.drawable.play_background);
            }
            backgroundButton.setVisibility(View.VISIBLE);

            // Entering picture-in-picture needs API level 26 or higher, so the entry button is
            // hidden on older devices.
            if (Build.VERSION.SDK_INT >= 26) {
                ivPipEntry.setVisibility(View.VISIBLE);
            } else {
                ivPipEntry.setVisibility(View.GONE);
            }

        } else if (type.equals("audio")) {
            audioPanel.setVisibility(View.VISIBLE);
            pipButton.setVisibility(View.VISIBLE);
            brightnessBar.setVisibility(View.VISIBLE);
            bottomControls.setVisibility(View.VISIBLE);

            TextView titleTextView = findViewById(R.id.tv_title);
            titleTextView.setText(getDisplayTitle(currentPath, currentItem));
            titleTextView.setVisibility(View.INVISIBLE);

            // In landscape the audio panel and its button make way for the cover image; in
            // portrait neither the cover nor the anchor is shown.
            if (isLandscape) {
                audioPanel.setVisibility(View.GONE);
                pipButton.setVisibility(View.GONE);
                audioCover.setVisibility(View.VISIBLE);
                anchorView.setVisibility(View.GONE);
            } else {
                audioCover.setVisibility(View.GONE);
                anchorView.setVisibility(View.GONE);
            }
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setTextColor(colorOf(R.color.seek_background));


            if (checkPipMode()) {
                audioCover.setVisibility(View.VISIBLE);
            } else {
                if (AppPreferences.getInstance().isPlayerNoteOpen() || !shouldShowBubbles()) {
                    subtitleIcon.setVisibility(View.VISIBLE);
                    showHintIfAllowed();
                }
            }

            castIcon.setVisibility(View.GONE);

            if (backAfterBackground) {
                backgroundButton.setImageResource(R.drawable.play_background_in);
            } else {
                backgroundButton.setImageResource(R.drawable.play_background);
            }
            backgroundButton.setVisibility(View.VISIBLE);

            ivPipEntry.setVisibility(View.GONE);

        } else {
            audioPanel.setVisibility(View.INVISIBLE);
            pipButton.setVisibility(View.GONE);
            audioCover.setVisibility(View.GONE);

            brightnessBar.setVisibility(View.VISIBLE);
            bottomControls.setVisibility(View.VISIBLE);

            TextView titleTextView = findViewById(R.id.tv_title);
            titleTextView.setText(getDisplayTitle(currentPath, currentItem));
            titleTextView.setVisibility(View.VISIBLE);

            anchorView.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setTextColor(colorOf(R.color.colorWhite));

            if (isQsvMode()) {
                castIcon.setVisibility(View.GONE);
            } else {
                castIcon.setVisibility(View.VISIBLE);
            }

            if (backAfterBackground) {
                backgroundButton.setImageResource(R.drawable.play_background_in);
            } else {
                backgroundButton.setImageResource(R.drawable.play_background);
            }
            backgroundButton.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= 26) {
                ivPipEntry.setVisibility(View.VISIBLE);
            } else {
                ivPipEntry.setVisibility(View.GONE);
            }
        }
        // The top badge shows only when the screen is neither in picture-in-picture nor locked.
        setTopBadgeVisibility(!inPipMode && !isLocked);
    }

    private String getDisplayTitle(String path, DownloadTask item) {
        String displayName = null;

        if (!TextUtils.isEmpty(path)) {
            // Encrypted files are titled by the item's file name rather than the stored path,
            // which works only when an item is given.
            if (path.endsWith(".amoeba_encrypt") && item != null) {
                path = item.getFileName();
            }

            // A temporary download suffix is removed before naming, so
            // "/sdcard/Movies/a.mp4.ambtemp" is titled "a.mp4".
            if (path.endsWith(".ambtemp")) {
                path = path.replace(".ambtemp", "");
            }

            // Online paths prefer the current item's file name and fall back to a name taken from
            // the URL; .qsv files look up a stored display name and fall back to the last path
            // segment.
            if (path != null && PlayerUtils.isOnlinePath(path)) {
                if (currentItem != null) {
                    displayName = currentItem.getFileName();
                }

                if (TextUtils.isEmpty(displayName)) {
                    displayName = PlayLauncher.getFileName(path);
                }
            } else if (path.toLowerCase().endsWith(".qsv")) {
                displayName = QsvDbManager.getInstance().getDisplayName(path);
                if (TextUtils.isEmpty(displayName)) {
                    displayName = path.substring(path.lastIndexOf("/") + 1);
                }
            } else {
                displayName = path.substring(path.lastIndexOf("/") + 1);
            }
        }

        // Runs again on the result, because a name from the item, URL or database may itself carry
        // the temporary suffix. An empty path returns null.
        if (displayName != null && displayName.endsWith(".ambtemp")) {
            displayName = displayName.replaceAll(".ambtemp", "");
        }
        return displayName;
    }


    private void toggleLock() {
        this.isLocked = !this.isLocked;

        lockButton.setSelected(this.isLocked);
        // Locking hides the controller and the right panel; unlocking rebuilds the controls for
        // the media type and shows the battery and time row with the bottom group in landscape, or
        // the left group in portrait.
        if (isLocked) {
            updateControllerVisibility(true, false);
            setRightPanelVisibility(false);
        } else {
            detectMediaType(1, true);
            setTopBadgeVisibility(true);
            controlBar.setVisibility(View.VISIBLE);
            if (this.isLandscape) {
                findViewById(R.id.battery_time_layout).setVisibility(View.VISIBLE);
                bottomControlsGroup.setVisibility(View.VISIBLE);
                controlBarLeftGroup.setVisibility(View.GONE);
            } else {

                findViewById(R.id.battery_time_layout).setVisibility(View.GONE);
                controlBarLeftGroup.setVisibility(View.VISIBLE);
                bottomControlsGroup.setVisibility(View.GONE);
            }
            setRightPanelVisibility(true);
        }

        AlogLogger.info("AMB_PLAY_AmoebaPlayer", "clickPlayerLock, lock: " + isLocked);
        // Removing the pending hide before posting a new one keeps a single timer, so the controls
        // always hide controlsHideDelay after the latest toggle rather than after an earlier one.
        uiHandler.removeCallbacks(hideControlsRunnable);
        uiHandler.postDelayed(hideControlsRunnable, controlsHideDelay);
    }

}
