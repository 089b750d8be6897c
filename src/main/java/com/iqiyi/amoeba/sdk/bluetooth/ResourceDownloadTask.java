/*
 * Runs one download as an AsyncTask: doInBackground checks the target path, opens the temp file,
 * starts the link through startTransfer, then copies bytes in transferData and renames or keeps
 * the temp file at the end. Over HTTP the worker thread reads the stream itself. Over Bluetooth
 * the bytes arrive through the BluetoothCallback methods on the client's thread, which write to
 * the same RandomAccessFile and set btState under btLock while transferData polls it. The
 * Bluetooth client and its connected flag are static, so tasks share one connection and the newest
 * task becomes its callback. Results, progress and task removal are posted through
 * AmoebaService.postTask. cancelDownload sets a flag the loops test and then waits for
 * doInBackground's finally block to clear the connection.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.sdk.bluetooth2.client.BluetoothCallback;
import com.iqiyi.amoeba.sdk.bluetooth2.client.BluetoothClient;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.listener.EventListener2.ResourceResult2;
import com.iqiyi.amoeba.sdk.message.JsonMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.service2.AppService;
import com.iqiyi.amoeba.sdk.util.SdkUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads one resource, or one segment of it, over HTTP (KCP via a local proxy) or Bluetooth
 * into "<path>.ambtemp", renamed to the final path only when the byte count matches exactly. When
 * AppConfig.resumeEnabled is set, a partial download keeps its temp file plus "<path>.ambinfo" so it
 * can continue from an offset.
 */
public class ResourceDownloadTask extends AsyncTask<Void, Void, Void> implements BluetoothCallback {
    private static final String TAG = "AMB_SDK_FileDown";

    // progress report step for bluetooth transfer
    private static final long SHOW_STEP = 10 * 1024;

    /**
     * Source of the url, protocol, ids and offsets; its fileSize field is overwritten by every
     * reportProgress call.
     */
    private ResourceData taskInfo;
    /**
     * Null for a whole-resource task; when set, it changes the url, the file path and the start
     * offset, adds a path containment check and adds fields to the Bluetooth start message.
     */
    private ResourceData.FileNode segment;
    /**
     * Cleared only while holding lock, in cancelDownload or in doInBackground's finally block;
     * cancelDownload waits until it becomes null.
     */
    private HttpURLConnection connection = null;
    private Lock lock = new ReentrantLock();
    private Condition stateCondition = lock.newCondition();
    /**
     * Volatile because cancelDownload runs on another thread than the loops in connectHttp and
     * transferData that test it.
     */
    private volatile boolean cancelled = false;
    private String url;
    /**
     * Offset the transfer starts from; it feeds the Range header, the seek in doInBackground, the
     * "start" field of the Bluetooth message and the already-complete check.
     */
    private long startOffset;
    /**
     * Count of bytes in the temp file, written both by the HTTP read loop and by onDataReceived on
     * the Bluetooth thread.
     */
    private long downloadedBytes = 0;
    /**
     * Snapshot of taskInfo.fileSize taken when the transfer begins; every reported position is
     * baseOffset plus the local count.
     */
    private long baseOffset;
    /**
     * Can be replaced after an HTTP connect by start plus the response Content-Length.
     */
    private long totalLength;
    private long resourceSize; //待写入file info

    /**
     * Volatile because onDataReceived reads it on the Bluetooth thread; once false, incoming
     * Bluetooth data is dropped.
     */
    private volatile boolean useBluetooth = false;
    private String filePath;
    /**
     * Static, so one client serves all tasks; closing it in one task closes it for the others too.
     */
    private static BluetoothClient btClient;
    private String listId;
    private static Lock btLock = new ReentrantLock();
    /**
     * Per-instance condition built on the static lock, so only this task's waits use it even
     * though the lock is shared.
     */
    private Condition btCondition = btLock.newCondition();
    /**
     * Same RandomAccessFile as the one transferData writes to, so Bluetooth data lands at the
     * position set by the seek.
     */
    private RandomAccessFile btFile = null;
    /**
     * 0 keeps transferData waiting, 1 ends the Bluetooth wait successfully, and any other value (2
     * from a failure, 3 from cancelDownload) makes it throw.
     */
    private int btState = 0;
    private static boolean btConnected;
    /**
     * Count at the last progress report, used to limit how often progress is posted.
     */
    private long lastReportedBytes = 0;

