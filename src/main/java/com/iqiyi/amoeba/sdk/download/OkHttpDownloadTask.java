/*
 * Defines a download task that adds nothing of its own to DownloadTask: start runs the base start
 * and writes a debug log, and stop runs only the base stop.
 */
package com.iqiyi.amoeba.sdk.download;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.device.ResourceData;

public class OkHttpDownloadTask extends DownloadTask {

    private static final String TAG = "AMB_SDK_OkHttpDownloadTask";

    OkHttpDownloadTask(ResourceData resource, ResourceData.FileNode fileNode, String path, DownloadTaskManager manager) {
        super(resource, fileNode, path, manager);
    }

    @Override
    void start() {
        super.start();

        AlogLogger.debug(TAG, "start");

    }

    @Override
    void stop() {
        super.stop();
    }


}
