/*
 * Runs the top-level settings screen: onCreate labels each row and wires it to open a sub-screen,
 * and hides the live-cast row. The clear-cache row asks for confirmation in a dialog, then runs
 * ClearCacheTask off the main thread. That task empties the .cache folder, the transfer cache,
 * download temp files, stored search keys and the saved HTTP history. Lifecycle hooks post
 * page-start and time-on-page statistics, and result codes 48 and 49 from the file-filter screen
 * are passed back to whoever started this activity.
 */
package com.iqiyi.amoeba.setting;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.m3u8.util.M3u8Utils;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.download.manager.DownloadManager;
import com.iqiyi.amoeba.download.manager.FileStorage;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.iqiyi.amoeba.privacysetting.PrivacySettingsActivity;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        ((TextView) findViewById(R.id.tv_page_title)).setText(getString(R.string.setting));
        // Routes the back button through onBackPressed so it acts like the system back key.
        findViewById(R.id.button_back).setOnClickListener(this::onBackButtonClick);

        View playerSetting = findViewById(R.id.item_setting_player);
        ((TextView) playerSetting.findViewById(R.id.tv_item_name)).setText(R.string.player_setting);
        playerSetting.setOnClickListener(this::openPlayerSetting);

        View fileFilterSetting = findViewById(R.id.item_file_filter);
        ((TextView) fileFilterSetting.findViewById(R.id.tv_item_name)).setText(R.string.setting_file_filter);
        fileFilterSetting.setOnClickListener(this::openFileFilter);

        View transferSetting = findViewById(R.id.item_setting_transfer);
        ((TextView) transferSetting.findViewById(R.id.tv_item_name)).setText(R.string.transfer_setting);
        transferSetting.setOnClickListener(this::openTransferSetting);

        View downloadSetting = findViewById(R.id.item_setting_download);
        ((TextView) downloadSetting.findViewById(R.id.tv_item_name)).setText(R.string.download_setting);
        downloadSetting.setOnClickListener(this::openDownloadSetting);

        //disable livecast setting
        View livecastSetting = findViewById(R.id.item_setting_livecast);
        livecastSetting.setVisibility(View.GONE);

        View permissionSettings = findViewById(R.id.item_setting_permission);
        ((TextView) permissionSettings.findViewById(R.id.tv_item_name)).setText(R.string.permission_setting);
        permissionSettings.setOnClickListener(this::openPermissionSetting);

        View clearCacheSetting = findViewById(R.id.item_clear_cache);
        ((TextView) clearCacheSetting.findViewById(R.id.tv_item_name)).setText(R.string.clear_cache_setting);
        clearCacheSetting.setOnClickListener(this::onClearCacheClick);
    }

    private void onBackButtonClick(View view) {
        onBackPressed();
    }

    private void openPlayerSetting(View v) {
        // Records this page as the statistics source before the player settings screen opens.
        PrefsHolder.getInstance().setS2(TrackingKeys.rpageZcdSz);
        Intent intent = new Intent(this, PlayerSettingActivity.class);
        intent.putExtra("fromplayer", false);
        startActivity(intent);
    }

    private void openFileFilter(View v) {
        PrefsHolder.getInstance().setS2(TrackingKeys.rpageZcdSz);
        Intent intent = new Intent(this, FileScanFilterActivity.class);
        // Request code 107 lets onActivityResult pick out the result of this screen.
        startActivityForResult(intent, 107);
    }

    private void openTransferSetting(View v) {
        startActivity(new Intent(this, TransferSettingActivity.class));
    }

    private void openDownloadSetting(View v) {
        startActivity(new Intent(this, DownloadSettingActivity.class));
    }

    private void openPermissionSetting(View v) {
        startActivity(new Intent(this, PrivacySettingsActivity.class));
    }

    private void onClearCacheClick(View v) {
        QosReporter.getInstance().postItemClick(TrackingKeys.rpageZcdSz,
                "", TrackingKeys.rpageZcdSz, TrackingKeys.clearAllCache);
        // Clearing starts only from the positive button; the negative button just closes the
        // dialog.
        new AmobaDialog().setTitle(getString(R.string.clear_cache_tip))
                .setPositiveButton(getString(R.string.remove), () -> confirmClearCache(v))
                .setNegativeButton(getString(R.string.cancel), null)
                .show(getSupportFragmentManager(), "clearAllCacheDialog");
    }

    private void confirmClearCache(View v) {
        QosReporter.getInstance().postItemClick(TrackingKeys.rpageZcdSz,
                "", TrackingKeys.rpageZcdSz, TrackingKeys.clearAllCacheEnsure);
        clearCache(v);
        // The toast appears right after the background task is started, before any files are
        // deleted.
        ToastUtil.showShortToast(this, getString(R.string.clear_cache_toast));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result codes 48 and 49 from the file-filter screen become this activity's own
        // result; any other code leaves the result as it was.
        if (requestCode == 107) {
            if (resultCode == 48) {
                setResult(48);
            } else if (resultCode == 49) {
                setResult(49);
            }
        }

    }

    @Override
    public void onStart() {
        QosReporter.getInstance().postPlayerStart(TrackingKeys.rpageZcdSz,
                TrackingKeys.rpageZcdSz, "", TrackingKeys.zcd);
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Marks this page as both S2 and S3 before posting the time-on-page statistic for it.
        PrefsHolder.getInstance().setS2(TrackingKeys.rpageZcdSz);
        PrefsHolder.getInstance().setS3(TrackingKeys.rpageZcdSz);
        QosReporter.getInstance().postTimeQos(TrackingKeys.rpageZcdSz, "");
        super.onPause();
    }

    /**
     * Sums the sizes of the plain files directly inside the .cache folder on external storage.
     * Subfolders are not entered, and a missing or unreadable folder gives 0.
     */
    private long getCacheSize() {
        File scanDir = new File(Environment.getExternalStorageDirectory() + "/amoeba/.cache/");
        long totalSize = 0;
        File[] securedCache = scanDir.listFiles();
        if (securedCache != null && securedCache.length > 0) {
            for (File f : securedCache) {
                if (f.isFile()) {
                    totalSize += f.length();
                }
            }
        }
        return totalSize;
    }


    public void clearCache(View view) {
        // The weak reference keeps the background task from holding the activity alive after it is
        // destroyed.
        new ClearCacheTask(new WeakReference<>(this)).execute();
    }

    /**
     * Deletes temp download files from the download save folder and from each of its direct
     * subfolders; deeper levels are left alone.
     */
    public void deleteTempFiles() {
        File scanDir = new File(FileStorage.saveDir);
        File[] files = scanDir.listFiles();
        // A missing or unreadable save folder makes listFiles return null, so nothing is deleted.
        if (files != null) {
            for (File file : files) {
                if (isTempFile(file)) {
                    // An .m3u8.ambtemp file is first passed by path to
                    // M3u8Utils.deleteFilesByPath, then deleted itself.
                    if (file.getAbsolutePath().endsWith(".m3u8.ambtemp")) {
                        M3u8Utils.deleteFilesByPath(file.getAbsolutePath());
                    }
                    file.delete();
                }
            }
            // The second pass reuses the first listing. The first pass deleted only files, so
            // every folder is still there to be scanned one level down.
            for (File file : files) {
                if (file.isDirectory()) {
                    File[] subFiles = file.listFiles();
                    if (subFiles != null) {
                        for (File subFile : subFiles) {
                            if (isTempFile(subFile)) {
                                subFile.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A temp file is a regular file whose path ends in .yta, .ytv or .ambtemp; a name like
     * x.m3u8.ambtemp matches through .ambtemp.
     */
    private boolean isTempFile(File file) {
        return file.isFile() && (file.getAbsolutePath().endsWith(".yta") ||
                file.getAbsolutePath().endsWith(".ytv") || file.getAbsolutePath().endsWith(".ambtemp"));
    }

    /**
     * Clears the caches on a background thread. The returned value is the status of the download
     * temp-file step: 1 cleared, -1 failed, -2 skipped because downloads are active.
     */
    static class ClearCacheTask extends AsyncTask<String, Void, Integer> {
        WeakReference<SettingActivity> activityRef;

        ClearCacheTask(WeakReference<SettingActivity> ref) {
            this.activityRef = ref;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            return clearCacheFiles(strings);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onClearResult(result);
        }

        /**
         * Each step runs whatever the earlier steps gave. The .cache step ends with 1 when every
         * file was deleted, -1 when any deletion failed or threw, and 0 when there was nothing to
         * delete. The transfer step has its own code, and only the download status is returned.
         */
        protected Integer clearCacheFiles(String... params) {
            int result = 0;
            try {
                SettingActivity settingActivity = activityRef.get();
                if (settingActivity != null && settingActivity.getCacheSize() > 0) {
                    File scanDir = new File(Environment.getExternalStorageDirectory() + "/amoeba/.cache/");
                    File[] securedCache = scanDir.listFiles();
                    if (securedCache != null) {
                        if (securedCache.length > 0) {
                            for (File f : securedCache) {
                                if (f.isFile()) {
                                    // Once a deletion fails the result stays -1, because a later
                                    // success only raises it from 0 to 1.
                                    if (!f.delete()) {
                                        result = -1;
                                    }
                                    if (result == 0) {
                                        result = 1;
                                    }
                                }
                            }
                        } else {
                            result = 1;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
            }

            int transferCleared = 0;
            // The transfer cache is left in place while a receive is running, and that step
            // records -2.
            if (TransferState.getInstance().getState() != TransferState.TransferStep.RECEIVING) {
                transferCleared = TransferSettingActivity.deleteTransferCache(new File(StoragePaths.getTransferDir()));
            } else {
                transferCleared = -2;
            }

            int hasDownloadsCleared = 0;
            boolean clearDownloads = true;
            // Any active download skips the temp-file step, which then gives -2.
            if (DownloadManager.getInstance().hasActiveDownloads()) {
                clearDownloads = false;
            }


            if (clearDownloads) {
                try {
                    SettingActivity settingActivity = activityRef.get();
                    if (settingActivity != null) {
                        // With the activity already gone, no temp files are deleted, but the step
                        // still counts as 1.
                        settingActivity.deleteTempFiles();
                    }
                    hasDownloadsCleared = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    hasDownloadsCleared = -1;
                }
            } else {
                hasDownloadsCleared = -2;
            }
            // Search keys, both stored key lists and the HTTP history are reset on every run,
            // whatever the earlier steps returned.
            FileDbManager.getInstance().clearSearchKeys();
            AppPreferences.getInstance().setKeys(new ArrayList<>(), true);
            AppPreferences.getInstance().setKeys(new ArrayList<>(), false);
            PlayerUtils.saveHttpHistory("", activityRef.get());
            return hasDownloadsCleared;

        }

        protected void onClearResult(Integer result) {
        }
    }

}
