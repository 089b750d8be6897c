/*
 * Downloads a whole resource or one file node from a peer through the shared HMS Nearby manager
 * into targetPath plus ".ambtemp", resuming at the saved offset. start() opens the temp file and
 * calls requestDownload(). That call sends the request if the peer is connected, and otherwise
 * asks for a connection and retries through the manager every 500 ms. Chunks arrive through the
 * StreamListener callbacks and are appended to the file. onComplete succeeds only when downloaded
 * equals totalSize: it tells the peer the final progress, posts a success result, then calls
 * finish(true). Errors save or discard progress and report a network failure.
 */
package com.iqiyi.amoeba.sdk.download;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.connect.HmsNearbyManager;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.message.JsonMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.SdkUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

public class HmsDownloadTask extends DownloadTask implements HmsNearbyManager.StreamListener {

    private static String logTag = "AMB_SDK_HmsDownloadTask";

    /**
     * Singleton instance, shared with every other HMS task.
     */
    private HmsNearbyManager hmsClient;

    private RandomAccessFile tempFile = null;

    HmsDownloadTask(ResourceData resource, ResourceData.FileNode file,
                           String tag, DownloadTaskManager manager) {
        super(resource, file, tag, manager);
        hmsClient = HmsNearbyManager.getInstance();
    }

    @Override
    void start() {
        super.start();
        AlogLogger.debug(logTag, "start");
        String fileName = targetPath + ".ambtemp";
        File file = new File(fileName);
        try {
            tempFile = new RandomAccessFile(file, "rw");
            // Seeking to downloaded makes onChunk's writes continue the part of the file already
            // saved.
            tempFile.seek(downloaded);
        } catch (IOException e) {
            e.printStackTrace();
            notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_FILE);
            return;
        }
        requestDownload();
    }

    @Override
    void stop() {
        closeTempFile();
        super.stop();
    }

    private void closeTempFile() {
        if (tempFile == null) {
            return;
        }
        try {
            tempFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the peer is connected, sends the request with "start" as the resume offset and this
     * device's id in "clientid". "nearbyshare" is added when request.nearbyShare is set. Otherwise it
     * asks to connect and checks again 500 ms later through the manager, repeating until connected
     * or until the task is gone.
     */
    void requestDownload() {
        if (hmsClient.isConnected(request.clientId)) {
            String id = WifiDirectManager.getInstance().getSelfDevice().getDeviceId();
            JSONObject jo = new JSONObject();
            try {
                jo.put("type", "download");
                jo.put("id", request.shareId);
                jo.put("resourceId", request.resourceId);
                jo.put("clientid", id);
                jo.put("start", downloaded);
                if (request.nearbyShare) {
                    jo.put("nearbyshare", true);
                }
                if (segment != null) {
                    jo.put("path", segment.path);
                    jo.put("otherFile", baseOffset);
                }
                JsonMessage message = new JsonMessage(id);
                message.to = request.clientId;
                message.msg = jo.toString();
                hmsClient.sendWithListener(message, request.clientId, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            AlogLogger.debug(logTag, "connecting...");
            hmsClient.requestConnect(request.clientId);
            // check again later whether the connection is up
            Runnable runnable = this::retryConnect;
            AmoebaService.postTaskDelayed(runnable, 500);
        }
    }

    /**
     * Goes through the manager so that the retry happens only while this task is still queued.
     */
    private void retryConnect() {
        manager.retryHms(this);
    }

    /**
     * If the close fails, progress is saved or discarded and a file error is reported, so neither
     * the peer message nor success follows.
     */
    private void finishDownload() {
        try {
            tempFile.close();
        } catch (IOException e) {
            e.printStackTrace();
            persistOrDiscard();
            notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_FILE);
            return;
        }
        AlogLogger.info(logTag, "hms download complete");

        JSONObject jo = new JSONObject();
        try {
            jo.put("type", "file_progress");
            jo.put("resourceId", request.resourceId);
            jo.put("progress", downloaded);
            jo.put("length", totalSize);
            JsonMessage m = new JsonMessage(SdkUtils.getDeviceId());
            m.msg = jo.toString();
            hmsClient.sendById(m, request.clientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is the only path that reports success to WifiDirectManager; finish(true) then
        // renames the temp file and has the task removed.
        Runnable runnable = this::notifySuccess;
        AmoebaService.postTask(runnable);
        finish(true);
    }

    private void notifySuccess() {
        WifiDirectManager.getInstance().sendFileResult(request.resourceId,
                EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS);
    }

    @Override
    public void onChunk(byte[] buf, int len) {
        try {
            tempFile.write(buf, 0, len);
            // Each chunk advances downloaded by len, keeping the file pointer and the resume
            // offset in step.
            setProgress(downloaded + len, false);
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure the shared manager's listener is cleared before the usual
            // save-or-discard and failure report.
            hmsClient.clearListener();
            closeTempFile();
            persistOrDiscard();
            notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK);
        }
    }

    @Override
    public void onComplete() {
        // Completion is judged by the byte count alone. For example, totalSize 500 with 480
        // received is a network failure, and 480 is kept for resume when the block size is
        // nonzero.
        if (downloaded == totalSize) {
            finishDownload();
        } else {
            closeTempFile();
            persistOrDiscard();
            notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK);
        }
    }

    @Override
    public void onError() {
        AlogLogger.error(logTag, "download fail");
        closeTempFile();
        persistOrDiscard();
        notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK);
    }
}
