/*
 * Acts as the process-wide Application that initialises shared modules once and then tracks
 * activity lifecycle to drive foreground, background and player-related behaviour. initApp sets up
 * preferences, databases, reporters and the receive and download managers, then registers a
 * lifecycle callback that reads and updates the flags below. activityCount, freshLaunch and
 * wasInBackground together tell a cold start, a return from background and an exit apart.
 * ActivityHolder's current activity is the target for keep-screen-on, status bar colour and
 * receive-target updates made through the public setters. Most public methods delegate to
 * wlanReceiveManager, so they need initApp to have run first.
 */
package com.iqiyi.amoeba;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.iqiyi.amoeba.cast.CastActivity;
import com.iqiyi.amoeba.cast.floatview.FloatWindowManager;
import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.amoeba.common.StartupTimes;
import com.iqiyi.amoeba.common.apkchannel.PromotionUtil;
import com.iqiyi.amoeba.common.config.ActivityHolder;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.crashreport.CrashReporter;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.database.greendao.db.QsvDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.scanning.AmoebaCaptureActivity;
import com.iqiyi.amoeba.common.scanning.ShareHandler;
import com.iqiyi.amoeba.common.stats.DeviceInfo2;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.ui.GuideType;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.ItemActionListener;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.defaultplayer.DefaultPlayerUtil;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.imageviewer.ImagePagerActivity;
import com.iqiyi.amoeba.lifecycle.ResourceDownloadManager;
import com.iqiyi.amoeba.lifecycle.WlanReceiveManager;
import com.iqiyi.amoeba.livecast.LiveCastInterfaceFragment;
import com.iqiyi.amoeba.livecast.ScanResultHandler;
import com.iqiyi.amoeba.livecast.lib.LiveCastHelper;
import com.iqiyi.amoeba.netdoctor.NetDoctorHelper;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.player.PlayerMenuPopup;
import com.iqiyi.amoeba.player.cache.ClearCacheTask;
import com.iqiyi.amoeba.player.history.HistoryManager;
import com.iqiyi.amoeba.player.util.BrightnessUtil;
import com.iqiyi.amoeba.progress.FloatingProgressManager;
import com.iqiyi.amoeba.progress.ProgressListener;
import com.iqiyi.amoeba.rating.SdkInitializer;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.persistent.ShareFile;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;
import com.iqiyi.amoeba.sdk.util.PromotionRules;
import com.iqiyi.amoeba.sdk.util.PromotionUtils;
import com.iqiyi.amoeba.setting.PlayerSettingActivity;
import com.iqiyi.amoeba.ui.ShareHelper;
import com.iqiyi.amoeba.ui.WelcomeActivity;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.amoeba.ui.home.HomeHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Central application class for Amoeba.
 *
 * Responsible for:
 *   - Library and module initialization.
 *   - Activity lifecycle tracking (foreground / background detection, player state).
 *   - Receive and download manager handling.
 *   - PiP and status bar colour management.
 *
 * Access the instance via {@link #getInstance()}.
 */
public class AmoebaApplication extends MultiDexApplication {

    private static final String LOG_TAG_APP = "AMB_APP_AmoebaAppContext";

    /**
     * Assigned in initApp rather than in a constructor, so it stays null until initApp reaches
     * that point, and in the LeakCanary analyzer process it is never set.
     */
    static AmoebaApplication INSTANCE;

    /**
     * Status bar colour that applyTheme uses while hasReceiveTarget is true; otherwise it uses
     * light grey.
     */
    public static final int ACCENT_COLOR = Color.parseColor("#009efd");
    /**
     * Both managers are assigned in initApp; every method that dereferences them throws
     * NullPointerException if it is called before then.
     */
    private WlanReceiveManager wlanReceiveManager;
    private ResourceDownloadManager resourceDownloadManager;

    /** Number of started activities — incremented in onActivityStarted, decremented in onActivityStopped. */
    private int activityCount = 0;

    /** True while the player activity is started. */
    private boolean playerStarted = false;

    /** True on the very first launch, or after the home activity was destroyed. */
    private boolean freshLaunch = true;

    /** True when the app has just come back from the background. */
    private boolean wasInBackground = false;

    /** True when the player was the last activity to pause; the home screen then shows the after-play guide. */
    private boolean shouldShowAfterPlayGuide = false;

    /** True when the player was paused and the file lists need a refresh on next resume. */
    private boolean shouldRefreshFiles = false;

    /** When true, the resumed activity keeps the screen on. */
    private boolean isKeepScreenOn = false;

    /** True when the app is in Picture-in-Picture mode. */
    private boolean isInPiP = false;

    /** Selects the accent status bar colour instead of the grey one. */
    private boolean hasReceiveTarget = false;

    /**
     * Callbacks used by the QR scanner screen.
     */
    static ShareHandler amoebaCaptureActivityStaticCallback = new ShareHandler() {
        @Override
        public void share(Activity aty, String name, String identify, String selectedIp, boolean hasSSl) {
            // Delegates the scanner's share request to HomeHelper, which opens the player for the
            // scanned identity and IP.
            HomeHelper.openPlayerFromScan(aty, name, identify, selectedIp, hasSSl);
        }

        @Override
        public String selectShareIp(List<String> targetIps) {
            // Picks the target IP that HomeHelper judges to be on the same network as this device.
            return HomeHelper.findSameNetworkIp(targetIps);
        }
    };

    /**
     * Forwards activity results of the live-cast screen to the home helper.
     */
    static ScanResultHandler livecastStaticCallback = (aty, requestCode, resultCode, data) ->
            AmoebaApplication.handleScanResult(aty, requestCode, resultCode, data);

    private static void handleScanResult(Activity aty, int requestCode, int resultCode, Intent data) {
        // Forwards the live-cast screen's activity result unchanged, so HomeHelper decides how
        // each request code is handled.
        HomeHelper.handleScanResult(aty, requestCode, resultCode, data);
    }

    public static AmoebaApplication getInstance() {
        // Returns null before initApp has assigned INSTANCE.
        return INSTANCE;
    }

    /** Marks the app as in PiP mode and clears the receive target. */
    public void enterPipMode() {
        // isInPiP is cleared again when a HomeActivity starts, and onActivityStopped reads it to
        // send the close-PiP broadcast; clearing hasReceiveTarget makes the next applyTheme choose
        // grey.
        isInPiP = true;
        hasReceiveTarget = false;
    }

    public void releaseProgress() {
        // Resets the receive manager's progress state; the same reset runs when the last activity
        // stops while finishing.
        wlanReceiveManager.reset();
    }

    /**
     * Builds the MAIN/LAUNCHER intent for the welcome screen.
     */
    public Intent createLauncherIntent() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    public void startReceiving(Context ctx) {
        // Returns without starting reception when the app signature equals this fixed constant.
        if (StringUtil.isEqual(AppInfo.getSignature(), "11111111111111111111111111111111")) {
            return;
        }
        wlanReceiveManager.startReceiving(ctx);
    }

    public void setWebUploading(boolean webUploading) {
        wlanReceiveManager.setWebUploading(webUploading);
    }

    public void refreshActiveTime() {
        wlanReceiveManager.refreshActiveTime();
    }

    public void createNetworkApSilently() {
        // The TRUE argument selects the silent variant; createNetworkAp below passes FALSE.
        wlanReceiveManager.createNetworkAp(Boolean.TRUE);
    }

    public void createNetworkAp() {
        wlanReceiveManager.createNetworkAp(Boolean.FALSE);
    }

    public boolean checkOctopusLibs() {
        return wlanReceiveManager.checkOctopusLibs();
    }

    public void setkeepScreenOn(boolean on) {
        // The flag is stored before the null check, so a later onActivityResumed still applies it
        // even when no activity is current now.
        this.isKeepScreenOn = on;

        final Activity activity = ActivityHolder.getInstance().getActivity();
        if (activity == null) {
            return;
        }

        // Window flags are changed on the UI thread; applyKeepScreen reads the field when it runs,
        // so the latest setting wins if calls overlap.
        activity.runOnUiThread(() -> applyKeepScreen(activity));
    }

    private void applyKeepScreen(final Activity activity) {
        if (isKeepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AlogLogger.error(LOG_TAG_APP, "AmoebaApplication onCreate, wlanplay version: 4.2.216");

        initApp();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AlogLogger.debug(LOG_TAG_APP, "AmoebaApplication attachBaseContext");
        // attachBaseContext runs before onCreate, so this is the earliest start timestamp
        // available to the startup statistics.
        StartupTimes.appStartTime = System.currentTimeMillis();
    }

    @SuppressLint("NewApi")
    void initApp() {
        AlogLogger.debug(LOG_TAG_APP, "init:");

        AppInfo.init(this);

        // The LeakCanary analyzer process skips all remaining setup, so nothing below, including
        // INSTANCE, is set up there.
        if (com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        PrivacyApiConfig.registerPrivacyCallback();

        PrefsHolder.getInstance().setPrefs(getSharedPreferences(PrefsHolder.POST_VALE, Context.MODE_PRIVATE));
        // Wipes the "TransInfo" preferences on every process start, so their values never survive
        // a restart.
        getSharedPreferences("TransInfo", Context.MODE_PRIVATE).edit().clear().apply();

        ConfigUtil.init(this, 4002216, false);
        PlayerActivity.activityClass = ImagePagerActivity.class;
        HomeActivity.setupImagePager((HomeActivity) null);

        ConfigUtil.removeHistoricLibFile("libkaku_media_player");
        NetDoctorHelper.deleteLibs();
        LiveCastHelper.unloadLibs();

        // Set before PromotionUtils, QosReporter and CrashReporter run, because the reporter init
        // calls below pass getInstance().
        INSTANCE = this;

        PromotionUtils.setAppContext(this);
        wlanReceiveManager = WlanReceiveManager.getInstance(this);
        resourceDownloadManager = ResourceDownloadManager.getInstance();
        // Registered after both managers are assigned, because the callbacks dereference them.
        registerLifecycleCallbacks();
        AppPreferences.init(this);
        QosReporter.getInstance().init(getInstance(), 4002216);
        CrashReporter.getInstance().init(getInstance(), wlanReceiveManager);
        CrashReporter.getInstance().stop();
        FileDbManager.getInstance().init(this);
        QsvDbManager.getInstance().init(this);

        // initialize DB of transfer record
        TransferRecordManager.getInstance().initDatabase(this);
        HistoryManager.getInstance().init(this);

        // Rebuilds DownloadSelector.selectedTasks from persisted share files keyed by file path,
        // so a later file with the same path replaces the earlier one; with an empty list the map
        // is left as it was, possibly null.
        List<ShareFile> sf = TransferRecordManager.getInstance().listShareFiles();
        for (ShareFile shareFile : sf) {
            if(DownloadSelector.selectedTasks != null) {
                DownloadSelector.dirty = false;

                DownloadSelector.selectedTasks.put(shareFile.getFilePath(), shareFile);
            } else {
                DownloadSelector.selectedTasks = new HashMap<>();
                DownloadSelector.selectedTasks.put(shareFile.getFilePath(), shareFile);
            }

        }

        // Only some listener callbacks act; the others are intentionally empty, and the second
        // argument supplies the cached-state check through isCached.
        PlayerMenuPopup.setShareManagers(new ItemActionListener() {

            @Override
            public void onItemClick(DownloadTask task, int position) {

            }

            @Override
            public void onItemLongClick(DownloadTask task, int position) {

            }

            @Override
            public void onItemOpen(DownloadTask task, int position) {

            }

            @Override
            public void onItemShare(DownloadTask task, int position) {

            }

            @Override
            public void onItemDelete(DownloadTask task, int position) {

            }

            @SuppressLint("NewApi")
            @Override
            public void onItemImageUpdated(DownloadTask task, int position, Drawable thumbnail) {
                if (null != task) {
                    // Only a BitmapDrawable yields a bitmap; any other drawable, or null, stores a
                    // null thumbnail before the task is added.
                    task.setThumbnail(thumbnail instanceof BitmapDrawable ? ((BitmapDrawable) thumbnail).getBitmap() : null);
                    DownloadManager.getInstance().addTask(task);
                    Activity activity = ActivityHolder.getInstance().getActivity();
                    if (null != activity) {
                        // Needs a current activity to launch the share; without one the task is
                        // still added but nothing is shared.
                        ShareHelper.shareFile(activity, task.getPath(), 101);
                    }

                }
            }

            @Override
            public void onItemThumbnailLoaded(DownloadTask task, int position, Drawable thumbnail) {
                Activity activity = ActivityHolder.getInstance().getActivity();
                if (null != activity) {
                    FileActions.shareFileItem(activity, task);
                }
            }

            @Override
            public void onItemCheckChanged(DownloadTask task, int position) {
                FileActions.toggleStar(task);
            }

            @Override
            public void onListCleared() {
                Activity activity = ActivityHolder.getInstance().getActivity();
                if (null != activity) {
                    // The "fromplayer" extra marks this settings launch as coming from the player
                    // menu.
                    Intent intent = new Intent(activity, PlayerSettingActivity.class);
                    intent.putExtra("fromplayer",true);
                    activity.startActivity(intent);
                }

            }

            @Override
            public void onItemIconUpdated(DownloadTask task, int position, Drawable thumbnail) {
                // On API levels above P, the client is started first when the service is not
                // running, and the selection is toggled either way.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    if (!AmoebaService.isRunning()) {
                        AmoebaClient.getInstance().start(ActivityHolder.getInstance().getActivity(), false);
                    }
                }
                DownloadSelector.toggleTask(task);
            }
        }, task -> {
            return isCached(task);
        });

        AmoebaCaptureActivity.setShareHandler(amoebaCaptureActivityStaticCallback);
        LiveCastInterfaceFragment.setScanListener(livecastStaticCallback);

        AlogLogger.debug(LOG_TAG_APP, "init: finished");
    }
    /**
     * Returns true when the task's path is a key in selectedTasks; if the map or the task is null
     * it returns false and installs a new empty map.
     */
    private static boolean isCached(DownloadTask task) {
        if (DownloadSelector.selectedTasks != null && task != null) {
            return DownloadSelector.selectedTasks.containsKey(task.getPath());
        }else {
            DownloadSelector.selectedTasks = new HashMap<>();
            return false;
        }

    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                AlogLogger.debug(LOG_TAG_APP, "onActivityStarted " + activity);

                // ── Stats: first / background-resume launch ──
                if (activityCount == 0) {
                    if (!freshLaunch) {
                        wasInBackground = true;
                        StartupTimes.foregroundTime = System.currentTimeMillis();
                    } else {

                        // Cold start only: the system brightness is saved, cold-start and screen
                        // statistics are posted, and the cache is cleared through a weak reference
                        // to the starting activity.
                        saveSystemBrightness();
                        QosReporter.getInstance().postAppStart(TrackingKeys.APP_COLD_START);
                        if (PromotionRules.isPromotionActive(getInstance())) {
                            QosReporter.getInstance().postPromotionStart(PromotionUtil.getShareType(getInstance()), DeviceInfo2.getQiyiId(), true);
                        }

                        QosReporter.getInstance().postScreenInfo(getInstance());
                        new ClearCacheTask(new WeakReference<>(activity), false).execute();
                    }
                    // From here on, each 0-to-1 transition counts as a return from background
                    // until a HomeActivity is destroyed.
                    freshLaunch = false;
                }

                // Float views are shown for every start and then hidden again for the player,
                // image pager, cast and welcome screens.
                FloatWindowManager.getInstance().showFloatViewContent();
                com.iqiyi.amoeba.livecast.floatwindow.FloatWindowManager.getInstance().showFloatView();

                if (activity instanceof PlayerActivity) {
                    playerStarted = true;
                    FloatWindowManager.getInstance().hideFloatView();
                    com.iqiyi.amoeba.livecast.floatwindow.FloatWindowManager.getInstance().hideFloatView();
                } else if (activity instanceof HomeActivity) {
                    isInPiP = false;
                } else if (activity instanceof ImagePagerActivity) {
                    FloatWindowManager.getInstance().hideFloatView();
                    com.iqiyi.amoeba.livecast.floatwindow.FloatWindowManager.getInstance().hideFloatView();
                }else if(activity instanceof CastActivity){
                    FloatWindowManager.getInstance().hideFloatView();
                    com.iqiyi.amoeba.livecast.floatwindow.FloatWindowManager.getInstance().hideFloatView();
                }else if(activity instanceof WelcomeActivity){
                    FloatWindowManager.getInstance().hideFloatView();
                    com.iqiyi.amoeba.livecast.floatwindow.FloatWindowManager.getInstance().hideFloatView();
                }

                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Makes this the activity that setkeepScreenOn, setHasReceiveTarget and the menu
                // callbacks act on.
                ActivityHolder.getInstance().setActivity(activity);
                AlogLogger.info(LOG_TAG_APP, "active activity is " + activity);

                // wasInBackground is set in onActivityStarted and cleared here, so each return
                // from background posts one warm start.
                if (wasInBackground) {
                    QosReporter.getInstance().postAppStart(TrackingKeys.APP_WARM_START);
                    if (PromotionRules.isPromotionActive(getInstance())) {
                        QosReporter.getInstance().postPromotionStart(PromotionUtil.getShareType(getInstance()), DeviceInfo2.getQiyiId(), false);
                    }
                    wasInBackground = false;
                }

                if (isKeepScreenOn) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                // With a receive panel showing, resuming the player pushes reception to background
                // mode; any other activity, or no panel at all, takes the foreground path.
                if (wlanReceiveManager.getProgressType() != ProgressListener.PanelState.NONE) {
                    if (activity instanceof PlayerActivity) {
                        wlanReceiveManager.onBackground();
                    } else {
                        wlanReceiveManager.onActivityForeground(activity);
                    }
                } else {
                    wlanReceiveManager.onActivityForeground(activity);
                }

                // The download manager is touched only while its panel is showing: it is
                // backgrounded for the player and resumed elsewhere.
                if (resourceDownloadManager.getProgressType() != ProgressListener.PanelState.NONE) {
                    if (activity instanceof PlayerActivity) {
                        resourceDownloadManager.enterBackground();
                    } else {
                        resourceDownloadManager.resume();
                    }
                }

                if (activity instanceof HomeActivity) {
                    wlanReceiveManager.startPendingDownload();
                    // The flag is true only when the activity paused just before was the player,
                    // so the guide and default-player dialog follow a playback session.
                    if (shouldShowAfterPlayGuide) {
                        SdkInitializer.showGuide((FragmentActivity)activity,GuideType.AFTER_PLAY);
                        DefaultPlayerUtil.showDefaultDialog((FragmentActivity)activity);
                    }

                }

                // Refreshes the file lists once after playback and then clears the flag; a
                // non-PausableActivity leaves the flag set for a later resume.
                if (shouldRefreshFiles && activity instanceof PausableActivity) {
                    FilesBrowser.getInstance().refreshByType(100);
                    shouldRefreshFiles = false;
                }

                applyTheme(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Every pause clears keep-screen-on; the next resume adds it back if
                // isKeepScreenOn is still true.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Example: PlayerActivity pauses, so both flags become true; HomeActivity then
                // resumes and shows the guide and refreshes. Any other activity pausing resets
                // both to false.
                shouldShowAfterPlayGuide = activity instanceof PlayerActivity;
                shouldRefreshFiles = shouldShowAfterPlayGuide;
                applyTheme(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                boolean isPlayer = activity instanceof PlayerActivity;
                if (isPlayer) {
                    playerStarted = false;
                    wlanReceiveManager.reshowProgressFragment();
                }

                // Decremented before the checks below, so they see the count without the stopping
                // activity.
                activityCount--;

                // Example: Home and Player are started (count 2); Home stops, leaving count 1
                // while playerStarted is true. The managers then go to background unless the
                // current activity is the player, and PiP is closed on API 26+.
                if (playerStarted && activityCount == 1 && !isPlayer) {
                    if (!(ActivityHolder.getInstance().getActivity() instanceof PlayerActivity)) {
                        wlanReceiveManager.onBackground();
                        resourceDownloadManager.enterBackground();
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPiP) {
                        Intent intent = new Intent("broad_cast_close_pip");
                        LocalBroadcastManager.getInstance(AmoebaApplication.getInstance()).sendBroadcast(intent);
                    }
                }

                // No started activities remain: floating progress and both float views are
                // removed.
                if (activityCount == 0) {
                    FloatingProgressManager.getInstance().dismiss();
                    FloatWindowManager.getInstance().hideFloatView();
                    com.iqiyi.amoeba.livecast.floatwindow.FloatWindowManager.getInstance().hideFloatView();

                    // Not finishing means the app moved to background, so exit and session cleanup
                    // apply; finishing means the last activity closed, so the managers are reset
                    // and collapsed instead.
                    if (!activity.isFinishing()) {
                        wlanReceiveManager.onBackground();
                        resourceDownloadManager.enterBackground();
                        QosReporter.getInstance().postAppExit(TrackingKeys.APP_EXIT);
                        PrefsHolder.getInstance().clearSessionFields();
                    } else {
                        AlogLogger.debug(LOG_TAG_APP, "Double Back To Exit");
                        wlanReceiveManager.reset();
                        resourceDownloadManager.collapse();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPiP) {
                            Intent intent = new Intent("broad_cast_close_pip");
                            LocalBroadcastManager.getInstance(AmoebaApplication.getInstance()).sendBroadcast(intent);
                        }
                    }
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof HomeActivity) {
                    // Destroying a HomeActivity makes the next 0-to-1 start count as a cold start
                    // again.
                    freshLaunch = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AlogLogger.warn(LOG_TAG_APP, "level is " + level);
        // TRIM_MEMORY_UI_HIDDEN arrives when the UI is no longer visible, so reception also moves
        // to background mode from here.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            wlanReceiveManager.onBackground();
        }
    }

    public void setHasReceiveTarget(boolean hasTarget) {
        // TransferState.setStatus calls this with true only for SUCCESS, so the accent colour
        // marks a successful service initialisation.
        this.hasReceiveTarget = hasTarget;
        Activity activity = ActivityHolder.getInstance().getActivity();
        if (activity == null) return;
        applyTheme(activity);
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).setReceiveReady(hasReceiveTarget, false);
        }
    }

    /**
     * BaseActivity screens other than player, cast and image pager get the accent or light-grey
     * bar; the image pager gets black; all other activities are left unchanged.
     */
    protected void applyTheme(Activity activity) {
        if (activity instanceof BaseActivity && !(activity instanceof PlayerActivity)
                && !(activity instanceof CastActivity)
                && !(activity instanceof ImagePagerActivity)) {
            int color;
            if (hasReceiveTarget) {
                color = ACCENT_COLOR;
            } else {
                color = Color.LTGRAY;
            }

            ((BaseActivity) activity).setStatusBarColor(color);
        } else if (activity instanceof ImagePagerActivity){
            ((BaseActivity) activity).setStatusBarColor(Color.BLACK);
        }
    }

    protected void saveSystemBrightness() {
        int systemBrightness = BrightnessUtil.getSystemBrightness(getInstance());
        int maxBrightness = BrightnessUtil.getMaxBrightness();
        // Example: brightness 128 of a maximum 255 gives about 0.502. A zero maximum yields
        // Infinity or NaN, which fail the range check, so nothing is saved.
        float brightnessPercentage = (float) systemBrightness / (float) maxBrightness;

        AlogLogger.debug(LOG_TAG_APP,
                "systemBrightness: " + systemBrightness + ", maxBrightness: " + maxBrightness + ", brightness: " + brightnessPercentage);
        if (brightnessPercentage >= 0f && brightnessPercentage <= 1.0f) {
            SharedPreferences sharede = getSharedPreferences("player", Context.MODE_PRIVATE);
            // Stored under "player"/"brightnessValue" as a fraction from 0 to 1.
            sharede.edit().putFloat("brightnessValue", brightnessPercentage).apply();
        }
    }
}
