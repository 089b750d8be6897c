/*
 * Runs file downloads for the app as one shared instance, handling four kinds of task: plain HTTP
 * files, youtube video and audio pairs, netdisk files and M3U8 streams. startDownload moves work
 * onto TaskExecutor. doStartDownload either queues the task or settles its file name, re-keys the
 * type maps and dispatches through actualDownload. The three running collections (activeCalls,
 * netdiskRunning, m3u8Running) together count against maxConcurrent. Each pause, removal or finish
 * calls startNextWaiting to promote the head of waitingQueue. Progress lives in FileEntry fields:
 * accessTime as total bytes, doneTime and offset as bytes done, createTime as speed, and type as
 * the save path.
 */
package com.iqiyi.amoeba.download.manager;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.download.CloudFileInfo;
import com.iqiyi.amoeba.common.download.m3u8.M3u8Task;
import com.iqiyi.amoeba.common.m3u8.model.M3u8Info;
import com.iqiyi.amoeba.common.m3u8.model.ProgressCallback;
import com.iqiyi.amoeba.common.m3u8.util.M3u8Utils;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.HttpUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.download.DownloadTaskActivity;
import com.iqiyi.amoeba.download.helper.DownloadNotifier;
import com.iqiyi.amoeba.player.webm.WebmMuxListener;
import com.iqiyi.amoeba.player.webm.WebmMuxer;
import com.iqiyi.wlanplay.R;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

public class DownloadManager {
    private static final String TAG = "AMB_DOWN_DownloadMgr";

    /**
     * Batch state read by updateNotification. setBatch resets it, and every task that reaches
     * status 7 adds its size to batchBytes and one to batchDone.
     */
    public static List<FileEntry> batchList;
    public static int batchTotal;
    public static int batchDone;
    public static long batchBytes;
    /**
     * Task lists keyed by the url given to putCache, with duplicate paths removed; getAllDownloads
     * flattens them.
     */
    public static Map<String, List<FileEntry>> cache = new HashMap<>();
    /**
     * Keyed by the task's file name (getFolder). doStartDownload re-keys an entry when
     * resolveLocalFile picks a new name, so actualDownload can still find it.
     */
    public static Map<String, YoutubeDownloadFileInfo> youtubeTasks = new ConcurrentHashMap<>();
    public static Map<String, M3u8Info> m3u8Tasks = new ConcurrentHashMap<>();
    public static Map<String, CloudFileInfo> netdiskTasks = new ConcurrentHashMap<>();
    /**
     * Keyed by file name; downloadYoutube drops an entry when the server answers with an unusable
     * Content-Type.
     */
    public static Map<String, String> resolvedNames = new HashMap<>();
    public static String defaultName = "";

    /**
     * Holds the single instance; getInstance fills it with compareAndSet.
     */
    private static final AtomicReference<DownloadManager> instance = new AtomicReference<>();

    private DownloadManager() {
    }

    /**
     * Lock-free lazy creation. If two threads race, both may construct an instance, but only the
     * compareAndSet winner is stored; the loser loops, reads the stored one and drops its own, so
     * every caller gets the same object.
     */
    public static DownloadManager getInstance() {
        while (true) {
            DownloadManager result = instance.get();
            if (result != null) {
                return result;
            }
            DownloadManager newInstance = new DownloadManager();
            if (instance.compareAndSet(null, newInstance)) {
                return newInstance;
            }
        }
    }

    /**
     * Copies the headers registered for exactly this URL through putHeaders onto a new builder. A
     * URL with no entry, or a null URL, yields a builder with no extra headers.
     */
    private static Request.Builder newRequestBuilder(String url) {
        Request.Builder builder = new Request.Builder();
        if (url != null && requestHeaders.get(url) != null) {
            for (String key : requestHeaders.get(url).keySet()) {
                builder.addHeader(key, requestHeaders.get(url).get(key));
            }
        }
        return builder;
    }

    public List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Keyed by file name. They outlive a pause, so a later start resumes the same downloader
     * instead of creating a new one.
     */
    private static Map<String, OctopusDownloader> netdiskDownloaders = new ConcurrentHashMap<>();
    private static Map<String, M3u8Task> m3u8Downloaders = new ConcurrentHashMap<>();
    /**
     * File names of netdisk and M3U8 tasks currently transferring; both sets count toward the
     * concurrency limit along with activeCalls.
     */
    private Set<String> netdiskRunning = new CopyOnWriteArraySet<>();
    private Set<String> m3u8Running = new CopyOnWriteArraySet<>();
    /**
     * Upper bound on activeCalls plus both running sets; once it is reached, new tasks go to
     * waitingQueue.
     */
    private int maxConcurrent = 5;

    /**
     * Per-URL request headers, used by newRequestBuilder and getContentLength and emptied by
     * release.
     */
    public static Map<String, Map<String, String>> requestHeaders = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    /**
     * Held weakly, so once the activity is collected updateNotification returns early and shows
     * nothing.
     */
    WeakReference<Activity> activityRef;

