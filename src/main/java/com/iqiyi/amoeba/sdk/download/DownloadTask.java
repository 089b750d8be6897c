/*
 * Holds the state and file handling shared by every transfer protocol: where to write, how many
 * bytes are done out of the total, and how progress and results reach WifiDirectManager. A
 * subclass calls super.start(), writes into targetPath plus ".ambtemp" and calls setProgress as
 * bytes arrive. It ends with finish(true), or with persistOrDiscard() followed by notifyFailure().
 * Resume data is kept in targetPath plus ".ambinfo". finish() renames the temp file, deletes the
 * info file and posts a request for the manager to drop the task. Completion, failure and removal
 * notices are posted to AmoebaService, while setProgress reports throttled progress directly.
 */
package com.iqiyi.amoeba.sdk.download;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.SdkUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

public class DownloadTask {

    protected DownloadTaskManager manager;

    protected String label; // uri, plus the node path when downloading a file node
    protected long downloaded; // bytes downloaded so far
    protected long baseOffset; // added to the progress when reporting it
    protected String targetPath;
    protected long totalSize;
    protected long blockSize; // written to the .ambinfo file

    protected ResourceData request;
    protected ResourceData.FileNode segment;
    protected String tag;

    /**
     * Time of the last progress report, used by setProgress to throttle reports to about one per
     * 500 ms.
     */
    private long lastUpdateTime;
    private long startTime;
    /**
     * Progress at start(); finish() uses it with startTime to compute the logged speed.
     */
    private long startBytes;

    /**
     * Progress value that persistOrDiscard writes out. setProgress keeps it equal to downloaded,
     * and the manager copies it when it replaces a task with one using another protocol.
     */
    protected long savedProgress;

    private boolean finished = false;

    /**
     * A whole resource takes its progress, size and block size from the ResourceData. A file node
     * takes them from the node instead, using its flags as progress and its modified value as
     * block size, and appends its normalized path to the resource's pathName.
     */
    DownloadTask(ResourceData p,
                         ResourceData.FileNode f, String tag, DownloadTaskManager manager) {
        request = p;
        segment = f;
        this.tag = tag;
        this.manager = manager;

        lastUpdateTime = System.currentTimeMillis();

        if (segment == null) {
            label = request.uri;
            downloaded = p.downloadedBytes;
            targetPath = p.pathName;
            totalSize = p.length;
            blockSize = p.cacheStart;
        } else {
            label = request.uri + SdkUtils.encodeUrlPath(f.path);
            downloaded = f.flags;
            targetPath = p.pathName + normalizeNodePath(f.path);
            totalSize = f.size;
            blockSize = f.modified;
        }

        savedProgress = downloaded;
    }