    /**
     * Whole-resource task: the start offset comes from taskInfo.downloadedBytes and the value
     * saved first in the info file from taskInfo.cacheStart.
     */
    public ResourceDownloadTask(ResourceData taskInfo) {
        this.taskInfo = taskInfo;
        this.url = taskInfo.uri;
        this.startOffset = taskInfo.downloadedBytes;
        this.filePath = taskInfo.pathName;
        this.totalLength = taskInfo.length;
        this.resourceSize = taskInfo.cacheStart;
    }

    /**
     * Segment task: the encoded segment path is appended to the url and the raw path to pathName
     * by plain concatenation, so containment is checked later in doInBackground.
     */
    public ResourceDownloadTask(ResourceData taskInfo, ResourceData.FileNode segment) {
        this.taskInfo = taskInfo;
        this.segment = segment;
        this.url = taskInfo.uri + SdkUtils.encodeUrlPath(segment.path);
        this.startOffset = segment.flags;
        this.filePath = taskInfo.pathName + segment.path;
        this.totalLength = segment.size;
        this.resourceSize = segment.modified;
    }

    /**
     * Closes the shared client under btLock; does nothing when no client is connected.
     */
    public static void releaseBluetoothClient() {
        btLock.lock();
        if (btConnected) {
            AlogLogger.info(TAG, "static close bt client");
            btClient.close();
            btClient = null;
            btConnected = false;
        }
        btLock.unlock();
    }

    public void setListId(String id) {
        listId = id;
    }

    public String getListId() {
        return listId;
    }