    /**
     * Last bytesWritten reported by each M3U8 task, keyed by task path; onProgress uses it to
     * derive the bytes added since the previous callback.
     */
    Map<String, Long> m3u8LastBytes = new HashMap<>();
    /**
     * Running sum of segment bytes per M3U8 task, keyed by the path read before saveUrlM3U8File is
     * called.
     */
    Map<String, Long> m3u8Downloaded = new HashMap<>();
    /**
     * Time of the last error reported per M3U8 file name, used to throttle repeated error
     * callbacks.
     */
    Map<String, Long> m3u8LastErrorTime = new HashMap<>();

    /**
     * In-flight HTTP calls keyed by request URL. A youtube task registers one key per range
     * request, which is why youtube lookups scan keys by video rather than by exact URL.
     */
    private Map<String, Call> activeCalls = new ConcurrentHashMap<>();
    private List<FileEntry> waitingQueue = Collections.synchronizedList(new ArrayList<FileEntry>());

    /**
     * For a youtube URL, any active call whose URL matches it up to "range=" counts, so a download
     * fetching a different range of the same video is found. Any task whose file name is in
     * m3u8Tasks is also reported as downloading, whether or not it is running.
     */
    public boolean isDownloading(FileEntry info) {
        String url = info.getPath();
        if (isYoutubeUrl(url)) {
            for (String key : activeCalls.keySet()) {
                if (isSameYoutubeVideo(key, url)) {
                    return true;
                }
            }
        } else if (netdiskTasks.containsKey(info.getFolder())) {
            return true;
        }

        if (m3u8Tasks.containsKey(info.getFolder())) {
            return true;
        }

        return activeCalls.containsKey(url);
    }