    /**
     * Removes empty and "." parts, and lets each ".." remove the part before it, or nothing at the
     * start, so the result holds no "." or ".." parts. A leading slash is kept. Examples:
     * "/a/./b/../c" becomes "/a/c", "../x" becomes "x", and null is returned as is.
     */
    private static String normalizeNodePath(String path) {
        if (path == null) {
            return path;
        }
        Deque<String> parts = new ArrayDeque<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                parts.pollLast();
                continue;
            }
            parts.addLast(part);
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0 || path.startsWith("/")) {
                sb.append('/');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    void start() {
        startBytes = downloaded;
        startTime = System.currentTimeMillis();
        AlogLogger.info("AMB_SDK_DownloadTask", "start download " + label + " to " + targetPath);
        // Taking baseOffset from request.fileSize makes a node's reported progress start after the
        // bytes of nodes already completed (see notifyProgress).
        baseOffset = request.fileSize;

        File file = new File(targetPath);
        // Only the parent folders are created here; the subclass creates the temp file itself. A
        // mkdirs failure is reported as a file error.
        File parentFile = new File(file.getParent());
        if (!parentFile.exists()) {
            if(!parentFile.mkdirs())
            {
                AlogLogger.info("AMB_SDK_DownloadTask","mkdirs fail! ");
                notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_FILE);
                return;
            }
        }
    }

    void stop() {
        persistOrDiscard();
    }

    /**
     * The finished flag turns repeated calls into no-ops. It is set last, so the final
     * notifyProgress(true) still gets through its own finished check.
     */
    protected void finish(boolean ok) {
        if (finished)
            return;

        if (ok) {
            String tmpFile = targetPath + ".ambtemp";
            File file = new File(targetPath);
            File tmp = new File(tmpFile);
            // A failed rename is only logged, and the task still completes.
            if (!tmp.renameTo(file))
                AlogLogger.info("AMB_SDK_DownloadTask", "rename fail");
        }

        // Progress is forced to the total even when ok is false.
        savedProgress = downloaded = totalSize;
        notifyProgress(true);

        String fileName = targetPath + ".ambinfo";
        File file = new File(fileName);
        if (file.exists()) {
            if(!file.delete())
                AlogLogger.info("AMB_SDK_DownloadTask", "delete info file fail");
        }

        // The elapsed time is in milliseconds, so the rate is KB per ms times 1000. For example,
        // 2,048,000 bytes fetched since start() over 2000 ms logs 1000.00 KB/s.
        double sec = (System.currentTimeMillis() - startTime);
        double speed = (totalSize - startBytes) / 1024.0 / sec * 1000;
        AlogLogger.info("AMB_SDK_DownloadTask",
                String.format(Locale.getDefault(), "download complete speed: %.2f KB/s", speed));

        // The removal is posted to AmoebaService instead of being called here; removeTask may also
        // start the next queued task.
        Runnable task = this::notifyRemoved;
        AmoebaService.postTask(task);
        finished = true;
    }

    private void notifyRemoved() {
        manager.removeTask(request.resourceId, this);
    }

    /**
     * If progress, size or block size is zero, or if progress exceeds the total, nothing is kept
     * and the temp file is deleted. Otherwise the info file is rewritten with blockSize, totalSize
     * and savedProgress as three big-endian longs, 24 bytes in all.
     */
    protected void persistOrDiscard() {
        if (savedProgress == 0 || totalSize == 0 || blockSize == 0
                || savedProgress > totalSize) {
            String fileName = targetPath + ".ambtemp";
            File file = new File(fileName);
            if (file.exists())
            {
                AlogLogger.info("AMB_SDK_DownloadTask", "delete tmp file");
                if(!file.delete())
                   AlogLogger.info("AMB_SDK_DownloadTask", "delete tmp file fail");
            }
            return;
        }
        String fileName = targetPath + ".ambinfo";

        File file = new File(fileName);
        try {
            AlogLogger.debug("AMB_SDK_DownloadTask", "write file info");
            // createNewFile runs only when the file is missing; FileOutputStream then overwrites
            // any older content.
            if (file.exists() || file.createNewFile()) {
                try (FileOutputStream fos = new FileOutputStream(file);
                     DataOutputStream dos = new DataOutputStream(fos)) {
                    dos.writeLong(blockSize);
                    dos.writeLong(totalSize);
                    dos.writeLong(savedProgress);
                }
            } else {
                AlogLogger.error("AMB_SDK_DownloadTask", "write file info fail!");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void setProgress(long progress, boolean total) {
        downloaded = progress;
        savedProgress = progress;
        long now = System.currentTimeMillis();
        // Reports at most about once per 500 ms, but always on the last byte so the final value is
        // not skipped. For example, chunks 100 ms apart get reported roughly every sixth chunk.
        if (now - lastUpdateTime > 500 || progress == totalSize) {
            updateProgress(total);
            lastUpdateTime = now;
        }
    }

    protected void notifyProgress(boolean forceSummary) {
        if (finished)
            return;

        Runnable runnable = () -> updateProgress(forceSummary);
        AmoebaService.postTask(runnable);

        // When a node completes, request.fileSize becomes baseOffset plus the node's size, and the
        // next node's start() uses that as its baseOffset. For example, nodes of 100 and 50 bytes
        // report 100 and 150 when they end.
        if (downloaded == totalSize)
            request.fileSize = baseOffset + downloaded;
    }

    private void updateProgress(boolean summary) {
        // Progress is reported against the whole resource length, shifted by the bytes of earlier
        // nodes.
        WifiDirectManager.getInstance().onFileProgress(request.resourceId,
                baseOffset + downloaded,
                request.length, summary);
    }

    protected void notifyFailure(EventListener2.ResourceResult2 result) {
        Runnable runnable = () -> reportResult(result);
        AmoebaService.postTask(runnable);
    }

    private void reportResult(EventListener2.ResourceResult2 result) {
        WifiDirectManager.getInstance().onFileFailed(request.resourceId, result);
        // With a tag set, a failure in one task also cancels that tag's whole download list.
        if (tag != null) {
            WifiDirectManager.getInstance().cancelDownloadFileList(tag, result);
        }
        WifiDirectManager.getInstance().sendFileResult(request.resourceId, result);
    }
}
