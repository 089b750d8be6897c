/*
 * Runs the entry screen for live casting. If the native casting libraries are missing, it first
 * downloads config and libraries while showing progress; once they are available it shows the cast
 * form. The user types or scans a room id, which drives a fixed chain: startCast,
 * checkLoginAndNetwork, checkCookie (a user-info request), handleNetworkReady, requestRtcAddress
 * (a push-address request), and finally CastingActivity. Network callbacks run off the main thread
 * and only post numbered messages to CastHandler, which calls the matching handle method on the
 * fragment's looper. Login cookies, the push URL and peer data are shared through static CastPrefs
 * fields and the static castId and resumeCast.
 */
package com.iqiyi.amoeba.livecast;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.config.ConfigDownloadListener;
import com.iqiyi.amoeba.common.config.ConfigDownloader;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.DeviceInfo2;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.ui.CommonGuideActivity;
import com.iqiyi.amoeba.livecast.lib.LiveCastHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own views and as the ConfigDownloader listener.
 * onViewCreated and the restart button both create a downloader with this fragment as its
 * listener.
 */
public class LiveCastInterfaceFragment extends BaseFragment
        implements View.OnClickListener, ConfigDownloadListener {
    /**
     * Log tag shared by every AlogLogger call in this class.
     */
    private static final String CT = "AMB_CAST_LiveCastIntf";
    private View loadingLayout;
    private View loadErrorLayout;
    private View castInterfaceLayout;
    private TextView loadingProgressText;
    private ProgressBar loadingProgressBar;
    /**
     * Non-null only while a library download is running. onBackPressed uses it to decide whether
     * to ask before leaving; onDownloadResult and cancelDownloadAndFinish set it back to null.
     */
    private ConfigDownloader downloadTask;

    private TextView localNameText;
    private Button startCastButton;
    private View helpLayout;
    private TextView helpText;
    private View helpRedDot;
    private ImageView scannerView;
    private EditText roomIdEdit;

    private ProgressBar castLoadingProgress;
    private ImageView personalSettingsView;
    private Button restartButton;

    /**
     * Static, so a single scan handler set from outside serves every instance. It is called only
     * for the scanner request code in onActivityResult, and while it is null scan results are not
     * forwarded.
     */
    private static ScanResultHandler scanListener;

    /**
     * Static room id, set by the start button, by a from_scan intent or by the scan handler, and
     * cleared when casting returns normally. requestRtcAddress and the QoS reports read it.
     */
    public static String castId;
    /**
     * When true after a scanner result and castId is not empty, onActivityResult restarts the cast
     * and resets this flag to false.
     */
    public static boolean resumeCast = false;

    /**
     * Holds the uid from a successful cookie check. requestRtcAddress sends it as login_id, and it
     * only runs after that check has stored it.
     */
    private String userId;

    DeviceInfo2 deviceInfo = null;
    /**
     * A Handler built with no looper argument binds to the looper of the thread that creates the
     * fragment; every network and download result is marshalled onto it.
     */
    private Handler handler = new CastHandler(this);
    /**
     * Error code reported on a failed push-address request: 1 for a network failure, otherwise the
     * HTTP status, plus 1000 when ret_status is not 1, or plus 2000 when the body is not valid
     * JSON. For example, HTTP 200 with ret_status 0 gives 1200.
     */
    private int errorCode = 0;
    /**
     * Set when the login screen returns. The next handleNetworkReady or handleCookieInvalid
     * reports the login outcome and clears it, so each login is reported once.
     */
    private boolean justLoggedIn = false;

    public static LiveCastInterfaceFragment newInstance() {
        return new LiveCastInterfaceFragment();
    }

    public static void setScanListener(ScanResultHandler scanListener) {
        LiveCastInterfaceFragment.scanListener = scanListener;
    }

    @Override
    public String getPageName(Activity activity) {
        return TrackingKeys.ytp;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_live_cast;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Below API 21 the host activity is asked to finish; the rest of setup still runs in this
        // call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ToastUtil.showLongToast(getContext(), getString(R.string.version_toast));
            getActivity().finish();
        }

        view.findViewById(R.id.button_back).setOnClickListener(v -> onBackClicked(v));

        loadingLayout = view.findViewById(R.id.layout_loading);
        loadErrorLayout = view.findViewById(R.id.layout_load_error);
        castInterfaceLayout = view.findViewById(R.id.cast_interface_layout);

        loadingProgressText = (TextView) view.findViewById(R.id.tv_loading_progress);
        loadingProgressBar = (ProgressBar) view.findViewById(R.id.progress_loading);

        restartButton = (Button) view.findViewById(R.id.bt_restart_loading);
        restartButton.setOnClickListener(this);

        personalSettingsView = (ImageView) view.findViewById(R.id.personal_settings);
        String deviceName = AppPreferences.getInstance().getDeviceName(getContext());
        localNameText = (TextView) view.findViewById(R.id.local_name);
        localNameText.setText(deviceName);

        startCastButton = (Button) view.findViewById(R.id.bt_start_cast);
        helpLayout = view.findViewById(R.id.live_cast_help);
        helpText = (TextView) view.findViewById(R.id.lc_help_text);
        helpRedDot = view.findViewById(R.id.lc_help_red_dot);
        scannerView = (ImageView) view.findViewById(R.id.cast_scanner);
        roomIdEdit = (EditText) view.findViewById(R.id.room_id);
        castLoadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
        castLoadingProgress.setVisibility(View.GONE);

        helpText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        personalSettingsView.setOnClickListener(this);
        startCastButton.setOnClickListener(this);
        scannerView.setOnClickListener(this);
        helpLayout.setOnClickListener(this);

        // Restores the cookie saved by a previous successful check; an empty string means none was
        // stored.
        CastPrefs.loginCookie = getActivity()
                .getSharedPreferences("live_cast_login", Context.MODE_PRIVATE)
                .getString("cookie", "");

        // A stored cookie is also copied into the session cookie, so the checks below see both
        // fields filled.
        if (!CastPrefs.loginCookie.isEmpty()) {
            CastPrefs.sessionCookie = CastPrefs.loginCookie;
        }

        // Built only while empty, so once per process, because CastPrefs keeps it statically. It
        // starts with '&' because requestRtcAddress appends it after other query parameters.
        if (TextUtils.isEmpty(CastPrefs.userParams)) {
            deviceInfo = new DeviceInfo2(getContext());
            CastPrefs.userParams = "&user_id=" + deviceInfo.getUserId() +
                    "&ver=" + deviceInfo.getAppVersion() +
                    "&dev_type=android";
        }
        LiveCastHelper.getInstance();
        // When libraries are missing, only the loading layout stays visible and a download starts.
        // Its progress and result come back through onDownloadProgress and onDownloadResult.
        if (!LiveCastHelper.checkLibs()) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadErrorLayout.setVisibility(View.GONE);
            castInterfaceLayout.setVisibility(View.GONE);
            personalSettingsView.setVisibility(View.GONE);
            downloadTask = new ConfigDownloader(this);
            ConfigUtil.loadConfig(getContext(), 4, downloadTask);
        } else {
            applyLiveCastState();
        }

        // An empty room id shrinks the text and disables the start button; any text enlarges it
        // and enables the button.
        roomIdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence seq, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence seq, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable edit) {
                String editStr = edit.toString();
                if (editStr.isEmpty()) {
                    roomIdEdit.setTextSize(15);
                    disableStartButton();
                } else {
                    roomIdEdit.setTextSize(18);
                    enableStartButton();
                }
            }
        });
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Runs once the libraries are usable. If config marks live casting closed, a non-cancelable
     * dialog leaves the screen, either plainly or after an update broadcast. Otherwise it
     * initialises the helper, shows the form, and starts a cast at once when the intent came from
     * a scan.
     */
    private void applyLiveCastState() {
        loadingLayout.setVisibility(View.GONE);
        loadErrorLayout.setVisibility(View.GONE);
        if (!ConfigUtil.isLiveCastOpen()) {
            AmobaDialog invalidDialog = new AmobaDialog()
                    .setMessage(getString(R.string.livecast_invalid_date))
                    .setNegativeButton(getString(R.string.invalid_neg), () -> finishActivity())
                    .setPositiveButton(getString(R.string.invalid_pos), () -> sendUpdateBroadcastAndFinish())
                    ;
            invalidDialog.setCancelable(false);
            invalidDialog.show(getActivity().getSupportFragmentManager(),
                    "liveCastConfigDateInvalidDialog");
        } else {
            showPermissionDialogOnce();
            LiveCastHelper.getInstance().init();
            castInterfaceLayout.setVisibility(View.VISIBLE);
            personalSettingsView.setVisibility(View.VISIBLE);
            roomIdEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (!CastPrefs.hasHelpRedDot(getContext())) {
                helpRedDot.setVisibility(View.GONE);
            }
            // A from_scan intent with an empty or missing cast_id leaves the form untouched and
            // starts nothing.
            boolean isFromScan = getActivity().getIntent().getBooleanExtra("from_scan", false);
            if (isFromScan) {
                String scanCastId = getActivity().getIntent().getStringExtra("cast_id");
                if (!TextUtils.isEmpty(scanCastId)) {
                    castId = scanCastId;
                    roomIdEdit.setText(castId);
                    roomIdEdit.setTextSize(18);
                    startCast();
                }
            }
        }
    }

    private void finishActivity() {
        getActivity().finish();
    }

    private void sendUpdateBroadcastAndFinish() {
        // Only receivers inside this app that listen for this exact action string get the
        // broadcast; the activity finishes right after sending it.
        Intent intent = new Intent("broad_cast_update_app");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        getActivity().finish();
    }

    /**
     * The flag is written false right after the dialog is shown, whatever button is pressed, so
     * the dialog appears at most once per install.
     */
    private void showPermissionDialogOnce() {
        SharedPreferences prefs = getContext().getSharedPreferences("live_cast", Context.MODE_PRIVATE);
        if (prefs.getBoolean("show_permission_dialog", true)) {
            new AmobaDialog()
                    .setTitle(getString(R.string.permission_description))
                    .setMessage(getString(R.string.permission_description_content))
                    .setPositiveButton(getString(R.string.permission_description_button), null)
                    .show(getChildFragmentManager(), "liveCastRecordPermissionDialog");
            prefs.edit().putBoolean("show_permission_dialog", false).apply();
        }
    }

    /**
     * Disables the button and shows the spinner. The failure handlers below turn both back, and a
     * normal return from casting does the same in onActivityResult.
     */
    public void startCast() {
        disableStartButton();
        castLoadingProgress.setVisibility(View.VISIBLE);
        if (roomIdEdit != null) {
            roomIdEdit.clearFocus();
        }
        AlogLogger.info(CT, "startCast");
        // autoLogin is true here, so a missing cookie opens the login screen instead of failing.
        checkLoginAndNetwork(true);
    }

    private void requestCameraAndScan() {
        // Runtime camera permission exists only above API 22; on older versions it is granted at
        // install, so the scanner opens directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                new AmobaDialog()
                        .setMessage(getString(R.string.tip_camera_permisson))
                        .setPositiveButton(getString(R.string.confirm_ok), () -> requestCameraPermissionPositive())
                        .setCancelListener(() -> requestCameraPermissionCancel())
                        .show(getActivity().getSupportFragmentManager(),
                                "cameraPermission");
            } else {
                CastPrefs.openScanner(getActivity());
            }
        } else {
            CastPrefs.openScanner(getActivity());
        }
    }

    /**
     * Request code 111 goes through ActivityCompat on the activity, so the permission result is
     * delivered to the host activity, not to this fragment.
     */
    private void requestCameraPermissionPositive() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.CAMERA},
                111);
    }

    /**
     * Dismissing the explanation dialog requests the permission too, so both dialog outcomes lead
     * to the system prompt.
     */
    private void requestCameraPermissionCancel() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.CAMERA},
                111);
    }

    /**
     * Asks the user-info endpoint whether the cookie is valid. A network or body-read failure
     * posts 265 and keeps the cookie. A non-success code or bad JSON posts 259, which clears the
     * in-memory login cookie. Success stores the uid and posts 258.
     */
    private void checkCookie(final boolean autoLogin) {
        AlogLogger.info(CT, "checkCookie...");

        OkHttpClient cookieClient = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();
        // A system property of this name can override the endpoint; otherwise the built-in default
        // is used.
        String checkUrl = System.getProperty("livecast.userinfo.url", "https://passport.videosite.example/apis/user/info.action");
        // Prefers the persisted login cookie and falls back to the session cookie.
        final String loginCookie = TextUtils.isEmpty(CastPrefs.loginCookie) ? CastPrefs.sessionCookie : CastPrefs.loginCookie;
        Request cookieRequest = new Request.Builder()
                .get()
                .url(checkUrl)
                .addHeader("Cookie", loginCookie)
                .addHeader("Referer", "https://m.videosite.example/user.html")
                .build();

        AlogLogger.info(CT, "发送请求...");

        // OkHttp runs these callbacks on its own thread, so they never touch views and only post
        // handler messages.
        cookieClient.newCall(cookieRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure keeps the stored login.
                handler.sendEmptyMessage(265);
                AlogLogger.info(CT, "checkCookie onFailure！");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    String body = response.body().string();
                    AlogLogger.info(CT, "checkCookie str: " + body);
                    JSONObject cookieRet = new JSONObject(body);
                    // Any code other than the fixed success value counts as an invalid login.
                    if (!cookieRet.getString("code").equals("A00000")) {
                        AlogLogger.info(CT, "checkCookie onResponse code error.");
                        postCookieResult(false, autoLogin);
                        return;
                    }

                    // A session cookie becomes the persisted login cookie only after the server
                    // has accepted it.
                    if (TextUtils.isEmpty(CastPrefs.loginCookie)) {
                        CastPrefs.loginCookie = CastPrefs.sessionCookie;
                        // The response can arrive after the fragment is detached, when getActivity
                        // returns null, so saving is then skipped.
                        if (getActivity() != null) {
                            SharedPreferences loginPrefs = getActivity().getSharedPreferences("live_cast_login",
                                    Context.MODE_PRIVATE);
                            if (loginPrefs != null) {
                                loginPrefs.edit().putString("cookie", CastPrefs.loginCookie).apply();
                            }
                        }
                    }

                    JSONObject data = cookieRet.getJSONObject("data");
                    JSONObject userinfo = data.getJSONObject("userinfo");
                    userId = userinfo.getString("uid");

                    AlogLogger.info(CT, "checkCookie 有效，进入投屏流程.");
                    postCookieResult(true, autoLogin);
                } catch (JSONException e) {
                    AlogLogger.info(CT, "checkCookie onResponse JSONException: " + e);
                    e.printStackTrace();
                    postCookieResult(false, autoLogin);
                } catch (IOException e) {
                    AlogLogger.info(CT, "checkCookie onResponse IOException: " + e);
                    handler.sendEmptyMessage(265);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes all WebView cookies and wipes the saved login synchronously with commit. With
     * autoLogin it reopens the login screen; that result re-runs the check with autoLogin false,
     * so a second rejection stops at a toast.
     */
    private void clearLoginCookies(boolean autoLogin) {
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
        getContext().getSharedPreferences("live_cast_login", Context.MODE_PRIVATE).edit()
                .clear()
                .commit();
        if (autoLogin) {
            Intent loginIntent = new Intent(getContext(), LoginActivity.class);
            startActivityForResult(loginIntent, 1);
        }
    }

    /**
     * While a download runs, a dialog asks before cancelling and true is returned. Otherwise the
     * activity finishes and false is returned.
     */
    @Override
    public boolean onBackPressed() {
        boolean isInterrupted = false;
        if (downloadTask != null) {
            AmobaDialog dialog = new AmobaDialog()
                    .setTitle(getString(R.string.stop_download_libs_dialog_title))
                    .setMessage(getString(R.string.stop_download_libs_dialog_content))
                    .setNegativeButton(getString(R.string.negative), null)
                    .setPositiveButton(getString(R.string.positive), () -> cancelDownloadAndFinish());
            dialog.setCancelable(true);
            dialog.show(getActivity().getSupportFragmentManager(), "StopLiveCastDownloadLibsDialog");
        } else {
            getActivity().finish();
            isInterrupted = true;
        }
        return !isInterrupted;
    }

    /**
     * Cancels and forgets the downloader before finishing, so a late onDownloadResult sees no
     * pending task.
     */
    private void cancelDownloadAndFinish() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {
        // Drops queued result messages so none reach the fragment after its views are gone;
        // CastHandler also checks isAdded.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Reports success and opens the casting screen with request code 2, whose result
     * onActivityResult handles.
     */
    private void handlePushUrlSuccess() {
        QosReporter.getInstance().postLivecastGetAddress("1", castId, "0");
        Intent intent = new Intent(getContext(), CastingActivity.class);
        startActivityForResult(intent, 2);
        AlogLogger.info(CT, "handleGetPushUrlSuccess");
    }

    /**
     * Reports the failure with the accumulated errorCode, then restores the form so the user can
     * try again.
     */
    private void handlePushUrlFail() {
        QosReporter.getInstance().postLivecastGetAddress("0", castId, Integer.toString(errorCode));
        AlogLogger.info(CT, "handleGetPushUrlFail");
        ToastUtil.showLongToast(getContext(), getString(R.string.castid_error_toast));
        castLoadingProgress.setVisibility(View.GONE);
        enableStartButton();
    }

    /**
     * Mobile data is tested before Wi-Fi, so the data-usage dialog appears whenever mobile data
     * reports connected. Wi-Fi alone requests the address directly, and with neither the cast
     * fails with a toast.
     */
    private void handleNetworkReady() {
        if (justLoggedIn) {
            QosReporter.getInstance().postLivecastLogin("1", "0");
            justLoggedIn = false;
        }
        if (CastPrefs.isMobileDataConnected(getContext())) {
            AmobaDialog dialog = new AmobaDialog()
                .setMessage(getString(R.string.mobile_flux_tipps))
                .setPositiveButton(getString(R.string.continue_to_use), () -> continueWithMobileData())
                .setNegativeButton(getString(R.string.cancel_to_use), () -> cancelMobileData());
            dialog.show(getActivity().getSupportFragmentManager(), "MobileFluxTippsDialog");
        } else if (CastPrefs.isWifiConnected(getContext())) {
            requestRtcAddress();
        } else {
            castLoadingProgress.setVisibility(View.GONE);
            enableStartButton();
            ToastUtil.showLongToast(getContext(), getString(R.string.network_unavailable));
        }
    }

    private void continueWithMobileData() {
        requestRtcAddress();
    }

    private void cancelMobileData() {
        castLoadingProgress.setVisibility(View.GONE);
        enableStartButton();
    }

    /**
     * Runs on message 259. It reports a failed login if one just happened, restores the form, and
     * clears stored cookies, reopening login only when autoLogin is set.
     */
    private void handleCookieInvalid(boolean autoLogin) {
        if (justLoggedIn) {
            QosReporter.getInstance().postLivecastLogin("0", "0");
            justLoggedIn = false;
        }
        AlogLogger.info(CT, "handleCookieInvalid, autoLogin: " + autoLogin);
        ToastUtil.showLongToast(getContext(), getString(R.string.login_error_toast));
        castLoadingProgress.setVisibility(View.GONE);
        enableStartButton();
        clearLoginCookies(autoLogin);
    }

    /**
     * Network failure during the cookie check: the cookie is kept and only the form is restored.
     */
    private void handleCookieCheckFailed() {
        castLoadingProgress.setVisibility(View.GONE);
        enableStartButton();
        ToastUtil.showLongToast(getContext(), getString(R.string.network_unavailable));
    }

    /**
     * The peer type saved by requestRtcAddress is normalised for display, for example "ios"
     * becomes "iOS"; unknown values stay as received. The version-specific tip is used only when
     * an upper-bound version is configured.
     */
    private void handleInvalidVersion() {
        AlogLogger.info(CT, "handleInvalidVersion");
        castLoadingProgress.setVisibility(View.GONE);
        enableStartButton();
        String devType = CastPrefs.devType;
        String prompt;
        if (devType != null) {
            if (devType.equalsIgnoreCase("pc")) {
                devType = "PC";
            } else if (devType.equalsIgnoreCase("ios")) {
                devType = "iOS";
            } else if (devType.equalsIgnoreCase("android")) {
                devType = "Android";
            }
        }
        if (!TextUtils.isEmpty(ConfigUtil.upperBoundVersion)) {
            prompt = getString(R.string.version_low_tips, devType, ConfigUtil.upperBoundVersion);
        } else {
            prompt = getString(R.string.invalid_version);
        }

        ToastUtil.showLongToast(getContext(), prompt);
    }

    /**
     * Called from the download thread; message 257 carries the percentage, and the handler unboxes
     * it to update the views.
     */
    private void postProgress(int progress) {
        Message msg = handler.obtainMessage();
        msg.what = 257;
        msg.obj = new Integer(progress);
        handler.sendMessage(msg);
    }

    /**
     * Guarded because getString needs an attached fragment; any exception while updating is
     * printed and ignored.
     */
    private void updateDiagnosingProgress(int progress) {
        if (getActivity() != null) {
            try {
                loadingProgressText.setText(getString(R.string.diagnosing_progress, progress));
                loadingProgressBar.setProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Restart repeats the download setup from onViewCreated after resetting the shown progress
        // to 0.
        if (view.getId() == R.id.bt_restart_loading) {
            updateDiagnosingProgress(0);
            loadingLayout.setVisibility(View.VISIBLE);
            loadErrorLayout.setVisibility(View.GONE);
            castInterfaceLayout.setVisibility(View.GONE);
            personalSettingsView.setVisibility(View.GONE);
            downloadTask = new ConfigDownloader(this);
            ConfigUtil.loadConfig(getContext(), 4, downloadTask);
            QosReporter.getInstance().postItemClick(TrackingKeys.ytp, TrackingKeys.ytpZjjz,
                    TrackingKeys.ytp, TrackingKeys.ytpZjReload);
        } else if (view.getId() == R.id.personal_settings) {
            Intent intent = new Intent(getContext(), PersonalSettingsActivity.class);
            startActivity(intent);
            QosReporter.getInstance().postItemClick(TrackingKeys.ytp, TrackingKeys.ytpGrsz,
                    TrackingKeys.ytp, TrackingKeys.ytpGrszan);
        } else if (view.getId() == R.id.cast_scanner) {
            requestCameraAndScan();
            QosReporter.getInstance().postItemClick(TrackingKeys.ytp, "",
                    TrackingKeys.ytp, TrackingKeys.ytpScan);
        } else if (view.getId() == R.id.bt_start_cast) { // 开始投屏
            QosReporter.getInstance().postItemClick(TrackingKeys.ytp, "",
                    TrackingKeys.ytp, TrackingKeys.ytpScreencast);
            // The room id is read as typed; applyLiveCastState limits the field to numeric input.
            castId = roomIdEdit.getText().toString();
            // 投屏的时候关闭软件盘
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            AlogLogger.info(CT, "点击投屏");
            startCast();
        } else if (view.getId() == R.id.live_cast_help) {
            QosReporter.getInstance().postItemClick(TrackingKeys.ytp, TrackingKeys.ytpXsjc,
                    TrackingKeys.ytp, TrackingKeys.ytpXsjcan);
            // The red dot is cleared in prefs on the first help click, so it stays hidden on later
            // visits.
            if (CastPrefs.hasHelpRedDot(getContext())) {
                CastPrefs.setHelpRedDot(getContext(), false);
                helpRedDot.setVisibility(View.GONE);
            }
            getActivity().startActivity(CommonGuideActivity.createIntent(getActivity(), 102));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AlogLogger.info(CT, "LiveCastInterfaceFragment onActivityResult, requestCode: "
                + requestCode + " , resultCode: " + resultCode);
        // Code 1 is the login screen; whatever its resultCode, the check re-runs without
        // autoLogin. Code 2 is the casting screen.
        switch (requestCode) {
            case 1:
                justLoggedIn = true;
                AlogLogger.info(CT, "LiveCastInterfaceFragment 登录onActivityResult, requestCode:"
                        + requestCode + " , resultCode: " + resultCode);
                checkLoginAndNetwork(false);
                break;

            case 2:
                // Result codes 11 or 12 close the host activity; any other result resets the form
                // for a new room id.
                if (resultCode == 11
                        || resultCode == 12) {
                    getActivity().finish();
                } else {
                    roomIdEdit.setText("");
                    castId = "";
                    enableStartButton();
                    castLoadingProgress.setVisibility(View.GONE);
                }
                break;

            // result of the QR code scanner
            case 49374:
                if (scanListener != null) {
                    scanListener.handleScanResult(getActivity(),
                            requestCode, resultCode, data);
                }
                // The scan handler may set castId and resumeCast; when both hold, the cast
                // restarts with the scanned id.
                if (!TextUtils.isEmpty(castId) && resumeCast) {
                    roomIdEdit.setText(castId);
                    startCast();
                    resumeCast = false;
                }
                break;
        }
    }

    /**
     * Connectivity is checked first. With no cookie at all, it either opens login (autoLogin) or
     * fails with a toast; with any cookie, it validates it with the server.
     */
    private void checkLoginAndNetwork(boolean autoLogin) {
        if (CastPrefs.isWifiConnected(getContext())
                || CastPrefs.isMobileDataConnected(getContext())) {
            if (TextUtils.isEmpty(CastPrefs.loginCookie) && TextUtils.isEmpty(CastPrefs.sessionCookie)) {
                AlogLogger.info(CT, "cookie 空， autoLogin： " + autoLogin);
                if (autoLogin) {
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    startActivityForResult(intent, 1);
                } else {
                    ToastUtil.showLongToast(getContext(), getString(R.string.login_error_toast));
                    castLoadingProgress.setVisibility(View.GONE);
                    enableStartButton();
                }
            } else {
                AlogLogger.info(CT, "cookie 有值 , autoLogin: " + autoLogin);
                checkCookie(autoLogin);
            }
        } else {
            castLoadingProgress.setVisibility(View.GONE);
            enableStartButton();
            ToastUtil.showLongToast(getContext(), getString(R.string.network_unavailable));
        }
    }

    /**
     * Builds the auth query from castId, userParams and userId, and sends the login cookie. The
     * result posts 260 on a valid address with a supported peer version, 264 on an unsupported
     * peer, and 261 on any failure.
     */
    private void requestRtcAddress() {
        String url = System.getProperty("livecast.auth.query.url", "https://live.castedge.example/auth/auth_query")
                + "?app_type=LIVECAST"
                + "&push_castid=" + castId
                + CastPrefs.userParams
                + "&login_id=" + userId;

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .get()
                .url(url)
                .addHeader("Cookie", CastPrefs.loginCookie)
                .build();

        AlogLogger.info(CT, "getRtcAddress url: " + url);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                errorCode = 1;
                postPushUrlResult(false);
                AlogLogger.info(CT, "getRtcAddress onFailure！");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // errorCode becomes the HTTP status, the base to which the ret_status and JSON
                // offsets below are added.
                if (response != null) {
                    errorCode = response.code();
                }
                AlogLogger.info(CT, "getRtcAddress onResponse, code: " + errorCode);
                try {
                    String body = response.body().string();
                    AlogLogger.info(CT, "getRtcAddress str: " + body);
                    JSONObject ret = new JSONObject(body);
                    // Only ret_status 1 continues; the push URL, cast id and peer type and version
                    // are then saved to CastPrefs for the casting screen.
                    CastPrefs.retStatus = ret.getInt("ret_status");
                    if (CastPrefs.retStatus != 1) {
                        errorCode += 1000;
                        AlogLogger.info(CT, "getRtcAddress onResponse ret_status fail.");
                        postPushUrlResult(false);
                        return;
                    }
                    CastPrefs.pushUrl = ret.getString("push_url");
                    CastPrefs.pushCastId = ret.getString("push_castid");
                    final JSONObject peerInfo = ret.getJSONObject("livecast_info");
                    CastPrefs.devType = peerInfo.getString("dev_type");
                    CastPrefs.deviceVersion = peerInfo.getString("ver");
                    // The peer's reported type and version must pass the configured version check
                    // before casting may start.
                    if (ConfigUtil.isPeerVersionSupported(CastPrefs.devType, CastPrefs.deviceVersion)) {
                        postPushUrlResult(true);
                    } else {
                        postInvalidVersion();
                    }
                } catch (JSONException e) {
                    errorCode += 2000;
                    AlogLogger.info(CT, "getRtcAddress onResponse JSONException: " + e);
                    postPushUrlResult(false);
                    e.printStackTrace();
                } catch (IOException e) {
                    AlogLogger.info(CT, "getRtcAddress onResponse IOException: " + e);
                    postPushUrlResult(false);
                    e.printStackTrace();
                }
            }
        });
    }

    private void enableStartButton() {
        startCastButton.setEnabled(true);
    }

    private void disableStartButton() {
        startCastButton.setEnabled(false);
    }

    /**
     * Message 260 leads to handlePushUrlSuccess and 261 to handlePushUrlFail.
     */
    private void postPushUrlResult(boolean isSuccess) {
        Message msg = handler.obtainMessage();
        if (isSuccess) {
            msg.what = 260;
        } else {
            msg.what = 261;
        }
        handler.sendMessage(msg);
    }

    /**
     * On failure the in-memory login cookie is cleared before posting, so a later check falls back
     * to the session cookie. autoLogin is boxed into obj and unboxed by CastHandler for
     * handleCookieInvalid.
     */
    private void postCookieResult(boolean isSuccess, boolean autoLogin) {
        Message msg = handler.obtainMessage();
        if (isSuccess) {
            msg.what = 258;
        } else {
            CastPrefs.loginCookie = "";
            msg.what = 259;
        }
        msg.obj = autoLogin;
        handler.sendMessage(msg);
    }

    private void postInvalidVersion() {
        Message msg = handler.obtainMessage();
        msg.what = 264;
        handler.sendMessage(msg);
    }

    /**
     * Success enters the normal flow; failure shows only the error layout with its restart button.
     */
    private void showLoadResult(boolean isSuccess) {
        if (isSuccess) {
            applyLiveCastState();
        } else {
            loadingLayout.setVisibility(View.GONE);
            loadErrorLayout.setVisibility(View.VISIBLE);
            castInterfaceLayout.setVisibility(View.GONE);
            personalSettingsView.setVisibility(View.GONE);
        }
    }

    /**
     * A zero total is skipped to avoid dividing by zero. The long arithmetic gives, for example,
     * progress 512 of total 2048: 512*100/2048 = 25.
     */
    @Override
    public void onDownloadProgress(long total, long progress) {
        AlogLogger.debug(CT, "onDownloadProgress: total: " + total + ", progress: " + progress);
        if (total != 0) {
            int progressPercent = (int)(progress * 100 / total);
            postProgress(progressPercent);
        }
    }

    /**
     * On success the helper's unloadLibs is called. The UI update is posted to the main thread
     * only while attached, and downloadTask is cleared last so back presses no longer ask.
     */
    @Override
    public void onDownloadResult(boolean isSuccess, ConfigDownloader.ConfigDownloadResult errorCode) {
        AlogLogger.debug(CT, "onDownloadResult: isSuccess: " + isSuccess + ", errorCode: " + errorCode);
        QosReporter.getInstance().postLazyLoadQos("livecast", errorCode);
        if (isSuccess) {
            LiveCastHelper.unloadLibs();
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> showLoadResult(isSuccess));
        }
        downloadTask = null;
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive, and drops a message when
     * the fragment is gone or no longer added.
     */
    private static class CastHandler extends Handler {
        private final WeakReference<LiveCastInterfaceFragment> fragmentRef;

        CastHandler(LiveCastInterfaceFragment f) {
            fragmentRef = new WeakReference(f);
        }

        @Override
        public void handleMessage(Message msg) {
            LiveCastInterfaceFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                int what = msg.what;
                switch (what) {
                    case 260:
                        fragment.handlePushUrlSuccess();
                        break;

                    case 258:
                        fragment.handleNetworkReady();
                        break;

                    case 261:
                        fragment.handlePushUrlFail();
                        break;

                    case 264:
                        fragment.handleInvalidVersion();
                        break;

                    case 259:
                        fragment.handleCookieInvalid((boolean)msg.obj);
                        break;

                    case 265:
                        fragment.handleCookieCheckFailed();
                        break;

                    case 257:
                        fragment.updateDiagnosingProgress((int)msg.obj);
                        break;

                    default:
                        break;
                }

            }
        }
    }
}
