/*
 * Downloads a file through the Octopus library over one connection, routed through a fixed local
 * HTTP proxy, and resumes from the saved offset. start builds the parameters and creates and opens
 * an OctopusDownload; if either step fails it calls persistOrDiscard and reports the failure.
 * Progress and completion arrive on KcpCallback, which updates the inherited counters and, on
 * success, finishes the task and then closes and destroys the native download on the service task
 * queue. stop closes the download at once and posts its destruction.
 */
package com.iqiyi.amoeba.sdk.download;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.octopus.Octopus;
import com.iqiyi.octopus.OctopusDownHttpParams;
import com.iqiyi.octopus.OctopusDownload;
import com.iqiyi.octopus.OctopusDownloadCallback;
import com.iqiyi.octopus.ResourceResult;

/**
 * KCP下载任务，经本地代理下载
 */
public class KcpDownloadTask extends DownloadTask {

    private static final String TAG = "AMB_SDK_KcpDownloadTask";

    private OctopusDownload download;
    private KcpCallback callback = new KcpCallback();

    KcpDownloadTask(ResourceData resource, ResourceData.FileNode fileNode, String path, DownloadTaskManager manager) {
        super(resource, fileNode, path, manager);
    }

    @Override
    void start() {
        super.start();

        AlogLogger.debug(TAG, "start");

        OctopusDownHttpParams params = new OctopusDownHttpParams();
        params.setUrl(label);
        params.setPathname(targetPath);
        params.setSize(totalSize);
        // Resume point: the byte offset saved earlier, so the download continues from there.
        params.setDownload_pos(savedProgress);
        params.setCb(callback);
        params.setProxy("http://127.0.0.1:8992");
        params.setMulti_connection(false);
        download = Octopus.OctopusDownload_Create();
        if(download == null) {
            persistOrDiscard();
            notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_FILE);
            return;
        }
        ResourceResult result = download.Open(params);
        if(result != ResourceResult.RESOURCE_RESULT_SUCCESS) {
            persistOrDiscard();
            // valueOf maps the Octopus result to the EventListener2 constant with the same name,
            // and it throws IllegalArgumentException if no constant has that name.
            notifyFailure(EventListener2.ResourceResult2.valueOf(result.toString()));
            return;
        }
        notifyProgress(true);
    }

    @Override
    void stop() {
        if (download != null) {
            download.Close();
            // Destruction is posted rather than done here; notifyRemoved destroys the object and
            // then clears the field.
            AmoebaService.postTask(() -> notifyRemoved());
        }
        super.stop();
    }

    private void notifyRemoved()
    {
        Octopus.OctopusDownload_Destroy(download);
        download = null;
        return;
    }



    class KcpCallback extends OctopusDownloadCallback {

        @Override
        public void ProgressCallback(long total, long offset, long speed) {
            AlogLogger.debug(TAG, "ProgressCallback " + total);

            // total is stored as the downloaded count and offset as the resume point, so a later
            // start resumes from the last offset reported.
            downloaded = total;
            savedProgress = offset;
            notifyProgress(true);
        }

        @Override
        public void DownloadComplete(ResourceResult result) {
            AlogLogger.debug(TAG, "DownloadComplete " + result);
            EventListener2.ResourceResult2 ret = EventListener2.ResourceResult2.valueOf(result.toString());
            if (ret == EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS) {
                // finish runs before the native object is destroyed; closeDownload does nothing
                // once the field has been cleared, for example by stop.
                finish(false);
                AmoebaService.postTask(() -> closeDownload());
            } else {
                persistOrDiscard();
                notifyFailure(ret);
            }

        }

        private void closeDownload() {
            AlogLogger.debug(TAG, "Close OctopusDownload_Destroy");
            if(download != null) {
                download.Close();
                Octopus.OctopusDownload_Destroy(download);
                download = null;
            }
        }
    }

}