    /**
     * Setting cancelled before taking the lock lets the worker's loops exit and reach the finally
     * block. The await releases the lock so that finally block can clear the connection and
     * signal. If it has not done so 3000 ms after stopTS, this method disconnects and clears the
     * connection itself, ending the wait.
     */
    public void cancelDownload() {
        AlogLogger.info(TAG, "close");
        this.cancelled = true;
        lock.lock();
        long stopTS = System.currentTimeMillis();
        while (null != this.connection) {
            if (System.currentTimeMillis() - stopTS > 3 * 1000) {
                this.connection.disconnect();
                this.connection = null;
            }
            try {
                this.stateCondition.await(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignore) {
            }
        }
        lock.unlock();
        // Makes a Bluetooth wait in transferData stop and throw instead of waiting for more data.
        btState = 3;
        if (null != btClient) {
            btClient.cancel();
        }
    }

    /**
     * Also closes the static client, which ends Bluetooth transfers of any other task sharing it.
     */
    public void stopAndRelease() {
        cancelDownload();
        btLock.lock();
        if (btConnected) {
            AlogLogger.info(TAG, "close bt client");
            btClient.close();
            btClient = null;
            btConnected = false;
        }
        btLock.unlock();
    }

    public void stopByResourceId(String resourceId) {
        AlogLogger.info(TAG, "stopDownload by resourceId");
        // A null taskInfo counts as a match for any id.
        if (taskInfo == null || taskInfo.resourceId.equals(resourceId)) {
            cancelDownload();
        }
    }

    public void stopByClientId(String clientId) {
        AlogLogger.info(TAG, "stopDownload by clientId");
        // A null clientId on the task matches any client.
        if (taskInfo == null || taskInfo.clientId == null || taskInfo.clientId.equals(clientId)) {
            stopAndRelease();
        }
    }

    /**
     * Rebuilds the url the same way the constructors do and posts the current progress.
     */
    public void resumeDownload(String clientId) {
        if (segment != null) {
            this.url = taskInfo.uri + SdkUtils.encodeUrlPath(segment.path);
        } else {
            this.url = taskInfo.uri;
        }
        reportProgress(downloadedBytes, true);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Cancelled before starting: the task is only removed, and no result is notified.
        if (cancelled) {
            AlogLogger.info(TAG, "cancelled: " + taskInfo.resourceId);
            AmoebaService.postTask(this::reportCancelled);
            return null;
        }

        String tempfilePath = filePath + ".ambtemp";
        String resumeInfoPath = filePath + ".ambinfo";
        File file = new File(filePath);
        File tempFile = new File(tempfilePath);
        File infoFile = new File(resumeInfoPath);

        RandomAccessFile fo;
        ResourceResult2 res;

        // Chosen once here; transferData checks taskInfo.protocol again and can switch to HTTP
        // mid-transfer.
        useBluetooth = taskInfo.protocol == MediaItem.Protocol.BLUETOOTH;

        // segment.path is concatenated to pathName, so a path with ".." could resolve outside it;
        // such a path, or a failure to resolve paths, ends with FAIL_FILE.
        if (null != segment) {
            boolean inside;
            try {
                inside = isInsideDir(new File(taskInfo.pathName), file);
            } catch (IOException e) {
                inside = false;
            }
            if (!inside) {
                AlogLogger.error(TAG, "segment path outside download dir: " + segment.path);
                res = ResourceResult2.RESOURCE_RESULT_FAIL_FILE;
                postResult(res);
                return null;
            }
        }

        File dir = new File(file.getParent());
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                AlogLogger.info(TAG, "mkdirs fail! ");
                res = ResourceResult2.RESOURCE_RESULT_FAIL_FILE;
                postResult(res);
                return null;
            }
        }
        try {
            // Mode "rw" creates the temp file if it is missing and keeps any bytes already in it,
            // which a resumed download relies on.
            fo = new RandomAccessFile(tempFile, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            res = ResourceResult2.RESOURCE_RESULT_FAIL_FILE;
            postResult(res);
            return null;
        }

        try {
            long startT = System.currentTimeMillis();
            // Taken before any reportProgress call, since each call rewrites taskInfo.fileSize.
            baseOffset = taskInfo.fileSize;
            AlogLogger.info(TAG, "whole: " + baseOffset + " start " + startOffset + " length " + totalLength + " " + taskInfo.protocol + " : " + url);
            // Already complete: progress is reported and the task removed with no transfer.
            // downloadedBytes stays 0, so finally deletes the temp file.
            if (startOffset == totalLength) {
                reportProgress(startOffset, true);
                AmoebaService.postTask(this::reportFinished);
            } else {
                this.btFile = fo;
                // Without resume, or from offset 0, writing starts at the start of the temp file
                // over any bytes left there.
                if (AppConfig.resumeEnabled && startOffset != 0) {
                    downloadedBytes = startOffset;
                    fo.seek(startOffset);
                } else {
                    downloadedBytes = 0;
                }
                // On failure startTransfer has already posted a result, and on cancel none is
                // posted; both just return, and finally still runs.
                boolean ret = startTransfer();
                if (cancelled) {
                    return null;
                }
                if (!ret) {
                    return null;
                }

                AlogLogger.info(TAG, "copying files " + file.toString());
                // Sets taskInfo.fileSize back to baseOffset before the copy starts.
                reportProgress(0, true);
                transferData(fo);
                // Only an exact count counts as complete; with totalLength 1000 and 998 bytes
                // written, nothing is renamed and the temp file is kept or deleted in finally.
                if (downloadedBytes == totalLength) {
                    // Closed before renaming; the second close in finally has no effect.
                    fo.close();
                    if (!tempFile.renameTo(file)) {
                        AlogLogger.info(TAG, "rename fail");
                        res = ResourceResult2.RESOURCE_RESULT_FAIL_FILE;
                        postResult(res);
                        return null;
                    }

                    long usedTime = System.currentTimeMillis() - startT;
                    // Bytes to KB per second: 2,048,000 bytes in 4000 ms gives 2000 KB / 4000 *
                    // 1000 = 500 KB/s.
                    double speed = totalLength / 1024.0 / usedTime * 1000.0;
                    AlogLogger.info(TAG, "copying files done speed: " + String.format("%.2f KB/s", speed));

                    reportProgress(totalLength, true);
                    // The temp path no longer exists after the rename, so clearing it keeps
                    // finally from trying to delete it.
                    tempFile = null;

                    if (infoFile.exists()&&!infoFile.delete()) {
                        AlogLogger.info(TAG, "delete info file fail");
                    }
            AmoebaService.postTask(this::reportSaved);
                } else {
                    AlogLogger.info(TAG, "resource download not complete: " + downloadedBytes + " / " + totalLength);
            AmoebaService.postTask(this::reportSaved);
                }
            }
        } catch (IOException e) {
            AlogLogger.info(TAG, "IOException: " + e);
            WifiDirectManager.getInstance().trackEvent(TrackingKeys.failDownload);
            res = ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK;
            postResult(res);
            return null;
        } finally {
            // Runs on every exit after the file was opened, including the early returns for cancel
            // and connect failure.
            try {
                fo.close();
            } catch (IOException ignore) {
            }
            // Partial data is kept only with resume enabled: 500 of 1000 bytes writes an info file
            // holding 500, while 0 bytes or a full count deletes the temp file.
            if (AppConfig.resumeEnabled && downloadedBytes != 0 && downloadedBytes < totalLength) {
                AlogLogger.info(TAG, "retain tmp file for resume download");
                writeFileInfo(infoFile, downloadedBytes);
            } else {
                if (null != tempFile) {
                    if (!tempFile.delete()) {
                        AlogLogger.info(TAG, "delete tmp file fail");
                    }
                }
            }
            // Clearing the connection and signalling under lock ends the wait loop in
            // cancelDownload.
            lock.lock();
            if (null != connection) {
                connection.disconnect();
                connection = null;
            }
            stateCondition.signal();
            lock.unlock();
        }

        return null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The added separator keeps "/data/dl" from
     * matching "/data/dl2/x", which only starts with "/data/dl/" if it is truly inside.
     */
    private static boolean isInsideDir(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * reportCancelled, reportFinished and reportSaved all just remove this task from AppService;
     * they differ only in where they are posted from.
     */
    private void reportCancelled() {
        AppService.getInstance().removeTask(taskInfo.resourceId, this);
    }

    private void reportFinished() {
        AppService.getInstance().removeTask(taskInfo.resourceId, this);
    }

    private void reportSaved() {
        AppService.getInstance().removeTask(taskInfo.resourceId, this);
    }

    /**
     * A true result for Bluetooth only means the connection was started; data arrives later and
     * transferData waits for it.
     */
    private boolean startTransfer() {
        if (useBluetooth) {
            boolean ok = connectBluetooth();
            if (!ok) {
                postResult(ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK);
            }
            return ok;
        } else {
            ResourceResult2 res = connectHttp(startOffset);
            if (res == ResourceResult2.RESOURCE_RESULT_SUCCESS) {
                return true;
            } else {
                WifiDirectManager.getInstance().trackEvent(TrackingKeys.failHttpConnect);
                postResult(res);
                return false;
            }
        }
    }

    /**
     * Loops until the response is 200 or 206. A connect timeout adds 2 to retry without sleeping,
     * other connect errors sleep 1 s and add 1, and a bad response sleeps 1 s and adds 1. With
     * only timeouts, attempts run at retry 0, 2, …, 12 and the seventh fails. A cancel ends the
     * loop, and the method goes on to return success; callers test cancelled themselves.
     */
    private ResourceResult2 connectHttp(long start) {
        AlogLogger.info(TAG, "http connect: " + url);

        long contentLength = 0;
        int code = 0;
        String message = "";
        int retry = 0;
        while (!cancelled) {
            try {
                // Each attempt opens a new connection, so the previous one is dropped first.
                if (null != connection) {
                    connection.disconnect();
                }
                URL mediaUrl = new URL(url);
                // KCP requests go through an HTTP proxy at localhost port 8992; the other
                // protocols connect directly.
                if (taskInfo.protocol == MediaItem.Protocol.KCP) {
                    connection = (HttpURLConnection) mediaUrl
                            .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 8992)));
                } else {
                    connection = (HttpURLConnection) mediaUrl.openConnection();
                }

                connection.setRequestProperty("resourceid", taskInfo.resourceId);
                connection.setRequestProperty("clientid", WifiDirectManager.getInstance().getSelfDevice().getDeviceId());
                if (null != listId) {
                    connection.setRequestProperty("listid", listId);
                }
                if (taskInfo.nearbyShare) {
                    connection.setRequestProperty("nearybyshare", "1");
                }
                // Asks only for the remaining bytes: start 4096 sends "bytes=4096-".
                if (AppConfig.resumeEnabled && start != 0) {
                    connection.setRequestProperty("Range", "bytes=" + start + "-");
                }
                connection.setConnectTimeout(15 * 1000);
                connection.connect();
                // Resets the values for this attempt.
                message = "";
                code = 0;
            } catch (IOException e) {
                AlogLogger.info(TAG, "connect got exception: " + e);
                if (retry > 10) {
                    return ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK;
                }
                if (e instanceof SocketTimeoutException) {
                    AlogLogger.info(TAG, "connect timeout");
                    retry += 2;
                } else {
                    AlogLogger.info(TAG, "exception: " + e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignore) {
                    }
                    ++retry;
                }
                continue;
            }

            try {
                // If reading the status fails, code stays 0 and the attempt counts as a bad
                // response.
                code = connection.getResponseCode();
                message = connection.getResponseMessage();
            } catch (IOException e) {
                AlogLogger.info(TAG, "getResponseCode exception: " + e);
            }

            if (code == HttpURLConnection.HTTP_OK ||
                    code == HttpURLConnection.HTTP_PARTIAL) {
                break;
            } else {
                AlogLogger.info(TAG, "server returned HTTP " + code + " " + message);
                for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                    StringBuilder values = new StringBuilder();
                    for (String value : entry.getValue()) {
                        values.append(value).append(", ");
                    }
                    AlogLogger.debug(TAG, entry.getKey() + " - " + values);
                }
            }

