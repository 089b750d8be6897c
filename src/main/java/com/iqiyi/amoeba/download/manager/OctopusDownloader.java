/*
 * Runs one file transfer through the Octopus netdisk engine and mirrors its progress into a
 * FileEntry. init starts the engine module once. Each instance creates its own engine handle, and
 * start opens a pull download into FileStorage.saveDir with this object as the callback, so the
 * engine reports through ProgressCallback and DownloadComplete. On completion, the handle cleanup
 * and the success or error handling move to the main thread, and the task is then removed from
 * DownloadManager's netdisk tasks.
 */
package com.iqiyi.amoeba.download.manager;

import android.os.Handler;
import android.os.Looper;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.download.CloudFileInfo;
import com.iqiyi.amoeba.lifecycle.WlanReceiveManager;
import com.iqiyi.octopus.IDownloadCallback;
import com.iqiyi.octopus.INetdiskDown;
import com.iqiyi.octopus.NetdiskDownHttpParams;
import com.iqiyi.octopus.NetdiskDownloadMethod;
import com.iqiyi.octopus.NetdiskDownloadResult;
import com.iqiyi.octopus.Octopus;
import com.iqiyi.octopus.StringList;

public class OctopusDownloader extends IDownloadCallback {
    private static boolean sInitialized;

    /**
     * The module is started only while checkOctopusLibs is true, and only once. It returns
     * false otherwise, so a caller can try again.
     */
    public static boolean init() {
        if (sInitialized) {
            return true;
        }

        if (AmoebaApplication.getInstance().checkOctopusLibs()) {
            WlanReceiveManager.getInstance(AmoebaApplication.getInstance()).startSdk();
            Octopus.Octopus_StartModule();

            sInitialized = true;
            return true;
        }
        return false;
    }

    private FileEntry task;
    private CloudFileInfo params;
    private INetdiskDown downloader;
    private long startTime, lastUpdateTime;

    OctopusDownloader(FileEntry task, CloudFileInfo params) {
        this.task = task;
        this.params = params;

        downloader = Octopus.Octopus_CreateNetdiskDown();
    }

    public void start() {
        // Stores the full destination path, saveDir plus name, in the task's type field before the
        // engine is opened.
        task.setType(FileStorage.saveDir + task.getFolder());

        NetdiskDownHttpParams httpParams = new NetdiskDownHttpParams();
        httpParams.setUrls(new StringList(params.urls));
        httpParams.setCookie(params.cookie);
        httpParams.setSave_name(task.getFolder());
        httpParams.setSave_path(FileStorage.saveDir);
        httpParams.setCloudcfg(params.cloudCfg);
        httpParams.setMulti_connection(true);
        httpParams.setCb(this);
        downloader.Open(httpParams, NetdiskDownloadMethod.NETDISK_DOWNLOAD_PULL);

        // The timers start after Open returns, and ProgressCallback measures speed from startTime.
        startTime = System.currentTimeMillis();
        lastUpdateTime = startTime;
    }

    public void close() {
        if (downloader != null) {
            downloader.Close();
            Octopus.Octopus_DestroyNetdiskDown(downloader);
            downloader = null;
        }
    }

    public void pause() {
        if (downloader != null) {
            downloader.Pause();
        }
    }

    public void resume() {
        if (downloader != null) {
            downloader.Resume();
        }
    }

    @Override
    public void ProgressCallback(long complete, long total, long last, String saveName) {
        // Updates are skipped while the status is 4 and otherwise run at most once per second.
        // Speed is complete times 1000 over elapsed milliseconds, so 2,000,000 after 4000 ms gives
        // 500,000.
        long now = System.currentTimeMillis(), delta = now - startTime;
        if (task.status != 4) {
            if (delta > 0 && now - lastUpdateTime > 1000) {
                task.setCreateTime(1000 * complete / delta);
                task.setOffset(complete);
                task.setDoneTime(complete);
                // DownloadUtils.pause sets status 3 and notifies listeners, which is how each
                // progress update reaches them.
                DownloadUtils.pause(task);
                lastUpdateTime = now;
            }
        }
    }

    @Override
    public void DownloadComplete(int status) {
        // A null handle means completion was already handled or close ran, so the repeat is
        // dropped.
        if (null == downloader) {
            return;
        }

        // Keeps the handle in a local for the posted task, then clears the field so close, pause
        // and resume become no-ops.
        INetdiskDown downloaderInst = downloader;
        new Handler(Looper.getMainLooper()).post(() ->
                onComplete(downloaderInst, status));

        downloader = null;
    }

    /**
     * Runs on the main thread. It releases the engine handle first, then records the outcome, then
     * removes the task by name.
     */
    private void onComplete(INetdiskDown down, int status) {
        down.Close();
        Octopus.Octopus_DestroyNetdiskDown(down);

        if (status == NetdiskDownloadResult.NETDISK_DOWNLOAD_SUCCESS.swigValue()) {
            DownloadUtils.handleSuccess(task);
        } else {
            DownloadUtils.handleError(task);
        }

        DownloadManager.getInstance().removeNetdiskTask(task.getFolder());
    }
}
