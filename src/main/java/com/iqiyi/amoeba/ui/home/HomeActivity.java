/*
 * Runs the app's home screen: a drawer layout with a toolbar, a side navigation menu and a bottom
 * bar that switches between four tab fragments for play, transfer, download and files. Every tab
 * change goes through switchPage, which recovers or creates the tab fragment, hides the others,
 * sets the toolbar controls for that tab and reports page show and hide events when currentPage
 * changes. Results from started activities, permission requests and QR scans come back through
 * onActivityResult and onRequestPermissionsResult, which branch on numeric request codes and call
 * into the fragments, HomeHelper and the transfer layer. Transfer start-up is shared state in the
 * TransferState singleton: initAppSdk, turnOnTransfer and openSharedItem move its status, and
 * pollTuringStatus re-posts itself until turning on resolves. initViews must run before
 * switchPage, because switchPage reads the views it finds.
 */
package com.iqiyi.amoeba.ui.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.avatar.AvatarManager;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.config.ActivityHolder;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileChange;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.scanning.AmoebaCaptureActivity;
import com.iqiyi.amoeba.common.scanning.QrCodeUtils;
import com.iqiyi.amoeba.common.scanning.TipDialogFragment;
import com.iqiyi.amoeba.common.scanning.bean.QrCode;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.PrivacyApiConfig;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.CommonGuideActivity;
import com.iqiyi.amoeba.common.ui.GuideType;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.common.util.FileOpenUtils;
import com.iqiyi.amoeba.common.util.InputUtils;
import com.iqiyi.amoeba.common.util.ItemActionListener;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.PermissionUtil;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.util.ViewUtil;
import com.iqiyi.amoeba.common.widget.HideFilterGuidePopup;
import com.iqiyi.amoeba.common.widget.SelectedGuidePopup;
import com.iqiyi.amoeba.common.widget.TransferHelpMenuPopup;

import com.iqiyi.amoeba.encryptionlist.ListPasswordActivity;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.fileops.DocumentsUtils;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.filepicker.list.SelectedFilesDialog;
import com.iqiyi.amoeba.help.HelpActivity;
import com.iqiyi.amoeba.help.UserProfileActivity;
import com.iqiyi.amoeba.imageviewer.ImagePagerActivity;
import com.iqiyi.amoeba.info.InfoActivity;
import com.iqiyi.amoeba.info.UpgradeFragment;
import com.iqiyi.amoeba.livecast.CastPrefs;
import com.iqiyi.amoeba.livecast.CastingActivity;
import com.iqiyi.amoeba.livecast.LiveCastInterfaceActivity;
import com.iqiyi.amoeba.livecast.LiveCastService;
import com.iqiyi.amoeba.livecast.LiveCastStatusListener;
import com.iqiyi.amoeba.note.VideoNoteListActivity;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.player.cache.ClearCacheTask;
import com.iqiyi.amoeba.player.tools.MemoryUtils;
import com.iqiyi.amoeba.player.util.PlayLauncher;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.iqiyi.amoeba.privacy.PrivacyDialogFragment;
import com.iqiyi.amoeba.rating.RatingDialogFragment;
import com.iqiyi.amoeba.receive.ReceiveActivity;
import com.iqiyi.amoeba.records.ReceiveSendRecordsActivity;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;
import com.iqiyi.amoeba.search.SearchActivity;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.amoeba.setting.FileScanFilterActivity;
import com.iqiyi.amoeba.setting.SettingActivity;
import com.iqiyi.amoeba.sharezone.DeviceShareListActivity;
import com.iqiyi.amoeba.sharezone.ShareZoneActivity;
import com.iqiyi.amoeba.ui.WelcomeActivity;
import com.iqiyi.amoeba.ui.badge.RedPointDrawable;
import com.iqiyi.amoeba.ui.home.download.DownloadTabFragment;
import com.iqiyi.amoeba.ui.home.files.HomeFilesFragment;
import com.iqiyi.amoeba.ui.home.play.HomeVideoPlayFragment;
import com.iqiyi.amoeba.ui.home.transfer.HomeTransferFragment;
import com.iqiyi.amoeba.ui.home.transfer.TransferButtonState;
import com.iqiyi.amoeba.website.MoreMenuPopup;
import com.iqiyi.wlanplay.R;

import org.velreren.android.pingback.context.ContextHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The main home entry point, hosting the play, transfer, download and files tabs as fragments.
 */

