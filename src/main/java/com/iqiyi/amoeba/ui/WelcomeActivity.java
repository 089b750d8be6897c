/*
 * Launch screen that reads configuration, starts background initialisation and then moves on to
 * HomeActivity. When the guide is due for this version, it shows a three-page image pager with
 * indicators, a next button on the last page and, if needed, the privacy dialog. Otherwise it
 * schedules initApp to run two seconds later. initApp runs from the next button or from that
 * delayed runnable; it checks the phone-state permission on API 20 and lower, then starts
 * HomeActivity and finishes. Config download results, privacy consent and the download directory
 * are handled by callbacks and background tasks that share preferences with the rest of the app.
 */
package com.iqiyi.amoeba.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.config.CardConfigManager;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.config.ConfigDownloadListener;
import com.iqiyi.amoeba.common.config.ConfigDownloader;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrivacyApiConfig;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.ui.ConfirmDialogFragment;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.DeviceUtils;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.defaultplayer.DefaultPlayerUtil;
import com.iqiyi.amoeba.download.helper.AmoebaDownloadHelper;
import com.iqiyi.amoeba.download.manager.FileStorage;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.lifecycle.WlanReceiveManager;
import com.iqiyi.amoeba.privacy.PrivacyDialogFragment;
import com.iqiyi.amoeba.rating.SdkInitializer;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends FragmentActivity implements PrivacyDialogFragment.PrivacyDialogListener {
    /**
     * Set at the end of every initApp call and never reset here; being static, it outlives this
     * activity instance.
     */
    public static boolean isInitialized = false;

    private List<View> pages;
    /**
     * One indicator per page, created by initIndicators; onPageSelected indexes it with the pager
     * position, so it must be as long as pages.
     */
    private ImageView[] indicators;
    private Button nextButton;
    /**
     * Created only on the no-guide path; onBackPressed cancels the pending initRunnable and clears
     * this, so leaving early does not open the home screen.
     */
    private Handler handler;

    /**
     * Static, so the privacy dialog opens at most once per process even if a new instance shows
     * the guide again.
     */
    private static boolean privacyPending = true;

    /**
     * True unless the app signature equals one of two fixed values, and only while privacy has not
     * been agreed; computed once when the instance is constructed.
     */
    private boolean showPrivacy = !(StringUtil.isEqual(AppInfo.getSignature(), "2000400624f69e69f5efa048d50206cc") || StringUtil.isEqual(AppInfo.getSignature(), "2068200664b5813e256c4d51e35974de"))
            && !AppPreferences.getInstance().isPrivacyAgreed();

    @Override
    public void onBackPressed() {
        AlogLogger.debug("AMB_APP_WelcomeActivity", "onBackPressed: start");
        super.onBackPressed();
        if (handler != null) {
            handler.removeCallbacks(initRunnable);
            handler = null;
        }
        AlogLogger.debug("AMB_APP_WelcomeActivity", "onBackPressed: end");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AlogLogger.debug("AMB_APP_WelcomeActivity", "onCreate: start");

        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        // The insets listener and status bar colour calls need API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            View decor = window.getDecorView();
            decor.setOnApplyWindowInsetsListener((v, in) -> applyWindowInsets(v,in));
            ViewCompat.requestApplyInsets(decor);
            window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        }
        AlogLogger.debug("AMB_APP_WelcomeActivity", "onCreate: check permission start");
        // Only with storage permission: the browser's started flag is reset and a fresh start is
        // triggered, before the task-root check below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            FilesBrowser.getInstance().started = false;
            FilesBrowser.init(getApplicationContext()).start(false);
        }
        AlogLogger.debug("AMB_APP_WelcomeActivity", "onCreate: check permission end");


        AlogLogger.debug("AMB_APP_WelcomeActivity", "onCreate: isTaskRoot: " + isTaskRoot());
        // When this activity is not the root of its task, it finishes at once and reads no config.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        AlogLogger.debug("AMB_APP_WelcomeActivity", "onCreate: config");

        // Card config is read off the main thread, alongside the config read below.
        TaskExecutor.execute(this::initBaseConfig);

        Runnable onConfigDownloaded = this::initServices;

        // The downloader exists only when config download is enabled; otherwise readConfig
        // receives null.
        ConfigDownloader configDownloader = ConfigUtil.isConfigDownloadEnabled() ? new ConfigDownloader(new ConfigDownloadListener() {
            @Override
            public void onDownloadResult(boolean success, ConfigDownloader.ConfigDownloadResult result) {
                AlogLogger.debug("AMB_APP_WelcomeActivity", "onCreate: onDownloadResult: " + result);
                ConfigUtil.onConfigDownloaded();
                // The receive SDK starts only after a successful download, while the QoS report is
                // posted either way.
                if (success) {
                    WlanReceiveManager.getInstance(getApplication()).startSdk();
                }
                QosReporter.getInstance().postLazyLoadQos("all", result);
            }

            @Override
            public void onDownloadProgress(long downloadCount, long contentLength) {
            }
        }) : null;

        ConfigUtil.beforeReadConfig();
        // beforeReadConfig and afterReadConfig bracket this call; initServices is handed over as
        // its callback.
        ConfigUtil.readConfig(this, 3, configDownloader, onConfigDownloaded);
        ConfigUtil.afterReadConfig();

        AlogLogger.debug("AMB_APP_WelcomeActivity", "onCreate: isAppFirstOpen");
        // The guide is shown when AppPreferences says this version name still needs it; otherwise
        // initApp runs after 2000 ms.
        if (AppPreferences.getInstance().needShowGuide(FileUtils3.getVersionName(this))) {
            if (AppPreferences.getInstance().isFirstOpen()) {
                // On a first open, the download directory is set to the DCIM key and saved to the
                // "download" preferences, which restoreDownloadDirectory reads back.
                String dirKey = Environment.DIRECTORY_DCIM;
                if (!TextUtils.isEmpty(dirKey)) {
                    FileStorage.setSaveDir(dirKey);
                    getSharedPreferences("download", MODE_PRIVATE).edit()
                            .putString("directory", dirKey)
                            .apply();
                }
            }

            // The theme is set before setContentView so that the guide layout inflates with
            // AppTheme.
            setTheme(R.style.AppTheme);
            setContentView(R.layout.activity_welcome_guide);
            nextButton = (Button) findViewById(R.id.view_pager_button);
            nextButton.setOnClickListener(this::onNextClick);
            // initViewPager must run first, because initIndicators sizes the indicator array from
            // pages.
            initViewPager();
            initIndicators();

            clearGpuCache();

            // privacyPending is cleared after the first dialog, so later instances in the same
            // process skip it.
            if (showPrivacy && privacyPending) {
                openPrivacyDialog();
                privacyPending = false;
            }
        } else {
            handler = new Handler();
            handler.postDelayed(initRunnable, 2000);
        }

        // Runs on both paths, after any first-open write above.
        TaskExecutor.execute(this::restoreDownloadDirectory);
        AlogLogger.debug("AMB_APP_WelcomeActivity", "onCreate: end");
    }

    // Keeps the system insets but drops the top one, so the content draws under the status bar.
    private static WindowInsets applyWindowInsets(View view, WindowInsets windowInsets) {
        WindowInsets defaultInsets = view.onApplyWindowInsets(windowInsets);
        return defaultInsets.replaceSystemWindowInsets(defaultInsets.getSystemWindowInsetLeft(),
                0, defaultInsets.getSystemWindowInsetRight(), defaultInsets.getSystemWindowInsetBottom());
    }

    private void initBaseConfig() {
        CardConfigManager.readConfig(this);
    }

    private void initServices() {
        // Runs as the callback handed to ConfigUtil.readConfig in onCreate.
        SdkInitializer.init(this);
        DefaultPlayerUtil.initParams((Context) this);
        AmoebaDownloadHelper.getInstance().updateSites(this, ConfigUtil.getProperDownloadSite());

        ConfigUtil.lazyLoadNetdiskJsFile();

        SharedPreferences sp = getSharedPreferences("transfer", MODE_PRIVATE);
        // True only if nearby share is on, HMS is available, "enable_hms" (default true) is set
        // and the user has not turned HMS off in this run.
        AppConfig.hmsEnabled = ConfigUtil.isNearbyShareOpen() && DeviceUtils.isHmsAvailable()
                && sp.getBoolean("enable_hms", true)
                && !TransferState.getInstance().isHmsOff();

        ConfigUtil.lazyLoadJsInjectionFile();
    }

    private void onNextClick(View v) {
        // When the privacy dialog applies, onConfirm records the first open instead.
        if (!showPrivacy) {
            AppPreferences.getInstance().markFirstOpened(FileUtils3.getVersionName(this));
        }
        initApp();
    }

    private void restoreDownloadDirectory() {
        String dir = getSharedPreferences("download", MODE_PRIVATE)
                .getString("directory", Environment.DIRECTORY_DCIM);
        // Both the default and the value written on first open are Environment.DIRECTORY_DCIM, a
        // directory key rather than a full path.
        FileStorage.setSaveDir(dir);
    }

    private void initIndicators() {
        AlogLogger.debug("AMB_APP_WelcomeActivity", "initViewPagerTag: start");
        ViewGroup bagView = (ViewGroup) findViewById(R.id.viewpager_indicator_viewgroup);
        // With three pages this builds three indicators: the first is focused and the others
        // unfocused, and each has a 20 px right margin except the last.
        indicators = new ImageView[CollectionUtils.size(pages)];
        for (int i = 0; i < CollectionUtils.size(pages); i++) {
            ImageView imageView = new ImageView(WelcomeActivity.this);
            if (i == 0) {
                imageView.setBackgroundResource(R.drawable.pager_indicator_focused);
            } else {
                imageView.setBackgroundResource(R.drawable.pager_indicator_unfocused);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, (i == (CollectionUtils.size(pages) - 1)) ? 0 : 20, 0);
            indicators[i] = imageView;
            bagView.addView(indicators[i], layoutParams);
        }
        AlogLogger.debug("AMB_APP_WelcomeActivity", "initViewPagerTag: end");
    }

    private void clearGpuCache() {
        AlogLogger.debug("AMB_APP_WelcomeActivity", "clearGPUCache: start");
        try {
            String path = AmoebaApplication.getInstance().getFilesDir().getParent();
            // Resolves to the app data directory (the parent of getFilesDir()) plus
            // app_webview/GPUCache; any exception is swallowed below.
            String gpuCachePath = path + File.separator + "app_webview" + File.separator + "GPUCache";
            deleteFile(new File(gpuCachePath));
        } catch (Exception e) {
        }
        AlogLogger.debug("AMB_APP_WelcomeActivity", "clearGPUCache: end");
    }

    private void deleteFile(File file) {
        // Children are deleted depth-first, because File.delete only removes empty directories.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File file1 : files) {
                deleteFile(file1);
            }
        }
        file.delete();
    }

    private void initViewPager() {
        AlogLogger.debug("AMB_APP_WelcomeActivity", "initViewpager: start");
        ViewPager viewPager = (ViewPager) findViewById((R.id.first_viewpager));
        // Three pages, so the last page index is 2.
        int[] pageIds = new int[]{R.drawable.ftue_01, R.drawable.ftue_03, R.drawable.ftue_04};
        pages = new ArrayList<>();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        for (int id : pageIds) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(layoutParams);
            imageView.setBackgroundResource(id);
            pages.add(imageView);
        }

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(pages);
        viewPager.setAdapter(viewPagerAdapter);
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Focuses the selected indicator and unfocuses every other one.
                for (int i = 0; i < indicators.length; i++) {
                    indicators[position].setBackgroundResource(R.drawable.pager_indicator_focused);
                    if (position != i) {
                        indicators[i].setBackgroundResource(R.drawable.pager_indicator_unfocused);
                    }
                }

                // For example, with three indicators the button appears when position 2 is
                // selected and hides on 0 or 1.
                if (position == indicators.length - 1) {
                    nextButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.addOnPageChangeListener(pageListener);
        AlogLogger.debug("AMB_APP_WelcomeActivity", "initViewpager: end");
    }

    private void initApp() {
        AlogLogger.debug("AMB_APP_WelcomeActivity", "init: start");
        // On API 20 (KITKAT_WATCH) and lower, the phone-state check runs first; on newer versions
        // the home screen starts directly.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            checkPhonePermission();
        } else {
            checkPrivacyPermission();
        }
        AlogLogger.debug("AMB_APP_WelcomeActivity", "init: end");
        // Set even while a permission dialog is still open and the home screen has not started
        // yet.
        isInitialized = true;
    }

    private void startHomeActivity() {
        AlogLogger.debug("AMB_APP_WelcomeActivity", "start: start");
        Intent intent = new Intent();
        intent.setClass(WelcomeActivity.this, HomeActivity.class);
        startActivity(intent);
        // Finishing takes the welcome screen off the back stack.
        finish();
        AlogLogger.debug("AMB_APP_WelcomeActivity", "start: end");
    }

    private void openPrivacyDialog() {
        AlogLogger.debug("AMB_APP_WelcomeActivity", "openPrivacyInfo: start");
        // This activity is the listener, so its onConfirm and onReject receive the dialog's
        // result.
        PrivacyDialogFragment privacyDialogFragment = PrivacyDialogFragment.newInstance((PrivacyDialogFragment.PrivacyDialogListener) WelcomeActivity.this);
        privacyDialogFragment.show(getSupportFragmentManager(), "tag_privacy_dialog");
        AlogLogger.debug("AMB_APP_WelcomeActivity", "openPrivacyInfo: end");
    }

    /**
     * The same instance is passed to postDelayed and to removeCallbacks, so that the latter can
     * cancel it.
     */
    private Runnable initRunnable = this::initApp;


    private void checkPhonePermission() {
        AlogLogger.debug("AMB_APP_WelcomeActivity", "checkPermissionImei: start");
        // Without the permission, a dialog asks for it; both OK and cancel request it, and the
        // result arrives in onRequestPermissionsResult with code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            AmobaDialog amobaDialog = new AmobaDialog();
            amobaDialog.setMessage(getString(R.string.tip_phone_permisson))
                    .setPositiveButton(getString(R.string.confirm_ok), this::requestPhoneStatePermission)
                    .setCancelListener(this::requestPhoneStatePermissionRetry)
                    .show(getSupportFragmentManager(), "phonestatePermission");
        } else {
            checkPrivacyPermission();
        }
        AlogLogger.debug("AMB_APP_WelcomeActivity", "checkPermissionImei: end");
    }

    private void requestPhoneStatePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
    }

    private void requestPhoneStatePermissionRetry() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AlogLogger.debug("AMB_APP_WelcomeActivity", "onRequestPermissionsResult: start");
        // Code 1 is the phone-state request; the home screen starts whether or not it was granted.
        if (requestCode == 1) {
            checkPrivacyPermission();
        }
        AlogLogger.debug("AMB_APP_WelcomeActivity", "onRequestPermissionsResult: end");
    }


    @Override
    public void onConfirm() {
        AlogLogger.debug("AMB_APP_WelcomeActivity", "onDialogPositiveClicked: start");
        // Records agreement and the first open for this version, then writes HAVE_LICENSED; errors
        // from that write or from PrivacyApiConfig.init are printed and ignored.
        AppPreferences.getInstance().markPrivacyAgreed();
        AppPreferences.getInstance().markFirstOpened(FileUtils3.getVersionName(this));
        try {
            SharedPreferences sp = getSharedPreferences("LICENSED_NAME", Context.MODE_PRIVATE);
            if (sp != null) {
                sp.edit().putBoolean("HAVE_LICENSED", true).apply();
            }
            PrivacyApiConfig.init();

        } catch (Exception e) {
            e.printStackTrace();
        }
        AlogLogger.debug("AMB_APP_WelcomeActivity", "onDialogPositiveClicked: end");
    }

    @Override
    public void onReject() {
        AlogLogger.debug("AMB_APP_WelcomeActivity", "onDialogNegativeClicked: start");
        // A non-cancelable alert with only one button; its listener callbacks take no action.
        ConfirmDialogFragment newInstance = ConfirmDialogFragment.newInstanceNoPositive(
                getString(R.string.privacy_not_agree_alert_title),
                getString(R.string.privacy_not_agree_alert_message),
                getString(R.string.privacy_not_agree_alert_button));
        newInstance.setCancelable(false);
        newInstance.show(getSupportFragmentManager(), "Alert");
        newInstance.setListener(new ConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onConfirm() {

            }

            @Override
            public void onCancel() {

            }
        });
        AlogLogger.debug("AMB_APP_WelcomeActivity", "onDialogNegativeClicked: end");
    }


    private void checkPrivacyPermission() {
        AlogLogger.debug("AMB_APP_WelcomeActivity", "checkPrivacyPermission: start mShowPrivacy: " + showPrivacy);
        // Starts the home screen directly; showPrivacy is only logged.
        startHomeActivity();
        AlogLogger.debug("AMB_APP_WelcomeActivity", "checkPrivacyPermission: end");
    }
}
