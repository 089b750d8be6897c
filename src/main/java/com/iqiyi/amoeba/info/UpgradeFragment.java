/*
 * Checks a remote JSON config for a newer build of this app, shows a non-cancellable dialog with
 * the release notes, downloads the APK (resuming a partial file when it can), checks its MD5 and
 * then launches the system package installer. There are two ways in: checkUpgradeSilently fetches
 * the config in the background and may open the dialog with matchedInfo already set and
 * passiveCheck true, while a dialog shown with no matchedInfo runs checkUpgrade from onCreateView.
 * Network callbacks arrive on OkHttp threads, so every view change goes through runOnUi, and
 * layout switching goes through setUpgradeStatus. The static downloading flag and globalListener
 * are shared by every instance.
 */
package com.iqiyi.amoeba.info;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.config.ActivityHolder;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.DeviceUtils;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.wlanplay.R;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passive instances get matchedInfo and passiveCheck assigned right after construction and before
 * show, so both fields are already in place when onCreate and onCreateView read them.
 */
public class UpgradeFragment extends DialogFragment {

    /**
     * Each value picks which of the three layouts updateViews makes visible and what a back press
     * does; UPGRADE_INSTALL hides all three.
     */
    private enum UpgradeStatus {
        UPGRADE_CHECK,
        UPGRADE_DISPLAY,
        UPGRADE_DOWNLOAD,
        UPGRADE_INSTALL
    }

    /**
     * From checkUpgrade these are called on the UI thread. From checkUpgradeSilently they are
     * called on an OkHttp thread: onUpgradeNotFound only when parsing fails, and onUpgradeFound
     * only when bit 0 of the rule's method is set.
     */
    public interface UpgradeListener {
        void onUpgradeFound();
        void onUpgradeNotFound();
    }

    /**
     * Finished downloads go to APK_PATH. Partial downloads go to TMP_APK_PATH plus "_" plus the
     * target version, so each version keeps its own resumable partial file.
     */
    private static final String APK_DIR = StoragePaths.getStorageDir() + "/app";
    private static final String APK_PATH = APK_DIR + File.separator + "WlanPlay_NEW.apk";
    private static final String TMP_APK_PATH = APK_PATH + ".tmp";

    private View checkLayout = null;
    private View displayLayout = null;
    private View downloadLayout = null;
    private Button installButton = null;

    /**
     * Both calls are kept so that a back press can cancel the request in flight; each is set to
     * null once it has been cancelled.
     */
    private okhttp3.Call checkCall = null;
    private okhttp3.Call downloadCall = null;
    /**
     * Static so that it survives across dialog instances and can be set before any dialog exists.
     */
    private static UpgradeListener globalListener = null;
    /**
     * Static so that a second dialog instance can see a download already running; onDownloadClick
     * sets it and the download callbacks clear it.
     */
    private static boolean downloading = false;
    /**
     * When this is null, onCreateView runs an initiative network check. When it is set, as on the
     * passive path, the dialog goes straight to the display layout.
     */
    private MatchedUpdateInfo matchedInfo = null;
    private boolean passiveCheck = false;
    private UpgradeListener listener = null;

    /**
     * Written only in updateViews on the UI thread. It stays null until the first posted status
     * update runs, and onBackPressed reads it to decide what to cancel.
     */
    UpgradeStatus upgradeStatus = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before onCreateDialog builds the dialog, for the no-title
        // un-cancellable theme to take effect.
        setStyle(STYLE_NO_TITLE, R.style.Dialog_UnCancellableDialog);