            // Checked before the increment, so bad responses allow attempts at retry 0 through 11,
            // twelve in all.
            if (retry > 10) {
                return ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignore) {
            }
            ++retry;
        }

        // Recomputes the total from the server's reply: start 4096 with Content-Length 6000 gives
        // 10096. An unknown length (-1) keeps the old total.
        contentLength = getContentLength(connection);
        if (contentLength > 0) {
            long newTotalLength = start + contentLength;
            if (newTotalLength != totalLength) {
                AlogLogger.debug(TAG, "old length: " + totalLength + " new length: " + newTotalLength);
                totalLength = newTotalLength;
            }
        }

        //获取header中的promotionkey和userkey
        if (null != connection) {
            String promotion_key = connection.getHeaderField("promotion_key");
            String user_key = connection.getHeaderField("user_key");

            // Both headers must be present; they are stored in parentPath and relativePath.
            if (!TextUtils.isEmpty(promotion_key) && !TextUtils.isEmpty(user_key) && null != taskInfo) {
                taskInfo.parentPath = promotion_key;
                taskInfo.relativePath = user_key;
            }
        }

        return ResourceResult2.RESOURCE_RESULT_SUCCESS;
    }

    /**
     * Uses getContentLengthLong from API level 24 (N) on, otherwise parses the header; a null
     * connection, or a missing or bad header, gives -1.
     */
    private long getContentLength(HttpURLConnection connection) {
        if (connection == null) {
            return -1;
        }
        long length;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            length = connection.getContentLengthLong();
        } else {
            String contentLength = connection.getHeaderField("content-length");
            length = -1;
            try {
                length = Long.parseLong(contentLength);
            } catch (Exception ignore) {
            }
        }
        return length;
    }

    /**
     * The first task creates the static client and connects, and onConnected sends the start
     * message later. A later task reuses the client, makes itself the callback and sends the start
     * message at once.
     */
    private boolean connectBluetooth() {
        if (WifiDirectManager.getInstance().getBluetoothAdapter() == null) {
            AlogLogger.error(TAG, "null adapter");
            return false;
        }
        if (taskInfo.bluetoothAddress.length() == 0) {
            AlogLogger.error(TAG, "btAddress empty");
            return false;
        }
        if (null == btClient) {
            btClient = new BluetoothClient(this);
            btClient.start();
            btClient.connect(taskInfo.bluetoothAddress);
        } else {
            btClient.setCallback(this);
            sendStartMessage();
        }
        AlogLogger.debug(TAG, "connect to bluetooth");
        return true;
    }

    private void transferData(RandomAccessFile fo) throws IOException {
        // 131072-byte buffer, which is also the HTTP progress step.
        byte[] buffer = new byte[4096 * 32];
        int length;
        // With the pre-decrement at 550, read failures 1 to 4 reconnect and the fifth is rethrown.
        int retryCount = 5;
        InputStream is = null;
        while (!cancelled) {
            if (useBluetooth) {
                // The protocol left Bluetooth during the transfer: connect over HTTP from the
                // current count and drop Bluetooth. If the connect fails, the loop comes back here
                // and tries again.
                if (taskInfo.protocol != MediaItem.Protocol.BLUETOOTH) {
                    // Snapshot taken before the possibly long connect. After Bluetooth is closed,
                    // the count and file position go back to it, so bytes the callback wrote
                    // meanwhile are overwritten by the HTTP stream.
                    long downloaded = downloadedBytes;
                    AlogLogger.info(TAG, "change to http, bt downloaded: " + downloaded);
                    ResourceResult2 res = connectHttp(downloaded);
                    if (res == ResourceResult2.RESOURCE_RESULT_SUCCESS) {
                        btLock.lock();
                        if (btConnected) {
                            AlogLogger.info(TAG, "http connected, close bt");
                            btClient.close();
                            btClient = null;
                            btConnected = false;
                        }
                        useBluetooth = false;
                        downloadedBytes = downloaded;
                        btLock.unlock();
                        fo.seek(downloaded);
                    }
                    continue;
                }

                btLock.lock();
                // Still waiting: the timed await releases btLock for the callbacks, and continue
                // rechecks cancelled and the protocol.
                if (btState == 0) {
                    try {
                        btCondition.await(100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ignore) {
                    }
                    btLock.unlock();
                    continue;
                } else if (btState != 1) {
                    btLock.unlock();
                    throw new IOException("bt fail");
                } else {
                    btLock.unlock();
                }
                // Reached only with btState 1; the callback has already written every byte.
                AlogLogger.info(TAG, "bt download loop complete");
                break;
            } else {
                // Opened lazily; a reconnect sets it back to null so the new connection's stream
                // is used.
                if (null == is) {
                    is = connection.getInputStream();
                    AlogLogger.info(TAG, "http length " + getContentLength(connection) + " request length " + totalLength);
                }
            }

            try {
                length = is.read(buffer);
            } catch (IOException e) {
                if (--retryCount > 0) {
                    AlogLogger.info(TAG, "http read IOException, will retry");
                    is.close();
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // With resume enabled, reconnects from the bytes already written so the server
                    // is asked for the rest. Without it no Range header is sent, so writing restarts at 0.
                    long resumeFrom = AppConfig.resumeEnabled ? downloadedBytes : 0;
                    ResourceResult2 res = connectHttp(resumeFrom);
                    if (res == ResourceResult2.RESOURCE_RESULT_SUCCESS) {
                        downloadedBytes = resumeFrom;
                        fo.seek(resumeFrom);
                        is = null;
                        continue;
                    } else {
                        throw new IOException("http reconnect fail");
                    }
                } else {
                    throw e;
                }
            }
            // Progress is posted once at least a buffer's worth has accumulated since the last
            // report, for example at 131072 and then at 262144 bytes.
            if (length != -1) {
                downloadedBytes += length;
                fo.write(buffer, 0, length);
                if (downloadedBytes - lastReportedBytes >= buffer.length) {
                    reportProgress(downloadedBytes, true);
                    lastReportedBytes = downloadedBytes;
                }
            } else {
                // End of stream; doInBackground then compares the count with totalLength.
                break;
            }
        }

        if (is != null) {
            is.close();
        }
    }

    /**
     * Runs notifyResult through AmoebaService.postTask, which notifies the resource, the list if
     * one is set, and the transfer, then removes the task.
     */
    private void postResult(ResourceResult2 res) {
        AmoebaService.postTask(() -> {
            notifyResult(res);
        });
    }

    private void notifyResult(ResourceResult2 res) {
        WifiDirectManager.getInstance().notifyResourceResult(taskInfo.resourceId, res);
        if (null != listId) {
            WifiDirectManager.getInstance().notifyListResult(listId, res);
        }
        WifiDirectManager.getInstance().notifyTransferResult(taskInfo.resourceId, res);
        AppService.getInstance().removeTask(taskInfo.resourceId, this);
    }

    /**
     * The notification is posted, but taskInfo.fileSize is updated at once on the calling thread;
     * HTTP paths pass true and the Bluetooth callback passes false.
     */
    private void reportProgress(long current, boolean networkRate) {
        AmoebaService.postTask(() -> updateProgress(current, networkRate));
        taskInfo.fileSize = baseOffset + current;
    }

    private void updateProgress(long current, boolean networkRate) {
        // Passes taskInfo.length as the total, not totalLength, which connectHttp may have
        // changed.
        WifiDirectManager.getInstance().notifyProgress(taskInfo.resourceId, baseOffset + current, taskInfo.length, networkRate);
    }

    /**
     * Writes three 8-byte big-endian longs in order: resourceSize, totalLength and the current
     * count. FileOutputStream truncates any older info file, and errors are only printed.
     */
    private void writeFileInfo(File file, long current) {
        try {
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    AlogLogger.error(TAG, "writeFileInfo fail!");
                    return;
                }
            }
            FileOutputStream fo = new FileOutputStream(file);
            DataOutputStream dos = new DataOutputStream(fo);
            dos.writeLong(resourceSize);
            dos.writeLong(totalLength);
            dos.writeLong(current);
            dos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataReceived(byte[] data, int size, int cmd) {
        btLock.lock();
        if (useBluetooth) {
            if (cmd == 1) {
                if (size == -1) {
                    btState = 1;
                    btCondition.signal();
                } else {
                    try {
                        btFile.write(data, 0, size);
                        downloadedBytes += size;
                        if (downloadedBytes - lastReportedBytes >= SHOW_STEP) {
                            reportProgress(downloadedBytes, false);
                            lastReportedBytes = downloadedBytes;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        btState = 2;
                        btCondition.signal();
                    }
                    if (downloadedBytes >= totalLength) {
                        AlogLogger.info(TAG, "bt download complete");
                        reportProgress(downloadedBytes, false);
                        btState = 1;
                        btCondition.signal();
                    }
                }
            }
        }
        btLock.unlock();
    }

    @Override
    public void onStateChanged(int status, int protocol) {

    }

    @Override
    public void onMessageReceived(String s) {

    }

    /**
     * Sends the start message as soon as the link is up and wakes transferData.
     */
    @Override
    public void onConnected() {
        btLock.lock();
        btConnected = true;
        sendStartMessage();
        btCondition.signal();
        btLock.unlock();
    }

    @Override
    public void onServiceFailed(int status, int on) {
        btLock.lock();
        btConnected = false;
        btClient = null;
        if (btState == 0) {
            AlogLogger.error(TAG, "onBTServiceFailed: " + status + " on: " + on);
            btState = 2;
        }
        btCondition.signal();
        btLock.unlock();
    }

    /**
     * Asks the peer for the data as JSON addressed to taskInfo.clientId. For a segment it also
     * sends the path and baseOffset as "otherFile". A JSONException is only printed, and whatever
     * fields were set are still sent.
     */
    private void sendStartMessage() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "download");
            object.put("id", taskInfo.shareId);
            object.put("resourceId", taskInfo.resourceId);
            object.put("start", startOffset);
            if (null != segment) {
                object.put("path", segment.path);
                object.put("otherFile", baseOffset);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonMessage message = new JsonMessage(WifiDirectManager.getInstance().getSelfDevice().getDeviceId());
        message.to = taskInfo.clientId;
        message.msg = object.toString();
        byte[] data = message.toBytes();
        boolean ok = btClient.sendMessage(data);
        AlogLogger.debug(TAG, "btClient.sendMessage length" + data.length + " ret: " + ok);
    }
}
