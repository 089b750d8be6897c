/*
 * Builds and keeps the app's lists of files on the device: local videos, audio, e-books,
 * documents, archives and APKs from a recursive walk of storage roots; files under the root
 * directory from StoragePaths; images; and installed apps. Each list is compared with its last
 * published copy, changes are written through FileDbManager, and the list is published by posting
 * its integer code (100–118) to a main-looper Handler that hands getListByType(code) to every
 * ScanCallback. init must run first so the Handler and context exist; start runs the local scan
 * once on TaskExecutor, and loadAllAsync loads images, installed apps and received files. During a
 * local scan a quick video pass runs first; then one thread refreshes the video lists every few
 * seconds and another fills durations from a queue that the walk feeds, both stopping through the
 * volatile scanning flag. The list fields start as CopyOnWriteArrayList, but several are later
 * reassigned to database query results or ArrayList copies.
 */
package com.iqiyi.amoeba.filepicker.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.config.CardConfigManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.database.greendao.db.QsvDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.DateUtil;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.filepicker.fileops.DocumentsUtils;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.filepicker.sort.DirFirstCountComparator;
import com.iqiyi.amoeba.filepicker.sort.DirFirstValueDescComparator;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.velreren.android.pingback.context.ContextHolder;

/**
 * Scanning, duration and refresh work runs on TaskExecutor threads while observers are called on
 * the main thread, so most state is shared across threads; only receiveFiles, updateReceiveImages
 * and removeDeletedFiles are synchronized, all on this single instance.
 */
public class FilesBrowser {

    private static final String TAG = "AMB_FILE_FilesBrowser";
    // amoeba 加密文件的后缀
    private static final String ENC_SUFFIX = ".amoeba_encrypt";
    /**
     * Static and shared by both walkers: when false, hidden directories and hidden files are
     * skipped unless their name ends with ENC_SUFFIX. start reloads it from preferences on every
     * call, even when the scan itself is not restarted.
     */
    public static boolean showHidden = false;
    /**
     * Created eagerly, but context and uiHandler stay null until init is called.
     */
    private static FilesBrowser instance = new FilesBrowser();
    /**
     * Progress flags read by callers: localScanDone is set by both the fast and the full local
     * scan, receiveScanDone is cleared by loadAll and set again by receiveFiles, appListLoaded by
     * loadInstalledApps and imageListLoaded by loadImages.
     */
    public boolean localScanDone, receiveScanDone, appListLoaded, imageListLoaded;
    /**
     * Set by the first start call; nothing in this class sets it back to false, so later start
     * calls only refresh showHidden.
     */
    public boolean started;
    // Folders to browse files
    private List<String> scanDirs = null;
    // 记录本地扫描遍历到的路径
    private List<String> scannedPaths = null;
    // Callbacks waiting for the scan result
    public List<ScanCallback> observers = new CopyOnWriteArrayList<>();
    /**
     * Browser-tagged videos kept from the previous full walk; the next walk compares browserVideos
     * with it to decide whether the video data changed.
     */
    private List<DownloadTask> cachedVideos = new CopyOnWriteArrayList<>();
    /**
     * Published under code 100. Often reassigned to a fresh database query of type 5 rather than
     * modified in place, so observers holding an older reference do not see later updates.
     */
    public List<DownloadTask> videos = new CopyOnWriteArrayList<DownloadTask>();
    // 本地首页视频列表缓存
    public List<DownloadTask> homeVideos = new CopyOnWriteArrayList<DownloadTask>();
    /**
     * Published lists 111–118 are filled from the local walk, the image and app loaders, or
     * database queries; getListByType maps each code to one of these fields.
     */
    public List<DownloadTask> audios = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> photos = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> allImages = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> installedApps = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> apkFiles = new CopyOnWriteArrayList<DownloadTask>();
    public List<DownloadTask> docFiles = new CopyOnWriteArrayList<DownloadTask>();
    public List<DownloadTask> zipFiles = new CopyOnWriteArrayList<DownloadTask>();
    public List<DownloadTask> extraDocs = new CopyOnWriteArrayList<DownloadTask>();
    /**
     * Published lists 101–109 hold the results of scanning the received-files directory; each also
     * serves as the "before" side when the next receive scan is compared.
     */
    private List<DownloadTask> sortedReceivedVideos = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> receivedAudioCache = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> receivedImageCache = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> receivedInstalledCache = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> receivedApkCache = new CopyOnWriteArrayList<DownloadTask>();
    public List<DownloadTask> ebooks = new CopyOnWriteArrayList<DownloadTask>();
    public List<DownloadTask> receivedZipFiles = new CopyOnWriteArrayList<DownloadTask>();
    public List<DownloadTask> receivedExtraDocs = new CopyOnWriteArrayList<DownloadTask>();
    public List<DownloadTask> receivedOtherFiles = new CopyOnWriteArrayList<DownloadTask>();
    /**
     * Working lists for one local walk: clearLocalLists empties them before each scan,
     * scanFilesRecursively fills them, and the published lists are replaced from them only when a
     * comparison finds a change.
     */
    private List<DownloadTask> localVideos = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> browserVideos = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> localAudios = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> scannedApps = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> localApks = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> localDocs = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> localZips = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> localExtraDocs = new CopyOnWriteArrayList<DownloadTask>();
    /**
     * Working lists for one receive scan, emptied by clearReceiveLists and filled by
     * scanReceivedFiles before being compared with the published received caches.
     */
    private List<DownloadTask> receivedVideos = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> receivedAudios = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> receivedImages = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> receivedInstalledApks = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> receivedApks = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> receivedDocs = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> receivedZips = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> receivedExtraDocFiles = new CopyOnWriteArrayList<DownloadTask>();
    private List<DownloadTask> receivedOthers = new CopyOnWriteArrayList<DownloadTask>();
    /**
     * Set by init and overwritten by receiveFiles, updateReceiveImages, loadImages and
     * splitInstalledApps with whatever context they are given.
     */
    private Context context;
    /**
     * receiveScanned becomes true after a receive scan completes on mounted storage and is
     * required by updateReceiveImages; receiveUpdating keeps updateReceiveImages from starting
     * again while it is running.
     */
    private boolean receiveScanned, receiveUpdating;
    @SuppressLint("HandlerLeak")
    private Handler uiHandler;
    /**
     * Paths found by the quick video pass; the walkers tag these videos "extra_video_quick" and
     * every other video "extra_video_browser".
     */
    private Set<String> quickScannedPaths = new HashSet<>();
    /**
     * Maps a video path to its duration text. Synchronized because the duration thread writes it
     * while the walk and the refresher thread read it.
     */
    private Map<String, String> durationCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Stored video records with a known duration, and for qsv files stored qsv info, filled only
     * outside quick-scan mode; both walkers reuse these objects so that their stored state is
     * carried over.
     */
    private Map<String, DownloadTask> cachedVideoItems = new HashMap<>();
    /**
     * Stored videos flagged as recent; the walkers restore the recent flag on browser-tagged items
     * with these paths.
     */
    private Map<String, DownloadTask> recentVideos = new HashMap<>();
    /**
     * Videos still needing a duration: quickScanVideo and the local walk put items here,
     * processDurationQueue takes them, fills media info and saves them.
     */
    private LinkedBlockingQueue<DownloadTask> pendingDurations = new LinkedBlockingQueue<>();
    /**
     * Set when a local scan begins and set again just before the full walk, so the end and finish
     * reports measure only the walk.
     */
    private long scanStartTime;
    /**
     * True from just after the quick pass until the walk ends (or at once cleared on the fast
     * path); the refresher loop and the duration loop both exit once it is false and, for the
     * duration loop, the queue is empty.
     */
    private volatile boolean scanning = false;
    /**
     * Video count and duration count seen at the last refresher tick; refreshWhileScanning
     * refreshes the UI only when either differs.
     */
    private int lastVideoListSize;
    private int lastDurationCount;
    /**
     * The first receive scan only publishes the received lists; later ones also reload the
     * matching local lists once localScanDone is true.
     */
    private boolean firstReceiveScan = true;
    // 走哪条扫描路径
    private boolean quickScanMode = true;
    /**
     * Together with fastScanDone, marks the first scan that finished: the fast path sets
     * fastScanDone only while firstRun is true, and the full scan sets both when video data
     * changed during a quick-mode or refresh scan.
     */
    private boolean firstRun = true;
    /**
     * Set to true whenever a local scan finds external storage mounted; not reset in this class.
     */
    public boolean mounted = false;
    public boolean fastScanDone = false;


