/*
 * Shows and edits download settings: the auto-popup checkbox and the save directory, both kept in
 * the private "download" preferences, plus the size and clearing of cached download files under
 * FileStorage.saveDir. onCreate reads the preferences, then starts a CalculateCacheSizeTask that
 * sums cache files off the main thread and writes the total into cacheSizeText. A clear request
 * runs ClearCacheTask, which refuses while DownloadManager reports active downloads and otherwise
 * deletes the cache files, then shows a toast and starts a fresh size calculation. Both tasks
 * reach the activity only through a WeakReference and skip their work or UI updates once it has
 * been collected.
 */
package com.iqiyi.amoeba.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.m3u8.util.M3u8Utils;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.download.manager.DownloadManager;
import com.iqiyi.amoeba.download.manager.FileStorage;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class DownloadSettingActivity extends BaseActivity {

    private static final String LOG_TAG = "AMB_SET_" + DownloadSettingActivity.class.getSimpleName();

    private CheckBox autoPopupCheckBox;
    private AlertDialog directoryDialog;
    private TextView directoryText;
    /**
     * Package-private so the nested tasks can write to it; assigned in onCreate before the first
     * CalculateCacheSizeTask starts, whose onPreExecute already uses it.
     */
    TextView cacheSizeText = null;

    /**
     * Deletes cache files (as isCacheFile defines them) lying directly in saveDir, then those one
     * level down in its subdirectories; anything deeper is left alone. For a playlist temp ending
     * in ".m3u8.ambtemp", M3u8Utils.deleteFilesByPath gets its path before the playlist file
     * itself is deleted. If saveDir cannot be listed, listFiles gives null and nothing happens.
     * Runs on the ClearCacheTask background thread.
     */
    public void clearCacheFiles() {
        File parent = new File(FileStorage.saveDir); // 获取定位文件夹
        File[] files = parent.listFiles(); // 获得扫描到的文件数组
        if (null != files) {
            for (File file : files) {
                if (isCacheFile(file)) {
                    if (file.getAbsolutePath().endsWith(".m3u8.ambtemp")) {
                        M3u8Utils.deleteFilesByPath(file.getAbsolutePath());
                    }
                    // The result of delete is ignored, so a file that cannot be removed stays and
                    // is counted again by the next size calculation.
                    file.delete();
                }
            }

            for (File file : files) {
                if (file.isDirectory()) {
                    File[] subfiles = file.listFiles(); // 获得扫描到的文件数组
                    if(subfiles != null) {
                        for (File subfile : subfiles) {
                            if (isCacheFile(subfile)) {
                                subfile.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sums the bytes of cache files in saveDir and one level below, plus every file in the segment
     * directory of each ".m3u8.ambtemp" playlist. Example: a.ytv of 10 bytes, b.m3u8.ambtemp of 2
     * bytes whose segment directory holds two 5-byte files, and a subdirectory with c.yta of 3
     * bytes and d.txt of 4 bytes give 10 + 5 + 5 + 2 + 3 = 25; d.txt is skipped because of its
     * suffix. Returns 0 when saveDir cannot be listed.
     */
    public long calculateCacheSize() {
        File parent = new File(FileStorage.saveDir); // 获取定位文件夹
        File[] files = parent.listFiles(); // 获得扫描到的文件数组
        // Segment directories already counted in the first pass; the second pass skips them so
        // their files are not added twice.
        Set<String> hlsSegDirs = new TreeSet<>();
        long total = 0;
        if (files != null) {
            for (File file : files) {
                if (isCacheFile(file)) {
                    if (file.getAbsolutePath().endsWith(".m3u8.ambtemp")) {
                        File segmentDir = M3u8Utils.getSegmentDir(file.getAbsolutePath());
                        if (segmentDir != null) {
                            hlsSegDirs.add(segmentDir.getAbsolutePath());
                            // Every file here counts, whatever its suffix, unlike the second pass,
                            // which adds only files that pass isCacheFile.
                            File[] subfiles = segmentDir.listFiles();
                            if (segmentDir != null && subfiles != null) {
                                for (File subfile : subfiles) {
                                    total += subfile.length();
                                }
                            }
                        } else {
                            AlogLogger.error(LOG_TAG, "getTotal: getM3u8ParentFile failed for file: " + file.getAbsolutePath());
                        }
                    }

                    total += file.length();
                }
            }

            // Second pass: cache files one level down, in subdirectories that are not playlist
            // segment directories.
            for (File file : files) {
                if (file.isDirectory() && !hlsSegDirs.contains(file.getAbsolutePath())) {
                    File[] subfiles = file.listFiles(); // 获得扫描到的文件数组
                    if(subfiles != null) {
                        for (File subfile : subfiles) {
                            if (isCacheFile(subfile)) {
                                total += subfile.length();
                            }
                        }
                    }
                }
            }
        }

        return total;
    }

    /**
     * Only regular files count, so directories never match; ".m3u8.ambtemp" playlists match
     * through the ".ambtemp" suffix.
     */
    private boolean isCacheFile(File file) {
        return file.isFile() && (file.getAbsolutePath().endsWith(".yta") ||
                                file.getAbsolutePath().endsWith(".ytv") ||
                                file.getAbsolutePath().endsWith(".ambtemp"));
    }

    /**
     * Clears the cache in the background and reports the outcome as a toast on the main thread,
     * then recalculates the size shown on screen.
     */
    static class ClearCacheTask extends AsyncTask<String, String, Integer> {
        WeakReference<DownloadSettingActivity> activityRef;

        ClearCacheTask(WeakReference<DownloadSettingActivity> activityRef) {
            this.activityRef = activityRef;
        }

        /**
         * Returns -2 when downloads are active, -1 when clearing throws, otherwise 1. The loop
         * body runs once, since every path ends in break.
         */
        protected Integer tryClearCache(String... params) {
            int ret = 0;
            while (true) {
                if (DownloadManager.getInstance().hasActiveDownloads()) {
                    ret = -2;
                    break;
                }

                try {
                    DownloadSettingActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.clearCacheFiles();
                    }
                    // Set to 1 even when the activity has been collected and no file was touched.
                    ret = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = -1;
                    AlogLogger.error(LOG_TAG, "doInBackground: remove failed with exception: " + e.getMessage());
                }
                break;
            }

            return ret;
        }

        @Override
        protected Integer doInBackground(String... params) {
            return tryClearCache(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showClearResult(result);
        }

        /**
         * Maps the code to a toast: positive means cleared, -1 failed, -2 try later because
         * downloads are running, any other value means nothing to clear. Does nothing if the
         * activity is gone.
         */
        protected void showClearResult(Integer result) {
            DownloadSettingActivity activity = activityRef.get();
            if (activity != null) {
                if (result > 0) {
                    activity.showToast(activity.getString(R.string.download_setting_clear_cache_success));
                }else if(result == -1){
                    activity.showToast(activity.getString(R.string.download_setting_clear_cache_fail));
                }else if(result == -2){
                    activity.showToast(activity.getString(R.string.download_setting_clear_cache_fail_later));
                }
                else {
                    activity.showToast(activity.getString(R.string.no_need_to_clear));
                }

                // Reuses the same weak reference, so the refresh also stops quietly once the
                // activity is collected.
                new CalculateCacheSizeTask(activityRef).execute();// also refresh cache size text when clear finished
            }
        }
    }

    /**
     * Computes the cache size in the background and shows it formatted in cacheSizeText, with a
     * placeholder shown while it runs.
     */
    static class CalculateCacheSizeTask extends AsyncTask<String, String, Long> {
        WeakReference<DownloadSettingActivity> activityRef;

        CalculateCacheSizeTask(WeakReference<DownloadSettingActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        protected void onPreExecute() {
            // Shows the "calculating" text until onPostExecute replaces it.
            DownloadSettingActivity activity = activityRef.get();
            if (activity != null) {
                activity.cacheSizeText.setText(activity.getString(R.string.download_setting_clear_cache_calculate));
            }
        }

        protected Long computeCacheSize(String... params) {
            DownloadSettingActivity activity = activityRef.get();
            if (activity != null) {
                return activity.calculateCacheSize();
            }
            // Returns 0 when the activity is gone; showCacheSize then finds no activity either and
            // leaves the text alone.
            return 0L;
        }

        @Override
        protected Long doInBackground(String... params) {
            return computeCacheSize(params);
        }

        @Override
        protected void onPostExecute(Long result) {
            showCacheSize(result);
        }

        protected void showCacheSize(Long size) {
            DownloadSettingActivity activity = activityRef.get();
            if (activity != null) {
                // The byte count is formatted by MediaFileUtils.formatFileSize and inserted into
                // the download_setting_clear_cache string.
                activity.cacheSizeText.setText(activity.getString(R.string.download_setting_clear_cache, MediaFileUtils.formatFileSize(size)));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_setting);
        ((TextView)this.findViewById(R.id.tv_page_title)).setText(this.getString(R.string.download_setting));
        this.findViewById(R.id.button_back).setOnClickListener((v) -> this.onBackButtonClick(v));

        // The "download" preference file also holds "directory", which is read in
        // refreshDirectoryText and written in saveDirectoryChoice. "AutoPopup" defaults to true.
        SharedPreferences prefs = getSharedPreferences("download", MODE_PRIVATE);
        // "AutoPopup" defaults to true when never stored; rememberSelectedForDownload writes the
        // checkbox state back under the same key.
        Boolean rememberSelected = prefs.getBoolean("AutoPopup", true);
        autoPopupCheckBox = (CheckBox)findViewById(R.id.download_setting_auto_popup_remember);
        if (null != autoPopupCheckBox) {
            autoPopupCheckBox.setChecked(rememberSelected);
        }
        cacheSizeText = (TextView) findViewById(R.id.download_setting_cache_size);
        // Starts the first size calculation as soon as cacheSizeText has been found.
        new CalculateCacheSizeTask(new WeakReference<>(this)).execute();

        directoryText = (TextView) findViewById(R.id.tv_cur_download_directoty);
        refreshDirectoryText();
    }

    private void onBackButtonClick(View v) {
        onBackPressed();
    }

    @Override
    public void onStart() {
        // Reports the page start to QosReporter before the framework's onStart runs.
        QosReporter.getInstance().postPlayerStart(TrackingKeys.settingsDownload, TrackingKeys.settingsDownload, "", TrackingKeys.zcd);
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Records this page in PrefsHolder and posts its time statistics before the activity
        // pauses.
        PrefsHolder.getInstance().setS2(TrackingKeys.settingsDownload);
        PrefsHolder.getInstance().setS3(TrackingKeys.settingsDownload);
        QosReporter.getInstance().postTimeQos(TrackingKeys.settingsDownload,"");
        super.onPause();
    }

    /**
     * Uses the application context and centres the toast on screen; the tasks call it from
     * onPostExecute, on the main thread.
     */
    public void showToast(String text) {
        Toast  toast = Toast.makeText(getApplicationContext(),text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Posts the click event, then starts a ClearCacheTask that holds this activity only weakly.
     */
    public void clearCache(View v) {
        QosReporter.getInstance().postItemClick(TrackingKeys.settingsDownload, "", TrackingKeys.settingsDownload, TrackingKeys.settingsDownloadClearCache);
        new ClearCacheTask(new WeakReference<>(this)).execute();
    }

    public void rememberSelectedForDownload(View v) {
        if (null != autoPopupCheckBox) {
            boolean rememberSelected = autoPopupCheckBox.isChecked();
            // apply() writes asynchronously; onCreate reads the same key the next time the page
            // opens.
            getSharedPreferences("download", MODE_PRIVATE).edit().putBoolean("AutoPopup", rememberSelected).apply();
            QosReporter.getInstance().postItemClick(TrackingKeys.settingsDownload, "", TrackingKeys.settingsDownload, TrackingKeys.settingsDownloadAutoPopup);
        }
    }

    /**
     * Shows the stored download directory, treating a missing "directory" key as the Downloads
     * folder; a stored value other than Downloads or DCIM leaves the text unchanged.
     */
    private void refreshDirectoryText() {
        SharedPreferences prefs = getSharedPreferences("download", MODE_PRIVATE);
        String directoryPath = prefs.getString("directory", Environment.DIRECTORY_DOWNLOADS);
        if (Environment.DIRECTORY_DOWNLOADS.equals(directoryPath)) {
            directoryText.setText(getString(R.string.download_to_system_directory));
        } else if (Environment.DIRECTORY_DCIM.equals(directoryPath)) {
            directoryText.setText(getString(R.string.download_to_photo_album));
        }
    }

    /**
     * Opens a two-item list dialog for the download directory; choosing an item shows its label at
     * once and stores the choice through saveDirectoryChoice.
     */
    public void selectDownloadDirectory(View view){
        final String[] items = new String[2];
        items[0] = getString(R.string.download_to_system_directory);
        items[1] = getString(R.string.download_to_photo_album);

        // In a Chinese locale both labels are padded with seven leading spaces; trim() strips them
        // again before a label is shown.
        boolean isInChinese = isChineseLocale(getBaseContext());
        if(isInChinese)
        {
            items[0] = "       " + items[0];
            items[1] = "       " + items[1];
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 maps to Downloads and position 1 to Photo album, the same order
                // saveDirectoryChoice expects.
                if (which < items.length && items[which] != null) {
                    // trim() drops the padding added for Chinese labels, so directoryText shows
                    // the bare label.
                    String newDirectory = items[which].trim();
                    directoryText.setText(newDirectory);
                    saveDirectoryChoice(which);
                }
                // directoryDialog is assigned just below, before the dialog is shown, so it is set
                // by the time any click arrives.
                directoryDialog.dismiss();
            }
        });
        directoryDialog = dialog.create();
        directoryDialog.show();
        // The window attributes are changed after show(): height wraps the content and width is
        // 60% of the display, e.g. 1080 px wide gives 648 px.
        Window window = directoryDialog.getWindow();
        Display d = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        p.width = (int) (d.getWidth() * 0.6);
        window.setAttributes(p); // 设置生效
    }

    /**
     * True when the language code of the current configuration's locale ends with "zh", e.g. "zh".
     */
    private boolean isChineseLocale(Context context)
    {
        boolean isCN = false;
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh")){
            isCN = true;
        }
        return isCN;
    }

    /**
     * Maps the list position to a folder name: 0 gives Environment.DIRECTORY_DOWNLOADS, 1 gives
     * DIRECTORY_DCIM. Any other position leaves directory null, TextUtils.isEmpty is then true and
     * nothing is stored. A valid choice goes to FileStorage.setSaveDir and to the "directory"
     * preference that refreshDirectoryText reads.
     */
    private void saveDirectoryChoice(int which) {
        String directory = null;
        if(which == 0) {
            directory = Environment.DIRECTORY_DOWNLOADS;
        } else if(1 == which){
            directory = Environment.DIRECTORY_DCIM;
        }

        if(!TextUtils.isEmpty(directory)) {
            FileStorage.setSaveDir(directory);
            getSharedPreferences("download", MODE_PRIVATE).edit().putString("directory", directory).apply();
        }
    }
}