        // The first tracking key depends on passiveCheck, which checkUpgradeSilently has already
        // set by the time onCreate runs.
        QosReporter.getInstance().postItemShow(passiveCheck ? TrackingKeys.sy : TrackingKeys.gy, "", TrackingKeys.sj);
    }

    public static void setGlobalListener(UpgradeListener l) {
        globalListener = l;
    }

    public void setListener(UpgradeListener l) {
        listener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides back handling so that a back press cancels whichever request is in flight,
        // instead of the default behaviour. In the check and download states the matching cancel
        // method runs, and that method also dismisses the dialog; in the display and install
        // states the dialog is simply dismissed.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                switch (upgradeStatus) {
                    case UPGRADE_CHECK:
                        cancelCheck();
                        break;
                    case UPGRADE_DOWNLOAD:
                        cancelDownload();
                        break;
                    case UPGRADE_DISPLAY:
                    case UPGRADE_INSTALL:
                    default:
                        dismissAllowingStateLoss();
                        break;
                }
            }
        };
    }

    /**
     * cancel is only called once the call reports it has executed, and enqueue marks it as
     * executed. After cancelling, the check callback's onFailure sees isCanceled and returns
     * quietly. The dialog is dismissed either way.
     */
    private void cancelCheck() {
        AlogLogger.info("AMB_APP_UpgradeFragment", "cancelCheckUpgrade: ");
        if (checkCall != null) {
            if (checkCall.isExecuted()) {
                checkCall.cancel();
                checkCall = null;
            }
        }
        dismissAllowingStateLoss();
    }

    /**
     * Work posted from OkHttp threads is dropped and logged when the fragment no longer has an
     * activity, for example after it has been dismissed and detached.
     */
    private void runOnUi(Runnable r) {
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(r);
        } else {
            AlogLogger.error("AMB_APP_UpgradeFragment", "doRunOnUiThread: failed due to null activity");
        }
    }

    /**
     * Safe to call from any thread. The field only changes once the posted updateViews runs, so
     * reading upgradeStatus straight after this call can still give the old value.
     */
    private void setUpgradeStatus(final UpgradeStatus newStatus) {
        AlogLogger.info("AMB_APP_UpgradeFragment", "setUpgradeStatus: " + newStatus.name());
        runOnUi(() -> updateViews(newStatus));
    }

    /**
     * The layout fields must already be bound by onCreateView. INVISIBLE rather than GONE keeps
     * the hidden layouts' space, so the dialog size stays steady between states.
     */
    private void updateViews(UpgradeStatus newStatus) {
        upgradeStatus = newStatus;
        switch (upgradeStatus) {
            case UPGRADE_CHECK:
                checkLayout.setVisibility(View.VISIBLE);
                displayLayout.setVisibility(View.INVISIBLE);
                downloadLayout.setVisibility(View.INVISIBLE);
                break;
            case UPGRADE_DISPLAY:
                checkLayout.setVisibility(View.INVISIBLE);
                displayLayout.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.INVISIBLE);
                break;
            case UPGRADE_DOWNLOAD:
                checkLayout.setVisibility(View.INVISIBLE);
                downloadLayout.setVisibility(View.VISIBLE);
                displayLayout.setVisibility(View.INVISIBLE);
                break;
            case UPGRADE_INSTALL:
                checkLayout.setVisibility(View.INVISIBLE);
                downloadLayout.setVisibility(View.INVISIBLE);
                displayLayout.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Cancelling makes the download callback fail. Its onFailure clears downloading and, if the
     * activity is still there, shows the cancelled toast.
     */
    private void cancelDownload() {
        AlogLogger.info("AMB_APP_UpgradeFragment", "cancelDownloadUpgrade: ");
        if (downloadCall != null) {
            if (downloadCall.isExecuted()) {
                downloadCall.cancel();
                downloadCall = null;
            }
        }
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layouts are bound before setUpgradeStatus so that the posted updateViews finds them
        // non-null.
        View rootView = inflater.inflate(R.layout.fragment_upgrade, container, false);

        checkLayout = rootView.findViewById(R.id.layout_check_upgrade);
        displayLayout = rootView.findViewById(R.id.layout_display_upgrade_info);
        downloadLayout = rootView.findViewById(R.id.layout_download_upgrade);

        // This status change is posted, so it takes effect after onCreateView returns.
        setUpgradeStatus(UpgradeStatus.UPGRADE_CHECK);

        TextView tv = rootView.findViewById(R.id.id_display_upgrade_title);
        tv.setText(getString(R.string.upgrade_update, getString(R.string.app_name)));

        Button downloadBtn = rootView.findViewById(R.id.bt_upgrade_download);
        Button cancelBtn = rootView.findViewById(R.id.bt_upgrade_cancel);
        downloadBtn.setOnClickListener(this :: onDownloadClick);
        cancelBtn.setOnClickListener(this :: onCancelClick);

        installButton = rootView.findViewById(R.id.bt_do_upgrade_install);
        installButton.setOnClickListener(this :: onInstallClick);

        // On the passive path rootView is passed explicitly, because getView() does not return
        // this view until onCreateView has returned.
        if (matchedInfo == null) {
            AlogLogger.info("AMB_APP_UpgradeFragment", "onCreateView: matchedUpdateInfo is null, doing initiative upgrade check");
            checkUpgrade();
        } else {
            AlogLogger.info("AMB_APP_UpgradeFragment", "onCreateView: matchedUpdateInfo is not null, doing passive upgrade check");
            showUpgradeInfo(rootView, matchedInfo);
            setUpgradeStatus(UpgradeStatus.UPGRADE_DISPLAY);
        }

        return rootView;
    }

    /**
     * Because downloading is static, a tap on a second dialog while another instance is still
     * downloading shows a toast and closes that dialog. The flag is set before startDownload so
     * that a quick second tap is refused too.
     */
    private void onDownloadClick(View view) {
        AlogLogger.info("AMB_APP_UpgradeFragment", "onClick: downloadUpgradeBtn");
        if (downloading) {
            Toast.makeText(getActivity(), getString(R.string.upgrade_upgrade_ongoing), Toast.LENGTH_SHORT).show();
            dismissAllowingStateLoss();
            return;
        }
        downloading = true;
        startDownload();

        QosReporter.getInstance().postItemClick(passiveCheck ? TrackingKeys.sy : TrackingKeys.gy, "", TrackingKeys.sj, TrackingKeys.sjSj);
    }

    private void onCancelClick(View view) {
        AlogLogger.info("AMB_APP_UpgradeFragment", "onClick: cancelUpgradeBtn");
        dismissAllowingStateLoss();

        QosReporter.getInstance().postItemClick(passiveCheck ? TrackingKeys.sy : TrackingKeys.gy, "", TrackingKeys.sj, TrackingKeys.sjQx);
    }

    /**
     * Only closes the dialog and reports the click. The installer itself is launched automatically
     * from the download callback once the MD5 check passes.
     */
    private void onInstallClick(View view) {
        AlogLogger.info("AMB_APP_UpgradeFragment", "onClick: doUpgradeInstallBtn");
        dismissAllowingStateLoss();

        QosReporter.getInstance().postItemClick(passiveCheck ? TrackingKeys.sy : TrackingKeys.gy, "", TrackingKeys.sj, TrackingKeys.sjAz);
    }

    /**
     * Needs no fragment. It builds its own OkHttp client with a 5 s connect timeout and a 10 s
     * read timeout, and opens the dialog only when the matched rule allows passive upgrades and
     * the random roll hits.
     */
    public static void checkUpgradeSilently(AppCompatActivity activity) {
        AlogLogger.info("AMB_APP_UpgradeFragment", "checkUpgradeSilently: ");
        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS);
        OkHttpClient client = okHttpClient.build();
        // The URL comes from the system property wlanplay.upgrade.url, falling back to a built-in
        // default. The appended t= millisecond timestamp makes each request URL unique, so cached
        // copies of the config are not reused.
        Request request = new Request.Builder()
                .get()
                .url(System.getProperty("wlanplay.upgrade.url", "https://dl.static.example/product/wnplay/android/wlanplay_update_config.json") + "?t=" + System.currentTimeMillis())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                AlogLogger.error("AMB_APP_UpgradeFragment", "onFailure: failed to download config: https://dl.static.example/product/wnplay/android/wlanplay_update_config.json");
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (activity == null) {
                    AlogLogger.warn("AMB_APP_UpgradeFragment", "onResponse: appCompatActivity is null");
                    return;
                }
                // Runs on an OkHttp thread. An IOException while reading the body propagates out
                // of onResponse to OkHttp.
                String content = response.body().string();
                UpdateConfig config = parseUpgradeConfig(content);
                if (config == null) {
                    AlogLogger.error("AMB_APP_UpgradeFragment", "onResponse: parseUpgradeInfo failed");
                    if (globalListener != null) {
                        globalListener.onUpgradeNotFound();
                    }
                    return;
                }
                AlogLogger.debug("AMB_APP_UpgradeFragment", "onResponse: parseUpgradeInfo success");
                // With initiative false, matchUpdateInfo does not require bit 0 of the method. A
                // null result returns without notifying any listener.
                MatchedUpdateInfo matchedUpdateInfo = matchUpdateInfo(false, activity, config);
                if (matchedUpdateInfo == null) {
                    return;
                }
                boolean openUpgradeDialog;
                // Bit 1 (value 2) of updateMethod enables the passive dialog. nextInt(100) returns
                // 0 to 99, so with percent 30 the values 0 to 29 open the dialog, 30 chances in
                // 100. Percent 0 never opens it, and 100 or more always does.
                if ((matchedUpdateInfo.updateMethod & (1 << 1)) == 0) {
                    AlogLogger.info("AMB_APP_UpgradeFragment", "checkUpgradeSilently: passive check but passive not opened");
                    openUpgradeDialog = false;
                } else {
                    int random = (new Random()).nextInt(100);
                    if (random < matchedUpdateInfo.percent) {
                        openUpgradeDialog = true;
                    } else {
                        openUpgradeDialog = false;
                        AlogLogger.info("AMB_APP_UpgradeFragment", "checkUpgradeSilently: passive check and not hit the percent, random: " + random);
                    }
                }
                if (openUpgradeDialog) {
                    // The fragment is created and shown on the UI thread. Its fields are assigned
                    // before show, so onCreate and onCreateView see the preset info.
                    activity.runOnUiThread(() -> {
                        AlogLogger.info("AMB_APP_UpgradeFragment", "run: open upgrade dialog for passive upgrade");
                        UpgradeFragment fragment = new UpgradeFragment();
                        fragment.matchedInfo = matchedUpdateInfo;
                        fragment.passiveCheck = true;
                        fragment.show(activity.getSupportFragmentManager(), "tag_upgrade_dialog");
                    });
                }
                // Bit 0 (value 1) controls the found callback on its own, whether or not the
                // dialog opened. With method 3 both are possible; with method 2 the dialog may
                // open but onUpgradeFound is not called.
                if (globalListener != null && (matchedUpdateInfo.updateMethod & (1 << 0)) != 0) {
                    globalListener.onUpgradeFound();
                }
            }
        });
    }

    /**
     * Sends the same request as checkUpgradeSilently but keeps it in checkCall so that a back
     * press can cancel it. All result handling is moved onto the UI thread with runOnUi.
     */
    private void checkUpgrade() {
        AlogLogger.info("AMB_APP_UpgradeFragment", "checkUpgrade: https://dl.static.example/product/wnplay/android/wlanplay_update_config.json");
        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS);

        OkHttpClient client = okHttpClient.build();
        Request request = new Request.Builder()
                .get()
                .url(System.getProperty("wlanplay.upgrade.url", "https://dl.static.example/product/wnplay/android/wlanplay_update_config.json") + "?t=" + System.currentTimeMillis())
                .build();
        checkCall = client.newCall(request);
        checkCall.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                AlogLogger.error("AMB_APP_UpgradeFragment", "onFailure: failed to download config: https://dl.static.example/product/wnplay/android/wlanplay_update_config.json");
                // A cancelled call means cancelCheck has already dismissed the dialog, so no
                // listener call or toast follows.
                if (call.isCanceled()) {
                    return;
                }
                runOnUi(() -> notifyUpgradeFailed());
            }

            // Runs on the UI thread. Both listeners are told nothing was found, a failure toast is
            // shown and the dialog closes.
            private void notifyUpgradeFailed() {
                if (globalListener != null) {
                    globalListener.onUpgradeNotFound();
                }
                if (listener != null) {
                    listener.onUpgradeNotFound();
                }
                Toast.makeText(getActivity(), getString(R.string.upgrade_download_failed), Toast.LENGTH_SHORT).show();
                dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                String content;
                try {
                    content = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                runOnUi(() -> handleConfig(content));
            }

            // A parse failure shows its own toast and closes the dialog without calling either
            // listener. A failed match calls both listeners with not-found and reports that the
            // app is up to date.
            private void handleConfig(String content) {
                UpdateConfig config  = parseUpgradeConfig(content);
                if (config == null) {
                    Toast.makeText(getActivity(), getString(R.string.upgrade_parse_config_fail), Toast.LENGTH_SHORT).show();
                    dismissAllowingStateLoss();
                    return;
                }
                // Stored on the fragment so that startDownload can use its URL, version and MD5.
                // initiative true means the rule must have bit 0 of its method set.
                matchedInfo = matchUpdateInfo(true, getContext(), config);
                if (matchedInfo == null) {
                    if (globalListener != null) {
                        globalListener.onUpgradeNotFound();
                    }
                    if (listener != null) {
                        listener.onUpgradeNotFound();
                    }
                    AlogLogger.info("AMB_APP_UpgradeFragment", "run: not found relevant update info for: " + config.toString());
                    Toast.makeText(getActivity(), getString(R.string.upgrade_latest), Toast.LENGTH_SHORT).show();
                    dismissAllowingStateLoss();
                    return;
                }
                if (globalListener != null) {
                    globalListener.onUpgradeFound();
                }
                if (listener != null) {
                    listener.onUpgradeFound();
                }
                // The view is fully created by this point, so getView() can replace the explicit
                // rootView that onCreateView uses.
                showUpgradeInfo(getView(), matchedInfo);
                setUpgradeStatus(UpgradeStatus.UPGRADE_DISPLAY);
            }
        });
    }

    /**
     * Returns null when updateSwitch is 0. Otherwise it scans the rules in order, skipping any
     * rule whose inclusive min/max range excludes 4002216, whose non-empty mkey differs from the
     * signature, or whose target code is not above 4002216. The first rule that passes stops the
     * scan with null if updateInfoList is empty or if an initiative check meets a rule without bit
     * 0. If no info entry or download for that rule matches, the scan moves on to the next rule.
     */
    private static MatchedUpdateInfo matchUpdateInfo(
                boolean initiative, Context context, UpdateConfig config) {
        AlogLogger.info("AMB_APP_UpgradeFragment", "checkMatchedUpdateInfo: " + initiative);
        if (config.updateSwitch == 0) {
            AlogLogger.info("AMB_APP_UpgradeFragment", "checkMatchedUpdateInfo: updateSwitch off");
            return null;
        }
        // This one signature string is compared against both rule mkeys and download mkeys; a null
        // or empty mkey on either matches any signature.
        String mkey = AppInfo.getSignature();
        if (config.updateRuleList != null) {
            for (UpdateConfig.UpdateRule rule: config.updateRuleList) {
                // 验证版本号在不在范围
                if (4002216L < rule.minVersionCode || 4002216L > rule.maxVersionCode) {
                    continue;
                }
                // 验证mkey对不对
                if (rule.mkey != null && !rule.mkey.isEmpty() && !rule.mkey.equals(mkey)) {
                    continue;
                }
                // 验证目标版本大于当前版本
                if (4002216L >= rule.targetVersionCode) {
                    continue;
                }
                AlogLogger.info("AMB_APP_UpgradeFragment", "checkMatchedUpdateInfo: found matched rule: " + rule.toString());
                // 通过升级规则查找对应的升级信息
                if (config.updateInfoList == null || config.updateInfoList.isEmpty()) {
                    AlogLogger.error("AMB_APP_UpgradeFragment", "checkMatchedUpdateInfo: updateInfoList is null");
                    return null;
                }
                // 先验证一下，如果外部是主动升级方式但当前规则未开放，不予返回
                if (initiative && ((rule.updateMethod & (1 << 0)) == 0)) {
                    AlogLogger.error("AMB_APP_UpgradeFragment", "checkMatchedUpdateInfo: initiative check but initiative not opened");
                    return null;
                }
                MatchedUpdateInfo matchedUpdateInfo = new MatchedUpdateInfo();
                // The info entry is looked up by exact string equality with the rule's target
                // version, not by version code, so "1.2.0" and "1.2" would not match each other.
                matchedUpdateInfo.version = rule.targetVersion;  // version string
                matchedUpdateInfo.updateMethod = rule.updateMethod;
                matchedUpdateInfo.percent = rule.updatePercent;
                for (UpdateConfig.UpdateInfo info: config.updateInfoList) {
                    if (!info.version.equals(matchedUpdateInfo.version)) {
                        continue;
                    }
                    // 若查找到对应的升级信息，再通过mkey查找对应的下载信息
                    for (UpdateConfig.UpdateInfo.DownloadInfo download: info.downloadInfoList) {
                        // The first download entry with an empty or matching mkey wins, so list
                        // order in the config decides ties.
                        if (download.mkey == null || download.mkey.isEmpty() || download.mkey.equals(mkey)) {
                            matchedUpdateInfo.releaseNotes = info.releaseNotes;  // Chinese note
                            matchedUpdateInfo.releaseNotesEn = info.releaseNotesEn;  // English note
                            matchedUpdateInfo.url = download.url;
                            matchedUpdateInfo.md5 = download.md5;
                            AlogLogger.info("AMB_APP_UpgradeFragment", "checkMatchedUpdateInfo: found matched update info: " + matchedUpdateInfo.toString());
                            return matchedUpdateInfo;
                        }
                    }
                }
            }
        }
        AlogLogger.info("AMB_APP_UpgradeFragment", "checkMatchedUpdateInfo: no update rule found for mkey: " + mkey + ", version: 4002216");
        return null;
    }

    /**
     * Takes the root view as a parameter because it is called both during onCreateView, when
     * getView() does not yet return this view, and later with getView(). The scrolling movement
     * method lets long notes scroll inside the TextView.
     */
    private void showUpgradeInfo(final View rootView, MatchedUpdateInfo info) {
        AlogLogger.debug("AMB_APP_UpgradeFragment", "setUpgradeDisplay: ");
        TextView versionTv = rootView.findViewById(R.id.id_display_upgrade_title_ver);
        TextView contentTv = rootView.findViewById(R.id.id_display_upgrade_content);
        contentTv.setMovementMethod(new ScrollingMovementMethod());

        versionTv.setText(getString(R.string.new_version_for_app, info.version));
        // The Chinese notes are used when DeviceUtils reports a Chinese locale; every other locale
        // gets the English notes.
        if (DeviceUtils.isChineseLocale()) {
            contentTv.setText(info.releaseNotes);
        } else {
            contentTv.setText(info.releaseNotesEn);
        }
    }

    /**
     * org.json getters throw JSONException for a missing key, and that is caught below and
     * returned as null. So update_switch, update_info, each entry's version, notes, download_info,
     * url and md5, and each rule's target_ver, method and percent are all required. mkey,
     * update_rule, min_ver and max_ver are optional.
     */
    private static UpdateConfig parseUpgradeConfig(String content) {
        AlogLogger.debug("AMB_APP_UpgradeFragment", "parseUpgradeInfo: content: " + content);
        UpdateConfig config = new UpdateConfig();
        try {
            JSONObject object = new JSONObject(content);
            // 处理总开关
            config.updateSwitch = object.getInt("update_switch");

            // 处理升级信息列表
            JSONArray updates = object.getJSONArray("update_info");
            if (updates == null) {
                AlogLogger.error("AMB_APP_UpgradeFragment", "parseUpgradeInfo: update_info is null");
                return null;
            }
            boolean success = true;
            config.updateInfoList = new ArrayList<>();
            // Any invalid entry sets success to false. An empty url only breaks the inner loop,
            // but success stays false, so the whole config is rejected once the loop finishes.
            for (int i = 0; i < updates.length(); i++) {
                JSONObject updateObject = updates.getJSONObject(i);
                UpdateConfig.UpdateInfo info = config.new UpdateInfo();
                info.version = updateObject.getString("version");
                if (info.version == null) {
                    AlogLogger.error("AMB_APP_UpgradeFragment", "parseUpgradeInfo: no version found");
                    success = false;
                    break;
                }
                // A negative code from ConfigUtil.versionToCode is treated as an unparseable
                // version and rejects the whole config.
                info.versionCode = ConfigUtil.versionToCode(info.version);
                if (info.versionCode < 0) {
                    AlogLogger.error("AMB_APP_UpgradeFragment", "parseUpgradeInfo: version is invalid: " + info.version);
                    success = false;
                    break;
                }
                info.releaseNotes = updateObject.getString("release_notes");  // Chinese note
                info.releaseNotesEn = updateObject.getString("release_notes_en");  // English note

                JSONArray downloadArray = updateObject.getJSONArray(
                        "download_info");
                if (downloadArray == null || downloadArray.length() == 0) {
                    AlogLogger.error("AMB_APP_UpgradeFragment", "parseUpgradeInfo: download_info is null");
                    success = false;
                    break;
                }
                info.downloadInfoList = new ArrayList<>();
                for (int j = 0; j < downloadArray.length(); j++) {
                    JSONObject downloadObject = downloadArray.getJSONObject(j);
                    UpdateConfig.UpdateInfo.DownloadInfo downloadInfo = info.new DownloadInfo();
                    try {
                        // A missing mkey becomes null, which matchUpdateInfo treats as matching
                        // any signature.
                        downloadInfo.mkey = downloadObject.getString(
                                "mkey");
                    } catch (JSONException e) {
                        downloadInfo.mkey = null;
                    }
                    downloadInfo.url = downloadObject.getString(
                            "url");
                    downloadInfo.md5 = downloadObject.getString(
                            "md5");
                    if (downloadInfo.url == null || downloadInfo.url.isEmpty()) {
                        AlogLogger.error("AMB_APP_UpgradeFragment", "parseUpgradeInfo: url is empty");
                        success = false;
                        break;
                    }
                    info.downloadInfoList.add(downloadInfo);
                }
                config.updateInfoList.add(info);
            }
            if (!success) {
                AlogLogger.error("AMB_APP_UpgradeFragment", "parseUpgradeInfo: parse failed for update_info");
                return null;
            }

            // 处理升级规则列表
            JSONArray rules;
            // Without update_rule, updateRuleList stays null, so matchUpdateInfo finds no rule and
            // returns null.
            try {
                rules = object.getJSONArray("update_rule");
            } catch (JSONException e) {
                rules = null;
            }
            if (rules != null) {
                config.updateRuleList = new ArrayList<>();
                for (int k = 0; k < rules.length(); k++) {
                    JSONObject ruleObject = rules.getJSONObject(k);
                    UpdateConfig.UpdateRule rule = config.new UpdateRule();
                    try {
                        // A missing min_ver defaults to "0.0.0" and a missing max_ver to
                        // "999.999.999", giving a range that is open on that side before
                        // conversion to codes.
                        rule.minVersion = ruleObject.getString("min_ver");
                    } catch (Exception e) {
                        rule.minVersion = "0.0.0";
                    }
                    rule.minVersionCode = ConfigUtil.versionToCode(rule.minVersion);
                    try {
                        rule.maxVersion = ruleObject.getString("max_ver");
                    } catch (Exception e) {
                        rule.maxVersion = "999.999.999";
                    }
                    rule.maxVersionCode = ConfigUtil.versionToCode(rule.maxVersion);
                    if (rule.minVersionCode < 0 || rule.maxVersionCode < 0) {
                        AlogLogger.error("AMB_APP_UpgradeFragment", "parseUpgradeInfo: min_ver or max_ver is invalid: " + rule.minVersion + ", " + rule.maxVersion);
                        success = false;
                        break;
                    }
                    try {
                        rule.mkey = ruleObject.getString("mkey");
                    } catch (JSONException e) {
                        rule.mkey = null;
                    }
                    rule.targetVersion = ruleObject.getString("target_ver");
                    rule.targetVersionCode = ConfigUtil.versionToCode(rule.targetVersion);
                    if (rule.targetVersionCode < 0) {
                        AlogLogger.error("AMB_APP_UpgradeFragment", "parseUpgradeInfo: target_ver is invalid: " + rule.targetVersion);
                        success = false;
                        break;
                    }
                    rule.updateMethod = ruleObject.getInt("method");
                    rule.updatePercent = ruleObject.getInt("percent");
                    config.updateRuleList.add(rule);
                }
                if (!success) {
                    AlogLogger.error("AMB_APP_UpgradeFragment", "parseUpgradeInfo: parse update_rule failed");
                    return null;
                }
            }
        } catch (JSONException e) {
            AlogLogger.error("AMB_APP_UpgradeFragment", "parseUpgradeInfo: parse failed, error: " + e.getMessage() + ", content: " + content);
            e.printStackTrace();
            return null;
        }
        AlogLogger.debug("AMB_APP_UpgradeFragment", "parseUpgradeInfo: success: " + config.toString());
        return config;
    }

    /**
     * Requires matchedInfo. It switches to the download layout and uses a 300 s read timeout for
     * the large body. If this version's temp file exists and is writable, its length becomes the
     * offset and a Range header asks for the rest; for example, 1048576 bytes on disk sends
     * "bytes=1048576-".
     */
    private void startDownload() {
        assert(matchedInfo != null);
        AlogLogger.debug("AMB_APP_UpgradeFragment", "downloadUpgrade: " + matchedInfo.url);
        setUpgradeStatus(UpgradeStatus.UPGRADE_DOWNLOAD);
        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS);

        OkHttpClient client = okHttpClient.build();
        Request.Builder requestBuilder = new Request.Builder().get().url(matchedInfo.url);
        File tmpFile = new File(TMP_APK_PATH + "_" + matchedInfo.version);
        long offset = 0;
        if (tmpFile.exists() && tmpFile.canWrite()) {
            offset = tmpFile.length();
            requestBuilder.addHeader("Range", "bytes=" + String.valueOf(offset) + "-");
        }
        Request request = requestBuilder.build();
        downloadCall = client.newCall(request);
        // Copied into an effectively final local so the anonymous callback can read it.
        long finalOffset = offset;
        downloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // Clearing downloading first lets a later tap retry. The toast wording depends on
                // whether the call was cancelled.
                downloading = false;
                e.printStackTrace();
                runOnUi(() -> showDownloadError(call));
            }

            private void showDownloadError(okhttp3.Call call) {
                if (!call.isCanceled()) {
                    Toast.makeText(getActivity(), getString(R.string.upgrade_download_failed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.upgrade_download_canceled), Toast.LENGTH_SHORT).show();
                }
                dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // The do/while(false) block lets each step break straight to the cleanup in
                // finally. Install happens only when downloadSuccess is set, either by reusing a
                // verified APK or by a fresh download whose MD5 matches.
                File apkFile = new File(APK_PATH);
                File tmpFile = new File(TMP_APK_PATH + "_" + matchedInfo.version);
                InputStream is = null;
                FileOutputStream fileOutputStream = null;
                boolean downloadSuccess = false;
                boolean download = false;
                try {
                    do {
                        // 200 carries the whole file and 206 carries the rest after a Range
                        // request. Any other code shows the failed or cancelled toast and leaves
                        // downloadSuccess false.
                        if (response.code() != 200 && response.code() != 206) {
                            AlogLogger.error("AMB_APP_UpgradeFragment", "onResponse: bad code: " + response.code());
                            runOnUi(() -> showDownloadResult(call));
                            break;
                        }
                        if (!new File(APK_DIR).exists()) {
                            AlogLogger.info("AMB_APP_UpgradeFragment", "onResponse: mkdirs: " + APK_DIR);
                            new File(APK_DIR).mkdirs();
                        }
                        // An APK left from an earlier run is reused without reading the response
                        // body when its MD5 matches, and progress jumps straight to full. On a
                        // mismatch it is deleted and the download goes on.
                        if (apkFile.exists()) {
                            AlogLogger.info("AMB_APP_UpgradeFragment", "onResponse: check existed file: " + APK_PATH);
                            String md5 = Md5Util.computeMd5(apkFile);
                            if (md5 != null && matchedInfo.md5 != null && md5.equals(matchedInfo.md5)) {
                                AlogLogger.info("AMB_APP_UpgradeFragment", "onResponse: MD5 match for existed APK to upgrade");
                                downloadSuccess = true;
                                download = true;
                                long fileSize = apkFile.length();
                                updateDownloadProgress(fileSize, fileSize);
                                break;
                            } else {
                                AlogLogger.info("AMB_APP_UpgradeFragment", "onResponse: existed file's MD5 not match, delete it");
                                apkFile.delete();
                            }
                        }
                        download = true;
                        is = response.body().byteStream();
                        // Only a 206 appends to the temp file and counts from the offset; a 200
                        // overwrites from zero even if a Range header was sent. For example, an
                        // offset of 1048576 with a contentLength of 4194304 gives a total of
                        // 5242880, with sum starting at 1048576.
                        boolean resumed = response.code() == 206;
                        long total = response.body().contentLength() + (resumed ? finalOffset : 0);
                        AlogLogger.debug("AMB_APP_UpgradeFragment", "onResponse: file not downloaded yet, save it, total size: " + total);
                        if (is != null) {
                            fileOutputStream = new FileOutputStream(tmpFile, resumed);
                            byte[] buf = new byte[1024];
                            int len;
                            int sum = resumed ? (int) finalOffset : 0;
                            while ((len = is.read(buf)) != -1) {
                                fileOutputStream.write(buf, 0, len);
                                sum += len;
                                // Progress is reported after every chunk of up to 1024 bytes;
                                // updateDownloadProgress posts the view update to the UI thread.
                                updateDownloadProgress(total, sum);
                            }
                        }
                        // without a body stream this fails and ends in the download failed handling below
                        fileOutputStream.flush();
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                            fileOutputStream = null;
                        }
                        // After the rename, every leftover temp file of any version is deleted by
                        // prefix. The renamed file no longer carries the prefix, so it is kept.
                        tmpFile.renameTo(apkFile);
                        File dir = new File(APK_DIR);
                        for (File f: dir.listFiles()) {
                            if (f.isFile() && f.getName().startsWith("WlanPlay_NEW.apk.tmp_")) {
                                f.delete();
                                AlogLogger.info("AMB_APP_UpgradeFragment", "onResponse: removed tmp file: " + f.getAbsolutePath());
                            }
                        }
                        // md5 check
                        String md5 = Md5Util.computeMd5(apkFile);
                        if (md5 != null && matchedInfo.md5 != null && md5.equals(matchedInfo.md5)) {
                            AlogLogger.info("AMB_APP_UpgradeFragment", "onResponse: MD5 match for existed APK to upgrade");
                            downloadSuccess = true;
                            break;
                        } else {
                            AlogLogger.info("AMB_APP_UpgradeFragment", "onResponse: file's MD5 not match, delete it");
                            apkFile.delete();
                        }
                        runOnUi(() -> showCheckFailed());
                    } while (false);
                } catch (Exception e) {
                    AlogLogger.error("AMB_APP_UpgradeFragment", "onResponse: download failed");
                    runOnUi(() -> showDownloadResult(call));
                    e.printStackTrace();
                } finally {
                    // The response and both streams are closed on every path, and close errors are
                    // ignored so that they cannot hide the earlier result.
                    response.close();
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                // Cleared here so that another download can start whether this one succeeded or
                // not.
                downloading = false;
                if (!downloadSuccess || !download) {
                    return;
                }
                AlogLogger.debug("AMB_APP_UpgradeFragment", "onResponse: APK downloaded and verified, ready to install");
                // The layout change is posted, while installPackage runs on this OkHttp thread.
                // The dialog is dismissed in finally whether or not the installer started.
                setUpgradeStatus(UpgradeStatus.UPGRADE_INSTALL);
                try {
                    installPackage();
                    AlogLogger.info("AMB_APP_UpgradeFragment", "onClick: installPackage finished");
                } catch (Exception e) {
                    AlogLogger.error("AMB_APP_UpgradeFragment", "onClick: installPackage failed");
                    e.printStackTrace();
                    runOnUi(() -> showInstallFailed());
                } finally {
                    dismissAllowingStateLoss();
                }
            }

            // Shown when the downloaded file's MD5 does not match the config.
            private void showCheckFailed() {
                Toast.makeText(getActivity(), getString(R.string.upgrade_download_check_failed), Toast.LENGTH_SHORT).show();
                dismissAllowingStateLoss();
            }

            private void showDownloadResult(okhttp3.Call call) {
                if (call.isCanceled()) {
                    Toast.makeText(getActivity(), getString(R.string.upgrade_download_canceled), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.upgrade_download_failed), Toast.LENGTH_SHORT).show();
                }
                dismissAllowingStateLoss();
            }

            // Does not dismiss, because the finally block in onResponse already does.
            private void showInstallFailed() {
                Toast.makeText(getActivity(), getString(R.string.upgrade_install_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * On Android 7.0 and later the APK is exposed through the FileProvider authority
     * com.iqiyi.wlanplay.provider with a read grant. Earlier versions use a file URI and
     * FLAG_ACTIVITY_NEW_TASK. setFlags replaces rather than adds, so each branch sets exactly one
     * flag. The intent is started from ActivityHolder's activity; when that is null, nothing is
     * launched and no error is raised.
     */
    private void installPackage() {
        AlogLogger.info("AMB_APP_UpgradeFragment", "installPackage: ");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AlogLogger.info("AMB_APP_UpgradeFragment", "installPackage: OS is >= 7.0");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(getActivity(), "com.iqiyi.wlanplay.provider", new File(APK_PATH));
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            AlogLogger.info("AMB_APP_UpgradeFragment", "installPackage: OS is < 7.0");
            uri = Uri.fromFile(new File(APK_PATH));
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Activity activity = ActivityHolder.getInstance().getActivity();
        if (activity != null) {
            AlogLogger.info("AMB_APP_UpgradeFragment", "installPackage: launch installer");
            activity.startActivity(intent);
        }
    }

    /**
     * Called from the OkHttp download thread. After dismissal getDialog() returns null and updates
     * are skipped. The views are looked up here and their update is posted to the UI thread.
     */
    void updateDownloadProgress(final long totalSize, final long downloadSize) {
        // don't check UI if fragment is in background
        if (getDialog() == null) {
            return;
        }
        final ProgressBar progressBar = getDialog().findViewById(R.id.id_upgrade_progress);
        final TextView downloadSizeTV = getDialog().findViewById(R.id.id_upgrade_download_size);
        final TextView totalSizeTV = getDialog().findViewById(R.id.id_upgrade_total_size);
        runOnUi(() -> updateProgressViews(downloadSizeTV, downloadSize, totalSizeTV, totalSize, progressBar));
    }

    /**
     * Returns when the fragment is detached. getString can still throw IllegalStateException if
     * the fragment detaches between the check and the call, and that is caught and logged. The
     * percentage is truncated: 1048576 of 5242880 gives 20.
     */
    private void updateProgressViews(TextView downloadSizeTV, long downloadSize, TextView totalSizeTV, long totalSize, ProgressBar progressBar) {
        if (getContext() == null) {
            return;
        }
        try {
            downloadSizeTV.setText(getString(R.string.upgrade_downloaded, formatSize(downloadSize)));
            totalSizeTV.setText(getString(R.string.upgrade_total, formatSize(totalSize)));
            progressBar.setProgress((int) ((double) downloadSize / (double) totalSize * 100));
        } catch (IllegalStateException e) {
            AlogLogger.warn("AMB_APP_UpgradeFragment", "run: in background upgrade, cannot update view");
            e.printStackTrace();
        }
    }

    /**
     * Commits with state loss allowed, so that showing the dialog from a network callback after
     * the activity has saved its state does not throw. The transaction is not added to the back
     * stack.
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(this, tag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Values under 1024 are shown as whole bytes. KB and MB get two truncated decimals,
     * zero-padded: 1536 gives "1.50 KB", 1100 gives a fraction of 76*100/1024 = 7 and so "1.07
     * KB", and 1049600 gives "1.00 MB".
     */
    private static String formatSize(long bytes) {
        StringBuffer buffer = new StringBuffer();
        if (bytes < 1024) {
            buffer.append(bytes).append(" bytes");
        } else if (bytes < 1024 * 1024) {
            long ints = bytes / 1024;
            long frac = (bytes % 1024) * 100 / 1024;
            buffer.append(ints).append(".").append(frac < 10 ? "0" : "").append(frac).append(" KB");
        } else {
            long ints = bytes / (1024 * 1024);
            long frac = (bytes % (1024 * 1024)) * 100 / (1024 * 1024);
            buffer.append(ints).append(".").append(frac < 10 ? "0" : "").append(frac).append(" MB");
        }
        return buffer.toString();
    }
}