    private FilesBrowser() {
    }

    public static FilesBrowser getInstance() {
        return instance;
    }

    /**
     * Must run before start or loadAllAsync: it initializes MediaFileUtils, stores the context and
     * builds uiHandler. With a null context the handler is not built and sendMessage drops
     * messages until a context is set.
     */
    public static FilesBrowser init(Context context) {
        MediaFileUtils.init(context);
        getInstance().context = context;
        getInstance().initHandler();
        return getInstance();
    }

    private void initHandler() {
        if (context == null) {
            return;
        }

        // Each message is handled on the main thread by fetching the list for msg.what at that
        // moment, so two quick posts of the same code both deliver the newest list.
        uiHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notifyObservers(getListByType(msg.what), msg.what);
            }
        };
    }

    /**
     * observers is a CopyOnWriteArrayList, so adding or removing during a notification does not
     * disturb the loop in progress, which walks a snapshot.
     */
    public void addObserver(ScanCallback observer) {
        observers.add(observer);
    }

    /**
     * Normally reached from uiHandler on the main thread; observers receive the live list object,
     * not a copy.
     */
    public void notifyObservers(List<DownloadTask> files, int type) {
        AlogLogger.debug(TAG,
                "notifyFileObservers: observer list size: " + observers.size() + ", data list size: " + (files != null ? files.size() : 0) + ", type: " + type);

        for (ScanCallback observer : observers) {
            observer.onScanned(files, type);
        }
    }

    public void removeObserver(ScanCallback observer) {
        observers.remove(observer);
    }

    /**
     * Only the first call launches a scan; scanLocalFiles itself also returns early while a scan
     * is running.
     */
    public void start(boolean isRefresh) {
        AlogLogger.debug(TAG, "start: isRefrash: " + isRefresh);
        showHidden = AppPreferences.getInstance().isFileFilterDisplayHiddenFileOn();
        if (started) {
            return;
        }
        TaskExecutor.execute(() -> browseFiles(isRefresh));
        started = true;
    }

    /**
     * Both the quick video pass and the full recursive walk happen inside scanLocalFiles on this
     * executor thread.
     */
    private void browseFiles(boolean isRefresh) {
        /*包括视频，音频，ebook，doc，zip，apk的本地扫描结果*/
        scanLocalFiles(isRefresh);
    }

    public void loadAllAsync(Context context) {
        TaskExecutor.execute(() -> loadAll(context));
    }

    /**
     * Runs images first, then installed apps only once the privacy agreement is accepted, then the
     * receive scan. receiveScanDone is cleared beforehand so callers can tell a receive scan is in
     * progress.
     */
    private void loadAll(Context context) {
        loadImages(context);
        if (AppPreferences.getInstance().isPrivacyAgreed()) {
            loadInstalledApps(context);
        }
        receiveScanDone = false;
        receiveFiles(context);
    }

    /**
     * Reloads every type-5 record from the database, sorts it, and posts it twice: as code 100
     * (videos) and as code 110 (homeVideos, a separate ArrayList copy).
     */
    public void refreshVideoLists() {
        /*刷新首页视频列表*/
        videos = FileDbManager.getInstance().queryFilesByType(5);
        FileScanner.sortHomeVideos(videos);
        homeVideos = new ArrayList<>(videos);
        sendMessage(100);
        sendMessage(110);
    }

    /**
     * Runs on its own executor thread, started by scanLocalFiles right after the quick pass.
     */
    private void processDurationsAsync(boolean isRefresh) {
        processDurationQueue(isRefresh);
    }

    /**
     * 依次取出待获取时长的视频，补全媒体信息后入库
     * @param isRefresh
     */
    private void processDurationQueue(boolean isRefresh) {
        // isRefresh here is needFullScan from scanLocalFiles, not the caller's refresh flag.
        if (!quickScanMode && isRefresh) {
            // 轮询队列，队列取空时刷新一次视频列表
            while (scanning || !pendingDurations.isEmpty()) {
                // Only non-quick full scans take this branch; the list is refreshed each time the
                // queue drains, which can happen many times while the walk is still adding videos.
                if (!pendingDurations.isEmpty()) {
                    try {
                        // The queue was just seen non-empty, so take normally returns without
                        // waiting.
                        DownloadTask task = pendingDurations.take();
                        // If the database already holds a positive duration for this path, the
                        // stored record replaces the queued one so its saved fields are kept;
                        // media info is still filled on it before saving. Example: a path stored
                        // with 90000 ms is saved again from its stored record.
                        if (FileDbManager.getInstance().getFile(task.getPath()) != null && FileDbManager.getInstance().getFile(task.getPath()).getDurationMillis() > 0) {
                            task = FileDbManager.getInstance().getFile(task.getPath());
                        }
                        // Type 5 is the video type used throughout this class; this fills the
                        // duration text that the cache and database then receive.
                        MediaHelper.fillMediaInfoItem(task, 5);
                        // Caching the text lets the walk and refreshWhileScanning apply the
                        // duration to later items with the same path without probing again.
                        durationCache.put(task.getPath(), task.getDurationText());
                        FileDbManager.getInstance().saveFile(task);
                        if (pendingDurations.isEmpty()) {
                            refreshVideoLists();
                        }
                    } catch (InterruptedException e) {
                        AlogLogger.debug(TAG, e.getMessage());
                    } catch (Exception e) {
                        // Any other failure for one item is logged and the loop moves to the next
                        // item, so one bad file does not stop duration filling.
                        AlogLogger.debug(TAG, e.getMessage());
                    }
                }
            }

        } else {
            // Quick-mode scans and fast scans take this branch; the loop keeps going while the
            // walk runs or items remain.
            while (scanning || !pendingDurations.isEmpty()) {
                try {
                    // Waits for each new item and refreshes the lists only once, after the loop ends;
                    // the wait is bounded so the loop sees the scan end with the queue empty.
                    DownloadTask task = pendingDurations.poll(500, TimeUnit.MILLISECONDS);
                    if (task == null) {
                        continue;
                    }
                    if (FileDbManager.getInstance().getFile(task.getPath()) != null && FileDbManager.getInstance().getFile(task.getPath()).getDurationMillis() > 0) {
                        task = FileDbManager.getInstance().getFile(task.getPath());
                    }
                    MediaHelper.fillMediaInfoItem(task, 5);
                    durationCache.put(task.getPath(), task.getDurationText());
                    FileDbManager.getInstance().saveFile(task);
                } catch (InterruptedException e) {
                    AlogLogger.debug(TAG, e.getMessage());
                }
            }

            // A single refresh after the loop, so the UI gets all durations at once when the walk
            // has ended and the queue is empty.
            refreshVideoLists();
            AlogLogger.debug(TAG, "get videos' duration  use total time:   " + FileScanner.elapsedSeconds(scanStartTime));
            AlogLogger.debug(TAG, "finally video num：" + videos.size() + " pureBrowserVideos：" + browserVideos.size() + " mHaveDurationVideos：" + durationCache.keySet().size());
        }
    }

    /**
     * 扫描过程中定时刷新视频到ui
     */
    private void refreshWhileScanning() {
        // Wakes every 5 seconds while scanning. Every second tick reports elapsed time, e.g. tick
        // 4 reports 4 × 5000 = 20000 ms; list refreshes happen only in quick-scan mode.
        int slice = 0;
        while (scanning) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            slice++;
            // Checked again because the scan may have ended during the sleep; the loop then exits
            // without a final refresh here.
            if (scanning) {
                if (slice % 2 == 0) {
                    FileScanner.reportScanQos(quickScanMode, "interval", slice * 5000, 0);
                }
                if (quickScanMode) {
                    // browserVideos holds the in-memory items from the walk, which are not
                    // reloaded from the database, so durations found so far are copied onto them
                    // directly.
                    for (DownloadTask task : browserVideos) {
                        if (durationCache.containsKey(task.getPath())) {
                            task.setDurationText(durationCache.get(task.getPath()));
                        }
                    }
                    this.videos = FileDbManager.getInstance().queryFilesByType(5);
                    int durationNum = durationCache.keySet().size();
                    int videoNum = videos == null ? 0 : videos.size();
                    // Example: last tick saw 40 videos and 30 durations, this tick sees 40 and 35,
                    // so the lists are reloaded and posted; if both counts are unchanged nothing
                    // is posted.
                    if (durationNum != lastDurationCount || videoNum != lastVideoListSize) {
                        refreshVideoLists();
                        AlogLogger.debug(TAG, "first scan No." + slice + " rerfash play ui ，find videos number:" + localVideos.size());
                    }
                    lastDurationCount = durationNum;
                    lastVideoListSize = videoNum;
                }
            }
        }
    }

    /**
     * 秒开视频扫描
     */
    private void quickScanVideo() {
        // A null result ends the quick pass without touching the database or queue; scanLocalFiles
        // still goes on to its later steps.
        List<DownloadTask> quickVideos = FileScanner.quickScanVideos(context);
        if (quickVideos == null) {
            return;
        }

        // In quick-scan mode the quick results are saved and shown immediately, before any
        // duration is known.
        if (quickScanMode) {
            FileDbManager.getInstance().saveFiles(quickVideos);
            refreshVideoLists();
            for (DownloadTask task : quickVideos) {
                quickScannedPaths.add(task.getPath());
                // Empty text and "0" both count as no duration, so such videos are queued for
                // probing.
                if (TextUtils.isEmpty(task.getDurationText()) || "0".equals(task.getDurationText())) {
                    queueDurationProbe(task);
                } else {
                    durationCache.put(task.getPath(), task.getDurationText());
                }
            }
            // Baselines for refreshWhileScanning, so its first tick refreshes only if the walk or
            // duration thread changed something.
            lastVideoListSize = quickVideos.size();
            lastDurationCount = durationCache.keySet().size();
        } else {
            // Outside quick-scan mode, stored data is loaded first: the previous quick-pass
            // records by their extra key, and all stored videos.
            List<DownloadTask> preQuickTaskList = FileDbManager.getInstance().queryFilesByKey("extra_video_quick");
            List<DownloadTask> cachedTasks = FileDbManager.getInstance().queryFilesByType(5);
            for (DownloadTask task : cachedTasks) {
                boolean durationFlag = (!TextUtils.isEmpty(task.getDurationText()) && !"0".equals(task.getDurationText()));
                // A qsv file counts as known only when QsvDbManager also holds its info; otherwise
                // it stays out of the cache and its duration is probed again if the quick item
                // lacks one.
                if (durationFlag && (!MediaHelper.isQsv(task) || QsvDbManager.getInstance().hasQsvInfo(task.getPath()))) {
                    durationCache.put(task.getPath(), task.getDurationText());
                    cachedVideoItems.put(task.getPath(), task);
                }
                if (task.isRecent()) {
                    recentVideos.put(task.getPath(), task);
                }
            }

            FileScanner.copyFileStates(quickVideos, cachedTasks);
            for (DownloadTask task : quickVideos) {
                quickScannedPaths.add(task.getPath());
                if (TextUtils.isEmpty(task.getDurationText()) || "0".equals(task.getDurationText())) {
                    // A duration from the stored records is applied directly; only paths with no
                    // cached duration are queued.
                    if (durationCache.get(task.getPath()) == null) {
                        queueDurationProbe(task);
                    } else {
                        task.setDurationText(durationCache.get(task.getPath()));
                    }
                }
            }
            // Stored quick-pass records are replaced and the UI refreshed only when the new quick
            // list differs from the stored one, so an unchanged device causes no rewrite.
            boolean needUpdate = FileScanner.isListChanged(quickVideos, preQuickTaskList);
            if (needUpdate) {
                FileDbManager.getInstance().deleteFileByKey("extra_video_quick");
                FileDbManager.getInstance().saveFiles(quickVideos);
                refreshVideoLists();
            }
        }

        AlogLogger.debug(TAG, "quick scan use time：" + FileScanner.elapsedSeconds(scanStartTime));
        AlogLogger.debug(TAG, "qucik scan videos num：" + quickVideos.size() + " quick scan videos witn no duration num：" + pendingDurations.size());
    }

    /**
     * LinkedBlockingQueue is unbounded here, so put does not wait in practice; if the thread is
     * interrupted the item is logged and not queued.
     */
    private void queueDurationProbe(DownloadTask task) {
        try {
            pendingDurations.put(task);
            AlogLogger.debug(TAG, "productDurattion" + task.getName() + task.getDurationText());
        } catch (InterruptedException e) {
            AlogLogger.warn(TAG, " productDurattion Exception");
        }

    }

    private void scanLocalFiles(boolean isRefresh) {
        AlogLogger.debug(TAG, "browserFiles: isRefrash: " + isRefresh + ", isScanning: " + scanning);

        // Prevents overlapping scans, which would clear and refill the same working lists.
        if (scanning) {
            return;
        }

        // The mode is taken from preferences for each scan; at the end of a full walk
        // markFirstScanMedia is called.
        quickScanMode = AppPreferences.getInstance().isFirstScanMedia();
        //清除本地列表
        clearLocalLists();

        // With storage not mounted, only the qsv thumbnail cleanup below runs.
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            mounted = true;

            scanStartTime = System.currentTimeMillis();

            // 非秒开模式先清理已不存在的文件记录
            if (!quickScanMode) {
                AlogLogger.debug(TAG, "browserFiles: preCheckClearVideo");
                // Removes stored records whose files are gone before the quick pass reads the
                // database.
                removeDeletedFiles();
            }

            //优先开始视频的秒开扫描
            AlogLogger.debug(TAG, "browserFiles: quickScanVideo");
            // The quick pass runs before scanning becomes true and before the duration thread
            // starts, so its queued items wait until that thread drains them.
            quickScanVideo();

            // Must be true before the two threads below start; otherwise their loops would end at
            // once.
            scanning = true;

            // A full walk happens in quick-scan mode, on an explicit refresh, or when FileScanner
            // reports the last scan expired; this value is also what processDurationQueue receives
            // as isRefresh.
            boolean needFullScan = quickScanMode || isRefresh || FileScanner.isScanExpired();
            TaskExecutor.execute(() -> refreshWhileScanning());
            TaskExecutor.execute(() -> processDurationsAsync(needFullScan));
            //如果短期内扫描过,不需要全盘扫描
            if (!needFullScan) {
                // Fast path: here quickScanMode and isRefresh are both false, so the duration
                // thread uses its polling branch, drains whatever the quick pass queued and
                // refreshes once. The refresher exits at its next wake-up, and the qsv cleanup at
                // the end is skipped.
                AlogLogger.debug(TAG, "browserFiles: just need fast scan");
                scanning = false;
                localScanDone = true;
                if (firstRun) {
                    fastScanDone = true;
                    firstRun = false;
                }
                return;
            }

            // Records the current time before the walk begins.
            AppPreferences.getInstance().setBrowserTimeout(System.currentTimeMillis());

            FileScanner.reportScanQos(AppPreferences.getInstance().isFirstScanMedia(), "start", 0, 0);

            // 统计总共扫描的文件数量，上报数据分析使用
            long fileCount = 0L;
            // Reset so the end and finish reports measure only the full walk, not the quick pass.
            scanStartTime = System.currentTimeMillis();
            //遍历本地路径下的文件
            if (scanDirs == null) {
                // Built once and reused by later scans. Specific folders (DCIM, Download, Movies
                // on each storage root) come before the roots themselves, so when a root is walked
                // those folders are already in scannedPaths and are skipped.
                scanDirs = new ArrayList<>();
                String rootDir = StoragePaths.getRootDir();
                String rootPath = new File(rootDir).getAbsolutePath();
                scanDirs.add(rootPath);
                scanDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
                scanDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                scanDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
                List<String> rootPathList = new ArrayList<>();
                rootPathList.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                if (context != null) {
                    String[] rootPaths = MediaFileUtils.getExternalStorageRoots(context);
                    for (String path : rootPaths) {
                        scanDirs.add(new File(path + "/DCIM").getAbsolutePath());
                        scanDirs.add(new File(path + "/Download").getAbsolutePath());
                        scanDirs.add(new File(path + "/Movies").getAbsolutePath());
                        rootPathList.add(path);
                    }
                }
                scanDirs.addAll(rootPathList);

                for (String path : scanDirs) {
                    AlogLogger.info(TAG, "browserFiles: paths to scan: " + path);
                }
            }

            // scannedPaths is emptied for every scan, so each scan starts with nothing skipped.
            if (scannedPaths != null) {
                scannedPaths.clear();
            } else {
                scannedPaths = new ArrayList<>();
                Collections.synchronizedList(scannedPaths);
            }

            AlogLogger.info(TAG, "browserFiles: scanning file directories: ");
            // Each directory is added to scannedPaths only after its walk, so later entries skip
            // it; e.g. after ".../DCIM" is walked, walking the root skips ".../DCIM/".
            for (String scanDir : scanDirs) {
                AlogLogger.info(TAG, "browserFiles: scanning scanDir: " + scanDir);

                long count = scanFilesRecursively(new File(scanDir));
                scannedPaths.add(scanDir);

                fileCount += count;
                AlogLogger.info(TAG, "browserFiles: scanned scanDir: " + scanDir + ", fileCount now is: " + fileCount);
            }

            // Ends the refresher loop and lets the duration thread stop once the queue is empty.
            scanning = false;
            FileScanner.reportScanQos(AppPreferences.getInstance().isFirstScanMedia(), "end", System.currentTimeMillis() - scanStartTime, fileCount);

            AlogLogger.debug(TAG,
                    "recursion local files use total time: " + (System.currentTimeMillis() - scanStartTime) / 1000f + ",   videoSize: " + localVideos.size()
                            + ",  audioSize: " + localAudios.size() + ",  E-BookSize: " + localDocs.size() + ",  docSize: " + localDocs.size()
                            + ",   zipSize: " + localZips.size() + ",   apkSize: " + localApks.size());
            localScanDone = true;

            // Video data counts as changed when the walk found no videos, when the browser-tagged
            // videos differ from the previous walk's, when the stored list differs from the walk
            // result, or when the card config changed.
            boolean isVideoDataChange = localVideos.isEmpty() || (cachedVideos.size() > 0 && FileScanner.isListChanged(cachedVideos, browserVideos)) || FileScanner.isListChanged(videos, localVideos) || CardConfigManager
                    .isCardConfigChanged();
            // Snapshot of stored videos taken before any replacement, so copyFileStates can bring
            // saved state onto the new items.
            List<DownloadTask> preGroupList = FileDbManager.getInstance().queryFilesByType(5);
            if (isVideoDataChange) {
                if (quickScanMode || isRefresh) {
                    fastScanDone = true;
                    firstRun = false;
                }
                if (!localVideos.isEmpty()) {
                    FileScanner.replaceList(videos, localVideos);
                    FileScanner.replaceList(cachedVideos, browserVideos);

                    // In first-scan mode the lists are published right away without waiting for
                    // durations; the duration thread refreshes them again later. Duplicates by
                    // path are dropped first.
                    if (AppPreferences.getInstance().isFirstScanMedia()) {
                        videos = FileScanner.distinctByPath(videos);
                        FileScanner.copyFileStates(videos, preGroupList);
                        FileScanner.sortHomeVideos(videos);
                        sendMessage(100);
                        homeVideos = new ArrayList<>(videos);
                        sendMessage(110);
                        AlogLogger.debug(TAG, "first san video data with no duration, refrash ui");
                        AlogLogger.debug(TAG, "rerash home-play without duration use total time: " + FileScanner.elapsedSeconds(scanStartTime));
                    } else {
                        FileScanner.copyFileStates(videos, preGroupList);
                        // refreshVideoLists reloads from the database, so the published list
                        // becomes the stored records rather than the in-memory walk result.
                        refreshVideoLists();
                    }
                } else {
                    // No videos found: every stored video record is deleted, the refresher
                    // baselines are reset and empty lists are posted under 100 and 110.
                    FileDbManager.getInstance().deleteFilesByType(5);
                    lastDurationCount = 0;
                    lastVideoListSize = 0;
                    videos.clear();
                    homeVideos.clear();
                    cachedVideos.clear();
                    AlogLogger.debug(TAG, "san not find video data,refrash empty ui");
                    sendMessage(100);
                    sendMessage(110);
                }

            } else {
                // Video data unchanged: if the stored records differ from the shown list (for
                // example in play state) and are not empty, the stored version is shown; otherwise
                // the stored list simply becomes videos without a repost.
                boolean videosChanged = FileScanner.hasContentChanged(videos, preGroupList);
                if (videosChanged && !CollectionUtils.isEmpty(preGroupList)) {
                    AlogLogger.debug(TAG, "isDifferentPlayProgressVideoList, recent played size: " + FileDbManager.getInstance().queryUnsyncedFiles().size());
                    FileScanner.replaceList(videos, preGroupList);
                    FileScanner.replaceList(localVideos, preGroupList);
                    sendMessage(100);
                    sendMessage(110);
                } else {
                    videos = preGroupList;
                    AlogLogger.debug(TAG, "san video data same as last, not refrash ui again");
                }

            }

            // Media info is filled before comparing, so a changed duration also counts as a
            // change.
            localAudios = MediaHelper.fillMediaInfoWithType(localAudios, 4);
            boolean isAudioDataChange = FileScanner.isListChanged(audios, localAudios);
            if (isAudioDataChange) {
                FileScanner.replaceList(audios, localAudios);
                FileDbManager.getInstance().replaceFilesByType(4, audios);
                sendMessage(111);
            }

            boolean isDocDataChange = FileScanner.isListChanged(docFiles, localDocs);
            if (isDocDataChange) {
                FileScanner.replaceList(docFiles, localDocs);
                FileDbManager.getInstance().replaceFilesByType(12, docFiles);
                sendMessage(116);
            }

            boolean isExtraDocDataChange = FileScanner.isListChanged(extraDocs, localExtraDocs);
            if (isExtraDocDataChange) {
                // replaceFiles receives the old list before replaceList overwrites it, so the
                // database can see which records to replace; swapping the two lines would pass
                // identical lists.
                FileDbManager.getInstance().replaceFiles(extraDocs, localExtraDocs);
                FileScanner.replaceList(extraDocs, localExtraDocs);
                sendMessage(118);
            }

            boolean isZipDataChange = FileScanner.isListChanged(zipFiles, localZips);
            if (isZipDataChange) {
                FileScanner.replaceList(zipFiles, localZips);
                FileDbManager.getInstance().replaceFilesByType(11, zipFiles);
                sendMessage(117);
            }

            // Local APKs are published but not written to the database here.
            boolean isApkChange = FileScanner.isListChanged(apkFiles, localApks);
            if (isApkChange) {
                FileScanner.replaceList(apkFiles, localApks);
                sendMessage(115);
            }
            FileScanner.reportScanQos(AppPreferences.getInstance().isFirstScanMedia(), "finish", System.currentTimeMillis() - scanStartTime, fileCount);
            // Only reached after a full walk; the fast path returns before this.
            AppPreferences.getInstance().markFirstScanMedia();

            AlogLogger.info(TAG, "browserFiles: browser local files use total time:" + FileScanner.elapsedSeconds(scanStartTime));
        } else {
            AlogLogger.debug(TAG, "browserFiles: media not mounted");
        }

        // Runs after a full scan and when storage is not mounted, but not after the fast path.
        clearQsvThumbnailCache();
    }

    /**
     * clear the thumbnails of deleted qsv files
     */
    private void clearQsvThumbnailCache() {
        if (context == null) {
            return;
        }
        // Thumbnails are looked for only directly in the app's cache directory, not in subfolders.
        File cacheDir = new File(context.getApplicationInfo().dataDir + "/cache");
        if (!cacheDir.exists() || !cacheDir.canRead()) {
            return;
        }
        File[] listFiles = cacheDir.listFiles();
        if (listFiles == null) {
            return;
        }
        for (File f : listFiles) {
            // Only files ending in ".qsv.bmp" or ".QSV.bmp" are checked; other case mixes are left
            // alone.
            if (f.isFile() && (f.getName().endsWith(".qsv.bmp") || f.getName().endsWith(".QSV.bmp"))) {
                String path = f.getPath();
                // 缩略图文件名中以 "__" 代替路径分隔符，还原出原文件路径
                String originPath = path.substring(path.indexOf("__"), path.lastIndexOf(".bmp")).replace(
                        "__", File.separator);
                // Example: a cache file named "__storage__emulated__0__v.qsv.bmp" gives
                // "/storage/emulated/0/v.qsv"; if that file no longer exists the thumbnail is
                // deleted.
                File originFile = new File(originPath);
                if (!originFile.exists()) {
                    AlogLogger.debug(TAG, "clearQsvThumbnailCache: file: " + f.getPath());
                    f.delete();
                }
            }
        }
    }

    /**
     * Synchronized so two receive scans cannot interleave on the shared received lists. Each
     * category is compared with its published cache, written to the database, published under its
     * 101–109 code, and after the first pass with localScanDone also reloaded into the matching
     * local list.
     */
    public synchronized void receiveFiles(Context context) {
        this.context = context;
        //清除接收文件的各种列表
        clearReceiveLists();
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            long start = System.currentTimeMillis();
            long startTime = System.currentTimeMillis();
            // Only the directory from StoragePaths.getRootDir is walked, recursively, with no
            // skipping of paths scanned by the local walk.
            scanReceivedFiles(new File(StoragePaths.getRootDir()));
            AlogLogger.debug(TAG, "recursion received  files use total time: " + (System.currentTimeMillis() - startTime) / 1000f + ",    ReceiveVideoSize: "
                    + receivedVideos.size() + ", ReceiveAudioSize: " + receivedAudios.size() + ",   ReceiveE-BookSize: " + receivedDocs.size() + ",    ReceiveDocSize: "
                    + localDocs.size() + "ReceiveZipSize: " + localZips.size() + ",  ReceiveApkSize: " + receivedApks.size() + ",     OtherFileSize: " + receivedOthers.size());

            receiveScanDone = true;
            boolean isReceiveFileDataChange = FileScanner.isListChanged(sortedReceivedVideos, receivedVideos);
            // 非首次接收扫描且本地扫描已完成时，同步刷新本地对应列表
            boolean checkIsPlayProgress = !firstReceiveScan && localScanDone;
            if (isReceiveFileDataChange) {
                if (checkIsPlayProgress) {
                    // Stored video state is copied onto the new received items and the old
                    // received rows are deleted, so the save further down writes the fresh set.
                    List<DownloadTask> recentList = FileDbManager.getInstance().queryFilesByType(5);
                    FileScanner.copyFileStates(receivedVideos, recentList);
                    FileDbManager.getInstance().deleteFiles(sortedReceivedVideos);
                }
                FileScanner.replaceList(sortedReceivedVideos, receivedVideos);
                // The sort is done on an ArrayList copy, and the field now refers to that copy; a
                // comparator failure is rethrown and ends this receive scan.
                sortedReceivedVideos = new ArrayList<DownloadTask>(sortedReceivedVideos);
                try {
                    Collections.sort(sortedReceivedVideos, new DirFirstCountComparator());
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                // On the first receive scan the sorted list is posted once before media info is
                // filled, so it appears early, and posted again after filling.
                if (firstReceiveScan) {
                    sendMessage(101);
                }
                sortedReceivedVideos = MediaHelper.fillMediaInfoWithType(sortedReceivedVideos, 5);
                sendMessage(101);
                if (checkIsPlayProgress) {
                    // Received videos are saved as type-5 records, then the home lists are rebuilt
                    // from the database so they include them.
                    FileDbManager.getInstance().saveFiles(sortedReceivedVideos);
                    //刷新首页视频
                    videos = FileDbManager.getInstance().queryFilesByType(5);
                    FileScanner.sortHomeVideos(videos);
                    sendMessage(100);
                    homeVideos = new ArrayList<>(videos);
                    sendMessage(110);
                    AlogLogger.debug(TAG, "receive video files change, refrash home and send ui");
                }
            }
            // Media info is filled before comparing, as for local audio.
            receivedAudios = MediaHelper.fillMediaInfoWithType(receivedAudios, 4);
            boolean isAudioFileListChange = FileScanner.isListChanged(receivedAudioCache, receivedAudios);
            if (isAudioFileListChange) {
                // replaceFiles gets the old cache before replaceList overwrites it; the same order
                // is kept for every received category below.
                FileDbManager.getInstance().replaceFiles(receivedAudioCache, receivedAudios);
                FileScanner.replaceList(receivedAudioCache, receivedAudios);
                sendMessage(102);
                if (checkIsPlayProgress) {
                    audios = FileDbManager.getInstance().queryFilesByType(4);
                    sendMessage(111);
                }
            }
            // Installed APKs must be split off before the two comparisons below, since it moves
            // them out of receivedApks into receivedInstalledApks.
            splitInstalledApks(context);
            boolean isInstalledCacheChanged = FileScanner.isListChanged(receivedInstalledCache, receivedInstalledApks);
            if (isInstalledCacheChanged) {
                FileDbManager.getInstance().replaceFiles(receivedInstalledCache, receivedInstalledApks);
                FileScanner.replaceList(receivedInstalledCache, receivedInstalledApks);
                sendMessage(104);
            }
            boolean isApkFileListChanged = FileScanner.isListChanged(receivedApkCache, receivedApks);
            if (isApkFileListChanged) {
                FileDbManager.getInstance().replaceFiles(receivedApkCache, receivedApks);
                FileScanner.replaceList(receivedApkCache, receivedApks);
                sendMessage(105);
                if (checkIsPlayProgress) {
                    // Type 2 marks APK files; the local list is reloaded from the database so it
                    // includes received APKs just saved.
                    apkFiles = FileDbManager.getInstance().queryFilesByType(2);
                    sendMessage(115);
                }
            }
            boolean isZipFileListChanged = FileScanner.isListChanged(receivedZipFiles, receivedZips);
            if (isZipFileListChanged) {
                FileDbManager.getInstance().replaceFiles(receivedZipFiles, receivedZips);
                FileScanner.replaceList(receivedZipFiles, receivedZips);
                sendMessage(107);
                if (checkIsPlayProgress) {
                    zipFiles = FileDbManager.getInstance().queryFilesByType(11);
                    sendMessage(117);
                }
            }
            boolean isReceiveExtraDocListChanged = FileScanner.isListChanged(receivedExtraDocs, receivedExtraDocFiles);
            if (isReceiveExtraDocListChanged) {
                FileDbManager.getInstance().replaceFiles(receivedExtraDocs, receivedExtraDocFiles);
                FileScanner.replaceList(receivedExtraDocs, receivedExtraDocFiles);
                sendMessage(108);
                if (checkIsPlayProgress) {
                    // Extra documents are stored with type 10 but loaded back by their "extra_doc"
                    // key.
                    extraDocs = FileDbManager.getInstance().queryFilesByKey("extra_doc");
                    sendMessage(118);
                }
            }
            boolean isReceiveEBookListChanged = FileScanner.isListChanged(ebooks, receivedDocs);
            if (isReceiveEBookListChanged) {
                FileDbManager.getInstance().replaceFiles(ebooks, receivedDocs);
                FileScanner.replaceList(ebooks, receivedDocs);
                sendMessage(106);
                if (checkIsPlayProgress) {
                    docFiles = FileDbManager.getInstance().queryFilesByType(12);
                    sendMessage(116);
                }
            }
            // Other received files have no local list, so only code 109 is posted.
            boolean isReceiveOtherListChanged = FileScanner.isListChanged(receivedOtherFiles, receivedOthers);
            if (isReceiveOtherListChanged) {
                FileDbManager.getInstance().replaceFiles(receivedOtherFiles, receivedOthers);
                FileScanner.replaceList(receivedOtherFiles, receivedOthers);
                sendMessage(109);
            }
            AlogLogger.debug(TAG, "browser receive files use total time: " + FileScanner.elapsedSeconds(start));

            // Both flags change only when storage was mounted; otherwise the next call is still
            // treated as the first receive scan.
            receiveScanned = true;
            firstReceiveScan = false;
        }
    }

    /**
     * 接收文件扫描完成后，单独刷新接收的图片
     *
     * @param context
     */
    public synchronized void updateReceiveImages(Context context) {
        this.context = context;
        // Works only after a receive scan has completed, and not while a previous update is
        // running.
        if (receiveUpdating || !receiveScanned) {
            return;
        }
        AlogLogger.debug(TAG, "updateReceiveFiles");
        receiveUpdating = true;
        receiveFiles(context);

        // Uses the same scanPhotos(context, false) call that loadImages uses for received images.
        receivedImages = MediaFileUtils.scanPhotos(context, false);

        // compareFileLists with true is used for received images here and in loadImages, while
        // other lists use isListChanged.
        boolean isImageListChanged = FileScanner.compareFileLists(receivedImageCache, receivedImages, true);
        if (isImageListChanged) {
            FileDbManager.getInstance().replaceFiles(receivedImageCache, receivedImages);
            FileScanner.replaceList(receivedImageCache, receivedImages);
            sendMessage(103);
            // Same condition as receiveFiles uses for local reloads: album images are reloaded
            // from the database as type 3 and posted under 113.
            if (!firstReceiveScan && localScanDone) {
                allImages = FileDbManager.getInstance().queryFilesByType(3);
                sendMessage(113);
            }
            AlogLogger.debug(TAG, "receive images change,refrash ui . before: " + receivedImageCache.size() + ",  after: " + receivedImages.size());
        }
        receiveUpdating = false;
    }

    /**
     * Loads three image lists, each compared with its published copy and posted only when changed:
     * received images (103), album images (113) and scanPhotos(context, true) results (112).
     */
    private void loadImages(Context context) {
        this.context = context;

        List<DownloadTask> receiveImages = MediaFileUtils.scanPhotos(context, false);
        receivedImages = receiveImages;
        boolean isReceivedImageChange = FileScanner.compareFileLists(receivedImageCache, receivedImages, true);
        if (isReceivedImageChange) {
            FileDbManager.getInstance().replaceFiles(receivedImageCache, receivedImages);
            FileScanner.replaceList(receivedImageCache, receivedImages);
            sendMessage(103);
        }

        // 本地相册
        List<DownloadTask> newPhotoList = MediaFileUtils.scanAlbumImages(context);
        boolean isPhotoChange = FileScanner.isListChanged(allImages, newPhotoList);
        if (isPhotoChange) {
            FileScanner.replaceList(allImages, newPhotoList);
            // Here replaceList runs first because replaceFilesByType takes only the new contents
            // and replaces every type-3 record.
            FileDbManager.getInstance().replaceFilesByType(3, allImages);
            sendMessage(113);
        }

        List<DownloadTask> newAllImages = MediaFileUtils.scanPhotos(context, true);
        boolean isAllImageChange = FileScanner.isListChanged(photos, newAllImages);
        if (isAllImageChange) {
            // replaceFiles gets the old photos list before it is overwritten.
            FileDbManager.getInstance().replaceFiles(photos, newAllImages);
            FileScanner.replaceList(photos, newAllImages);
            sendMessage(112);
        }
        AlogLogger.debug(TAG, "browser image data , ReceiveImageSize: " + receivedImages.size() + ", photoSize: " + photos.size() + ", allImageSize: " + allImages.size());

        imageListLoaded = true;

    }

    private void sendMessage(int msg) {
        AlogLogger.debug(TAG, "sendMessage: msg: " + msg);

        // Builds the handler lazily when init ran with a null context and a context was set later;
        // with no context at all the message is dropped.
        if (uiHandler == null) {
            initHandler();
        }

        if (uiHandler == null) {
            return;
        }
        uiHandler.sendEmptyMessage(msg);
    }

    /**
     * Returns the live field, not a copy. 100 and 110 are local and home videos, 101–109 received
     * lists, 111–118 local lists; an unknown code gives a new empty list, never null.
     */
    public List<DownloadTask> getListByType(int type) {
        switch (type) {
            case 100:
                return videos;
            case 101:
                return sortedReceivedVideos;
            case 102:
                return receivedAudioCache;
            case 103:
                return receivedImageCache;
            case 104:
                return receivedInstalledCache;
            case 105:
                return receivedApkCache;
            case 106:
                return ebooks;
            case 107:
                return receivedZipFiles;
            case 108:
                return receivedExtraDocs;
            case 109:
                return receivedOtherFiles;
            case 110:
                return homeVideos;
            case 111:
                return audios;
            case 112:
                return photos;
            case 113:
                return allImages;
            case 114:
                return installedApps;
            case 115:
                return apkFiles;
            case 116:
                return docFiles;
            case 117:
                return zipFiles;
            case 118:
                return extraDocs;
            default:
                return new CopyOnWriteArrayList<>();
        }
    }

    /**
     * @param originode, 扫描的源路径
     * @return 扫描到的文件数量
     */
    private long scanFilesRecursively(File originode) {

        // An unreadable file or directory and everything under it counts as zero files.
        if (originode.canRead() == false) {
            return 0;
        }

        // The entry itself is checked, including the top-level scan directory: hidden entries are
        // skipped unless shown or their name ends with ENC_SUFFIX.
        if (showHidden == false && !originode.getName().endsWith(ENC_SUFFIX)) {
            // 显示隐藏文件为假时，隐藏文件要过滤掉
            if (originode.isHidden()) {
                return 0;
            }
        }

        File[] pa = null;
        try {
            // listFiles can throw a SecurityException; that directory then counts as zero files. A
            // null result means not a directory or a read error.
            pa = originode.listFiles();
        } catch (Exception e) {
            return 0;
        }

        if (pa == null) {
            return 0;
        }

        long fileCount = 0L;
        boolean skipScannedPath = false;

        for (File node : pa) {
            String abs = node.getPath();
            // 跳过微信的图片、语音、朋友圈缓存目录
            if (abs.contains("encent/MicroMsg") && (abs.contains("/image") || abs.contains("/voice") || abs.contains("/sns"))) {
                continue;
            }
            if (node.isDirectory()) {
                // 不能是本地扫描之前扫描过的路径
                if (scannedPaths != null && !scannedPaths.isEmpty()) {
                    // Appending "/" to both sides makes the prefix match whole path segments:
                    // "/sdcard/DCIM2/" does not start with "/sdcard/DCIM/", but "/sdcard/DCIM/"
                    // itself does, so the scanned folder and its subfolders are skipped.
                    String nodePath = node.getAbsolutePath() + "/";
                    skipScannedPath = false;
                    // Only directories are checked against scannedPaths; files lie in their
                    // parent's walk anyway. The loop iterates over a copy of scannedPaths.
                    for (String scannedPath : new ArrayList<>(scannedPaths)) {
                        if (nodePath.startsWith(scannedPath + "/")) {
                            skipScannedPath = true;
                            break;
                        }
                    }

                    if (skipScannedPath) {
                        AlogLogger.info(TAG, "getFileByRecursion: skipped scanned path: " + nodePath);
                        continue;
                    }
                }

                // The returned count covers every file reached in the subtree, whether or not it
                // was placed in a list.
                fileCount += scanFilesRecursively(node);

            } else {
                // Counted before filtering, so hidden or extensionless files still add to the
                // reported total.
                fileCount++;
                String name = node.getName();
                boolean isCorrect = true;
                // A dot at index 0 is rejected: ".nomedia" gives 0 and is ignored, "a.mp4" gives 1
                // and passes to the hidden check.
                if (name.lastIndexOf('.') > 0) {
                    if (showHidden) {
                        isCorrect = true;
                    } else if (!node.isHidden()) {
                        //不是隐藏文件
                        isCorrect = true;
                    } else if (name.endsWith(ENC_SUFFIX)) {
                        //是amoeba加密的隐藏文件
                        isCorrect = true;
                    } else {
                        isCorrect = false;
                    }
                } else {
                    isCorrect = false;
                }
                if (isCorrect) {
                    DownloadTask mmItem = new DownloadTask();
                    mmItem.setName(node.getName());
                    mmItem.setPath(node.getPath());
                    mmItem.setSize(node.length());
                    mmItem.checked = false;
                    // order keeps the last-modified time in milliseconds.
                    mmItem.order = node.lastModified();
                    // The extension keeps its dot: "Report.PDF" gives ".PDF", which the e-book
                    // check below lowercases to ".pdf".
                    String fileType = name.substring(name.lastIndexOf("."));
                    int type = MediaFileUtils.getFileType(node.getName());
                    if (name.endsWith(ENC_SUFFIX)) {
                        // Files ending with ENC_SUFFIX are treated as code 9 whatever their inner
                        // extension.
                        type = 9;
                    }
                    // getFileType codes become stored types: 1→2, 3→4, 4→5, 5→10, 6→11, 9→14. Any
                    // other code puts the item in no list here, though the e-book check below
                    // may still add it.
                    switch (type) {
                        case 1:
                            mmItem.setType(2);
                            mmItem.setExtra(MediaFileUtils.getApkVersionName(context, mmItem.getPath()));
                            localApks.add(mmItem);
                            break;
                        case 3:
                            // Empty audio files are left out; empty videos are left out the same
                            // way below.
                            if (mmItem.getSize() > 0) {
                                mmItem.setType(4);
                                localAudios.add(mmItem);
                            }
                            break;
                        case 4:
                            if (mmItem.getSize() > 0) {
                                //缓存视频，不修改播放历史
                                if (cachedVideoItems.containsKey(mmItem.getPath())) {
                                    // Reusing the stored object keeps its saved state; setType and
                                    // setExtra below then change that shared object.
                                    mmItem = cachedVideoItems.get(mmItem.getPath());
                                }
                                mmItem.setType(5);
                                // Quick-pass videos are tagged quick and stay out of
                                // browserVideos; all other videos are tagged browser, get their
                                // recent flag restored, and go into browserVideos, which is
                                // compared with cachedVideos after the walk.
                                if (quickScannedPaths.contains(mmItem.getPath())) {
                                    mmItem.setExtra("extra_video_quick");
                                } else {
                                    mmItem.setExtra("extra_video_browser");
                                    if (recentVideos.containsKey(mmItem.getPath())) {
                                        mmItem.setRecent(true);
                                    }
                                    browserVideos.add(mmItem);
                                }
                                // A known duration is applied at once; otherwise the video goes to
                                // the queue, which the duration thread drains while the walk
                                // continues.
                                if (durationCache.containsKey(mmItem.getPath())) {
                                    mmItem.setDurationText(durationCache.get(mmItem.getPath()));
                                } else {
                                    queueDurationProbe(mmItem);
                                }
                                // Every non-empty video, quick or browser, goes into localVideos.
                                localVideos.add(mmItem);
                            }
                            break;
                        case 5:
                            mmItem.setExtra("extra_doc");
                            mmItem.setType(10);
                            localExtraDocs.add(mmItem);
                            break;
                        case 6:
                            mmItem.setType(11);
                            localZips.add(mmItem);
                            break;
                        case 9:
                            mmItem.setType(14);
                            // Encrypted files are saved straight to the database and added to no
                            // published list.
                            String itemName = mmItem.getName();
                            // replace "\n" with a special char group
                            if (itemName.contains("\n")) {
                                // Example: "a\nb.mp4" plus ENC_SUFFIX becomes "aAMBLFb.mp4" plus
                                // the suffix, and "aAMBLFb.mp4" is the name passed to
                                // buildRenamedPath for the rename on disk.
                                String name1 = itemName.replaceAll("\n", "AMBLF");
                                if (name1.endsWith(ENC_SUFFIX)) {
                                    String name2 = name1.substring(0, name1.length() - ENC_SUFFIX.length());
                                    boolean renameOK = DocumentsUtils.renameFile(ContextHolder.getContext(), new File(mmItem.getPath()), new File(FileActions.buildRenamedPath(mmItem, name2)));
                                    // The item takes the new path and is saved if the rename
                                    // succeeded or the target already exists; if neither holds,
                                    // the item is not saved.
                                    if (renameOK || new File(FileActions.buildRenamedPath(mmItem, name2)).exists()) {
                                        mmItem.setPath(FileActions.buildRenamedPath(mmItem, name2));
                                        mmItem.setName(MediaFileUtils.getFileName(mmItem.getPath()));
                                        FileDbManager.getInstance().saveFile(mmItem);
                                    }
                                } else {
                                    // A name with a newline but without ENC_SUFFIX is saved with
                                    // its name unchanged.
                                    FileDbManager.getInstance().saveFile(mmItem);
                                }
                            } else {
                                FileDbManager.getInstance().saveFile(mmItem);
                            }
                            break;
                        default:
                            break;
                    }

                    // This runs after the switch. A file already placed above whose extension is
                    // also in EBOOK_EXTENSIONS (a .pdf) is added to localDocs as the same object, with
                    // its type overwritten to 12.
                    if (!TextUtils.isEmpty(fileType) && Arrays.asList(FileCategory.EBOOK_EXTENSIONS).contains(fileType.toLowerCase())) {
                        mmItem.setType(12);
                        localDocs.add(mmItem);
                    }
                }

            }
        }

        return fileCount;

    }

    /**
     * Walks every subdirectory with no scannedPaths skipping and no directory filter apart from
     * the hidden check, and counts nothing. Unlike the local walk, a hidden entry is skipped here
     * even when its name ends with ENC_SUFFIX.
     */
    private void scanReceivedFiles(File originode) {

        if (originode.canRead() == false) {
            return;
        }
        if (!showHidden && originode.isHidden()) {
            return;
        }

        // No try around listFiles here, so an exception from it ends the whole receive scan.
        File[] pa = originode.listFiles();

        if (pa == null) {
            return;
        }

        for (File node : pa) {
            if (node.isDirectory()) {

                scanReceivedFiles(node);

            } else {

                boolean isCorrect = true;
                String name = node.getName();
                if (name.lastIndexOf('.') > 0) {
                    if (showHidden) {
                        isCorrect = true;
                    } else if (!node.isHidden()) {
                        //不是隐藏文件
                        isCorrect = true;
                    } else if (name.endsWith(ENC_SUFFIX)) {
                        //是amoeba加密的隐藏文件
                        isCorrect = true;
                    } else {
                        isCorrect = false;
                    }
                } else {
                    isCorrect = false;
                }
                if (isCorrect) {
                    DownloadTask mmItem = new DownloadTask();
                    mmItem.setName(node.getName());
                    mmItem.setPath(node.getPath());
                    mmItem.setSize(node.length());
                    mmItem.checked = false;
                    mmItem.order = node.lastModified();
                    // format holds the formatted last-modified date, unlike the local walk, which
                    // leaves it unset.
                    mmItem.setFormat(DateUtil.formatDate(node.lastModified()));

                    AlogLogger.debug(TAG, mmItem.toString());
                    String fileType = name.substring(name.lastIndexOf("."));
                    int type = MediaFileUtils.getFileType(node.getName());

                    switch (type) {
                        case 1:
                            mmItem.setType(2);
                            mmItem.setExtra(MediaFileUtils.getApkVersionName(context, mmItem.getPath()));
                            receivedApks.add(mmItem);
                            break;

                        case 3:
                            if (mmItem.getSize() > 0) {
                                mmItem.setType(4);
                                receivedAudios.add(mmItem);
                            }
                            break;

                        case 4:
                            // Received videos are never queued for duration probing; only cached
                            // durations are applied here, and receiveFiles fills the rest through
                            // fillMediaInfoWithType.
                            if (mmItem.getSize() > 0) {
                                //缓存视频，不修改播放历史
                                if (cachedVideoItems.containsKey(mmItem.getPath())) {
                                    mmItem = cachedVideoItems.get(mmItem.getPath());
                                }

                                if (quickScannedPaths.contains(mmItem.getPath())) {
                                    mmItem.setExtra("extra_video_quick");
                                } else {
                                    if (recentVideos.containsKey(mmItem.getPath())) {
                                        mmItem.setRecent(true);
                                    }
                                    mmItem.setExtra("extra_video_browser");
                                }
                                if (durationCache.containsKey(mmItem.getPath())) {
                                    mmItem.setDurationText(durationCache.get(mmItem.getPath()));
                                }
                                mmItem.setType(5);
                                receivedVideos.add(mmItem);
                            }
                            break;

                        case 5:
                            mmItem.setType(10);
                            mmItem.setExtra("extra_doc");
                            receivedExtraDocFiles.add(mmItem);
                            break;

                        case 6:
                            mmItem.setType(11);
                            receivedZips.add(mmItem);
                            break;

                        case 8:
                            // Code 8 files become type 13; code 9 and any code not listed fall to
                            // default and are added only if their extension is an e-book
                            // extension.
                            mmItem.setType(13);
                            // 过滤传输过程中的临时文件和信息文件
                            if (fileType.compareToIgnoreCase(".ambtemp") != 0 && fileType.compareToIgnoreCase(".ambinfo") != 0) {
                                receivedOthers.add(mmItem);
                            }
                            break;

                        default:
                            break;
                    }
                    // As in the local walk, an e-book extension also places the same object in
                    // receivedDocs with its type overwritten to 12.
                    if (!TextUtils.isEmpty(fileType) && Arrays.asList(FileCategory.EBOOK_EXTENSIONS).contains(fileType.toLowerCase())) {
                        mmItem.setType(12);
                        receivedDocs.add(mmItem);
                    }
                }

            }
        }

    }


    public void loadInstalledApps(Context context) {

        // Cleared first, so a null context leaves an empty scan result without touching
        // installedApps.
        scannedApps.clear();

        if (context == null) {
            return;
        }

        try {

            PackageManager pm = context.getPackageManager();
            List<PackageInfo> installList = pm.getInstalledPackages(0);

            for (int i = 0; i < installList.size(); i++) {
                PackageInfo item = installList.get(i);
                // Apps with FLAG_SYSTEM set are left out; only user-installed packages are listed.
                if ((item.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    DownloadTask appInfo = new DownloadTask();
                    String name = item.applicationInfo.loadLabel(pm).toString();
                    // The last update time serves both as the sort order and, as text, as the
                    // format field.
                    long install_order = item.lastUpdateTime;

                    appInfo.setName(name);
                    appInfo.setExtra(item.versionName);
                    appInfo.setPath(item.applicationInfo.publicSourceDir);
                    appInfo.setFormat(String.valueOf(install_order));
                    appInfo.order = install_order;
                    appInfo.setType(1);

                    // If the APK size cannot be read, that app is left out and the loop continues.
                    try {
                        appInfo.setSize(new File(item.applicationInfo.publicSourceDir).length());
                        appInfo.setSizeText(MediaFileUtils.formatFileSize(appInfo.getSize()));
                    } catch (Exception e) {
                        continue;
                    }

                    scannedApps.add(appInfo);
                }
            }

            // Set before the comparison, so it is true even if sorting then fails.
            appListLoaded = true;

            boolean isChanged = FileScanner.isListChanged(installedApps, scannedApps);
            if (isChanged) {
                List<DownloadTask> tmpList = new ArrayList<>(scannedApps);
                try {
                    // A comparator failure is rethrown, caught by the outer catch and logged,
                    // leaving installedApps unchanged and code 114 unposted.
                    Collections.sort(tmpList, new DirFirstValueDescComparator());
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                FileScanner.replaceList(installedApps, tmpList);
                sendMessage(114);
            }

            appListLoaded = true;

        } catch (Exception e) {
            AlogLogger.debug(TAG, "FilesBrowser getInstallApplist Exception");
        }


    }

    /**
     * Run by receiveFiles after the walk and before the APK comparisons.
     */
    private void splitInstalledApks(Context context) {
        this.context = context;
        if (context == null) {
            return;
        }
        // 筛选接收的安装包中已安装的应用
        List<DownloadTask> noInstallApp = new CopyOnWriteArrayList<>();
        for (int i = 0; i < receivedApks.size(); i++) {
            final DownloadTask item = receivedApks.get(i);
            // Installed APKs take type 1, the same type loadInstalledApps gives apps, and get
            // their version name as extra.
            if (MediaFileUtils.isApkInstalled(context, item.getPath())) {
                item.setType(1);
                item.setExtra(MediaFileUtils.getApkVersionName(context, item.getPath()));
                receivedInstalledApks.add(item);
            } else {
                noInstallApp.add(item);
            }
        }
        // 除掉已安装的应用文件
        receivedApks.clear();
        receivedApks.addAll(noInstallApp);
    }

    /**
     * Published local lists are untouched; they are replaced only when a comparison after the walk
     * finds a change.
     */
    private void clearLocalLists() {
        localAudios.clear();
        localVideos.clear();
        localApks.clear();
        localDocs.clear();
        localZips.clear();
        localExtraDocs.clear();
        browserVideos.clear();
    }

    /**
     * Published received caches are kept because each new scan is compared against them.
     */
    private void clearReceiveLists() {
        receivedVideos.clear();
        receivedAudios.clear();
        receivedImages.clear();
        receivedInstalledApks.clear();
        receivedApks.clear();
        receivedDocs.clear();
        receivedZips.clear();
        receivedExtraDocFiles.clear();
        receivedOthers.clear();
    }

    /**
     * Deletes stored records whose file no longer exists and every record whose path ends in
     * ".amr" in any case, e.g. "/sdcard/rec/voice.AMR" even if it exists. Only when a removed
     * record was a video are the video lists reloaded and posted.
     */
    private synchronized void removeDeletedFiles() {
        long start = System.currentTimeMillis();
        boolean removeVideos = false;
        List<DownloadTask> previousFiles = FileDbManager.getInstance().queryAllFiles();
        for (DownloadTask task : previousFiles) {
            if (task != null && !TextUtils.isEmpty(task.getPath())) {
                if (!new File(task.getPath()).exists() || task.getPath().toLowerCase().endsWith(".amr")) {
                    FileDbManager.getInstance().deleteFilesByPath(task.getPath());
                    if (task.getType() == 5) {
                        removeVideos = true;
                    }
                }
            }
        }

        if (removeVideos) {
            homeVideos = FileDbManager.getInstance().queryFilesByType(5);
            videos = homeVideos;
            refreshVideoLists();
            AlogLogger.debug(TAG, "there files are deleted");
        } else {
            AlogLogger.debug(TAG, "no files are deleted");
        }
        AlogLogger.debug(TAG, "check file is deleted use time： " + (System.currentTimeMillis() - start));
    }

    /**
     * Runs on TaskExecutor. Codes 100/110, 111, 116, 117 and 118 reload their list from the
     * database first; any other code just reposts the current list.
     */
    public void refreshByType(int type) {
        TaskExecutor.execute(() -> refreshType(type));
    }

    private void refreshType(int type) {
        // Both video lists are reloaded for either code, but only the requested code is posted.
        if (type == 110 || type == 100) {
            videos = FileDbManager.getInstance().queryFilesByType(5);
            homeVideos = new ArrayList<>(videos);
        }
        if (type == 111) {
            audios = FileDbManager.getInstance().queryFilesByType(4);
        }
        if (type == 116) {
            docFiles = FileDbManager.getInstance().queryFilesByType(12);
        }
        if (type == 118) {
            extraDocs = FileDbManager.getInstance().queryFilesByKey("extra_doc");
        }
        if (type == 117) {
            zipFiles = FileDbManager.getInstance().queryFilesByType(11);
        }
        sendMessage(type);
    }
}