    /**
     * Scans a snapshot copy so that concurrent adds or removes on the synchronized list cannot
     * break the iteration.
     */
    public boolean isWaiting(String url) {
        for (FileEntry waitingTask : new ArrayList<>(waitingQueue)) {
            if (waitingTask.path.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns at once; all file-system and network work runs on TaskExecutor.
     */
    public void startDownload(final FileEntry task) {
        TaskExecutor.execute(() -> doStartDownload(task));
    }

    /**
     * A task already in flight is not started twice. The call still gives the waiting queue a
     * chance to move, because a freed slot may have triggered it.
     */
    private void doStartDownload(FileEntry task) {
        if (activeCalls.containsKey(task.path) ||
                netdiskRunning.contains(task.getFolder()) ||
                m3u8Running.contains(task.getFolder())) {
            startNextWaiting();
            return;
        }

        // 等待队列分配
        if (activeCalls.size() + netdiskRunning.size() + m3u8Running.size() >= maxConcurrent) {
            if (!isWaiting(task.path)) {
                waitingQueue.add(task);
                task.setStatus(5);
                getInstance().notifyListeners(task);
            }
            return;
        }

        // The type maps are keyed by the name before resolution, so it is kept to move the entry
        // once resolveLocalFile may have renamed the file.
        String oldName = task.getFolder();
        task = resolveFileName(task);
        task = resolveLocalFile(task);

        if (youtubeTasks.get(oldName) != null) {
            YoutubeDownloadFileInfo info = youtubeTasks.get(oldName);
            youtubeTasks.remove(oldName);
            youtubeTasks.put(task.getFolder(), info);
            AlogLogger.warn(TAG, "download: youtube file existing, rename: oldName: " + oldName + ", newName: " + task.getFolder());
        } else if (netdiskTasks.get(oldName) != null) {
            CloudFileInfo info = netdiskTasks.get(oldName);
            netdiskTasks.remove(oldName);
            netdiskTasks.put(task.getFolder(), info);
        } else if (m3u8Tasks.get(oldName) != null) {
            M3u8Info info = m3u8Tasks.get(oldName);
            m3u8Tasks.remove(oldName);
            m3u8Tasks.put(task.getFolder(), info);
            AlogLogger.warn(TAG, "download: M3U8 file existing, rename: oldName: " + oldName + ", newName: " + task.getFolder());
        }
        actualDownload(task);
    }

    /**
     * Synchronized so that two finishing downloads cannot both take the same head of the queue.
     * startDownload runs asynchronously, so the removed task starts later and passes back through
     * the limit check in doStartDownload.
     */
    public synchronized void startNextWaiting() {

        if (activeCalls.size() + netdiskRunning.size() + m3u8Running.size() < maxConcurrent) {
            if (waitingQueue.size() > 0) {
                startDownload(waitingQueue.get(0));
                waitingQueue.remove(0);
            }
        }
    }

    /**
     * Frees the task's slot and then lets the next queued task start.
     */
    public void removeNetdiskTask(String path) {
        netdiskTasks.remove(path);
        netdiskDownloaders.remove(path);
        netdiskRunning.remove(path);
        startNextWaiting();
    }

    public void removeM3u8Task(String path) {
        m3u8Tasks.remove(path);
        m3u8Downloaders.remove(path);
        m3u8Running.remove(path);
        startNextWaiting();
    }

    /**
     * Only URLs containing the host marker, the "/videoplayback" path and a "range=" parameter are
     * treated as youtube streams. A null URL throws inside the try and gives false.
     */
    private static boolean isYoutubeUrl(String url) {
        try {
            if (url.contains("googlevideo.com") && url.contains("/videoplayback") && url.contains("range=")) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Two youtube URLs are the same video when everything before "range=" matches. For example
     * "…/videoplayback?id=1&range=0-99" and "…/videoplayback?id=1&range=100-199" match.
     */
    private static boolean isSameYoutubeVideo(String url1, String url2) {
        if (isYoutubeUrl(url1) && isYoutubeUrl(url2)) {
            int idx1 = url1.indexOf("range=");
            int idx2 = url2.indexOf("range=");
            if (url1.substring(0, idx1).equals(url2.substring(0, idx2))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each branch ends with startNextWaiting, because pausing frees a slot in the concurrency
     * count.
     */
    public void pauseDownload(FileEntry task) {
        String url = task.getPath();
        AlogLogger.debug(TAG, "pauseDownload: url: " + url);

        // A youtube download may have a call under any range of the same video, so every matching
        // key is cancelled and removed.
        if (isYoutubeUrl(url)) {
            for (String key : activeCalls.keySet()) {
                if (isSameYoutubeVideo(key, url)) {
                    AlogLogger.debug(TAG, "pauseDownload: to cancel youtube url: " + key);
                    Call call = activeCalls.get(key);
                    if (call != null) {
                        call.cancel();
                        AlogLogger.debug(TAG, "pauseDownload: canceled youtube url: " + key);
                    }
                    activeCalls.remove(key);
                }
            }
            startNextWaiting();
        } else if (netdiskTasks.containsKey(task.getFolder())) {
            OctopusDownloader downloader = netdiskDownloaders.get(task.getFolder());
            if (downloader != null) {
                downloader.pause();
                netdiskRunning.remove(task.getFolder());
                task.setStatus(4);
            }
            startNextWaiting();
        } else if (m3u8Tasks.containsKey(task.getFolder())) {
            M3u8Task downloader = m3u8Downloaders.get(task.getFolder());
            if (downloader != null) {
                downloader.stop();
                m3u8Running.remove(task.getFolder());
                // A task already at status 8 keeps that status instead of being overwritten by the
                // pause status 4.
                if (task.getStatus() != 8) {
                    task.setStatus(4);
                }
            }
            startNextWaiting();
        } else {
            // forgotten before it is cancelled, so the failing read sees a pause, not an error
            Call call = activeCalls.remove(url);
            if (call != null) {
                call.cancel();
            }
            startNextWaiting();
        }
    }


    /**
     * Pausing first stops any transfer, so the file deletions below do not race with writes still
     * in progress.
     */
    public void cancelDownload(FileEntry task) {
        pauseDownload(task);
        task.setDoneTime(0);
        task.setStatus(6);
        getInstance().notifyListeners(task);

        // A youtube download leaves up to three files on disk: the .ytv video part, the .yta audio
        // part and the muxed output.
        if (isYoutubeUrl(task.getPath())) {
            FileStorage.deleteFile(task.getFolder() + ".ytv");
            FileStorage.deleteFile(task.getFolder() + ".yta");
            FileStorage.deleteFile(task.getFolder());
            AlogLogger.debug(TAG, "cancelDownload: removed youtube files: " + task.getFolder());
        } else if (netdiskTasks.containsKey(task.getFolder())) {
            OctopusDownloader downloader = netdiskDownloaders.get(task.getFolder());
            if (downloader != null) {
                downloader.close();
            }
            FileStorage.deleteFile(task.getFolder() + ".ambtemp");
            netdiskTasks.remove(task.getFolder());
            netdiskDownloaders.remove(task.getFolder());

        } else {
            // The M3U8 branch is chosen by the file name suffix, not by membership in m3u8Tasks.
            // After it, the plain file and its .ambtemp companion are deleted as for a normal
            // download.
            if (task.getFolder().toLowerCase().endsWith(".m3u8")) {
                M3u8Task downloader = m3u8Downloaders.get(task.getFolder());
                if (downloader != null) {
                    downloader.stop();
                    m3u8Running.remove(task.getFolder());
                    task.setStatus(6);
                    m3u8Downloaders.remove(task.getFolder());
                }
                M3u8Utils.deleteFilesByPath(FileCategory.DOWNLOAD_DIR + task.getFolder() + ".ambtemp");
            }
            FileStorage.deleteFile(task.getFolder());
            FileStorage.deleteFile(task.getFolder() + ".ambtemp");
        }
        // Database rows go by URL, so every entry for this path is removed, not only this task's.
        FileDbManager.getInstance().deleteDownloadFilesByUrl(task.getPath());
        // The size is reported in whole MiB: an accessTime of 52,428,800 bytes is sent as 50.
        QosReporter.getInstance().postDownloadQos(task.getPath(), (int) (task.getAccessTime() / (1024 * 1024)), "cancel", StringUtil.getFileExtension(task.getFolder()));
    }

    /**
     * Fills in the total length by querying the server only when accessTime is still 0, and
     * derives a name from the URL only when none is set.
     */
    private FileEntry resolveFileName(FileEntry task) {
        if (task.getAccessTime() == 0) {
            task.setAccessTime(getContentLength(task.path));
        }

        if (TextUtils.isEmpty(task.getFolder())) {
            // Takes the text from the last slash of the URL onward.
            task.setFolder(task.path.substring(task.path.lastIndexOf("/")));
        }
        return task;
    }

    /**
     * Decides whether an existing file on disk can be resumed or a new numbered name is needed,
     * and stores the bytes already present in doneTime.
     */
    private FileEntry resolveLocalFile(FileEntry task) {
        String origName = task.getFolder();
        long total = task.getAccessTime();
        long downloaded = 0;

        int id = 1;
        File dir = new File(FileStorage.saveDir);
        if (!dir.exists()) {
            dir.mkdir();
        }

        File file = new File(FileStorage.saveDir, origName);
        if (file.exists()) {
            downloaded = file.length();
        }

        String fileName;
        // A file already at or past the total length counts as finished, so a free name is
        // searched. For example, with total 1000 and "a.mp4" at 1000 bytes it tries "a(1).mp4",
        // then "a(2).mp4", and so on. A missing file has length 0, which ends the loop. With total
        // 0 the existing file is always reused.
        while (total > 0 && downloaded >= total) {
            // filename+id.ext
            fileName = origName;
            int pos = fileName.lastIndexOf(".");
            if (pos == -1) {
                fileName += "(" + id + ")";
            } else {
                fileName = fileName.substring(0, pos) + "(" + id + ")" + fileName.substring(pos);
            }
            file = new File(FileStorage.saveDir, fileName);
            // The new candidate may itself be a partial earlier download, in which case its length
            // becomes the resume point.
            downloaded = file.length();
            id++;
        }
        task.setDoneTime(downloaded);
        task.setFolder(file.getName());
        return task;
    }

    /**
     * Youtube and netdisk are chosen by map membership under the resolved name, and M3U8 by the
     * URL ending in ".m3u8" or containing ".m3u8?". Everything else is a plain HTTP download.
     */
    private void actualDownload(FileEntry task) {
        AlogLogger.debug(TAG, "actualDownload: videoName: " + task.getFolder());
        if (youtubeTasks.containsKey(task.getFolder())) {
            downloadYoutube(task);
        } else if (netdiskTasks.containsKey(task.getFolder())) {
            downloadNetdisk(task);
        } else if (task.getPath().endsWith(".m3u8") || task.getPath().contains(".m3u8?")) {
            downloadM3u8(task);
        } else {
            downloadNormal(task);
        }
    }

    /**
     * Resumes from the length of the file on disk through an HTTP Range header and appends to the
     * file, unless the server answers with anything other than 206.
     */
    private void downloadNormal(FileEntry task) {
        AlogLogger.debug(TAG, "actualDownloadForNormal: videoName: " + task.getFolder());

        File saveFile = new File(FileStorage.saveDir, task.getFolder());
        String url = task.getPath();
        long downloadLength = 0;

        if (saveFile.exists()) {
            downloadLength = saveFile.length();
        }
        task.getAccessTime();

        DownloadUtils.pause(task);

        Request request = newRequestBuilder(url)
                .addHeader("Range", "bytes=" + downloadLength + "-")
                .url(url)
                .build();

        AlogLogger.debug(TAG, "actualDownloadForNormal: request url: " + url);
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            task.setType(saveFile.getPath());
            Call call = HttpUtils.createHttpClient().newCall(request);
            // Registered before execute, so pauseDownload can find and cancel the call while it is
            // blocked waiting for the response.
            activeCalls.put(url, call);

            Response response = call.execute();
            // A non-2xx code, such as 416 when the range starts past the end, becomes an
            // IOException and so goes to handleError.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("response failed: " + response.code());
            }
            // A server that ignores the Range header sends the whole file, so it is written from
            // the start.
            boolean partial = response.code() == 206;
            if (!partial) {
                downloadLength = 0;
            }
            inputStream = response.body().byteStream();
            outputStream = new FileOutputStream(saveFile, partial);

            int len;
            byte[] buffer = new byte[2048];

            long start = System.nanoTime();
            long startLength = downloadLength;
            long curTime = System.nanoTime();
            while ((len = inputStream.read(buffer)) != -1) {
                long now = System.nanoTime();
                outputStream.write(buffer, 0, len);
                downloadLength += len;
                // Speed in bytes per second over the whole session. For example, 4,000,000 new
                // bytes in 2,000,000,000 ns gives about 2,000,000. The +1 keeps the divisor
                // non-zero.
                task.setCreateTime((downloadLength - startLength) * 1000000000 / (now - start + 1));
                task.setOffset(downloadLength);
                task.setDoneTime(downloadLength);

                // Integer division means a full second must pass, so DownloadUtils.pause runs at
                // most about once per second rather than per 2048-byte buffer.
                if ((now - curTime) / 1000000000 >= 1) {
                    DownloadUtils.pause(task);
                    curTime = System.nanoTime();
                }
            }
            // The call is dropped and the queue advanced before handleSuccess, so the slot is
            // already free when success is handled.
            outputStream.flush();
            activeCalls.remove(url);
            startNextWaiting();
            DownloadUtils.handleSuccess(task);
        } catch (Exception e) {
            AlogLogger.error(TAG, "actualDownloadForNormal: request error url: " + url);
            e.printStackTrace();
            DownloadUtils.handleError(task);
        } finally {
            com.huawei.hms.nearby.NearbyUtils.closeQuietly(inputStream, outputStream);
        }
    }

    /**
     * Fetches the video stream into name.ytv and then the audio stream into name.yta, each in
     * ranges of up to 5 MiB, resuming from the part file lengths. After the audio part it muxes
     * both into the final file, and the task only succeeds once the mux completes.
     */
    private void downloadYoutube(FileEntry task) {
        AlogLogger.debug(TAG, "actualDownloadForYoutube: videoName: " + task.getFolder());
        DownloadUtils.pause(task);
        YoutubeDownloadFileInfo info = DownloadManager.youtubeTasks.get(task.getFolder());

        List<String> urlList = new ArrayList<>();
        urlList.add(info.getVideoUrl());
        urlList.add(info.getAudioUrl());
        long videoDownloaded = new File(FileStorage.saveDir, task.getFolder() + ".ytv").length();
        long audioDownloaded = new File(FileStorage.saveDir, task.getFolder() + ".yta").length();
        long curTime = System.nanoTime();
        // set when a stream is already complete on disk or its last range has been written,
        // cleared on any failure
        boolean reachEnd = false;
        long phaseLen = 0;
        // Progress covers both streams together, so it starts from the sum of both part files.
        long downloadLength = videoDownloaded + audioDownloaded;
        int index = 0;
        for (String url : urlList) {
            String downloadingUrl = url;
            AlogLogger.debug(TAG, "actualDownloadForYoutube: videoName: " + task.getFolder() + ", downloadingUrl: " + downloadingUrl);

            // The URL is split around its range parameter so each chunk can replace only that
            // parameter. Parameters after it, from the next '&', are kept in end.
            String prefix = downloadingUrl.substring(0, downloadingUrl.indexOf("range="));
            String listfix = downloadingUrl.substring(downloadingUrl.indexOf("range="));
            String end = "";
            if (listfix.indexOf('&') > 0) {
                end = listfix.substring(listfix.indexOf('&'));
            }
            // Index 0 is the video stream and 1 the audio stream; each resumes from its own part
            // file length.
            long cursor = index == 0 ? videoDownloaded : audioDownloaded;
            long fileLength = index == 0 ? info.getVideoLength() : info.getAudioLength();

            // A stream already fully on disk is marked complete, so the loop below is skipped and
            // the next stream or the mux goes ahead.
            reachEnd = fileLength > 0 && cursor >= fileLength;
            while (cursor <= fileLength - 1) {
                long lastByte = fileLength - 1;
                // Chunks are 5,242,880 bytes and the last is clipped to the file end. For a
                // 12,000,000-byte stream from 0 the ranges are 0-5242879, 5242880-10485759 and
                // 10485760-11999999.
                long rangeEnd = cursor + 5242880L - 1;
                if (rangeEnd > lastByte) {
                    rangeEnd = lastByte;
                }
                String range = "range=" + cursor + "-" + rangeEnd;
                cursor = rangeEnd + 1;

                downloadingUrl = prefix + range + end;
                AlogLogger.debug(TAG, "actualDownloadForYoutube: range: " + range);

                Request request = newRequestBuilder(downloadingUrl)
                        .url(downloadingUrl)
                        .build();

                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    File saveFile = index == 0 ? new File(FileStorage.saveDir, task.getFolder() + ".ytv")
                            : new File(FileStorage.saveDir, task.getFolder() + ".yta");
                    task.setType(saveFile.getPath());
                    Call call = HttpUtils.createHttpClient().newCall(request);
                    activeCalls.put(downloadingUrl, call);
                    Response response = call.execute();
                    if (!response.isSuccessful()) {
                        AlogLogger.error(TAG, "actualDownloadForYoutube: response failed: url: " + downloadingUrl);
                        response.close();
                        reachEnd = false;
                        break;
                    }
                    String format = response.header("Content-Type");
                    // A missing or text/plain Content-Type is treated as an unusable answer. The
                    // task's cached entries are dropped so they are not reused, and the stream
                    // fails.
                    if (format == null || format.equals("text/plain")) {
                        AlogLogger.error(TAG, "actualDownloadForYoutube: unknown Content-Type: " + format);
                        cache.remove(task.getTitle());
                        youtubeTasks.remove(task.getFolder());
                        resolvedNames.remove(task.getFolder());
                        response.close();
                        reachEnd = false;
                        break;
                    }

                    inputStream = response.body().byteStream();
                    // Always appends, because each chunk continues the part file at the cursor
                    // position.
                    outputStream = new FileOutputStream(saveFile, true);

                    int len;
                    byte[] outputByte = new byte[2048];
                    DownloadUtils.pause(task);
                    while ((len = inputStream.read(outputByte)) != -1) {
                        long now = System.nanoTime();
                        outputStream.write(outputByte, 0, len);
                        downloadLength += len;
                        phaseLen += len;
                        long elapsed = now - curTime;
                        if (elapsed / 1000000000 >= 1) {
                            task.setCreateTime(1000000000L * phaseLen / (elapsed + 1));
                            task.setOffset(downloadLength);
                            task.setDoneTime(downloadLength);
                            AlogLogger.debug(TAG, "actualDownloadForYoutube: refresh progress: downloadLength: " + downloadLength + ", phaseLen: " + phaseLen + ", len: " + len);
                            phaseLen = 0;
                            DownloadUtils.pause(task);
                            curTime = System.nanoTime();
                            phaseLen = 0;
                        }
                    }
                    outputStream.flush();
                    activeCalls.remove(downloadingUrl);
                    // Only the chunk that reaches the last byte marks the stream complete; earlier
                    // chunks leave reachEnd as it was.
                    if (rangeEnd == lastByte) {
                        AlogLogger.debug(TAG, "actualDownloadForYoutube: reach end");
                        reachEnd = true;
                    }
                } catch (Exception e) {
                    AlogLogger.error(TAG, "actualDownloadForYoutube: exception: " + e.getMessage());
                    e.printStackTrace();
                    reachEnd = false;
                    break;
                } finally {
                    AlogLogger.debug(TAG, "actualDownloadForYoutube: closeAll");
                    com.huawei.hms.nearby.NearbyUtils.closeQuietly(inputStream, outputStream);
                }
            }
            if (!reachEnd) {
                AlogLogger.error(TAG, "actualDownloadForYoutube: request error: videoName: " + task.getFolder() + ", downloadingUrl: " + downloadingUrl);
                DownloadUtils.handleError(task);
                // Removed only after handleError, which takes a call still listed as a failure,
                // not a pause.
                activeCalls.remove(downloadingUrl);
                startNextWaiting();
                return;
            }
            AlogLogger.info(TAG, "actualDownloadForYoutube: download finished: videoName: " + task.getFolder() + ", downloadLength: " + downloadLength + ", downloadingUrl: " + downloadingUrl);
            // Muxing starts only after the second stream finishes; finishing the first stream just
            // moves the loop on to the audio URL.
            if (index > 0) {
                AlogLogger.debug(TAG, "actualDownloadForYoutube: start mux: videoName: " + task.getFolder());
                WebmMuxer muxer = new WebmMuxer();
                muxer.startMux(FileStorage.saveDir + "/" + task.getFolder() + ".ytv",
                        FileStorage.saveDir + "/" + task.getFolder() + ".yta",
                        FileStorage.saveDir + "/" + task.getFolder(), new WebmMuxListener() {
                    // Highest progress logged so far, so only increases are logged.
                    int cur = 0;

                    @Override
                    public void onProgress(int progress, int time) {
                        if (progress > cur) {
                            AlogLogger.debug(TAG, "OnMuxProgress: progress: " + progress + ", time: " + time);
                            cur = progress;
                        }
                    }

                    @Override
                    public void onComplete() {
                        AlogLogger.info(TAG, "OnMuxComplete: ");
                        File file = new File(FileStorage.saveDir, task.getFolder());
                        long len = file.length();
                        task.setType(file.getPath());
                        if (len > 0) {
                            task.setOffset(len);
                            task.setDoneTime(len);
                            task.setAccessTime(len);
                        }

                        startNextWaiting();
                        DownloadUtils.handleSuccess(task);
                        FileStorage.deleteFile(task.getFolder() + ".ytv");
                        FileStorage.deleteFile(task.getFolder() + ".yta");
                    }

                    @Override
                    public void onError(int err) {
                        AlogLogger.error(TAG, "OnMuxError: errno: " + err);
                        DownloadUtils.handleError(task);
                    }
                });
            }
            index++;
        }
    }

    /**
     * Netdisk work runs inside OctopusDownloader. This method returns at once after adding the
     * name to netdiskRunning, which then holds a concurrency slot until pause or
     * removeNetdiskTask.
     */
    private void downloadNetdisk(FileEntry task) {
        AlogLogger.debug(TAG, "actualDownloadForNetdisk: filename: " + task.getFolder());
        CloudFileInfo info = netdiskTasks.get(task.getFolder());
        OctopusDownloader downloader = netdiskDownloaders.get(task.getFolder());
        // The first start creates and registers a downloader; later starts resume the stored one
        // and set status 3.
        if (downloader == null) {
            downloader = new OctopusDownloader(task, info);
            downloader.start();
            netdiskDownloaders.put(task.getFolder(), downloader);
        } else {
            downloader.resume();
            task.status = 3;
        }
        netdiskRunning.add(task.getFolder());
    }

    /**
     * Reuses a stored M3u8Task when one exists, so a restart continues the same task object;
     * either way the name is added to m3u8Running.
     */
    private void downloadM3u8(FileEntry task) {
        AlogLogger.debug(TAG, "actualDownloadForM3U8: filename: " + task.getFolder());
        M3u8Task m3u8Task = m3u8Downloaders.get(task.getFolder());
        if (m3u8Task == null) {
            m3u8Task = new M3u8Task(task.getFolder());
            downloadM3u8Task(task, m3u8Task);
            m3u8Downloaders.put(task.getFolder(), m3u8Task);
        } else {
            downloadM3u8Task(task, m3u8Task);
            task.status = 3;
        }
        m3u8Running.add(task.getFolder());
    }

    /**
     * Starts the stream download with callbacks that report progress, estimate the total size,
     * throttle errors and, on completion, rename the .ambtemp output and free the slot through
     * removeM3u8Task.
     */
    public void downloadM3u8Task(FileEntry task, M3u8Task m3u8Task) {
        AlogLogger.debug(TAG, "downloadM3U8: name: " + task.getFolder() + ", task: " + m3u8Task.getName());
        // The path is read before saveUrlM3U8File runs, so the m3u8Downloaded key stays the same
        // across callbacks.
        final String beforeUrl = task.getPath();
        M3u8Utils.saveUrlM3U8File(task);
        String saveFile = FileCategory.DOWNLOAD_DIR + task.getFolder();
        task.setType(saveFile);
        m3u8Task.start(task.getPath(), new ProgressCallback() {
            @Override
            public void onComplete() {
                AlogLogger.debug(TAG, "downloadM3U8: onSuccess: name: " + task.getFolder() + ", task: " + m3u8Task.getName());
                // The finished output may still carry the .ambtemp suffix; it is renamed to the
                // plain name before its size is read.
                task.setType(FileCategory.DEFAULT_SAVE_DIR + task.getFolder());
                File tempFile = new File(FileCategory.DEFAULT_SAVE_DIR, task.getFolder() + ".ambtemp");
                if (tempFile.exists()) {
                    tempFile.renameTo(new File(FileCategory.DEFAULT_SAVE_DIR, task.getFolder()));
                }
                task.setAccessTime(M3u8Utils.getLocalSize(task.getType()).estimatedSize);
                DownloadUtils.handleSuccess(task);
                removeM3u8Task(task.getFolder());
            }

            @Override
            public void onStart() {
                AlogLogger.debug(TAG, "downloadM3U8: onStart: name: " + task.getFolder() + ", task: " + m3u8Task.getName());
            }

            @Override
            public void onError(Throwable e) {
                AlogLogger.debug(TAG, "downloadM3U8: onError: name: " + task.getFolder() + ", task: " + m3u8Task.getName());
                // At most one handleError per file name every 2000 ms; errors inside that window
                // are only logged.
                long lastError = m3u8LastErrorTime.get(task.getFolder()) == null ? 0 : m3u8LastErrorTime.get(task.getFolder());
                if (System.currentTimeMillis() - lastError > 2000) {
                    DownloadUtils.handleError(task);
                    m3u8LastErrorTime.put(task.getFolder(), System.currentTimeMillis());
                }
            }

            @Override
            public void onSegmentProgress(long segmentBytes, int totalSegments, int currentSegment, long downloadedBytes) {
                AlogLogger.debug(TAG, "downloadM3U8: onDownloading: " +
                        m3u8Task.getName() +
                        "下载中.....itemFileSize=" + segmentBytes +
                        "\ttotalTs=" + totalSegments +
                        "\tcurTs=" + currentSegment);
                // Sums the segment sizes reported so far, for use in the size estimate below.
                long existLength = m3u8Downloaded.get(beforeUrl) == null ? 0 : m3u8Downloaded.get(beforeUrl);
                existLength += segmentBytes;
                m3u8Downloaded.put(beforeUrl, existLength);

                // A larger byte count reported by the task replaces the estimate; otherwise the
                // average-segment estimate is used when it grows past the current total.
                if (downloadedBytes > existLength) {
                    task.setAccessTime(downloadedBytes);
                } else if (existLength > task.getAccessTime() && currentSegment != 0) {
                    // Estimates the total from the average segment size. For example, 20 of 100
                    // segments totalling 8,000,000 bytes give 40,000,000. The currentSegment != 0 check
                    // prevents division by zero.
                    long length = totalSegments * existLength / currentSegment;
                    task.setAccessTime(length);
                    AlogLogger.debug(TAG, existLength + "--" + length);
                }
            }

            @Override
            public void onProgress(long bytesWritten) {
                // Only forward movement is applied. createTime receives the bytes added since the
                // previous callback, and DownloadUtils.pause runs once per applied update.
                long lastLength = m3u8LastBytes.get(task.getPath()) == null ? 0 : m3u8LastBytes.get(task.getPath());
                long len = bytesWritten - lastLength;
                if (len > 0) {
                    task.setCreateTime(len);
                    task.setOffset(bytesWritten);
                    task.setDoneTime(bytesWritten);
                    DownloadUtils.pause(task);
                    m3u8LastBytes.put(task.getPath(), bytesWritten);
                }
            }
        });
    }

    /**
     * Uses the headers registered for this exact URL, if any.
     */
    public long getContentLength(String downloadUrl) {
        return fetchContentLength(downloadUrl, requestHeaders.get(downloadUrl));
    }

    public long fetchContentLength(String url, Map<String, String> headers) {
        return HttpUtils.getContentLength(url, headers);
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners are notified in order of registration; the copy-on-write list lets them add or
     * remove listeners during the loop. The system notification is updated after all of them.
     */
    public void notifyListeners(FileEntry task) {
        for (DownloadListener listener : listeners) {
            listener.onUpdate(task);
        }
        updateNotification(task);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Concatenates every cached list. The order between lists follows HashMap iteration, and an
     * empty cache gives an empty list.
     */
    public static List<FileEntry> getAllDownloads() {
        List<FileEntry> tasks = new ArrayList<>();
        Collection<List<FileEntry>> all = cache.values();
        if (all != null && all.size() > 0) {
            for (List<FileEntry> value : all) {
                if (value != null && value.size() > 0) {
                    tasks.addAll(value);
                }
            }
        }
        return tasks;
    }

    /**
     * True while any plain or youtube call is registered or any netdisk or M3U8 task holds a slot.
     */
    public boolean hasActiveDownloads() {
        return (activeCalls.size() + netdiskRunning.size() + m3u8Running.size()) > 0;
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Resets the batch counters; items must not be null, since its size is read at once.
     */
    public void setBatch(List<FileEntry> items) {
        batchList = items;
        batchTotal = items.size();
        batchBytes = 0;
        batchDone = 0;
    }

    /**
     * Builds the notification text from the batch counters. A task at status 3 shows its own
     * percentage, and a task at status 7 is added to the batch totals and passed to the media
     * scanner.
     */
    private void updateNotification(FileEntry task) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        int progress = 0;

        // For example, doneTime 30,000,000 of accessTime 120,000,000 gives 25. An accessTime of 0
        // skips the division and leaves 0.
        if (task.getStatus() == 3 && task.getAccessTime() > 0) {
            progress = (int) (task.getDoneTime() * 100 / task.getAccessTime());

        } else if (task.getStatus() == 7) {
            batchBytes += task.getAccessTime();
            batchDone += 1;
            try {
                MediaScannerConnection.scanFile(AmoebaApplication.getInstance(), new String[]{task.getType()}, null, null);
            } catch (Exception e) {
                AlogLogger.error(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }

        String title = activityRef.get().getString(R.string.download_remain_part, (batchTotal - batchDone), progress) + "%)";
        if (task.getStatus() == 8) {
            title = activityRef.get().getString(R.string.download_fail);
        } else if (task.getStatus() == 6) {
            title = activityRef.get().getString(R.string.download_cancel);
        }
        String desc = activityRef.get().getString(R.string.download_complete_part, batchDone, MediaFileUtils.formatFileSize(batchBytes));
        // Once every batch item is done, the completion strings replace the failure or cancel
        // title.
        if (batchTotal == batchDone) {
            title = activityRef.get().getString(R.string.download_ok);
            desc = activityRef.get().getString(R.string.download_total, batchDone, MediaFileUtils.formatFileSize(batchBytes));
        }
        // The final flag passes whether the task is at status 3.
        Intent i = new Intent(activityRef.get(), DownloadTaskActivity.class);
        DownloadNotifier.showNotification(activityRef.get(), i, title, desc, task.getStatus() == 3);
    }

    /**
     * Removes entries with a repeated path, keeping the first of each. The caller's list is
     * changed in place and that same list is stored, so later edits by the caller show up in the
     * cache.
     */
    public void putCache(String url, List<FileEntry> tasks) {
        AlogLogger.debug(TAG, "putCache: url: " + url + ", list: " + tasks);
        if (CollectionUtils.isNotEmpty(tasks)) {
            List<FileEntry> noDupList = new ArrayList<>();
            Set<String> urlSet = new TreeSet<>();
            for (FileEntry item : tasks) {
                if (urlSet.contains(item.getPath())) {
                    continue;
                }
                urlSet.add(item.getPath());
                noDupList.add(item);
            }
            // The list is rebuilt in place rather than replaced, so references to it held
            // elsewhere see the de-duplicated content.
            tasks.clear();
            tasks.addAll(noDupList);
            cache.put(url, tasks);
        } else {
            cache.put(url, tasks);
        }

        if (cache.containsKey(url)) {
            List<FileEntry> cacheTasks = cache.get(url);
            if (cacheTasks != null) {
                for (FileEntry item : cacheTasks) {
                    AlogLogger.debug(TAG, "putCache: put done with url: " + url + ", info: " + item.getFolder());
                }
            }
        }
    }

    /**
     * Stops and drops every M3U8 task, clears all registered headers, and passes each active call
     * to cancel().
     */
    public void release() {
        // Each M3u8Task is stopped before the map is cleared, so no stored task is dropped while
        // still running.
        if (m3u8Downloaders != null && m3u8Downloaders.values() != null) {
            for (M3u8Task task : m3u8Downloaders.values()) {
                if (task != null) {
                    task.stop();
                }
            }
            m3u8Downloaders.clear();
        }
        if (m3u8Running != null) {
            m3u8Running.clear();
        }

        if (requestHeaders != null) {
            requestHeaders.clear();
        }

        // Calls are cancelled, but their entries remain in activeCalls.
        if (activeCalls != null && activeCalls.values() != null && activeCalls.values().size() != 0) {
            for (Call call : activeCalls.values()) {
                if (call != null) {
                    call.cancel();
                }
            }
        }
    }

    /**
     * Registers headers for one exact URL; they are used by newRequestBuilder and getContentLength
     * and cleared by release.
     */
    public static void putHeaders(String url, Map<String, String> headers) {
        requestHeaders.put(url, headers);
    }

}
