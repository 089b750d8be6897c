/*
 * Downloads a whole resource or one of its file nodes over Bluetooth into targetPath plus
 * ".ambtemp", picking up at the saved offset. All instances share one static client and one
 * connected flag. start() opens the temp file, then either creates and connects a new client,
 * whose onConnected() sends the request, or reuses a connected client and sends the request at
 * once. Incoming chunks are appended in onDataReceived until downloaded reaches totalSize; then
 * the temp file is closed and finish(true) runs. A short stream, overshoot, write error or service
 * failure saves or discards the progress and reports a failure.
 */
package com.iqiyi.amoeba.sdk.download;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.bluetooth2.client.BluetoothCallback;
import com.iqiyi.amoeba.sdk.bluetooth2.client.BluetoothClient;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.message.JsonMessage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothDownloadTask extends DownloadTask implements BluetoothCallback {

    /**
     * Shared by every Bluetooth task. It is true only between onConnected() and a cancel, close or
     * service failure, and start() checks it to decide whether the existing client can be reused.
     */
    private static boolean connected;
    /**
     * One client serves all Bluetooth tasks in turn. Each start() points its callbacks at the
     * current task, and closeBluetoothClient() releases it when the manager clears all tasks or
     * moves them off Bluetooth.
     */
    private static BluetoothClient btClient;

    private RandomAccessFile tempFile = null;
    private boolean fileOpened = false;

    BluetoothDownloadTask(ResourceData request, ResourceData.FileNode segment,
                                 String tag, DownloadTaskManager manager) {
        super(request, segment, tag, manager);
    }

    @Override
    void start() {
        super.start();
        AlogLogger.debug("AMB_SDK_BluetoothDownloadTask", "start");
        String fileName = targetPath + ".ambtemp";
        File file = new File(fileName);
        try {
            tempFile = new RandomAccessFile(file, "rw");
            // Placing the write pointer at the saved progress makes each write in onDataReceived
            // continue the part kept by an earlier run; for example, a task paused at 4096 bytes
            // resumes writing at byte 4096.
            tempFile.seek(downloaded);
        } catch (IOException e) {
            e.printStackTrace();
            notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_FILE);
            return;
        }

        // This check runs after the temp file is opened, so each failure path from here on has to
        // close the file again.
        if (WifiDirectManager.getInstance().getBluetoothAdapter() == null) {
            AlogLogger.error("AMB_SDK_BluetoothDownloadTask", "null adapter");
            closeTempFile();
            notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK);
            return;
        }

        // Here request.bluetoothAddress holds the peer's Bluetooth address. An empty value fails the task
        // before any connection is tried.
        String mac = request.bluetoothAddress;
        if (mac.length() == 0) {
            AlogLogger.error("AMB_SDK_BluetoothDownloadTask", "btAddress empty");
            closeTempFile();
            notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK);
            return;
        }

        // The first task opens and connects the shared client, and sends its request from
        // onBluetoothConnected(). Later tasks reuse the existing connection while it is connected:
        // they take over the callbacks and send their request at once. An unconnected client is
        // released and replaced.
        if (btClient != null && !connected) {
            closeBluetoothClient();
        }
        if (btClient == null) {
            btClient = new BluetoothClient(this);
            btClient.start();
            btClient.connect(mac);
        } else {
            btClient.setCallback(this);
            sendDownloadRequest();
        }

        AlogLogger.debug("AMB_SDK_BluetoothDownloadTask", "connect to bluetooth");
    }

    @Override
    void stop() {
        // Cancelling here clears connected, so the next task's start() releases this client and
        // builds a fresh one instead of reusing it.
        if (btClient != null) {
            btClient.cancel();
            connected = false;
        }
        closeTempFile();
        super.stop();
    }

    /**
     * Used when moving downloads off Bluetooth. It cancels the shared client but leaves the temp
     * file and progress alone, because the replacement task takes over the progress.
     */
    void disconnectClient() {
        if (btClient != null) {
            btClient.cancel();
            connected = false;
        }
    }

    /**
     * tempFile stays null until start() opens it, so calling stop() before start(), or after a
     * failed open, does nothing here.
     */
    private void closeTempFile() {
        if (tempFile == null) return;
        try {
            tempFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the close fails, progress is saved or discarded and a file error is reported, and
     * finish(true) is not reached.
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
        AlogLogger.info("AMB_SDK_BluetoothDownloadTask", "bt download complete");
        finish(true);
    }

    /**
     * Static because the client is shared. It also resets connected, so a later start() creates a
     * new client.
     */
    static void closeBluetoothClient() {
        if (btClient != null) {
            AlogLogger.info("AMB_SDK_BluetoothDownloadTask", "static close bt client");
            btClient.close();
            btClient = null;
            connected = false;
        }
    }

    @Override
    public void onDataReceived(byte[] bytes, int len, int msgLen) {
        // Only messages whose msgLen is 1 are handled; all others are ignored and leave progress
        // unchanged.
        if (msgLen != 1) return;
        // a length of -1 marks the end of the stream
        if (len == -1) {
            // The end of the stream counts as success only with the exact byte count. For example,
            // totalSize 1000 with 980 bytes received gives a network failure, and 980 is kept as
            // the resume point.
            if (downloaded == totalSize) {
                finishDownload();
            } else {
                closeTempFile();
                persistOrDiscard();
                notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK);
            }
            return;
        }
        try {
            tempFile.write(bytes, 0, len);
            // Advancing downloaded by len keeps the count in step with the file pointer and with
            // the "start" offset of any later request.
            setProgress(downloaded + len, false);
        } catch (IOException e) {
            e.printStackTrace();
            closeTempFile();
            persistOrDiscard();
            notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK);
            return;
        }

        // Example with totalSize 1000 and 900 bytes done: a 100-byte chunk reaches 1000 and
        // finishes. A 150-byte chunk reaches 1050 and fails, and because savedProgress then
        // exceeds totalSize, persistOrDiscard deletes the temp file.
        if (downloaded == totalSize) {
            finishDownload();
        } else if (downloaded > totalSize) {
            AlogLogger.info("AMB_SDK_BluetoothDownloadTask", "bt download length mismatch");
            closeTempFile();
            persistOrDiscard();
            notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK);
        }
    }

    @Override
    public void onConnected() {
        // Set before sending, so later tasks see a live connection and reuse it.
        connected = true;
        sendDownloadRequest();
    }

    @Override
    public void onServiceFailed(int reason, int where) {
        // Clearing the flag makes the next start() replace this client rather than reuse it.
        connected = false;
        AlogLogger.error("AMB_SDK_BluetoothDownloadTask", "onBTServiceFailed: " + reason + " on: " + where);
        closeTempFile();
        persistOrDiscard();
        notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK);
    }

    /**
     * Builds the request from the task's current state: "start" is the resume offset, and for a
     * file node "path" names the node and "otherFile" carries baseOffset. A JSONException only
     * drops the fields not yet added, and the message is still sent to request.clientId over the
     * shared client.
     */
    private void sendDownloadRequest() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", "download");
            jo.put("id", request.shareId);
            jo.put("resourceId", request.resourceId);
            jo.put("start", downloaded);
            if (segment != null) {
                jo.put("path", segment.path);
                jo.put("otherFile", baseOffset);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonMessage msg = new JsonMessage(WifiDirectManager.getInstance().getSelfDevice().getDeviceId());
        msg.to = request.clientId;
        msg.msg = jo.toString();
        byte[] bytes = msg.toBytes();

        boolean ret = btClient.sendMessage(bytes);
        AlogLogger.debug("AMB_SDK_BluetoothDownloadTask", "btClient.sendMessage length "
                + bytes.length + " ret: " + ret);
    }

    @Override
    public void onMessageReceived(String device) {

    }

    @Override
    public void onStateChanged(int direction, int status) {

    }
}