public class HomeActivity extends PausableActivity implements NavigationView.OnNavigationItemSelectedListener,
        UpgradeFragment.UpgradeListener, PrivacyDialogFragment.PrivacyDialogListener {

    private DrawerLayout drawerLayout;
    private ImageView toolbarImage;
    private TextView toolbarNickname;
    private ImageView transferStatusView;
    private View receivedFilesButton;
    /**
     * Red-dot drawables around the toolbar avatar and the About menu icon. applyBadgeVisible sets
     * both from upgrade-check results, and refreshProfileViews builds a new menuBadge each time it
     * runs, so the badge call reaches whichever drawable is current.
     */
    private RedPointDrawable menuBadge;
    private RedPointDrawable aboutBadge;

    /**
     * Both flags start true and are overwritten by the storage and camera permission handlers;
     * isPermissionsGranted reports true only while both are true.
     */
    private boolean storagePermitted = true;
    private boolean cameraPermitted = true;
    private ImageView userAvatarView;
    private TextView userNameText;
    /**
     * Set to false once onCreate has shown the first page.
     */
    private boolean firstCreate = true;
    /**
     * Static, so the storage root chosen in requestExtSdAccess stays shared across instances and
     * is the key under which onActivityResult saves a tree URI returned with request code 8000.
     */
    static String storagePath;
    /**
     * Cleared after the first silent upgrade check in onStoragePermissionResult, so that check
     * runs at most once per activity instance even though permission results can arrive many
     * times.
     */
    private boolean infoDialogPending = true;

    private View searchView;
    private View scannerView;
    private View fileEditView;
    private TextView selectedText;
    private View downloadingView;
    private View downloadRedDot;
    private View downloadedView;
    private TextView mainPageTitle;
    private View receiveRedDot;
    private View deleteView;
    private ImageView exportView;
    private ImageView moreView;
    private BottomNavigationView bottomNavigation;

    //for receive popup window
    private boolean receiveReady = false;
    private View transferHelpRedDot;
    private View toolbarIconView;
    private ImageView navTransferStatusView;
    /**
     * Built once in initReceivePopup and shown by showReceiveBubble under the transfer status
     * icon. popupTimer dismisses it 5 seconds after it is shown, and onDestroy dismisses it if it
     * is still up.
     */
    private PopupWindow receivePopup;
    private boolean receivePopupShown = false;
    private CountDownTimer popupTimer;
    public Toolbar toolbar;
    NavigationView navigationView;
    private ImageView slideMenuView;
    private View helpView;
    private View encryptEnterView;
    private View openPrivacyView;
    //fragments
    HomeFilesFragment scanFragment;
    HomeVideoPlayFragment playFragment;
    HomeTransferFragment transferFragment;
    DownloadTabFragment downloadFragment;

    /**
     * Created with the activity, so it posts to the main thread. It runs the delayed receive check
     * and the notification cancel, and onDestroy removes everything it still holds.
     */
    private Handler handler = new Handler();

    /**
     * Sum of files removed by finishDelete: for each batch it adds the selection size minus the
     * failures.
     */
    public int deletedCount = 0;

    /**
     * Starts true and switchPage sets it to false; updateActionButton combines it with the play
     * tab to decide whether moreView shows.
     */
    private boolean playFabVisible = true;

    /**
     * Coarse and fine location. Above API level P, SDK start-up in initAppSdk and
     * onStoragePermissionResult waits until both are granted, and request code 102 re-checks them
     * in onActivityResult.
     */
    public static final String[] locationPermissions = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    public HomeActivity() {
    }

    /**
     * A path waiting to be shared once the transfer service finishes turning on. openSharedItem
     * sets it with its request code; pollTuringStatus either sends it, when status is SUCCESS with
     * Wi-Fi on and the image pager is the current activity, or drops it.
     */
    private String pendingUrl = null;
    private int pendingSource = 0;

    /**
     * Shows the receive bubble only when all three hold: the transfer page is current, receiving
     * is ready and the Wi-Fi connection mode is ON. setReceiveReady runs it through
     * receiveCheckTask 500 ms after a state change.
     */
    private void checkReceivePopup() {
        if (StringUtil.isEqual(currentPage, TrackingKeys.PAGE_TRANSFER) && receiveReady && TransferState.getInstance().getConnectionMode() == SystemListener.WifiState.ON) {
            showReceiveBubble();
        }
    }

    /**
     * Tracking key of the visible tab. It starts as PAGE_PLAY, so the first switchPage to the play
     * tab in onCreate sends no tab click and no show/hide reports; getPageName and getPageTitle
     * both return it.
     */
    public String currentPage = TrackingKeys.PAGE_PLAY;
    /**
     * Bottom bar item id of the shown tab. onSaveInstanceState stores it under "index" and
     * onCreate reads it back, so a recreated activity reopens the same tab.
     */
    public int selectedNavId = R.id.navigation_play; //always start from home page

    // stop live cast service
    private void stopLiveCastService() {
        if (CastingActivity.mIsDisconnecting) {
            CastingActivity.mIsDisconnecting = false;
            com.iqiyi.amoeba.livecast.floatwindow.FloatWindowManager.getInstance().removeFloatWindow();
        }
        if (CastingActivity.mRecStarted) {
            CastingActivity.mRecStarted = false;
            CastingActivity.mCaptureGranted = false;
            Intent intent = new Intent();
            intent.setClass(ContextHolder.getContext(), LiveCastService.class);
            stopService(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before initViews finds views, and initViews must
        // run before switchPage touches them. The storage permission check comes after the first
        // page is shown because its result can load file data into the fragments or restart
        // WelcomeActivity and finish this one.
        AlogLogger.debug("AMB_APP_HomeActivity", "onCreate: start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Only the tab id is restored here; the fragments themselves come back through the
        // FragmentManager and are found by tag in switchPage.
        if (savedInstanceState != null) {
            selectedNavId = savedInstanceState.getInt("index", R.id.navigation_play);
        }

        initViews();
        switchPage(selectedNavId, null);
        firstCreate = false;
        checkStoragePermission();

        // The five local broadcast actions that broadcastReceiver branches on; the receiver is
        // unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("broad_cast_launch_float_window");
        filter.addAction("broadcast_player_close_app");
        filter.addAction("broad_cast_launch_live_cast_float_window");
        filter.addAction("broad_cast_live_cast_scan");
        filter.addAction("broad_cast_update_app");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

        // Installs the static image pager callbacks with a reference to this instance, so their
        // share and toggle actions can reach this activity.
        setupImagePager(this);

        // Registers the callback that stops live casting when the cast status listener fires.
        CastPrefs.registerStatusListener(liveCastCallback);

        AlogLogger.debug("AMB_APP_HomeActivity", "onCreate: end");
    }

    LiveCastStatusListener liveCastCallback = () -> {
        stopLiveCastService();
    };

    @SuppressLint("NewApi")
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            if ("broad_cast_launch_float_window".equals(intent.getAction())) {
                // Shows the cast floating window
                com.iqiyi.amoeba.cast.floatview.FloatWindowManager.getInstance().showFloatWindow(HomeActivity.this, HomeActivity.this);
            } else if ("broad_cast_launch_live_cast_float_window".equals(intent.getAction())) {
                // Shows the live cast floating window
                com.iqiyi.amoeba.livecast.floatwindow.FloatWindowManager.getInstance().showOrRequestPermission(HomeActivity.this, HomeActivity.this);
            } else if ("broadcast_player_close_app".equals(intent.getAction())) {
                // Finishes the activity, then asks the system to kill background processes of this
                // package. If that call throws, the process is killed at once; otherwise a new
                // Handler kills it 1000 ms later.
                AlogLogger.debug("AMB_APP_HomeActivity", "onReceive: BROADCAST_PLAYER_CLOSE_APP");
                HomeActivity.this.finish();
                ActivityManager activityManager = (ActivityManager) HomeActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
                try {
                    activityManager.killBackgroundProcesses(HomeActivity.this.getPackageName());
                } catch (Exception e){
                    AlogLogger.debug("AMB_APP_HomeActivity", e.toString());
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                new Handler().postDelayed(() -> killAppProcess(), 1000L);
            } else if ("broad_cast_live_cast_scan".equals(intent.getAction())) {
                // switchPage runs first so the URL lands in the download fragment's "jump_url"
                // argument. The later setSelectedItemId syncs the bar and can re-enter switchPage
                // through onBottomNavSelected with a null extra, which leaves the stored URL in
                // place.
                String url = intent.getStringExtra("scan_result");
                switchPage(R.id.navigation_download, url);
                bottomNavigation.setSelectedItemId(R.id.navigation_download);
                QosReporter.getInstance().postScanStat("web_url", "", "", url);
            } else if("broad_cast_update_app".equals(intent.getAction())) {
                // Each broadcast creates and shows a new dialog under the same tag.
                UpgradeFragment upgradeFragment = new UpgradeFragment();
                upgradeFragment.show(HomeActivity.this.getSupportFragmentManager(),
                        "tag_upgrade_dialog");
            }
        }

        private void killAppProcess() {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    /**
     * Registers one static listener on ImagePagerActivity, with callbacks that act on the pager's
     * current instance. Going by the code: image-updated stores the thumbnail, adds the task and
     * starts the share path with request code 101; thumbnail-loaded shares the file; icon-updated
     * toggles the task's selection through this activity; click opens file details; long click
     * opens the pager's more menu. The other callbacks do nothing.
     */
    public static void setupImagePager(HomeActivity homeActivity) {
        ImagePagerActivity.setItemActionListener(new ItemActionListener() {
            @Override
            public void onItemImageUpdated(DownloadTask data, int position, Drawable tempDrawable) {
                // Only a BitmapDrawable yields a thumbnail bitmap; any other drawable type stores
                // a null thumbnail.
                data
                    .setThumbnail(tempDrawable instanceof BitmapDrawable ? ((BitmapDrawable) tempDrawable).getBitmap()
                            : null);
                DownloadManager.getInstance().addTask(data);
                // Request code 101 becomes pendingSource if transfer has to be turned on first,
                // and is passed to HomeHelper.ensureStoragePermission.
                openSharedItem(homeActivity, ImagePagerActivity.getInstance(), data.getPath(), 101);
            }

            @Override
            public void onItemThumbnailLoaded(DownloadTask data, int position, Drawable tempDrawable) {
                FileActions.shareFileItem(ImagePagerActivity.getInstance(), data);
            }

            @Override
            public void onItemIconUpdated(DownloadTask data, int position, Drawable tempDrawable) {
                if (homeActivity != null)
                    homeActivity.toggleShareZoneItem(data);
            }

            @Override
            public void onItemClick(DownloadTask data, int position) {
                FileActions.openFileDetail(ImagePagerActivity.getInstance(), data);
            }

            @Override
            public void onItemLongClick(DownloadTask data, int position) {
                ImagePagerActivity.getInstance().onItemMore(data, position);
            }

            @Override
            public void onListCleared() {

            }

            @Override
            public void onItemOpen(DownloadTask data, int position) {
            }

            @Override
            public void onItemShare(DownloadTask data, int position) {
            }

            @Override
            public void onItemDelete(DownloadTask data, int position) {

            }

            @Override
            public void onItemCheckChanged(DownloadTask data, int position) {

            }
        });
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
        // Only the selected tab id is stored; onCreate reads it back with the play tab as default.
        outState.putInt("index", selectedNavId);
    }

    @Override
    public void requestExtSdAccess() {
        //init external sd card path here for performance.
        String[] pathList = MediaFileUtils.getExternalStorageRoots(this);
        if (pathList != null && pathList.length > 0 && !TextUtils.isEmpty(pathList[0]) && new File(pathList[0]).exists()) {
            storagePath = pathList[0];
        }
        if (!TextUtils.isEmpty(storagePath) && !DocumentsUtils.canWriteToPath(this, storagePath))
            DocumentsUtils.requestExtSdPermission(this, storagePath);
    }

    /**
     * init view and controls
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        toolbarImage = (ImageView) findViewById(R.id.toolbar_image);
        toolbarNickname = (TextView) findViewById(R.id.toolbar_nickname);
        transferStatusView = (ImageView) findViewById(R.id.iv_transfer_status);
        receiveRedDot = findViewById(R.id.receive_red_dot);

        receivedFilesButton = findViewById(R.id.btn_received_files);

        fileEditView = findViewById(R.id.file_edit);
        selectedText = (TextView) findViewById(R.id.selected);
        downloadingView = findViewById(R.id.downloading);
        downloadRedDot = findViewById(R.id.download_red_dot);
        downloadedView = findViewById(R.id.downloaded);
        mainPageTitle = (TextView) findViewById(R.id.tv_main_page_title);
        transferHelpRedDot = findViewById(R.id.transfer_help_red_dot);
        helpView = findViewById(R.id.help);
        encryptEnterView = findViewById(R.id.encrypt_enter);
        encryptEnterView.setOnClickListener((View v) -> {
            onEncryptEnterClick(v);
        });
        ViewUtil.setSelectableBackground(helpView);

        openPrivacyView = findViewById(R.id.open_privacy_bn);
        // Privacy gate: with no stored agreement the bottom tabs are hidden and the open-privacy
        // button shows the privacy dialog.
        if(AppPreferences.getInstance().isPrivacyAgreed()) {
            openPrivacyView.setVisibility(View.GONE);
            findViewById(R.id.tabs).setVisibility(View.VISIBLE);
        } else {
            openPrivacyView.setVisibility(View.VISIBLE);
            findViewById(R.id.tabs).setVisibility(View.GONE);
            openPrivacyView.setOnClickListener((View v) -> {
                onPrivacyClick(v);
            });
        }

        selectedText.setOnClickListener((View v) -> {
            onSelectClick(v);
        });
        helpView.setOnClickListener((View v) -> {
            onHelpClick(v);
        });
        moreView = (ImageView) findViewById(R.id.more);
        moreView.setOnClickListener((View v) -> {
            onMoreClick(v);
        });
        searchView = findViewById(R.id.search);
        scannerView = findViewById(R.id.scanner);
        scannerView.setOnClickListener((View v) -> {
            onScannerClick(v);
        });
        topBarMoreView = findViewById(R.id.top_bar_more_view);
        topBarMoreView.setOnClickListener((View v) -> {
            onTopBarMoreClick(v);
        });
        findViewById(R.id.cancel).setOnClickListener((View v) -> {
            onCancelEditClick(v);
        });
        findViewById(R.id.share).setOnClickListener((View v) -> {
            onShareClick(v);
        });
        exportView = (ImageView) findViewById(R.id.export);
        exportView.setOnClickListener((View v) -> {
            onExportClick(v);
        });
        deleteView = findViewById(R.id.delete);
        deleteView.setOnClickListener((View v) -> {
            onDeleteClick(v);
        });

        searchView.setOnClickListener((View v) -> {
            onSearchClick(v);
        });
        receivedFilesButton.setOnClickListener((View v) -> {
            onReceiveClick(v);
        });
        downloadedView.setOnClickListener((View v) -> {
            onDownloadedClick(v);
        });
        downloadingView.setOnClickListener((View v) -> {
            onDownloadingClick(v);
        });
        toolbarIconView = findViewById(R.id.btn_toolbar_icon);
        slideMenuView = (ImageView) findViewById(R.id.slidemenu);

        // Menu guide level 0 shows the slide menu icon with a red dot. toggleDrawer raises the
        // level to 1, and choosing the play note item sets it to 3.
        slideMenuView.setImageResource(AppPreferences.getInstance().getMenuGuideLevel() > 0 ? R.drawable.ic_slide_menu : R.drawable.ic_slide_menu_reddot);
        slideMenuView.setOnClickListener((View v) -> {
            onSlideMenuClick(v);
        });
        toolbarIconView.setOnClickListener((View v) -> {
            onToolbarIconClick(v);
        });

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // The header gets extra top padding only on versions above KitKat.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            navigationView.getHeaderView(0).setPadding(0, getResources().getDimensionPixelOffset(R.dimen.navigation_header_top_padding), 0, 0);
        }
        navigationView.getChildAt(0);
        // set null so icon will not set color forcibly
        navigationView.setItemIconTintList(null);

        // The live cast entry is hidden in the drawer; live cast is reached through moreView on
        // the play tab and through QR scans.
        navigationView.getMenu().findItem(R.id.nav_livecast).setVisible(false);
        // The records icon shows a red dot while the receive-dot preference is set. The drawer
        // listener below re-checks it on every drawer state change, and onNavigationItemSelected
        // clears it.
        if(AppPreferences.getInstance().isShowReceiveRedDot())
            navigationView.getMenu().findItem(R.id.nav_recordshare).setIcon(R.drawable.menu_records_red);
        else navigationView.getMenu().findItem(R.id.nav_recordshare).setIcon(R.drawable.menu_records);
        // The note entry keeps its red dot while the menu guide level is below 2.
        navigationView.getMenu().findItem(R.id.nav_play_note).setIcon(AppPreferences.getInstance().getMenuGuideLevel() < 2 ?
                R.drawable.ic_note_enter_reddot : R.drawable.ic_note_enter);
        // The rating entry shows only when both the rating switch and the show-rating preference
        // are on.
        if (!AppPreferences.getInstance().isRatingParamsSwitchOn() || !AppPreferences.getInstance().isShowRating())
            navigationView.getMenu().findItem(R.id.nav_score).setVisible(false);

        // Wraps the About icon so the upgrade badge can be drawn on it; with no About item,
        // aboutBadge stays null.
        MenuItem aboutItem = navigationView.getMenu().findItem(R.id.nav_about);
        if (aboutItem != null) {
            aboutBadge = RedPointDrawable.wrap(this, aboutItem.getIcon());
            aboutBadge.setGravity(Gravity.START);
            aboutItem.setIcon(aboutBadge);
        }
        userAvatarView = (ImageView) navigationView.getHeaderView(0)
            .findViewById(R.id.user_profile_avatar);
        userNameText = (TextView) navigationView.getHeaderView(0)
            .findViewById(R.id.user_profile_name);
        navTransferStatusView = (ImageView) navigationView.getHeaderView(0)
            .findViewById(R.id.iv_nav_transfer_status);
        navigationView.getHeaderView(0)
                .findViewById(R.id.user_profile_edit)
            .setOnClickListener((View v) -> {
                onUserProfileClick(v);
            });
        // The drawer menu routes item clicks to onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);
        bottomNavigation = (BottomNavigationView) findViewById(R.id.tabs);
        bottomNavigation.setItemIconTintList(null);
        // The listener is attached before setSelectedItemId below, so that call can already run
        // onBottomNavSelected, which sets the tab icons and calls switchPage; onCreate then calls
        // switchPage again for the same id.
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            return onBottomNavSelected(item);
        });
        bottomNavigation.setSelectedItemId(selectedNavId);
        // Fills the avatar and name views before the receive popup and drawer listener are set up.
        refreshProfileViews();
        initReceivePopup();
        // Only the state-change callback does work: it refreshes the records icon from the
        // receive-dot preference, so a dot set while the drawer was closed shows when it moves.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                if(AppPreferences.getInstance().isShowReceiveRedDot())
                    navigationView.getMenu().findItem(R.id.nav_recordshare).setIcon(R.drawable.menu_records_red);
                else navigationView.getMenu().findItem(R.id.nav_recordshare).setIcon(R.drawable.menu_records);
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }
        });
    }
    /**
     * Assigned in initViews; switchPage sets its visibility per tab and onTopBarMoreClick anchors
     * the more menu below it.
     */
    private View topBarMoreView;
    private void onEncryptEnterClick(View v) {
        openEncryptionList();
    }

    private void onPrivacyClick(View v) {
        showPrivacyInfo();
    }

    /**
     * Opens the dialog listing the current selection. Removing or clearing items updates the
     * selection title from the size of DownloadManager's task map; dismissing the dialog pushes
     * its selection tracker into the files fragment tabs.
     */
    private void onSelectClick(View v) {
        SelectedFilesDialog selectedFilesDialog = new SelectedFilesDialog();

        selectedFilesDialog.setOnDismissListener((dialog) -> {
            applySelectSet(selectedFilesDialog, dialog);
        });
        selectedFilesDialog.setListener(new SelectedFilesDialog.SelectionListener() {
            @Override
            public void onRemoved(DownloadTask item) {
                applyStatusBarColor(DownloadManager.getInstance().getTaskMap().values().size());
            }

            @Override
            public void onCleared() {
                applyStatusBarColor(DownloadManager.getInstance().getTaskMap().values().size());
            }
        });

        selectedFilesDialog.show(getSupportFragmentManager(),
            "SelectSetDialog");
    }

    /**
     * Applies the dialog's selection to the files fragment tabs without a refresh animation.
     */
    private void applySelectSet(SelectedFilesDialog fragment, DialogInterface dialog) {
        scanFragment.updateTabs(fragment.selectionTracker, false);
    }

    /**
     * Hides the transfer help red dot and stores that help was clicked, so updateTransferHelpDot
     * keeps it hidden later, then shows a popup with guide and help-page entries anchored at the
     * help button.
     */
    private void onHelpClick(View v) {
        transferHelpRedDot.setVisibility(View.GONE);
        AppPreferences.getInstance().setTransferHelpClicked(true);
        TransferHelpMenuPopup popup = new TransferHelpMenuPopup(this, (View view) -> {
            onGuideClick(view);
        }, (View view) -> {
            onHelpPageClick(view);
        });
        popup.showAtAnchor(helpView);
        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_HOME, TrackingKeys.CLICK_TRANSFER_HELP);
    }

    private void onGuideClick(View view) {
        // Starts the common guide screen with guide code 100.
        Intent intent = CommonGuideActivity.createIntent(this, 100);
        startActivity(intent);
    }

    private void onHelpPageClick(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    /**
     * moreView does different work per tab: on the play tab it starts live cast, on the files tab
     * it opens the sort sheet, and on other tabs the click does nothing.
     */
    private void onMoreClick(View view) {
        switch (selectedNavId) {
            case R.id.navigation_play:
                launchLiveCast("");
                QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_HOME, TrackingKeys.CLICK_TOP_LIVE_CAST);
                break;
            case R.id.navigation_files:
                showSortSheet();
                break;
        }
    }

    /**
     * Scanning is refused with a toast until privacy is agreed; the same gate guards the top bar
     * more menu, live cast and drawer items.
     */
    private void onScannerClick(View view) {
        if(!AppPreferences.getInstance().isPrivacyAgreed()) {
            ToastUtil.showToast(ContextHolder.getContext(),
                    "请进入全部功能模式后再次点击！");
            return;
        }
        checkCameraAndScan();
        QosReporter.getInstance().postItemClick(getPageTitle(), "", getPageTitle(), TrackingKeys.CLICK_TOP_SCANNER);
    }

    /**
     * Opens a popup whose two entries lead to search for the current tab and to the scan filter
     * settings.
     */
    private void onTopBarMoreClick(View view) {
        if(!AppPreferences.getInstance().isPrivacyAgreed()) {
            ToastUtil.showToast(ContextHolder.getContext(),
                    "请进入全部功能模式后再次点击！");
            return;
        }
        MoreMenuPopup moreMenuPopup = new MoreMenuPopup(this, (View v) -> {
            onMoreSearchClick(v);
        }, (View v) -> {
            onMoreFilterClick(v);
        });
        moreMenuPopup.showBelow(topBarMoreView);
        QosReporter.getInstance().postItemClick(getPageTitle(), "", getPageTitle(), TrackingKeys.CLICK_TOP_MORE);
    }

    private void onMoreSearchClick(View view) {
        openSearch(selectedNavId);
    }

    private void onMoreFilterClick(View view) {
        openFileScanFilter();
    }

    private void onCancelEditClick(View v) {
        onSelectModeChanged(false);
    }

    private void onShareClick(View v) {
        shareSelectedFiles();
    }

    private void onExportClick(View v) {
        exportSelectedApps();
    }

    private void onDeleteClick(View v) {
        deleteSelectedFiles();
    }

    private void onSearchClick(View v) {
        openSearch(selectedNavId);
    }

    private void onReceiveClick(View v) {
        openReceive();
    }

    /**
     * Records the download page as the S2 tracking source before reporting the click.
     */
    private void onDownloadedClick(View v) {
        HomeHelper.openMyDownloads(HomeActivity.this);
        PrefsHolder.getInstance().setS2(TrackingKeys.PAGE_DOWNLOAD);
        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_HOME, TrackingKeys.CLICK_DOWNLOADED);
    }

    private void onDownloadingClick(View v) {
        HomeHelper.openDownloadTasks(HomeActivity.this);
        PrefsHolder.getInstance().setS2(TrackingKeys.PAGE_DOWNLOAD);
        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_HOME, TrackingKeys.CLICK_DOWNLOADING);
    }

    private void onSlideMenuClick(View v) {
        toggleDrawer();
    }

    private void onToolbarIconClick(View v) {
        toggleDrawer();
    }

    private void onUserProfileClick(View v) {
        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_SIDE_MENU, TrackingKeys.CLICK_EDIT_PROFILE);
        openUserProfile();
    }

    /**
     * Returning true lets the bottom bar mark the item as selected.
     */
    private boolean onBottomNavSelected(MenuItem item) {
        updateTabIcons(item);
        switchPage(item.getItemId(), null);
        return true;
    }

    /**
     * The dialog reports back through onConfirm and onReject of this activity.
     */
    private void showPrivacyInfo() {
        AlogLogger.debug("AMB_APP_HomeActivity", "openPrivacyInfo: start");
        PrivacyDialogFragment.newInstance(this)
                .show(getSupportFragmentManager(),
                        "tag_privacy_dialog");
        AlogLogger.debug("AMB_APP_HomeActivity", "openPrivacyInfo: end");
    }

    /**
     * Request code 107 is shared with the settings screen; in onActivityResult, result 48 reloads
     * play data and 49 refreshes visible content.
     */
    private void openFileScanFilter() {
        startActivityForResult(new Intent(this, FileScanFilterActivity.class), 107);
    }

    // launch the live cast interface, or the casting page while a cast is in progress.
    private void launchLiveCast(String castId) {
        // An empty castId means a toolbar or menu launch, which also clears the live cast red dot;
        // a scan passes the scanned cast id. While sending or receiving, only a toast is shown. An
        // active or disconnecting cast reopens CastingActivity instead of the interface page.
        if(!AppPreferences.getInstance().isPrivacyAgreed()) {
            ToastUtil.showToast(this, "请进入全部功能模式后再次点击！");
            return;
        }
        if(TextUtils.isEmpty(castId) && AppPreferences.getInstance().isShowLiveCastRedDot()) {
            AppPreferences.getInstance().setShowLiveCastRedDot(false);
            navigationView.getMenu().findItem(R.id.nav_livecast).setIcon(R.drawable.live_cast_icon);
            // Restores moreView's icon for the current tab now that the red dot is cleared.
            moreView.setImageResource(selectedNavId == R.id.navigation_play ? R.drawable.ic_live_cast : R.drawable.ic_sort);
        }

        TransferState.TransferStep state = TransferState.getInstance().getState();
        if (state == TransferState.TransferStep.SENDING || state == TransferState.TransferStep.RECEIVING)
            ToastUtil.showLongToast(ContextHolder.getContext(), getString(R.string.tip_transfer_connect));
        else {
            if (CastingActivity.mIsDisconnecting || CastingActivity.mRecStarted) {
                startActivity(new Intent(this, CastingActivity.class));
            } else {
                Intent intent = new Intent(this, LiveCastInterfaceActivity.class);
                if (!TextUtils.isEmpty(castId)) {
                    intent.putExtra("from_scan", true);
                    intent.putExtra("cast_id", castId);
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Builds the receive bubble once. The countdown lasts 5000 ms with 1000 ms ticks that do
     * nothing, and its end dismisses the bubble. The window takes focus but not touches, and the
     * transparent background lets it draw its own shape.
     */
    private void initReceivePopup() {
        //create popup window
        popupTimer = new CountDownTimer(5000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                dismissReceivePopup();
            }

        };
        View view = LayoutInflater.from(this).inflate(R.layout.receive_on_popup_window_layout, null, false);
        receivePopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        receivePopup.setAnimationStyle(R.anim.anim_popup_window_in);
        receivePopup.setTouchable(false);
        receivePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void dismissReceivePopup() {
        if (receivePopup != null && receivePopup.isShowing())
            receivePopup.dismiss();
    }

    /**
     * Resets all four tab icons to their plain drawables, then gives the chosen item its selected
     * drawable; an id outside the four leaves every icon plain.
     */
    private void updateTabIcons(MenuItem item) {
        bottomNavigation.getMenu().findItem(R.id.navigation_play).setIcon(R.drawable.ic_tab_play);
        bottomNavigation.getMenu().findItem(R.id.navigation_transfer).setIcon(R.drawable.ic_tab_tansfer);
        bottomNavigation.getMenu().findItem(R.id.navigation_download).setIcon(R.drawable.ic_tab_download);
        bottomNavigation.getMenu().findItem(R.id.navigation_files).setIcon(R.drawable.ic_tab_file);
        switch (item.getItemId()) {
            case R.id.navigation_play:
                item.setIcon(R.drawable.ic_tab_play_selected);
                break;
            case R.id.navigation_transfer:
                item.setIcon(R.drawable.ic_tab_transfer_selected);
                break;
            case R.id.navigation_download:
                item.setIcon(R.drawable.ic_tab_download_selected);
                break;
            case R.id.navigation_files:
                item.setIcon(R.drawable.ic_tab_file_selected);
                break;
        }
    }

    /**
     * switch to the page of the given tab
     *
     * @param navMenuId
     */
    private void switchPage(int navMenuId, Object extra) {
        // Help and the toolbar icon show only on the transfer tab and the slide menu on every
        // other tab. The downloading and downloaded buttons and the download title show only on
        // the download tab, and leaving that tab hides the soft keyboard.
        toolbar.setVisibility(View.VISIBLE);
        helpView.setVisibility(navMenuId == R.id.navigation_transfer ? View.VISIBLE : View.GONE);

        slideMenuView.setVisibility(navMenuId != R.id.navigation_transfer ? View.VISIBLE : View.GONE);
        toolbarIconView.setVisibility(navMenuId == R.id.navigation_transfer ? View.VISIBLE : View.GONE);
        downloadingView.setVisibility(navMenuId == R.id.navigation_download ? View.VISIBLE : View.GONE);
        mainPageTitle.setText(navMenuId == R.id.navigation_download ?
            R.string.title_download : R.string.app_name);
        downloadedView.setVisibility(navMenuId == R.id.navigation_download ? View.VISIBLE : View.GONE);
        if (navMenuId != R.id.navigation_download)
            InputUtils.hideKeyboard(this);
        // The received-files button and edit bar are hidden for every tab here, and the files
        // branch below shows whichever one its mode needs.
        playFabVisible = false;
        receivedFilesButton.setVisibility(View.GONE);
        fileEditView.setVisibility(View.GONE);
        receiveRedDot.setVisibility(AppPreferences.getInstance().isShowReceiveRedDot() ? View.VISIBLE : View.GONE);

        // selectedNavId is updated before the fragment work because updateActionButton and updateDeleteExportButtons
        // at the end read it.
        selectedNavId = navMenuId;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager
            .beginTransaction();
        // Re-fetching by tag keeps the fields matched to fragments the FragmentManager restored
        // after recreation, so the tab does not get a second copy.
        if (fragmentManager.findFragmentByTag("play") != null)
            playFragment = (HomeVideoPlayFragment) fragmentManager.findFragmentByTag("play");

        if (fragmentManager.findFragmentByTag("transfer") != null)
            transferFragment = (HomeTransferFragment) fragmentManager.findFragmentByTag("transfer");

        if (fragmentManager.findFragmentByTag("scan") != null)
            scanFragment = (HomeFilesFragment) fragmentManager.findFragmentByTag("scan");

        if (fragmentManager.findFragmentByTag("download") != null)
            downloadFragment = (DownloadTabFragment) fragmentManager.findFragmentByTag("download");
        // All known fragments are hidden in the same transaction that then adds or shows the
        // chosen one, so exactly one tab fragment is visible after commit.
        hideAllFragments(transaction);

        switch (navMenuId) {
            case R.id.navigation_play:

                searchView.setVisibility(View.GONE);
                scannerView.setVisibility(View.VISIBLE);
                topBarMoreView.setVisibility(View.VISIBLE);

                if (playFragment == null) {
                    playFragment = new HomeVideoPlayFragment();
                    transaction.add(R.id.content, playFragment, "play");
                } else {
                    transaction.show(playFragment);
                }
                // Show and hide events fire only when the page actually changes; tapping the tab
                // that is already current sends no tracking.
                if (!currentPage.equals(TrackingKeys.PAGE_PLAY)) {
                    currentPage = TrackingKeys.PAGE_PLAY;
                    QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_HOME, TrackingKeys.CLICK_TAB_PLAY);
                    playFragment.reportPageShow();

                    if (scanFragment != null) {
                        scanFragment.reportPageHide();
                    }
                    if (transferFragment != null) {
                        transferFragment.reportPageHide();
                    }
                    if (downloadFragment != null) {
                        downloadFragment.reportPageHide();
                    }
                }

                break;
            case R.id.navigation_transfer:

                searchView.setVisibility(View.GONE);
                scannerView.setVisibility(View.VISIBLE);
                topBarMoreView.setVisibility(View.GONE);

                // The first visit ever to the transfer tab tries to show the receive bubble, and
                // the stored flag stops later visits from trying again.
                if (!AppPreferences.getInstance().isTransferTabShown()) {
                    showReceiveBubble();
                    AppPreferences.getInstance().setTransferTabShown();
                }


                if (transferFragment == null) {
                    transferFragment = new HomeTransferFragment();
                    transaction.add(R.id.content, transferFragment, "transfer");
                } else {
                    transaction.show(transferFragment);
                }
                // Runs on every visit to this tab, not only on the first.
                transferFragment.restartGuideAnimation();

                if (!currentPage.equals(TrackingKeys.PAGE_TRANSFER)) {
                    currentPage = TrackingKeys.PAGE_TRANSFER;
                    QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_HOME, TrackingKeys.CLICK_TAB_TRANSFER);
                    transferFragment.reportPageShow();

                    if (playFragment != null) {
                        playFragment.reportPageHide();
                    }
                    if (scanFragment != null) {
                        scanFragment.reportPageHide();
                    }
                    if (downloadFragment != null) {
                        downloadFragment.reportPageHide();
                    }
                }
                // The count stops at 3. updateTransferHelpDot needs a count above 2, so the dot
                // can first appear on the third visit: 0 becomes 1, 1 becomes 2, 2 becomes 3.
                if (AppPreferences.getInstance().getTransferTabClickCount() < 3) {
                    AppPreferences.getInstance().setTransferTabClickCount((AppPreferences.getInstance().getTransferTabClickCount() + 1));
                }
                updateTransferHelpDot();
                break;

            case R.id.navigation_download:

                searchView.setVisibility(View.GONE);
                scannerView.setVisibility(View.VISIBLE);
                topBarMoreView.setVisibility(View.GONE);
                // A new download fragment gets the jump URL and is_new in fresh arguments. An
                // existing one has the URL written into its current arguments, if it has any, and
                // is_new is not set.
                if (downloadFragment == null) {
                    downloadFragment = new DownloadTabFragment();

                    Bundle data = new Bundle();
                    if (extra != null) {
                        data.putString("jump_url", (String) extra);
                        data.putBoolean("is_new", true);
                    }
                    downloadFragment.setArguments(data);
                    transaction.add(R.id.content, downloadFragment, "download");
                } else {
                    Bundle data = downloadFragment.getArguments();
                    if(data != null && extra != null) {
                        data.putString("jump_url", (String) extra);
                    }
                    transaction.show(downloadFragment);
                }

                if (!currentPage.equals(TrackingKeys.PAGE_DOWNLOAD)) {
                    currentPage = TrackingKeys.PAGE_DOWNLOAD;
                    QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_HOME, TrackingKeys.CLICK_TAB_DOWNLOAD);
                    downloadFragment.reportPageShow();

                    if (playFragment != null) {
                        playFragment.reportPageHide();
                    }
                    if (scanFragment != null) {
                        scanFragment.reportPageHide();
                    }
                    if (transferFragment != null) {
                        transferFragment.reportPageHide();
                    }
                }
                // The count stops at 3, as for the transfer tab.
                if (AppPreferences.getInstance().getDownloadTabClickCount() < 3) {
                    AppPreferences.getInstance().setDownloadTabClickCount((AppPreferences.getInstance().getDownloadTabClickCount() + 1));
                }

                // Called directly on each switch to this tab, not only through the fragment
                // lifecycle.
                downloadFragment.onResume();
                break;
            case R.id.navigation_files:

                searchView.setVisibility(View.VISIBLE);
                scannerView.setVisibility(View.GONE);
                topBarMoreView.setVisibility(View.GONE);
                if (scanFragment == null) {
                    scanFragment = new HomeFilesFragment();
                    transaction.add(R.id.content, scanFragment, "scan");
                } else {
                    transaction.show(scanFragment);
                }

                // The edit bar replaces the received-files button while the files fragment is in
                // send mode.
                receivedFilesButton.setVisibility(scanFragment.sendMode ? View.GONE : View.VISIBLE);
                fileEditView.setVisibility(scanFragment.sendMode ? View.VISIBLE : View.GONE);

                // While a transfer is pending in the file selector, search is hidden even on the
                // files tab.
                if (scanFragment != null && scanFragment.fileSelector != null && scanFragment.pendingTransfer) {
                    searchView.setVisibility(View.GONE);
                }

                if (!currentPage.equals(TrackingKeys.PAGE_FILES)) {
                    currentPage = TrackingKeys.PAGE_FILES;

                    QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_HOME, TrackingKeys.CLICK_TAB_FILES);
                    scanFragment.reportPageShow();
                    if (playFragment != null) {
                        playFragment.reportPageHide();
                    }
                    if (transferFragment != null) {
                        transferFragment.reportPageHide();
                    }
                    if (downloadFragment != null) {
                        downloadFragment.reportPageHide();
                    }
                }
                break;
        }

        // The encrypted list entry shows only on the files tab and only while the edit bar is
        // hidden.
        encryptEnterView.setVisibility(navMenuId == R.id.navigation_files && fileEditView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);

        // commitAllowingStateLoss lets a switch run after the state has been saved, for example
        // from a broadcast, without the exception a plain commit throws there.
        transaction.commitAllowingStateLoss();

        updateActionButton();
        updateDeleteExportButtons();

        // The web view is marked active only while the download tab is shown.
        if (downloadFragment != null)
            downloadFragment.setWebViewActive(navMenuId == R.id.navigation_download);
    }

    /**
     * The dot shows only once the first-use guide is done, the transfer tab has been opened at
     * least three times and help has never been clicked.
     */
    public void updateTransferHelpDot() {
        boolean isFirstUseGuide = AppPreferences.getInstance().isFirstUseGuide();
        final boolean needShowDot = !isFirstUseGuide && AppPreferences.getInstance().getTransferTabClickCount() > 2
                && !AppPreferences.getInstance().isTransferHelpClicked();
        if (transferHelpRedDot != null) {
            transferHelpRedDot.setVisibility(needShowDot ? View.VISIBLE : View.GONE);
        }
    }

    // hide fragments in window manager before showing up one of them.
    private void hideAllFragments(FragmentTransaction transaction) {
        if (playFragment != null)
            transaction.hide(playFragment);
        if (scanFragment != null)
            transaction.hide(scanFragment);
        if (transferFragment != null)
            transaction.hide(transferFragment);
        if (downloadFragment != null) {
            transaction.hide(downloadFragment);
        }
    }

    // toggle drawer state.
    private void toggleDrawer() {
            // Opening the drawer by any route clears the slide menu red dot and raises the guide
            // level to at least 1.
            if(AppPreferences.getInstance().getMenuGuideLevel() < 1) {
                AppPreferences.getInstance().setMenuGuideLevel(1);
            }
            slideMenuView.setImageResource(R.drawable.ic_slide_menu);
        // The drawer opens when it is not visible, or when it is locked open, unless it is locked
        // closed; otherwise it closes. Tracking fires only when the drawer is asked to open.
        int drawerMode = drawerLayout.getDrawerLockMode(Gravity.START);
        if (!drawerLayout.isDrawerVisible(Gravity.START)
                || drawerMode == DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
            if (drawerMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                drawerLayout.openDrawer(Gravity.START);
                QosReporter.getInstance().postItemClick(currentPage, "", currentPage, TrackingKeys.CLICK_OPEN_MENU);
                QosReporter.getInstance().postItemShow(currentPage, "", TrackingKeys.PAGE_SIDE_MENU);
            }
        } else {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Posts to the UI thread, so the upgrade callbacks can call it from any thread.
     */
    public void setBadgeVisible(boolean show) {
        runOnUiThread(() -> applyBadgeVisible(show));
    }

    private void applyBadgeVisible(boolean show) {
        if (menuBadge != null) {
            menuBadge.setShowBadge(show);
        }
        if (aboutBadge != null) {
            aboutBadge.setShowBadge(show);
        }
    }

    /**
     * Reads the stored avatar and device name into the drawer header and toolbar; it runs during
     * initViews and when the profile page returns with request code 1.
     */
    private void refreshProfileViews() {
        userAvatarView
            .setImageResource(AvatarManager.getInstance()
                .getAvatarResId(AppPreferences.getInstance().getAvatarId()));
        userNameText.setText(AppPreferences.getInstance().getDeviceName(getApplicationContext()));
        navTransferStatusView.setVisibility(receiveReady ? View.VISIBLE : View.INVISIBLE);
        // A new badge drawable is built around the avatar each time, which resets menuBadge to
        // this instance.
        menuBadge = new RedPointDrawable(this, ResourcesCompat.getDrawable(getResources(),
            AvatarManager.getInstance().getAvatarResId(AppPreferences.getInstance().getAvatarId()), null));
        toolbarImage.setImageDrawable(menuBadge);
        toolbarNickname.setText(AppPreferences.getInstance().getDeviceName(getApplicationContext()));
    }

    // open user profile.

    private void openUserProfile() {
        // Request code 1 makes onActivityResult refresh these views when the profile page closes.
        Intent intent = new Intent(this, UserProfileActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Shared between initAppSdk and onStoragePermissionResult: the first marks the SDK started and
     * when, the second also starts it once the storage permission arrives. firstLoad lets the
     * first granted storage result load file data only once.
     */
    private boolean sdkInitialized = false;
    private boolean firstLoad = true;
    private long lastInitTime = 0;

    /**
     * Initialize app sdk.
     */
    @Override
    public void initAppSdk() {
        // The side menu show event is posted only when the tracked S2 source is the launch page.
        if (TrackingKeys.PAGE_LAUNCH.equals(PrefsHolder.getInstance().getS2())) {
            QosReporter.getInstance().postItemShow(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_SIDE_MENU);
        }
        // check permission for android 9.0 or higher before any SDK calling.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P
                && !PermissionUtil.hasAllPermissions(HomeActivity.this, locationPermissions))
            return;
        AmoebaApplication.getInstance().startReceiving(this);
        TransferState.InitStatus state = TransferState.getInstance().getStatus();
        // Start-up is skipped once done unless the status is FAIL or OFF, or it is still INIT more
        // than 20000 ms after the last attempt. For example, status INIT with the last attempt 25
        // s ago runs start-up again, while SUCCESS returns here. onStop zeroes lastInitTime, so
        // coming back with status INIT retries at once.
        if (sdkInitialized && state != TransferState.InitStatus.FAIL && state != TransferState.InitStatus.OFF
                && (state != TransferState.InitStatus.INIT || System.currentTimeMillis() - lastInitTime <= 20000)) {
            return;
        }
        lastInitTime = System.currentTimeMillis();
        // An OFF status stays OFF; only other states are put back to INIT before the access point
        // is created.
        if (state != TransferState.InitStatus.OFF) {
            TransferState.getInstance().setStatus(TransferState.InitStatus.INIT);
        }

        AmoebaApplication.getInstance().createNetworkApSilently();
        sdkInitialized = true;
    }

    @Override
    protected void onResume() {
        AlogLogger.debug("AMB_APP_HomeActivity", "onResume: start");
        super.onResume();
        // The SDK starts on resume only after configuration has loaded.
        if (ConfigUtil.isConfigReady) {
            initAppSdk();
        }
        // With clearDot true, only the status icons are updated from the live connection; the
        // stored receiveReady flag is left unchanged.
        setReceiveReady(HomeHelper.isConnected(), true);
        homePaused = false;
        // The database lookup for new downloads runs on a worker thread.
        TaskExecutor.execute(this::refreshDownloadRedDot);
        // The scanner entry is made visible on every resume.
        navigationView.getMenu().findItem(R.id.nav_scanner).setVisible(true);
        scheduleGuideCheck();

        AlogLogger.debug("AMB_APP_HomeActivity", "onResume: end");
    }

    private void refreshDownloadRedDot() {
        updateDownloadRedDot(FileDbManager.getInstance().hasNewDownloads());
    }

    public void scheduleGuideCheck() {
        // The filter guide is checked only on the play tab and only until it has been shown once.
        if (!AppPreferences.getInstance().isFilterGuideShown()
                && selectedNavId == R.id.navigation_play) {
            TaskExecutor.execute(this::checkGuideOverlay);
        }
    }

    private void checkGuideOverlay() {
        // Runs on a worker thread: it queries the database, waits 500 ms, then shows the overlay
        // on the UI thread only if local video cards exist. An interrupt skips showing it.
        boolean hasLocalVideo = FileDbManager.getInstance().hasVideoCards();
        try {
            Thread.sleep(500);
            if (hasLocalVideo) {
                runOnUiThread(this::showGuideOverlay);
            }
        } catch (InterruptedException e) {
        }
    }

    private void showGuideOverlay() {
        new HideFilterGuidePopup(this).showAtBottom(getWindow().getDecorView());
        // Stored right away, so the overlay appears at most once.
        AppPreferences.getInstance().setFilterGuideShown(true);
        QosReporter.getInstance().postItemShow(TrackingKeys.PAGE_HOME, "", TrackingKeys.BLOCK_FILTER_GUIDE);
    }

    /**
     * True between onPause and onResume. While it is set, showReceiveBubble shows nothing and
     * pollTuringStatus keeps polling instead of giving up.
     */
    boolean homePaused = false;

    @Override
    protected void onPause() {
        AlogLogger.debug("AMB_APP_HomeActivity", "onPause: start");
        super.onPause();
        homePaused = true;
        AlogLogger.debug("AMB_APP_HomeActivity", "onPause: end");
    }

    @Override
    protected void onStop() {
        AlogLogger.debug("AMB_APP_HomeActivity", "onStop: start");
        // Zeroing the timestamp makes the next initAppSdk treat an INIT status as stale and start
        // again.
        lastInitTime = 0;
        super.onStop();
        AlogLogger.debug("AMB_APP_HomeActivity", "onStop: end");
    }

    @Override
    protected void onDestroy() {
        AlogLogger.debug("AMB_APP_HomeActivity", "onDestroy: start");
        QosReporter.getInstance().postAppExit(TrackingKeys.ACTION_EXIT);
        // Exit tracking and session fields go before the handler, receiver and popup are torn
        // down.
        PrefsHolder.getInstance().clearSessionFields();

        handler.removeCallbacksAndMessages(null);

        // The receiver is set to null after unregistering, so this block runs at most once.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        // Dismissing the popup here stops it from outliving its window.
        dismissReceivePopup();
        super.onDestroy();
        AlogLogger.debug("AMB_APP_HomeActivity", "onDestroy: end");
    }

    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * exits.
     */
    private boolean backPressedOnce = false;

    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        AlogLogger.debug("AMB_APP_HomeActivity", "onBackPressed: start");
        // An open drawer is closed and nothing else happens. The second press within 2 s stops
        // downloads, starts cache clearing, may kill the process if the player's active instance
        // id is 1, resets transfer state to IDLE and INIT, stops the client, removes live cast
        // windows and service, then finishes through super.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            AlogLogger.debug("AMB_APP_HomeActivity", "onBackPressed: end");
            return;
        } else if (backPressedOnce) {
            com.iqiyi.amoeba.download.manager.DownloadManager.getInstance().release();
            new ClearCacheTask(new WeakReference<>(this), false).execute();
            // kill self after close video.
            if (PlayerActivity.activeInstanceId == 1) {
                PlayerActivity.activeInstanceId = 0;
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            TransferState.getInstance().setState(TransferState.TransferStep.IDLE);
            TransferState.getInstance().setStatus(TransferState.InitStatus.INIT);
            AmoebaClient.getInstance().stop(this);

            // Called on the application before the live cast cleanup and before the activity
            // finishes.
            AmoebaApplication.getInstance().enterPipMode();

            if (CastingActivity.mIsDisconnecting) {
                CastingActivity.mIsDisconnecting = false;
                com.iqiyi.amoeba.livecast.floatwindow.FloatWindowManager.getInstance().removeFloatWindow();
            }
            if (LiveCastService.isRunning()) {
                Intent intent = new Intent();
                intent.setClass(ContextHolder.getContext(), LiveCastService.class);
                stopService(intent);
                // stop the service first, then cancel its notification
                long delay = 10L;
                handler.postDelayed(() -> cancelLiveCastNotification(), delay);
            }

            super.onBackPressed();
            AlogLogger.debug("AMB_APP_HomeActivity", "onBackPressed: end");
            return;
        }

        this.backPressedOnce = true;
        Toast.makeText(this, R.string.toast_exit, Toast.LENGTH_SHORT).show();

        // Uses a new Handler rather than the field, so onDestroy's
        // handler.removeCallbacksAndMessages does not cancel this reset.
        new Handler().postDelayed(() -> resetBackPressed(), 2000);
        AlogLogger.debug("AMB_APP_HomeActivity", "onBackPressed: end");
    }

    private void cancelLiveCastNotification() {
        // Cancels the live cast notification id; it runs 10 ms after stopService is called.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(LiveCastService.NOTIFICATION_ID);
    }

    private void resetBackPressed() {
        this.backPressedOnce = false;
    }

    /**
     * check storage permission, show request dialog when permission denied
     */
    private void checkStoragePermission() {
        // Not granted and never asked: shows the permission dialog once, stores that it was asked
        // and stores the time for the 24-hour rule in onStoragePermissionResult. Not granted but
        // asked before: treated as a denial right away. Granted: reported as granted and file
        // loading starts in the background.
        int res = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (res != PackageManager.PERMISSION_GRANTED) {
            if (!AppPreferences.getInstance().isStoragePermissionAsked()) {
                HomeHelper.showStoragePermissionDialog(this);
                AppPreferences.getInstance().markStoragePermissionAsked();
                long currentTime = System.currentTimeMillis();
                AppPreferences.getInstance().setPermissionDeniedTime(currentTime);
            } else
                onStoragePermissionResult(false);
        } else {
            onStoragePermissionResult(true);
            FilesBrowser.getInstance().loadAllAsync(getApplicationContext());
        }
    }

    @Override
    public void updateActionButton() {
        // moreView shows on the play tab when playFabVisible is set, or on the files tab when the
        // files fragment has a selection.
        boolean visible = (playFabVisible && selectedNavId == R.id.navigation_play)
                || (selectedNavId == R.id.navigation_files && scanFragment != null && scanFragment.hasSelection());
        moreView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateDeleteExportButtons() {
        // Delete and export are opposites: export shows, and delete hides, exactly when the files
        // tab's pager is on page 3 with the apps fragment at type 0.
        deleteView.setVisibility((selectedNavId == R.id.navigation_files && scanFragment != null
                && scanFragment.fileSelector != null
                && scanFragment.fileSelector.viewPager != null
                && scanFragment.fileSelector.viewPager.getCurrentItem() == 3
                && scanFragment.fileSelector.appsFragment != null
                && scanFragment.fileSelector.appsFragment.currentType == 0) ? View.GONE
                : View.VISIBLE);

        exportView.setVisibility((selectedNavId == R.id.navigation_files && scanFragment != null
                && scanFragment.fileSelector != null
                && scanFragment.fileSelector.viewPager != null
                && scanFragment.fileSelector.viewPager.getCurrentItem() == 3
                && scanFragment.fileSelector.appsFragment != null
                && scanFragment.fileSelector.appsFragment.currentType == 0) ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Handle navigation menu item selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Tracking sources are set before the privacy check, so they are set even when the item is
        // refused. A refused item returns true without closing the drawer.
        PrefsHolder.getInstance().setS2(TrackingKeys.PAGE_HOME);
        PrefsHolder.getInstance().setS3(TrackingKeys.PAGE_SIDE_MENU);
        if(!AppPreferences.getInstance().isPrivacyAgreed()) {
            ToastUtil.showToast(this, "请进入全部功能模式后再次点击！");
            return true;
        }
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Opening records clears the stored receive dot and the red icon. Request code 120 makes a
        // result of 300 reload both play and file data.
        if (id == R.id.nav_recordshare) {
            if(AppPreferences.getInstance().isShowReceiveRedDot()) {
                AppPreferences.getInstance().setShowReceiveRedDot(false);
                navigationView.getMenu().findItem(R.id.nav_recordshare).setIcon(R.drawable.menu_records);
            }
            startActivityForResult(new Intent(this, ReceiveSendRecordsActivity.class), 120);
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_SIDE_MENU, TrackingKeys.CLICK_MENU_RECORDS);
        } else if (id == R.id.nav_share_zone) {
            // Request code 106 brings the share zone result back to the 330 branch of
            // onActivityResult.
            HomeHelper.openShareZone(this, 106);
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_SIDE_MENU, TrackingKeys.CLICK_MENU_SHARE_ZONE);
        } else if (id == R.id.nav_webshare) {
            // The flag lets updateTransferButton start web share once connected. It is cleared
            // when requestWebShare returns true.
            webShareRequested = true;
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_SIDE_MENU, TrackingKeys.CLICK_MENU_WEB_SHARE);

            if (HomeHelper.requestWebShare(HomeActivity.this)) {
                webShareRequested = false;
            }
        } else if (id == R.id.nav_encryption_list) {
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_SIDE_MENU, TrackingKeys.CLICK_MENU_ENCRYPTION);
            openEncryptionList();
        } else if (id == R.id.nav_play_note) {
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_SIDE_MENU, TrackingKeys.CLICK_MENU_PLAY_NOTE);
            // Level 3 keeps both the note entry and the slide menu free of red dots from now on.
            AppPreferences.getInstance().setMenuGuideLevel(3);
            navigationView.getMenu().findItem(R.id.nav_play_note).setIcon(R.drawable.ic_note_enter);
            openVideoNoteList();
        } else if (id == R.id.nav_scanner) {
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_SIDE_MENU, TrackingKeys.CLICK_MENU_SCANNER);
            checkCameraAndScan();
        }else if (id == R.id.nav_webplay) {
            // Opens the URL play dialog with code 100.
            PlayLauncher.showUrlDialog(this, 100);
        } else if (id == R.id.nav_livecast) {
            launchLiveCast("");
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_SIDE_MENU, TrackingKeys.CLICK_MENU_LIVE_CAST);
        } else if (id == R.id.nav_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_SIDE_MENU, TrackingKeys.CLICK_MENU_HELP);
        } else if (id == R.id.nav_score) {
            RatingDialogFragment.newInstance(GuideType.MENU).show(getSupportFragmentManager(), "RatingDialog");
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_SIDE_MENU, TrackingKeys.CLICK_MENU_SCORE);
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent(this, InfoActivity.class);
            // Passes whether the upgrade badge is shown, so the About page can show the same red
            // dot.
            intent.putExtra("show_red_dot", aboutBadge.isShowBadge());
            startActivity(intent);
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_SIDE_MENU, TrackingKeys.CLICK_MENU_ABOUT);
        } else if (id == R.id.nav_setting) {
            Intent intent = new Intent(this, SettingActivity.class);
            // Settings share request code 107 with the scan filter page.
            startActivityForResult(intent, 107);
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_SIDE_MENU, TrackingKeys.CLICK_MENU_SETTING);
        }

        // Every handled item ends by closing the drawer.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Handles the results of the pages and dialogs started from here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code gets its own branch. After the switch, every result also goes through
        // QR scan parsing unless the result code is 131, and results that are not scans go to
        // super.
        switch (requestCode) {
            case 104:
                // Request 104 comes back from the hotspot settings: web share starts only if the
                // hotspot is ready now, otherwise a toast says transfer is closed.
                if (HomeTransferFragment.isHotspotReady()) {
                    HomeHelper.startWebShare(this);
                } else {
                    ToastUtil.showLongToast(this, getString(R.string.toast_transfer_closed));
                }
                break;
            // Search returns under 105. Results 300 and 321 can ask to reload the file list and
            // play data, and to reset the transfer button to ENABLED.
            case 105:
            case 108:
                if (resultCode == 300
                        || resultCode == 321) {
                    boolean syncFileStatus = data.getBooleanExtra("syn_file_status", false);
                    if (syncFileStatus) {
                        refreshFileList((FileChange) data.getParcelableExtra("sync_file_data"),
                                false);
                        onVisibilityChangedAnimated(true, false);
                    }
                    boolean needReset = data.getBooleanExtra("update_transfer_status", false);
                    if (needReset)
                        updateTransferButton(TransferButtonState.ENABLED);
                }
                break;
            case 107:
                // Result 48 reloads play data; 49 runs the reload path of
                // onVisibilityChangedAnimated.
                if (resultCode == 48 && playFragment != null) {
                    playFragment.loadData(true);
                } else if (resultCode == 49) {
                    onVisibilityChangedAnimated(true, false);
                }
                break;
            case 106:
                // Share zone result 330. A file sync refreshes both file lists and play data;
                // otherwise a recent-video or card show/hide flag reloads only the play data.
                if (resultCode == 330) {
                    // update the downloads file data
                    boolean syncFileStatus = data.getBooleanExtra("syn_file_status", false);
                    if (syncFileStatus) {
                        onVisibilityChangedAnimated(false, false);
                        onVisibilityChangedAnimated(true, false);
                    } else {
                        boolean syncCardData = data.getBooleanExtra("syn_recent_video", false) || data.getBooleanExtra("syn_card_show_hide", false);
                        if (syncCardData) {
                            onVisibilityChangedAnimated(true, false);
                        }
                    }

                    boolean needReset = data.getBooleanExtra("update_transfer_status", false);
                    if (needReset)
                        updateTransferButton(TransferButtonState.ENABLED);
                }
                break;
            case 109:
                // Result 530 with the file sync flag refreshes file and play data.
                if (resultCode == 530 && data.getBooleanExtra("syn_file_status", false)) {
                    onVisibilityChangedAnimated(false, false);
                    onVisibilityChangedAnimated(true, false);
                }
                break;
            case 132:
            case 133:
                // Both default-app codes go to handleDefaultApp, which branches on them again.
                handleDefaultApp(requestCode);
                break;
            case 1:
                refreshProfileViews();
                break;
            case 100:
                // The result carries no permission data, so the storage permission is read again
                // from the system.
                onStoragePermissionResult(ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                break;
            case 102:
                // Location permissions are re-read after returning from a settings screen.
                onCameraPermissionResult(PermissionUtil.hasAllPermissions(this, locationPermissions));
                break;
            case 120:
                if (resultCode == 300) {
                    onVisibilityChangedAnimated(false, false);
                    onVisibilityChangedAnimated(true, false);
                }
                break;
            case 130:
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case 530:
                // Result code 530 refreshes the file browser for two type codes.
                FilesBrowser.getInstance().refreshByType(100);
                FilesBrowser.getInstance().refreshByType(110);
                break;
            case com.iqiyi.amoeba.cast.floatview.FloatWindowManager.REQUEST_OVERLAY_PERMISSION:
                // If overlay permission is still missing, it is requested again through the
                // ROM-specific path of the cast float window manager.
                if (hasOverlayPermission()) {
                    com.iqiyi.amoeba.cast.floatview.FloatWindowManager.getInstance().showFloatView(this);
                } else {
                    com.iqiyi.amoeba.cast.floatview.FloatWindowManager.getInstance().requestPermissionByRom(this, this);
                }
                break;
            case 3001:
                // Same pattern for the live cast float window under code 3001.
                if (hasOverlayPermission()) {
                    com.iqiyi.amoeba.livecast.floatwindow.FloatWindowManager.getInstance().showFloatWindow(this);
                } else {
                    com.iqiyi.amoeba.livecast.floatwindow.FloatWindowManager.getInstance().requestOverlayPermission(this, this);
                }
                break;
            case 8000:
                // Saves the tree URI granted for the external storage path chosen in
                // requestExtSdAccess.
                if (data != null && data.getData() != null) {
                    Uri treeUri = data.getData();
                    DocumentsUtils.saveTreeUri(this, storagePath, treeUri);
                }
                break;
            default:
                break;
        }

        // A result code of 131 skips scan parsing and goes straight to super.
        if (resultCode == 131) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (!handleScanResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleDefaultApp(int requestCode) {
        // Reads the file list kept in DownloadManager's search results; with none, nothing
        // happens. For 133, an open type of 2 shows a centered failure toast. Otherwise the first
        // playable file's MIME type is looked up, and when the open type is 0 and another app is
        // its default, a dialog offers to change it.
        List<DownloadTask> requestedFiles = DownloadManager.getInstance().getSearchResults();
        if (requestedFiles != null && requestedFiles.size() > 0) {
            int fileOpenMask =  FileOpenUtils.getItemOpenType(this, requestedFiles);
            if (requestCode != 132
                    && requestCode != 133) {
                return;
            }

            switch (requestCode) {
                case 132:
                    break;
                case 133:
                    if (fileOpenMask == 2) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                getString(R.string.cancel_default_failed),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        QosReporter.getInstance().postItemShow(TrackingKeys.PAGE_DEFAULT_APP, "", TrackingKeys.BLOCK_CANCEL_DEFAULT_FAILED);
                    } else {
                        if (requestedFiles != null && requestedFiles.size() > 0) {
                            DownloadTask playableTask = FileOpenUtils.pickPlayableItem(requestedFiles);
                            if (playableTask != null) {
                                String mime = FileOpenUtils.getMimeType(playableTask.getPath());
                                String packageNameForThis = getPackageName();
                                String packageName = FileOpenUtils.getDefaultAppPackage(getApplicationContext(),
                                        mime, playableTask.getPath());

                                // The dialog appears only when the default handler is some other
                                // package, never this app.
                                if (fileOpenMask == 0
                                        && packageName != null && !packageName.equalsIgnoreCase(packageNameForThis)) {
                                    AmobaDialog dialog = new AmobaDialog()
                                            .setPositiveButton(getString(R.string.perm_dialog_set), () -> onDefaultAppSet(packageName, playableTask))
                                            .setNegativeButton(getString(R.string.cancel), () -> onDefaultAppCancel())
                                            .setIcon(PlayerUtils.isChinese() ? R.drawable.set_default_cn
                                                    : R.drawable.set_default_en);
                                    QosReporter.getInstance().postItemShow(TrackingKeys.PAGE_HOME, "", TrackingKeys.BLOCK_SET_DEFAULT_DIALOG);
                                    dialog.show(getSupportFragmentManager(), "ClearHttpHistoryDialog");
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * App settings open only when the resolved package is one of the two names listed; the click
     * is tracked either way.
     */
    private void onDefaultAppSet(String packageName, DownloadTask playableTask) {
        if (!TextUtils.isEmpty(packageName)
                && ("android".equals(packageName)
                ||
                "com.huawei.android.internal.app".equals(packageName)))
            FileOpenUtils.openAppSettings(this, playableTask.getPath());
        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_DEFAULT_APP, "", TrackingKeys.PAGE_DEFAULT_APP, TrackingKeys.CLICK_SET_DEFAULT_APP);
    }

    private static void onDefaultAppCancel() {
        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_DEFAULT_APP, "", TrackingKeys.PAGE_DEFAULT_APP, TrackingKeys.CLICK_CANCEL_DEFAULT_APP);
    }

    private boolean handleScanResult(int requestCode, int resultCode, Intent data) {
        // IntentIntegrator returns null for request codes it doesn't own. A result with content is
        // handled here and returns true, even if the content is invalid; without content the
        // caller passes the result to super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (scanResult != null && scanResult.getContents() != null) {
            String scannerContent = scanResult.getContents();
            QrCode qrCode = QrCodeUtils.parseQrCode(scannerContent);
            if (qrCode.getSvc() == null) {
                String webUrl = scannerContent;
                if (scannerContent.contains("?")) {
                    webUrl = scannerContent.substring(0, scannerContent.indexOf("?"));
                }

                String protocol = "http";
                if (scannerContent.contains("://")) {
                    protocol = scannerContent.substring(0, scannerContent.indexOf("://"));
                }

                // File-type codes 4 or 3 from MediaFileUtils, or an rtsp or rtp scheme, go to the
                // player. Any other URL opens in the download tab, and other text is only reported
                // as invalid.
                if (MediaFileUtils.getFileType(webUrl.toLowerCase()) == 4 ||
                        MediaFileUtils.getFileType(webUrl.toLowerCase()) == 3 ||
                        protocol.toLowerCase().equals("rtsp") || protocol.toLowerCase().equals("rtp")) {
                    playUrl(scannerContent);
                    String urlSuffix = webUrl.lastIndexOf(".") >= 0 ? webUrl.substring(webUrl.lastIndexOf(".")) : "";
                    QosReporter.getInstance().postScanStat("media_url", urlSuffix.toLowerCase(), protocol, scannerContent);
                } else if (StringUtil.isUrl(scannerContent)) {
                    switchPage(R.id.navigation_download, scannerContent);
                    bottomNavigation.setSelectedItemId(R.id.navigation_download);
                    QosReporter.getInstance().postScanStat("web_url", "", "", scannerContent);
                } else {
                    QosReporter.getInstance().postScanStat("invalid_url", "", "", scannerContent);
                }

            } else if (qrCode.getSvc().equals("lc")) {
                launchLiveCast(qrCode.getCastid());
                QosReporter.getInstance().postScanStat("live_cast", "", "", scannerContent);
            } else if (qrCode.getVersion() != null && QrCodeUtils.isSupportedVersion(qrCode.getVersion())) {
                // A version-supported code with a file code and a file name plays that one shared
                // file; otherwise it opens the sharing device's file list after receiving starts.
                if (qrCode.getVcode() != null && qrCode.getFilename() != null) {
                    openPlayerForQr(qrCode);
                    String urlSuffix = qrCode.getFilename().substring(qrCode.getFilename().lastIndexOf("."));
                    QosReporter.getInstance().postScanStat("sharezone_file", urlSuffix.toLowerCase(), "", scannerContent);
                } else {
                    AmoebaApplication.getInstance().startReceiving(this);
                    Intent intent = new Intent(this, DeviceShareListActivity.class);
                    String localIp = QrCodeUtils.getLocalIp(getApplicationContext());
                    // matchIp chooses one of the code's addresses using this device's local IP.
                    intent.putExtra("ip", QrCodeUtils.matchIp(qrCode.getIps(), localIp));
                    intent.putExtra("name", qrCode.getDeviceName());
                    intent.putExtra("isScanner", true);
                    startActivity(intent);
                    QosReporter.getInstance().postScanStat("sharezone_list", "", "", scannerContent);
                }
            } else {
                // Codes with an unsupported or missing version only show a version tip.
                TipDialogFragment.newInstance(getString(R.string.camera_version_tips)).show(getSupportFragmentManager(), "version");
            }

            return true;
        }
        return false;
    }

    public void openPlayerForQr(QrCode qrCode) {
        Intent intent = new Intent(this, PlayerActivity.class);
        // The HTTP path is built from the QR fields and this device's context; "from" 105 is the
        // same code openPlayerForUrl uses for its first mode.
        String videoPath = QrCodeUtils.buildShareUrl(getApplicationContext(), qrCode);
        intent.putExtra("http_path", videoPath);
        intent.putExtra("from", 105);
        intent.putExtra("file_protocol", "HTTP");
        intent.putExtra("file_name", qrCode.getFilename());
        intent.putExtra("is_video",  MediaFileUtils.getFileType(qrCode.getFilename().toLowerCase()) == 4);
        intent.putExtra("intentFromNotice", false);
        // The start position is the text before the first "-", or the whole pos when it has none,
        // with "000" appended. For example "42-100" and "42" give "42000".
        int dash = qrCode.getPos().indexOf("-");
        intent.putExtra("pos", (dash < 0 ? qrCode.getPos() : qrCode.getPos().substring(0, dash)) + "000");
        intent.putExtra("isScanner", true);
        startActivity(intent);
    }

    public void playUrl(final String scannerContent) {
        // Runs on a worker thread because openPlayerForUrl may make an HTTP request for the file
        // size.
        TaskExecutor.execute(() -> openPlayerForUrl(scannerContent));
    }

    private void openPlayerForUrl(String scannerContent) {
        if (TextUtils.isEmpty(scannerContent))
            return;

        String content = scannerContent.toLowerCase();
        int playFlag = 0;
        long fileSize = -1;
        // Only http(s) URLs that don't end in m3u8 get a size lookup. Mode 1 needs a known size no
        // larger than 80% of free external storage. For example, with 10 GB free a 7 GB file gives
        // 105, while a 9 GB file or an unknown size of -1 gives 104.
        if (content.startsWith("http") && !content.endsWith("m3u8")) {
            fileSize = PlayerUtils.getHttpFileSize(scannerContent);
            long usableSize = MemoryUtils.getAvailableExternalMemorySize(this);
            if (fileSize >= 0 && fileSize <= usableSize * 0.8) {
                playFlag = 1;
            } else {
                playFlag = 0;
            }
        } else {
            playFlag = 0;
        }
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("http_path", scannerContent);
        intent.putExtra("from", playFlag == 1 ? 105 : 104);
        intent.putExtra("file_protocol", "HTTP");
        // The file name is the text after the last "/", or the whole string if there is none.
        intent.putExtra("file_name", scannerContent.substring(scannerContent.lastIndexOf("/") + 1));
        intent.putExtra("is_video", MediaFileUtils.getFileType(scannerContent.toLowerCase()) == 4);
        intent.putExtra("intentFromNotice", false);
        intent.putExtra("file_size", fileSize);
        intent.putExtra("pos", "0");
        intent.putExtra("isScanner", true);
        startActivity(intent);
    }

    private boolean hasOverlayPermission() {
        // Overlay permission is checked only from API level M; older versions count as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(ContextHolder.getContext());
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 100 and 102 go to the storage and camera handlers. 104 starts web share if the
        // hotspot is already ready, else goes to the camera handler. 111 is the scanner's camera
        // request and opens the scanner or a tip dialog.
        boolean granted = allGranted(grantResults);

        switch (requestCode) {
            case 100:
                onStoragePermissionResult(granted);
                break;
            case 102:
                onCameraPermissionResult(granted);
                break;
            case 104:
                if (HomeTransferFragment.isHotspotReady())
                    HomeHelper.startWebShare(this);
                else onCameraPermissionResult(granted);
                break;
            case 111:
                if (granted) {
                    openScanner();
                } else {
                    TipDialogFragment.newInstance(getString(R.string.camera_permission_tips)).show(getSupportFragmentManager(), "camera");
                }
                break;
        }

    }

    private void onStoragePermissionResult(boolean granted) {
        // Stores the result and updates the transfer panel. When granted but WelcomeActivity has
        // not finished initialization, it relaunches WelcomeActivity as a launcher start and
        // finishes this one, so nothing below runs.
        AlogLogger.debug("AMB_APP_HomeActivity", "updateStoragePermissionByResult: granted: " + granted + ", smIsInitialized: " + WelcomeActivity.isInitialized);
        storagePermitted = granted;
        if (transferFragment != null)
            transferFragment.setPanelState(granted ?
                TransferButtonState.ENABLED : TransferButtonState.PERMISSION_DENIED);
        if (granted) {
            if (!WelcomeActivity.isInitialized) {
                AlogLogger.debug("AMB_APP_HomeActivity", "updateStoragePermissionByResult: restart WelcomeActivity");
                Intent intent = new Intent(this, WelcomeActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(intent);
                finish();
            } else {
                // On the first granted result only, this activity becomes the global upgrade
                // listener and a silent upgrade check starts.
                if (infoDialogPending) {
                    UpgradeFragment.setGlobalListener(this);
                    UpgradeFragment.checkUpgradeSilently(this);
                    infoDialogPending = false;
                }
                // The first granted result loads data once. If files were scanned before or the
                // browser has started, fragments reload from existing data; otherwise the file
                // picker starts, play shows a loading state and the scanned flag is stored.
                if (firstLoad) {
                    if(AppPreferences.getInstance().isFilesScanned() || FilesBrowser.getInstance().started) {
                        if (null != playFragment) {
                            playFragment.loadData(false);
                        }
                        if (scanFragment != null) {
                            scanFragment.refreshContent();
                        }
                    } else {
                        initFilePicker();
                        if(playFragment != null && !playFragment.isFileLoaded()) {
                            playFragment.showLoading();
                        }
                        if (scanFragment != null) {
                            scanFragment.refreshContent();

                        }
                        AppPreferences.getInstance().setFilesScanned();
                    }
                    firstLoad = false;
                }
                // Same gate as initAppSdk, apart from the status checks: config ready, not
                // started, and location granted above API level P.
                if (ConfigUtil.isConfigReady &&
                        !sdkInitialized  && (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P ||
                        PermissionUtil.hasAllPermissions(this, locationPermissions))) {
                    AmoebaApplication.getInstance().startReceiving(this);
                    AmoebaApplication.getInstance().createNetworkApSilently();
                    lastInitTime = System.currentTimeMillis();
                    sdkInitialized = true;
                }
            }

        } else {
            long deniedTime = AppPreferences.getInstance().getPermissionDeniedTime();
            long now = System.currentTimeMillis();
            // A denial brings back the access dialog only when more than 24 hours (86400000 ms)
            // have passed since the stored denial time, or when privacy is agreed. The first ask
            // in checkStoragePermission stores that time, so a denial an hour later shows nothing
            // unless privacy is agreed.
            if (now - deniedTime > 86400000 || AppPreferences.getInstance().isPrivacyAgreed()) {
                AppPreferences.getInstance().setPermissionDeniedTime(now);
                HomeHelper.showAccessDialog(this, true);
            }
        }
    }

    private void onCameraPermissionResult(boolean granted) {
        // When granted and the location service is on, it resumes the action that asked for
        // permission, picked by HomeHelper.permissionRequestCode: 105 and 106 open share zone, 102
        // starts send, 108 starts receive, 101 creates a group and 104 moves on to the storage
        // dialog.
        cameraPermitted = granted;
        if (transferFragment != null)
            transferFragment.setPanelState(granted ?
                    TransferButtonState.ENABLED : TransferButtonState.PERMISSION_DENIED);
        if (granted) {
            if (PermissionUtil.checkLocationService(this)) {
                switch (HomeHelper.permissionRequestCode) {
                    case 105:
                    case 106:
                        HomeHelper.openShareZone(this, HomeHelper.permissionRequestCode);
                        break;
                    case 102:
                        if (transferFragment != null)
                            transferFragment.startSend();
                        break;
                    case 108:
                        if (transferFragment != null)
                            transferFragment.startReceive();
                        break;
                    case 101:
                        if (playFragment != null)
                            playFragment.onCreateGroupClick();
                        break;
                    case 104:
                        HomeHelper.showStoragePermissionDialog(HomeActivity.this);
                        break;
                }
            }
        } else {
            // A denial also clears any pending web share request, since granted is false here.
            webShareRequested = granted;
            HomeHelper.showAccessDialog(this, false);
        }
    }

    private boolean allGranted(int[] grantResults) {
        // An empty result array counts as denied, as does any single denied entry.
        if (grantResults.length == 0)
            return false;
        for (int result : grantResults)
            if (result == PackageManager.PERMISSION_DENIED)
                return false;
        return true;
    }

    public boolean isPermissionsGranted() {
        return storagePermitted && cameraPermitted;
    }

    /**
     * Turns the transfer service on and polls its state.
     */
    @Override
    public void turnOnTransfer() {
        // Sets status TURING_ON and asks for the access point, before and after configuring the
        // client. The first poll runs after 10 seconds. updateTransferButton also starts a pending
        // web share or share zone right away if already connected.
        AmoebaApplication.getInstance().createNetworkAp();
        TransferState.getInstance().setStatus(TransferState.InitStatus.TURING_ON);

        updateTransferButton(TransferButtonState.ENABLED);
        AmoebaClient.getInstance().configure(true, true);
        new Handler().postDelayed(this::pollTuringStatus, 10 * 1000);

        AmoebaApplication.getInstance().createNetworkAp();

    }

    private void pollTuringStatus() {
        // While turning on, each poll either gives up or re-posts itself 1 s later. It gives up
        // only when the activity isn't paused and Wi-Fi mode is OFF: status becomes OFF and the
        // pending URL is dropped. SUCCESS with Wi-Fi on sends the pending URL if the image pager
        // is on top, otherwise drops it. Any other status ends polling.
        TransferState.InitStatus status = TransferState.getInstance().getStatus();

        if (status == TransferState.InitStatus.TURING_ON) {
            SystemListener.WifiState connectionMode = TransferState.getInstance().getConnectionMode();

            if (!homePaused && connectionMode == SystemListener.WifiState.OFF) {
                TransferState.getInstance().setStatus(TransferState.InitStatus.OFF);
                updateTransferButton(TransferButtonState.ENABLED);
                pendingUrl = null;
            } else {
                new Handler().postDelayed(() -> pollTuringStatus(), 1000);
            }
        } else if(status == TransferState.InitStatus.SUCCESS && TransferState.getInstance().getConnectionMode() == SystemListener.WifiState.ON){
            if(pendingUrl != null) {
                if(ActivityHolder.getInstance().getActivity() instanceof ImagePagerActivity){
                    String url = pendingUrl;
                    pendingUrl = null;
                    openSharedItem(this, ImagePagerActivity.getInstance(), url, pendingSource);
                } else pendingUrl = null;
            }
        }
    }

    /**
     * initialize file picker
     */
    private void initFilePicker() {
        // Starts the file browser without its boolean option, then loads every list in the
        // background.
        FilesBrowser.getInstance().start(false);
        FilesBrowser.getInstance().loadAllAsync(getApplicationContext());
    }

    /**
     * Set when web share is chosen before transfer is connected. updateTransferButton starts the
     * share if connected and clears the flag either way, so a request survives only until the next
     * button update.
     */
    private boolean webShareRequested = false;

    /**
     * Can be called from any thread: view changes go through runOnUiThread. It only turns dots on;
     * openReceive and the records entry turn them off.
     */
    public void refreshTransferStatus() {
        if (receiveRedDot != null) {
            runOnUiThread(this::showReceiveDot);
        }
        if (transferFragment != null) {
            transferFragment.refreshReceivesDot();
        }
        if(navigationView != null) {
            runOnUiThread(this::setReceiveRecordsIcon);
        }
    }

    private void showReceiveDot() {
        receiveRedDot.setVisibility(View.VISIBLE);
    }

    private void setReceiveRecordsIcon() {
        navigationView.getMenu().findItem(R.id.nav_recordshare).setIcon(R.drawable.menu_records_red);
    }

    public void setReceiveReady(boolean receiveReady, boolean clearDot) {
        // With clearDot true only the icons change, so onResume can show the live connection
        // without overwriting receiveReady. With clearDot false on the transfer page, earlier
        // checks are removed and a new one runs 500 ms later, so repeated changes lead to a single
        // bubble check.
        if (!clearDot)
            this.receiveReady = receiveReady;
        runOnUiThread(() -> setTransferIconVisible(receiveReady));

        if (!clearDot && StringUtil.isEqual(currentPage, TrackingKeys.PAGE_TRANSFER)) {
            if (handler.hasMessages(0)) {
                handler.removeMessages(0);
            }
            handler.postDelayed(receiveCheckTask, 500);
        }
    }

    private void setTransferIconVisible(boolean visible) {
        // INVISIBLE keeps the space, so the toolbar and drawer layouts don't shift as the icon
        // toggles.
        transferStatusView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        navTransferStatusView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private Runnable receiveCheckTask = () -> checkReceivePopup();

    public void showReceiveBubble() {
        // The bubble needs the activity resumed, receiving ready and no bubble showing. It appears
        // below the transfer status icon, shifted left by the bubble's triangle margin, and the
        // timer dismisses it after 5 seconds.
        if (!homePaused && !receivePopupShown && receiveReady && !receivePopup.isShowing()) {
            int xOffResource = getResources().getDimensionPixelOffset(R.dimen.receive_bubble_triangle_margin);
            receivePopup.showAsDropDown(transferStatusView, -xOffResource, 0);
            popupTimer.start();
        }
    }

    public void updateTransferButton(TransferButtonState buttonState) {
        // Updates the transfer panel. A pending web share starts only if connected, and a pending
        // share zone request (105 or 106) opens ShareZoneActivity when connected and is then reset
        // to -1.
        if (transferFragment != null)
            transferFragment.setPanelState(buttonState);
        if (webShareRequested && HomeHelper.isConnected())
            HomeHelper.startWebShare(this);
        webShareRequested = false;
        if(HomeHelper.pendingRequestCode != -1 && HomeHelper.isConnected() && (HomeHelper.pendingRequestCode == 106
            || HomeHelper.pendingRequestCode == 105)) {
            startActivity(new Intent(this, ShareZoneActivity.class));
            HomeHelper.pendingRequestCode = -1;
        }
    }

    private void openReceive() {
        // Entering the received list clears both the stored flag and the red dot.
        AppPreferences.getInstance().setShowReceiveRedDot(false);
        receiveRedDot.setVisibility(View.GONE);
        startActivity(new Intent(this, ReceiveActivity.class));
    }

    @Override
    public void onUpgradeFound() {
        setBadgeVisible(true);
    }

    @Override
    public void onUpgradeNotFound() {
        setBadgeVisible(false);
    }

    @Override
    public String getPageName() {
        return currentPage;
    }

    @Override
    public String getPageTitle() {
        return currentPage;
    }

    /**
     * DownloadManager's task list holds the current selection; an empty one shows the
     * nothing-selected toast.
     */
    private void shareSelectedFiles() {
        if (DownloadManager.getInstance()
            .getAllTasks().isEmpty()) {
            ToastUtil.showLongToast(this, getString(R.string.ensure_multi_delete_noting));
            return;
        }
        FileActions.shareFiles(this, DownloadManager.getInstance().getAllTasks());
    }

    private void exportSelectedApps() {
        if (DownloadManager.getInstance()
            .getAllTasks().isEmpty()) {
            ToastUtil.showLongToast(this, getString(R.string.ensure_multi_delete_noting));
            return;
        }

        // The apps fragment shows a loading state while APK export runs in the background. On
        // success a toast names the export folder, the root dir plus "app", and select mode ends;
        // on failure the edit bar stays.
        new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected void onPreExecute() {
                scanFragment.fileSelector.appsFragment.showLoading();
            }

            @Override
            protected Boolean doInBackground(Object... objects) {
                return FileActions
                    .exportApkFiles(HomeActivity.this, DownloadManager.getInstance().getAllTasks());
            }

            @Override
            protected void onPostExecute(Boolean success) {
                scanFragment.fileSelector.appsFragment.hideLoading();
                if (success) {
                    ToastUtil.showShortToast(HomeActivity.this,
                        getString(R.string.export_apk_success, StoragePaths.getRootDir() + "app"));
                    onSelectModeChanged(false); // dismiss file edit view
                } else {
                    ToastUtil.showShortToast(HomeActivity.this,
                        getString(R.string.export_apk_failed));
                }
            }
        }.execute();
    }

    @Override
    public void onSelectModeChanged(boolean visible) {
        // Leaving select mode resets the selection title first. The other controls change only if
        // the files fragment exists; moreView shows only after leaving select mode with a
        // selection left.
        if (!visible) {
            applyStatusBarColor(0);
        }
        if (scanFragment != null) {
            scanFragment.setSelectMode(visible);
            receivedFilesButton.setVisibility(visible ? View.GONE : View.VISIBLE);
            fileEditView.setVisibility(visible ? View.VISIBLE : View.GONE);
            encryptEnterView.setVisibility(visible ? View.GONE : View.VISIBLE);
            searchView.setVisibility(visible ? View.GONE : View.VISIBLE);
            moreView.setVisibility(visible || !scanFragment.hasSelection() ? View.GONE : View.VISIBLE);
        }
    }

    private void deleteSelectedFiles() {
        // The confirm dialog's callback starts the delete. The selection is read again from
        // DownloadManager later, not from the dialog's list.
        FileActions.confirmDeleteFiles(this, DownloadManager.getInstance().getAllTasks(),
                (selected) -> onDeleteConfirmed(selected));
    }

    private void onDeleteConfirmed(List selected) {
        loadFilesForDelete();
    }

    private void openSearch(int tabId) {
        // The current tab id goes to search as search_type, and request code 105 brings sync
        // results back.
        PrefsHolder.getInstance().setS2(TrackingKeys.PAGE_HOME);
        Intent searchIntent = new Intent(this, SearchActivity.class);
        searchIntent.putExtra("search_type", tabId);
        startActivityForResult(searchIntent, 105);
        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_HOME, TrackingKeys.CLICK_SEARCH);
    }

    private void loadFilesForDelete() {
        // The per-type change summary is built on the calling thread, before the worker takes the
        // tasks.
        final FileChange fileChange = DownloadManager.getInstance().countByType();
        TaskExecutor.execute(() -> filterDeletableFiles(fileChange));
    }

    private void filterDeletableFiles(final FileChange fileChange) {
        // Tasks of type 1 are kept out of database removal but still count in the selection. For
        // example, 5 selected with one of type 1 sends 4 to removal, and with no failures the
        // toast reports 5.
        List<DownloadTask> selected = DownloadManager.getInstance().takeAllTasks();
        List<DownloadTask> selectedFiles = new ArrayList<>();
        for (DownloadTask task : selected) {
            if (task.getType() != 1) {
                selectedFiles.add(task);
            }
        }
        // Database removal runs on the worker; UI updates go back to the main thread.
        final List<DownloadTask> failed = FileActions.removeFilesFromDb(this, selectedFiles);

        runOnUiThread(() -> finishDelete(selected, failed, fileChange));
    }

    private void finishDelete(List<DownloadTask> selected, List<DownloadTask> failed, final FileChange fileChange) {
        // If every selected file failed, the errors are shown and select mode ends with no list
        // refresh. A partial failure shows errors and no success toast, then still refreshes; for
        // example 4 selected with 1 failure adds 3 to deletedCount. An empty selection shows a
        // success toast with 0.
        if (selected.size() == failed.size() && selected.size() > 0) {
            showDeleteErrors(failed);
            onSelectModeChanged(false);
            return;
        }
        if (failed.size() > 0) {
            showDeleteErrors(failed);
        }
        if (failed.isEmpty()) {
            ToastUtil.showShortToast(this, getString(R.string.file_delete_with_number, selected.size() - failed.size()));
        }

        if (scanFragment != null) {
            applyStatusBarColor(0);
            scanFragment.updateTabs(fileChange, false);
            // Play data reloads only when the change touched videos.
            if (fileChange.videoChange && null != playFragment) {
                playFragment.loadData(false);
            }
            onSelectModeChanged(false);
            deletedCount += selected.size() - failed.size();
        }
    }

    private void showDeleteErrors(List<DownloadTask> failed) {
        boolean showSdCardError = false;
        int count = 0;
        String allFailedFiles = "";

        // Failures outside external storage get one SD card toast. The generic toast lists every
        // failed path, each followed by ";", and shows only if at least one failure is inside
        // external storage. For example, 3 failures with 1 outside show both toasts, and the list
        // holds all 3 paths.
        for (DownloadTask taskItem : failed) {
            if (FileActions.isOutsideExternalStorage(this, taskItem.getPath())) {
                count++;
                showSdCardError = true;
            }
            allFailedFiles += taskItem.getPath() + ";";
        }
        if (showSdCardError) {
            ToastUtil.showShortToast(this, getString(R.string.not_support_sd));
        }
        if (count != failed.size()) {
            ToastUtil.showShortToast(this, getString(R.string.files_delete_fail, allFailedFiles));
        }
    }

    @Override
    public void onVisibilityChangedAnimated(boolean visible, boolean showCardsAnimated) {
        // True reloads play data; false refreshes the file tabs with a video change. Result
        // handlers call false and then true to refresh both.
        if (visible) {
            if (playFragment != null) {
                playFragment.loadData(false);
            }
        } else {
            FileChange fileChange = new FileChange();
            fileChange.videoChange = true;
            refreshFileList(fileChange, showCardsAnimated);
        }
    }

    /**
     * Updates the selection title and its style for the given selection count.
     *
     * @param selectionSize
     */
    public void applyStatusBarColor(int selectionSize) {
        // A count of zero brings back the select-files prompt and plain style. A positive count
        // shows the styled count and, while the edit bar is visible and the guide hasn't been
        // seen, the selection guide popup.
        if (selectionSize > 0) {
            selectedText.setText(StringUtil.toStyledText(getString(R.string.selected_file, selectionSize)));
            if (!AppPreferences.getInstance().isSelectedEditGuide() && fileEditView.getVisibility() == View.VISIBLE)
                new SelectedGuidePopup(this, false).show();
        } else
            selectedText.setText(R.string.select_file);
        setSelectedStyle(selectionSize > 0);
    }

    private void setSelectedStyle(boolean isSelected) {
        selectedText
                .setBackgroundResource(isSelected ? R.drawable.shape_selected_blue_border : R.color.white);
        selectedText.setTextColor(getResources().
                getColor(isSelected ? R.color.blue : R.color.color_text));

    }

    public void refreshFileList(FileChange fileChange, boolean refresh) {
        // A null change is ignored, so callers can pass an intent extra that may be missing.
        if (null == fileChange) {
            return;
        }

        if (scanFragment != null) {
            scanFragment.updateTabs(fileChange, refresh);
        }
    }

    private BottomSheetDialog sortSheet;

    private void showSortSheet() {
        // The sheet and its views are built once and reused. The duration entries hide while
        // isFilesScanTab is true and are re-checked on every show, because the tab page may have
        // changed. The highlighted entry comes from the last stored sort option.
        if (sortSheet == null) {

            sortSheet = new BottomSheetDialog(this);
            View dialogView = View.inflate(this, R.layout.layout_home_sort, null);

            durationText = (TextView) dialogView.findViewById(R.id.duration);
            timeText = (TextView) dialogView.findViewById(R.id.time);
            nameText = (TextView) dialogView.findViewById(R.id.name);
            durationAscText = (TextView) dialogView.findViewById(R.id.duration_asc);
            timeAscText = (TextView) dialogView.findViewById(R.id.time_asc);
            nameAscText = (TextView) dialogView.findViewById(R.id.name_asc);
            sizeText = (TextView) dialogView.findViewById(R.id.size);
            sizeAscText = (TextView) dialogView.findViewById(R.id.size_asc);

            durationText.setOnClickListener((View v) -> {
                onSortDurationClick(dialogView, v);
            });
            durationText.setVisibility(isFilesScanTab() ? View.GONE : View.VISIBLE);
            durationAscText.setOnClickListener((View v) -> {
                onSortDurationAscClick(dialogView, v);
            });
            durationAscText.setVisibility(isFilesScanTab() ? View.GONE : View.VISIBLE);
            timeText.setOnClickListener((View v) -> {
                onSortTimeClick(dialogView, v);
            });
            nameText.setOnClickListener((View v) -> {
                onSortNameClick(dialogView, v);
            });
            timeAscText.setOnClickListener((View v) -> {
                onSortTimeAscClick(dialogView, v);
            });
            nameAscText.setOnClickListener((View v) -> {
                onSortNameAscClick(dialogView, v);
            });
            sizeText.setOnClickListener((View v) -> {
                onSortSizeClick(dialogView, v);
            });
            sizeAscText.setOnClickListener((View v) -> {
                onSortSizeAscClick(dialogView, v);
            });
            sortSheet.setContentView(dialogView);
        }

        updateSortColors(AppPreferences.getInstance().getOrderLastType());

        durationText.setVisibility(isFilesScanTab() ? View.GONE : View.VISIBLE);
        durationAscText.setVisibility(isFilesScanTab() ? View.GONE : View.VISIBLE);

        sortSheet.show();
        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_HOME, "", TrackingKeys.PAGE_HOME, TrackingKeys.CLICK_SORT);
        QosReporter.getInstance().postItemShow(TrackingKeys.PAGE_HOME, "", TrackingKeys.BLOCK_SORT_SHEET);
    }

    private void onSortDurationClick(View dialogView, View v) {
        // Each sort entry passes a fixed option code that updateSortColors and setSortMode read:
        // duration 12 and 17, time 11 and 16, name 10 and 15, size 13 and 14, each pair being the
        // entry and its asc twin.
        applySortOption(12, dialogView, v);
    }

    private void onSortDurationAscClick(View dialogView, View v) {
        applySortOption(17, dialogView, v);
    }

    private void onSortTimeClick(View dialogView, View v) {
        applySortOption(11, dialogView, v);
    }

    private void onSortNameClick(View dialogView, View v) {
        applySortOption(10, dialogView, v);
    }

    private void onSortTimeAscClick(View dialogView, View v) {
        applySortOption(16, dialogView, v);
    }

    private void onSortNameAscClick(View dialogView, View v) {
        applySortOption(15, dialogView, v);
    }

    private void onSortSizeClick(View dialogView, View v) {
        applySortOption(13, dialogView, v);
    }

    private void onSortSizeAscClick(View dialogView, View v) {
        applySortOption(14, dialogView, v);
    }

    /**
     * Assigned when showSortSheet first builds the sheet; updateSortColors needs them, so it can
     * run only after that.
     */
    TextView durationAscText;
    TextView timeAscText;
    TextView nameAscText;
    TextView durationText;
    TextView timeText;
    TextView nameText;
    TextView sizeText;
    TextView sizeAscText;

    private void applySortOption(int sortOption, View view, View v) {
        // Highlights and stores the choice before the files fragment re-sorts, so reopening the
        // sheet shows it; the sheet then closes.
        updateSortColors(sortOption);
        AppPreferences.getInstance().setOrderLastType(sortOption);
        if (scanFragment != null) {
            scanFragment.setSortMode(sortOption);

        }
        if (sortSheet != null)
            sortSheet.dismiss();
    }

    private void updateSortColors(int sortOption) {
        // Exactly one entry turns blue when the code is one of the eight used; any other code
        // leaves all of them grey.
        durationText.setTextColor(getResources().getColor(sortOption == 12 ? R.color.color_blue : R.color.text_color_dark_grey));
        timeText.setTextColor(getResources().getColor(sortOption == 11 ? R.color.color_blue : R.color.text_color_dark_grey));
        nameText.setTextColor(getResources().getColor(sortOption == 10 ? R.color.color_blue : R.color.text_color_dark_grey));
        durationAscText.setTextColor(getResources().getColor(sortOption == 17 ? R.color.color_blue : R.color.text_color_dark_grey));
        timeAscText.setTextColor(getResources().getColor(sortOption == 16 ? R.color.color_blue : R.color.text_color_dark_grey));
        nameAscText.setTextColor(getResources().getColor(sortOption == 15 ? R.color.color_blue : R.color.text_color_dark_grey));
        sizeText.setTextColor(getResources().getColor(sortOption == 13 ? R.color.color_blue : R.color.text_color_dark_grey));
        sizeAscText.setTextColor(getResources().getColor(sortOption == 14 ? R.color.color_blue : R.color.text_color_dark_grey));
    }

    public DownloadTabFragment getDownloadFragment() {
        return downloadFragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and goes to handleBackKey, so tab-level back handling
        // comes before the drawer and exit logic of onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackKey();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void handleBackKey() {
        // On the files tab, back first leaves select mode, then steps a grid view mode of 2 back
        // to 1 on the video (page 1) or music (page 2) pages. If the file browser is not at its
        // root, back is consumed without exiting. Only when none of these apply does it reach
        // onBackPressed.
        if (selectedNavId == R.id.navigation_files
                && scanFragment != null && scanFragment.fileSelector != null
                && scanFragment.fileSelector.viewPager != null) {
            if (fileEditView.getVisibility() == View.VISIBLE) {
                onSelectModeChanged(false);
                return;
            }

            if (scanFragment.fileSelector.viewPager.getCurrentItem() == 4
                    && scanFragment.fileSelector.fileBrowserFragment != null
                    && !scanFragment.fileSelector.fileBrowserFragment.isAtRoot()) {
                return;
            }
            if (scanFragment.fileSelector.viewPager.getCurrentItem() == 1 &&
                    scanFragment.fileSelector.videoFragment != null
                    && scanFragment.fileSelector.videoFragment.viewMode == 2) {
                scanFragment.fileSelector.videoFragment.setViewMode(1);
                return;
            }

            if (scanFragment.fileSelector.viewPager.getCurrentItem() == 2 &&
                    scanFragment.fileSelector.musicFragment != null
                    && scanFragment.fileSelector.musicFragment.viewMode == 2) {
                scanFragment.fileSelector.musicFragment.setViewMode(1);
                return;
            }

            if (scanFragment.fileSelector.fileBrowserFragment != null
                    && !scanFragment.fileSelector.fileBrowserFragment.isAtRoot()) {
                return;
            }
        } else if (selectedNavId == R.id.navigation_download
            && downloadFragment != null
            &&  downloadFragment.handleBackPressed()) {
            if (downloadFragment.webViewFragment != null && downloadFragment.webViewFragment.webView.canGoBack() || !downloadFragment.webTabShown) {
                downloadFragment.webViewFragment.goBackOrHome();
            } else {
                downloadFragment.webTabFragment.dismissPopup();
            }
            return;
        }
        onBackPressed();
    }

    public boolean isFilesScanTab() {
        // True only on the files tab with the pager on page 2; the sort sheet hides duration
        // options then.
        return selectedNavId == R.id.navigation_files
                && scanFragment != null && scanFragment.fileSelector != null
                && scanFragment.fileSelector.viewPager != null
                && scanFragment.fileSelector.viewPager.getCurrentItem() == 2;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch-down first dismisses the cast float window tip if it is showing, then dispatch
        // goes to the window and falls back to onTouchEvent.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if(com.iqiyi.amoeba.cast.floatview.FloatWindowManager.getInstance().isTipShowing()){
                com.iqiyi.amoeba.cast.floatview.FloatWindowManager.getInstance().dismissTip();
            }
        }

        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void toggleShareZoneItem(DownloadTask data) {
        // Ensure server running when start file
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P && !AmoebaService.isRunning()) {

            AmoebaClient.getInstance().start(this, false);
        }
        DownloadSelector.toggleTask(data);
    }

    public static void openSharedItem(HomeActivity homeActivity,
                                      Activity activity, String path, int requestCode) {
        if (activity == null)
            return;
        TransferState.InitStatus state = TransferState.getInstance().getStatus();
        if (state == TransferState.InitStatus.INIT) {
            AmoebaApplication.getInstance().startReceiving(activity);
            if (homeActivity != null) {
                homeActivity.pendingUrl = path;
                homeActivity.pendingSource = requestCode;
            }
            AmoebaApplication.getInstance().createNetworkAp();
            TransferState.getInstance().setStatus(TransferState.InitStatus.TURING_ON);
            if(homeActivity != null)
                homeActivity.updateTransferButton(TransferButtonState.ENABLED);
            AmoebaClient.getInstance().configure(true, true);
            if(homeActivity != null) new Handler().postDelayed(homeActivity::pollTuringStatus, 5000);
            AmoebaApplication.getInstance().createNetworkAp();
            return;
        }
        // While the service is OFF or still turning on, nothing is sent. The dialog's OK listener
        // calls turnOnTransfer, which starts the service and polls after 10000 ms.
        if (state == TransferState.InitStatus.OFF || state == TransferState.InitStatus.TURING_ON) {
            new AlertDialog.Builder(activity).setMessage(R.string.alert_create_group_off)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(homeActivity != null)
                                homeActivity.turnOnTransfer();
                        }
                    })
                .setNegativeButton(R.string.cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert).show().getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(activity.getResources().getColor(R.color.color_blue));
            return;
        }
        // Once transfer is up, the send page opens only with storage permission and a non-empty
        // path, started from the home instance when there is one.
        if (HomeHelper.ensureStoragePermission(activity, requestCode) && !TextUtils.isEmpty(path)) {
            Intent sendIntent = new Intent(activity, SendActivity.class);
            sendIntent.putExtra("path", path);
            sendIntent.putExtra("isShare", true);
            if (homeActivity != null)
                homeActivity.startActivity(sendIntent);
            else activity.startActivity(sendIntent);
        }
    }

    private void checkCameraAndScan() {
        // Runtime camera permission applies above LOLLIPOP_MR1. Without it, an explanation dialog
        // comes first, and both confirming and cancelling request the camera with code 111, which
        // opens the scanner on grant.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            int ret1 = ContextCompat
                .checkSelfPermission(this, android.Manifest.permission.CAMERA);

            if (ret1 != PackageManager.PERMISSION_GRANTED) {
                new AmobaDialog().setMessage(getString(R.string.tip_camera_permisson))
                    .setPositiveButton(getString(R.string.confirm_ok), () -> requestCameraPermission())
                    .setCancelListener(() -> requestCameraPermissionRetry())
                    .show(getSupportFragmentManager(), "cameraPermission");
            } else {
                openScanner();
            }
        } else {
            openScanner();
        }
    }

    private void requestCameraPermission() {
        String[] permissions = new String[]{
            android.Manifest.permission.CAMERA
        };
        ActivityCompat.requestPermissions(HomeActivity.this, permissions, 111);
    }

    private void requestCameraPermissionRetry() {
        String[] permissions = new String[]{
            android.Manifest.permission.CAMERA
        };
        ActivityCompat.requestPermissions(HomeActivity.this, permissions, 111);
    }

    public void openScanner() {
        // The scan uses the app's own capture activity with beep off; the result returns through
        // onActivityResult to handleScanResult.
        final IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(AmoebaCaptureActivity.class);
        getString(R.string.scanner_tips);
        String prompt = getString(R.string.scanner_tips_2);
        integrator.setPrompt(prompt);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    public void updateDownloadRedDot(boolean needShow) {
        // True shows the dot right away. False doesn't hide it directly: the database is checked
        // again on a worker, so the dot stays while new downloads remain.
        if (needShow) {
            runOnUiThread(this::showDownloadRedDot);
        } else {
            TaskExecutor.execute(() -> checkDownloadRedDot());
        }
    }

    private void showDownloadRedDot() {
        // update download menu icon in home page
        downloadRedDot.setVisibility(View.VISIBLE);
    }

    private void checkDownloadRedDot() {
        boolean hasNewDownloads = FileDbManager.getInstance().hasNewDownloads();
        runOnUiThread(() -> setDownloadRedDot(hasNewDownloads));
    }

    private void setDownloadRedDot(boolean visible) {
        downloadRedDot.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    // open encryption file list activity
    private void openEncryptionList() {
        Intent intent = new Intent(this, ListPasswordActivity.class);
        startActivity(intent);
    }

    // open video note list activity
    private void openVideoNoteList() {
        Intent intent = new Intent(this, VideoNoteListActivity.class);
        startActivity(intent);
    }

    @Override
    public Class<?> getRedirectClass() {
        return ListPasswordActivity.class;
    }

    @Override
    public int getPageMode() {
        return 2;
    }

    @Override
    public void onConfirm() {
        AlogLogger.debug("AMB_APP_HomeActivity", "onDialogPositiveClicked: start");
        // Stores agreement, the accepted app version and a licensed flag, then starts the privacy
        // API config. An exception there is only printed, and the tabs are shown in either case.
        // Gated actions read the stored agreement on each click, so they work from here on.
        AppPreferences.getInstance().markPrivacyAgreed();
        AppPreferences.getInstance().setAcceptedVersion(FileUtils3.getVersionName(this));
        try {
            SharedPreferences prefs = HomeActivity.this.getSharedPreferences("LICENSED_NAME", Context.MODE_PRIVATE);
            if (null != prefs) {
                prefs.edit().putBoolean("HAVE_LICENSED", true).apply();
            }
            PrivacyApiConfig.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        openPrivacyView.setVisibility(View.GONE);
        findViewById(R.id.tabs).setVisibility(View.VISIBLE);
        AlogLogger.debug("AMB_APP_HomeActivity", "onDialogPositiveClicked: end");
    }

    @Override
    public void onReject() {
    }
}
