/*
 * Static helpers for a file browser's scan results: a quick MediaStore video scan, filters for
 * hidden files, size, duration, duplicate paths and installed APKs, sorts, list comparisons that
 * tell whether a rescan changed anything, copying of cached per-file state onto fresh results, and
 * a QoS report of scan time. filterAndSort, copyFileStates, hasContentChanged and sortHomeVideos
 * change the caller's list in place. The synchronized methods among them share the class lock, so
 * they never run at the same time as one another.
 */
package com.iqiyi.amoeba.filepicker.browser;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.filepicker.sort.DirFirstCountComparator;
import com.iqiyi.amoeba.filepicker.sort.DirFirstValueDescComparator;
import com.iqiyi.amoeba.filepicker.sort.OrdinalDescComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.factory.PingbackFactory;

public class FileScanner {


    /**
     * Reports scan time and item count. p_key3 buckets the cost into ten-second steps by integer
     * division, e.g. 25,300 ms gives 25 and then 2, while p_measure1 keeps the raw milliseconds.
     */
    static void reportScanQos(boolean firstScan, String browserType, long cost, long count) {
        Pingback builder = PingbackFactory.createQosPingback("wndebug", null, 1000L).addParam("p_type", "scan")
                .addParam("p_key1", firstScan ? "new" : "old")
                .addParam("p_key2", browserType);

        long timeCost10Sec = cost / 1000 / 10;
        builder.addParam("p_key3", String.valueOf(timeCost10Sec))
                .addParam("p_measure1", String.valueOf(cost))
                .addParam("p_measure2", String.valueOf(count))
                .send();

        AlogLogger.info("AMB_FILE_FilesBrowser", "postScanQos: p_key1: " + (firstScan ? "new" : "old")
                + ", p_key2: " + browserType
                + ", p_key3: " + timeCost10Sec
                + ", p_measure1: " + cost + ", p_measure2: " + count);
    }

