/*
 * Runs the transfer settings screen: it restores checkbox states from the "transfer" shared
 * preferences and writes each toggle back to that file. It also shows and clears the total size of
 * the .ambtemp and .ambinfo files under the transfer folder. Loading the size and clearing run in
 * AsyncTasks that hold the activity weakly, and after a clear a fresh size load keeps the label in
 * step with the folder. If a stored toggle changed, going back restarts receiving when the service
 * is running. As a config download listener, it starts the receive SDK when a download succeeds.
 */
package com.iqiyi.amoeba.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.config.ConfigDownloadListener;
import com.iqiyi.amoeba.common.config.ConfigDownloader;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.DeviceUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.lifecycle.WlanReceiveManager;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TransferSettingActivity extends BaseActivity implements ConfigDownloadListener {
    private static final String TAG = "AMB_SET_TransferSettingActivity";

    private CheckBox newDownloadCheckBox, octopusCheckBox, hmsCheckBox;
    private CheckBox setting3CheckBox;
    private CheckBox setting4CheckBox;
    private CheckBox setting5CheckBox;
    private CheckBox pluginCheckBox;
    /**
     * Label for the transfer cache size. It is hidden while a size load runs and shown again with
     * the new value.
     */
    TextView cacheSizeText = null;

    /**
     * Set by any toggle that writes a preference, and read on back press to decide whether to
     * restart receiving.
     */
    private boolean settingChanged = false;

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_setting);

        ((TextView) findViewById(R.id.tv_page_title)).setText(getString(R.string.transfer_setting));
        findViewById(R.id.button_back).setOnClickListener(this::onBackClick);

        cacheSizeText = findViewById(R.id.transfer_setting_cache_size);

        // The size is computed off the main thread, and the label stays invisible until the result
        // arrives.
        new LoadCacheSizeTask(new WeakReference<>(this)).execute();

        SharedPreferences preferences = getSharedPreferences("transfer", Context.MODE_PRIVATE);
        // Defaults apply to keys never written: new download, octopus and HMS start on, and the
        // three numbered settings start off.
        boolean newDownloadOn = preferences.getBoolean("enable_new_download", true);
        boolean octopusOn = preferences.getBoolean("enable_octopus", true);
        boolean setting3 = preferences.getBoolean("trasfer_setting_3", false);
        boolean setting4 = preferences.getBoolean("trasfer_setting_4", false);
        boolean setting5 = preferences.getBoolean("trasfer_setting_5", false);

        boolean hmsSetting = preferences.getBoolean("enable_hms", true);

        newDownloadCheckBox = (CheckBox) findViewById(R.id.chb_transfer_1);
        octopusCheckBox = (CheckBox) findViewById(R.id.chb_transfer_2);

        newDownloadCheckBox.setChecked(newDownloadOn);
        octopusCheckBox.setChecked(octopusOn);


        // The HMS row is shown and bound only when site import/export is enabled and HMS is
        // available; otherwise hmsCheckBox stays null.
        if (ConfigUtil.isSiteImportExportOpen() && DeviceUtils.isHmsAvailable()) {
            View hmsLayout = findViewById(R.id.layout_d2);
            View divider = findViewById(R.id.divider_d2);
            hmsLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            hmsCheckBox = findViewById(R.id.chb_transfer_d2);
            hmsCheckBox.setChecked(hmsSetting);
        }

    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Finds the clicked box's preference key by comparing it with the stored fields by identity. A
     * box with no key saves nothing and leaves settingChanged untouched.
     */
    public void checkboxClick(View view) {
        CheckBox checkBox = (CheckBox) view;
        String key = null;
        if (checkBox == newDownloadCheckBox) {
            key = "enable_new_download";
        } else if (checkBox == octopusCheckBox) {
            key = "enable_octopus";
        } else if (checkBox == setting3CheckBox) {
            key = "trasfer_setting_3";
        } else if (checkBox == setting4CheckBox) {
            key = "trasfer_setting_4";
        } else if (checkBox == setting5CheckBox) {
            key = "trasfer_setting_5";
        } else if (checkBox == pluginCheckBox) {
            // The plugin box writes no preference. It sets the UDP flag to the inverse of its
            // checked state and starts the progress service right away.
            AppConfig.udpEnabled = !checkBox.isChecked();
            AmoebaClient.getInstance().addSystemListener(WlanReceiveManager.getInstance(getApplication()));
            AmoebaApplication.getInstance().startReceiving(this);
        } else if (checkBox == hmsCheckBox) {
            key = "enable_hms";
            // HMS is switched off in the shared transfer state exactly when the box is unchecked,
            // and the app-wide flag follows the box; the key is then saved below.
            TransferState.getInstance().setHmsOff(!checkBox.isChecked());
            AppConfig.hmsEnabled = checkBox.isChecked();
        }

        if (checkBox != null && key != null) {
            // The stored value is the box's state after the click.
            boolean checked = checkBox.isChecked();
            // apply updates the preferences in memory at once and writes them to disk
            // asynchronously.
            getSharedPreferences("transfer", Context.MODE_PRIVATE).edit().putBoolean(key, checked).apply();
            settingChanged = true;
        }
    }

    @Override
    public void onStart() {
        QosReporter.getInstance().postPlayerStart(TrackingKeys.settingsShare,
                TrackingKeys.settingsShare, "", TrackingKeys.zcd);
        super.onStart();
    }

    @Override
    protected void onPause() {
        PrefsHolder.getInstance().setS2(TrackingKeys.settingsShare);
        PrefsHolder.getInstance().setS3(TrackingKeys.settingsShare);
        QosReporter.getInstance().postTimeQos(TrackingKeys.settingsShare, "");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The base back handling runs first, so the restart below happens while the screen is
        // closing.
        super.onBackPressed();
        if (settingChanged) {
            // Receiving restarts only when a preference changed and the service is already
            // running; otherwise nothing is started.
            if (AmoebaService.isRunning()) {
                AmoebaClient.getInstance().addSystemListener(WlanReceiveManager.getInstance(getApplication()));
                AmoebaApplication.getInstance().startReceiving(this);
            }
        }
    }

    @Override
    public void onDownloadProgress(long total, long progress) {
        AlogLogger.debug(TAG, "onDownloadProgress: " + "total: " + total + ", progress: " + progress);
        // A zero total is skipped so the percentage never divides by zero.
        if (total != 0) {
            long percent = progress * 100 / total;
        }
    }

    @Override
    public void onDownloadResult(boolean isSuccess, ConfigDownloader.ConfigDownloadResult errorCode) {
        AlogLogger.debug(TAG, "onDownloadResult: " + "isSuccess: " + isSuccess + ", errorCode: " + errorCode);
        // Every result is reported with its error code before the success check.
        QosReporter.getInstance().postLazyLoadQos("netdoctor", errorCode);
        if (isSuccess) {
            AlogLogger.debug(TAG, "Transfer plugin load success");
            WlanReceiveManager wlanReceiveManager = WlanReceiveManager.getInstance(getApplication());
            // A successful load starts the receive SDK through the app-wide WlanReceiveManager.
            wlanReceiveManager.startSdk();
        } else {
            AlogLogger.error(TAG, "Transfer plugin load failed");
        }

    }


    public void showToast(String msg) {
        // Uses the application context and centres the toast on the screen.
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Computes the transfer cache size on a worker thread and writes it into the label. Each UI
     * callback first checks that the activity still exists.
     */
    static class LoadCacheSizeTask extends AsyncTask<String, Void, Long> {
        WeakReference<TransferSettingActivity> activityRef;

        public LoadCacheSizeTask(WeakReference<TransferSettingActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        protected void onPreExecute() {
            TransferSettingActivity activity = activityRef.get();
            if (activity != null) {
                // INVISIBLE, unlike GONE, keeps the label's space, so the layout does not shift
                // when the label comes back.
                activity.cacheSizeText.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected Long doInBackground(String... strings) {
            return computeCacheSize(strings);
        }

        protected Long computeCacheSize(String... params) {
            return TransferSettingActivity.getTransferCacheSize(new File(StoragePaths.getTransferDir()));
        }

        @Override
        protected void onPostExecute(Long result) {
            onCacheSizeLoaded(result);
        }

        protected void onCacheSizeLoaded(Long cacheSize) {
            TransferSettingActivity activity = activityRef.get();
            if (activity != null) {
                // The formatted size is put into the localized clear-cache string.
                activity.cacheSizeText.setText(activity.getString(R.string.transfer_setting_clear_cache, MediaFileUtils.formatFileSize(cacheSize)));
                activity.cacheSizeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Deletes the transfer cache off the main thread and turns the code into a toast: a positive
     * code is success, -1 failure, -2 busy receiving, and anything else means nothing to clear.
     */
    static class TransferClearCacheTask extends AsyncTask<String, Void, Integer> {
        WeakReference<TransferSettingActivity> activityRef;

        TransferClearCacheTask(WeakReference<TransferSettingActivity> ref) {
            this.activityRef = ref;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            return clearTransferCache(strings);
        }

        protected Integer clearTransferCache(String... params) {
            int result = 0;
            if (TransferState.getInstance().getState() != TransferState.TransferStep.RECEIVING) {
                result = TransferSettingActivity.deleteTransferCache(new File(StoragePaths.getTransferDir()));
            } else {
                // -2 means a receive is running, so the cache is not touched.
                return -2;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            onClearResult(result);
        }

        protected void onClearResult(Integer result) {
            TransferSettingActivity activity = activityRef.get();
            if (activity != null) {
                if (result > 0) {
                    activity.showToast(activity.getString(R.string.transfer_setting_clear_cache_success));
                } else if (result == -1) {
                    activity.showToast(activity.getString(R.string.transfer_setting_clear_cache_fail));
                } else if (result == -2) {
                    activity.showToast(activity.getString(R.string.transfer_setting_clear_cache_fail_later));
                } else {
                    activity.showToast(activity.getString(R.string.no_need_to_clear));
                }

                // Reuses the same weak reference to reload the size after every clear, whatever
                // the outcome.
                new LoadCacheSizeTask(activityRef).execute();
            }
        }
    }

    public void clearCache(View view) {
        // Posts the click statistic, then starts the clear task, which shows its own outcome when
        // it finishes.
        QosReporter.getInstance().postItemClick(TrackingKeys.settingsShare,
                "", TrackingKeys.settingsShare, TrackingKeys.settingsShareClearCache);
        new TransferClearCacheTask(new WeakReference<>(this)).execute();
    }

    /**
     * Sums the lengths of .ambtemp and .ambinfo files under the path, recursively. A folder
     * holding a 100-byte a.ambtemp and a subfolder with a 50-byte b.ambinfo gives 150. Other
     * files, a null path and a missing path add 0.
     */
    static long getTransferCacheSize(File file) {
        long cacheSize = 0;
        if (file == null || !file.exists()) {
            cacheSize = 0;
        } else if (file.isFile() && (file.getName().endsWith(".ambtemp") || file.getName().endsWith(".ambinfo"))) {
            cacheSize = file.length();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    cacheSize += getTransferCacheSize(f);
                }
            }
        }
        return cacheSize;
    }

    // Returns 1 if anything was removed, -1 if a deletion failed, 0 if nothing matched
    static int deleteTransferCache(File file) {
        // Walks the tree breadth-first, using the list as a queue rather than recursion. Folders
        // are never deleted, only the matching files inside them.
        AlogLogger.debug(TAG, "removeTransferCacheSize: ");
        int cacheSize = 0;
        List<File> files = new ArrayList<>();
        files.add(file);
        while (files.size() > 0) {
            file = files.get(0);
            files.remove(0);
            if (file != null && file.exists() &&
                    file.listFiles() != null) {
                for (File f : file.listFiles()) {
                    if (f.isDirectory()) {
                        // Subfolders are queued for later instead of being entered at once.
                        files.add(f);
                        continue;
                    }
                    if (!f.isFile() || (!f.getName().endsWith(".ambtemp") &&
                            !f.getName().endsWith(".ambinfo"))) {
                        continue;
                    }
                    // Once any deletion fails, -1 sticks, because a success only moves 0 to 1; for
                    // example ok, fail, ok gives 1, then -1, then -1.
                    if (!f.delete()) {
                        cacheSize = -1;
                        AlogLogger.error(TAG, "removeTransferCacheSize: removed failed: " + f.getAbsolutePath());
                    } else {
                        AlogLogger.debug(TAG, "removeTransferCacheSize: removed success: " + f.getAbsolutePath());
                        if (cacheSize == 0) {
                            cacheSize = 1;
                        }
                    }
                }
            }
        }
        return cacheSize;
    }


}
