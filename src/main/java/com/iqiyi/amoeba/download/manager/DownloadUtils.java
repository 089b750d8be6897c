/*
 * Applies the status changes that follow download events to a FileEntry and announces each through
 * DownloadManager.notifyListeners. Each helper sets a status number and performs that outcome's
 * side effects. notifyListeners is called last, so listeners see the final state.
 */
package com.iqiyi.amoeba.download.manager;

import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.download.helper.AmoebaDownloadHelper;

public class DownloadUtils {

    public static void pause(FileEntry fileInfo) {
        fileInfo.setStatus(3);
        DownloadManager.getInstance().notifyListeners(fileInfo);
    }

    public static void handleError(FileEntry fileInfo) {
        AlogLogger.error("AMB_DOWN_DownloadUtils", "onError: download name: " + fileInfo.getFolder() + ", url: " + fileInfo.getPath());
        // Only a task DownloadManager still counts as downloading is paused, set to 8 and
        // reported. The size sent is accessTime integer-divided by 1024*1024, so 5,000,000 gives
        // 4.
        if (DownloadManager.getInstance().isDownloading(fileInfo)) {
            DownloadManager.getInstance().pauseDownload(fileInfo);
            fileInfo.setStatus(8);
            DownloadManager.getInstance().notifyListeners(fileInfo);
            //上报download——qos——error
            QosReporter.getInstance().postDownloadQos(fileInfo.getPath(), (int) (fileInfo.getAccessTime() / (1024 * 1024)), "error", StringUtil.getFileExtension(fileInfo.getFolder()));
        } else {
            // Otherwise status 6 is kept, and any other status becomes 4.
            if (fileInfo.getStatus() != 6) {
                fileInfo.setStatus(4);
            }
            DownloadManager.getInstance().notifyListeners(fileInfo);
        }
    }

    public static void handleSuccess(FileEntry fileInfo) {
        // A null entry is ignored. The red-dot flag is set only when the download page is not
        // visible, and the entry is saved and recorded before listeners are told.
        if (fileInfo != null) {
            fileInfo.setStatus(7);
            AppPreferences.getInstance().setDownloadRedshot(!AmoebaDownloadHelper.getInstance().isDownloadPageVisible());
            //上报download——qos——success
            QosReporter.getInstance().postDownloadQos(fileInfo.getPath(), (int) (fileInfo.getAccessTime() / (1024 * 1024)), "success", StringUtil.getFileExtension(fileInfo.getFolder()));
            FileDbManager.getInstance().saveDownloadFile(fileInfo);
            AmoebaDownloadHelper.createRecordFromTask(fileInfo);
            DownloadManager.getInstance().notifyListeners(fileInfo);
        }
    }
}