    /**
     * Returns a new empty list for null input. Otherwise it fills in missing size text, stores
     * each entry's APK version name as extra, drops entries installed as apps, sorts the rest,
     * writes them back into the given list and returns that same list. Sort exceptions are printed
     * and rethrown.
     */
    public static synchronized List<DownloadTask> filterAndSort(List<DownloadTask> files, Context context) {
        if (context == null || files == null) {
            return new ArrayList<>();
        } else {
            List<DownloadTask> temp = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                DownloadTask e = files.get(i);
                if (e.getSizeText() == null) {
                    e.setSizeText(MediaFileUtils.formatFileSize(e.getSize()));
                }
                String apkVersionName = MediaFileUtils.getApkVersionName(context, e.getPath());
                e.setExtra(apkVersionName);
                if (!MediaFileUtils.isApkInstalled(context, e.getPath())) {
                    temp.add(e);
                }
            }
            try {
                Collections.sort(temp, new DirFirstValueDescComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            replaceList(files, temp);
            return files;
        }
    }

    /**
     * For each fresh entry, copies duration text, size text, completed flag and modify time from
     * every cached entry with the same path, so the last match wins when the cache repeats a path.
     * The entries themselves are changed, and orgnList is refilled with the same objects in the
     * same order. Null on either side does nothing.
     */
    static synchronized void copyFileStates(List<DownloadTask> orgnList, List<DownloadTask> cachedList) {
        if (orgnList != null && cachedList != null) {
            List<DownloadTask> result = new ArrayList<>(orgnList);
            List<DownloadTask> tempCache = new ArrayList<>(cachedList);
            for (DownloadTask r : result) {
                for (DownloadTask c : tempCache) {
                    if (r.getPath().equals(c.getPath())) {
                        r.setDurationText(c.getDurationText());
                        r.setSizeText(c.getSizeText());
                        r.setCompleted(c.isCompleted());
                        r.setModifyTime(c.getModifyTime());
                    }
                }
            }
            orgnList.clear();
            orgnList.addAll(result);
        }
    }

    /**
     * Compares by path and size, not by directory.
     */
    public static boolean isListChanged(List<DownloadTask> files, List<DownloadTask> newFiles) {
        return compareFileLists(files, newFiles, false);
    }

    /**
     * Both null means unchanged; exactly one null, or different sizes, means changed. Otherwise
     * each path in first maps to its directory or its size as text, and any path of second that is
     * absent, maps to null or differs gives true, e.g. a.mp4 at 100 versus 120 bytes compares
     * "100" with "120" and reports a change.
     */
    static boolean compareFileLists(List<DownloadTask> first, List<DownloadTask> second, boolean byDir) {
        if (first == null && second == null) {
            return false;
        }
        if (first != null && second != null) {
            if (first.size() != second.size()) {
                return true;
            }
            Map<String, String> map = new HashMap<>();
            for (DownloadTask e : first) {
                if (byDir) {
                    map.put(e.getPath(), e.getDir());
                } else {
                    map.put(e.getPath(), e.getSize() + "");
                }
            }

            for (DownloadTask gs : second) {
                String value = map.get(gs.getPath());
                if (!map.containsKey(gs.getPath()) || value == null) {
                    return true;
                } else if (byDir && !value.equals(gs.getDir())) {
                    return true;
                } else if (!byDir && !value.equals(gs.getSize() + "")) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    static boolean hasContentChanged(List<DownloadTask> files1, List<DownloadTask> files2) {
        if (files1 == null && files2 == null) {
            return false;
        }
        if (files1 != null && files2 != null) {
            if (files1.size() != files2.size()) {
                return true;
            }

            try {
                // Both caller lists are reordered in place so entries can be compared index by
                // index; exceptions are printed and rethrown.
                Collections.sort(files1, new OrdinalDescComparator());
                Collections.sort(files2, new OrdinalDescComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }

            // Equal-sized lists count as changed if any position differs in path or modify time
            // after sorting.
            for (int i = 0; i < CollectionUtils.size(files1); i++) {
                if (!StringUtil.isEqual(files1.get(i).getPath(), files2.get(i).getPath())
                        || files1.get(i).getModifyTime() != files2.get(i).getModifyTime()) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    static void replaceList(List<DownloadTask> list, List<DownloadTask> files) {
        list.clear();
        list.addAll(files);
    }

    /**
     * Keeps the first entry for each path in input order and leaves the input list unmodified.
     */
    public static List<DownloadTask> distinctByPath(List<DownloadTask> list) {
        Set<String> set = new HashSet<>();
        List<DownloadTask> tmp = new ArrayList<>(list);
        List<DownloadTask> result = new ArrayList();
        for (DownloadTask t : tmp) {
            if (set.add(t.getPath())) {
                result.add(t);
            }
        }
        return result;
    }

    public static List<DownloadTask> filterBySize(List<DownloadTask> list, long minSize, long minDur) {
        Set<String> set = new HashSet<>();
        List<DownloadTask> result = new ArrayList();
        for (DownloadTask t : list) {
            // The path is recorded before the thresholds are tested, so a first entry below
            // minSize or minDur also excludes later entries with the same path. Both thresholds
            // are inclusive.
            if (set.add(t.getPath()) && t.getSize() >= minSize
                    && t.getDurationSeconds() >= minDur) {
                result.add(t);
            }
        }
        return result;
    }

    private static boolean isEitherHidden(String path1, String path2) {
        // A null path or name counts as not hidden.
        if (path1 != null && path2 != null) {
            return isHiddenPath(path1) || isHiddenPath(path2);
        }
        return false;
    }

    public static List<DownloadTask> filterHiddenFiles(List<DownloadTask> files) {
        List<DownloadTask> result = new ArrayList<>();
        for (DownloadTask f : files) {
            // With FilesBrowser.showHidden set, every file is kept; otherwise a dot-prefixed
            // segment in either the path or the name drops the file.
            if (FilesBrowser.showHidden || !isEitherHidden(f.getPath(), f.getName())) {
                result.add(f);
            }
        }
        return result;
    }

    static synchronized void sortHomeVideos(List<DownloadTask> tasks) {
        long begin = System.currentTimeMillis();
        try {
            // Sorts in place; unlike the other sorts here, a failure is logged and not rethrown.
            Collections.sort(tasks, new DirFirstCountComparator());
        } catch (Exception e) {
            e.printStackTrace();
            AlogLogger.error("AMB_FILE_FilesBrowser", "homeSortException");
        }
        AlogLogger.debug("AMB_FILE_FilesBrowser", "home video sort use time: " + (System.currentTimeMillis() - begin) / 1000.0f);
    }

    static boolean isScanExpired() {
        // Expired once the current time passes the stored browser timeout value plus 24 hours
        // (86,400,000 ms).
        long cacheTime = AppPreferences.getInstance().getBrowserTimeout() + 24 * 3600 * 1000L;
        return System.currentTimeMillis() - cacheTime > 0;
    }

    static String elapsedSeconds(long start) {
        // Elapsed milliseconds as seconds text, e.g. 1500 ms gives "1.5".
        return "" + (System.currentTimeMillis() - start) / 1000.0f;
    }

    /**
     * Returns an empty list when context or cursor is null, and null when any exception occurs, so
     * callers must handle both cases. A row is kept only if its path is non-empty and points to an
     * existing, non-empty file of file type code 4. Hidden paths and files are skipped unless
     * FilesBrowser.showHidden is set.
     */
    static List<DownloadTask> quickScanVideos(Context context) {
        List<DownloadTask> result = new ArrayList<>();
        if (context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null, null, null, null);
                if (cursor != null) {
                    result = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
                        // Duration is read as an int and stored unformatted as the duration text.
                        long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
                        if (TextUtils.isEmpty(path) || !FilesBrowser.showHidden && isHiddenPath(path)) {
                            continue;
                        }
                        File f = new File(path);
                        if (!f.exists() || !FilesBrowser.showHidden && f.isHidden()) {
                            continue;
                        }
                        String name = f.getName();
                        AlogLogger.debug("AMB_FILE_FilesBrowserHelper", name + "--" + path);
                        if (MediaFileUtils.getFileType(name) == 4 && f.length() > 0) {
                            DownloadTask task = new DownloadTask();
                            task.setName(f.getName());
                            task.setSize(f.length());
                            task.setPath(path);
                            // Order holds the file's last-modified time in milliseconds.
                            task.setOrder(f.lastModified());
                            task.setSavePath("extra_video_quick");
                            task.setDurationText("" + duration);
                            task.setType(5);
                            result.add(task);
                        }
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
                AlogLogger.error("AMB_FILE_FilesBrowserHelper", "quickScanException");
                return null;
            }
        }
        return result;
    }

    private static boolean isHiddenPath(String path) {
        // Any segment starting with a dot makes the path hidden, e.g. "/sdcard/.thumbs/a.mp4"; the
        // empty segment before a leading slash does not count.
        String[] paths = path.split("/");
        for (String p : paths) {
            if (p.startsWith(".")) {
                return true;
            }
        }
        return false;
    }


}
