/*
 * Classifies file names by extension into numeric codes, formats sizes, speeds, durations and
 * dates for display, splits slash-separated paths, and builds DownloadTask lists from the media
 * store, from content uris or by filtering existing lists. getFileType is the base of all
 * classification: getMediaType, filterByType and filterImageAndVideo map through it. Every media
 * store scan goes through queryMedia, which sorts newest first and drops rows whose file is gone.
 * Each public method takes the Context it needs as a parameter.
 */
package com.iqiyi.amoeba.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * File types, sizes, durations and the media scans of external storage.
 *
 * File type codes (getFileType): 0 no extension, 1 apk, 2 image, 3 audio, 4 video, 5 document, 6 archive,
 * 7 ebook, 8 other, 9 encrypted. Media type codes (getMediaType, DownloadTask.type): 0 other, 1 file, 2 app,
 * 3 image, 4 audio, 5 video.
 */
public class MediaFileUtils {
    private static final String ENCRYPTED_SUFFIX = ".amoeba_encrypt";
    private static Context appContext;

    /**
     * Keeps the application context rather than the one passed in, so an activity given here is
     * not held after it ends.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static int getFileType(String name) {
        if (name == null) {
            return 0;
        }
        // Lowercasing with Locale.ROOT makes "A.JPG" and "a.jpg" give the same extension, and
        // keeps rules such as the Turkish dotless i from changing letters.
        String ext = StringUtil.getFileExtension(name.toLowerCase(Locale.ROOT));
        // A name with no extension gets 0, the same as a null name.
        if (ext.isEmpty()) {
            return 0;
        }
        // The checks run in this fixed order, so an extension listed in two FileCategory arrays
        // takes the earlier code.
        if (contains(FileCategory.APK_EXTENSIONS, ext)) {
            return 1;
        }
        if (contains(FileCategory.IMAGE_EXTENSIONS, ext)) {
            return 2;
        }
        if (contains(FileCategory.AUDIO_EXTENSIONS, ext)) {
            return 3;
        }
        if (contains(FileCategory.VIDEO_EXTENSIONS, ext)) {
            return 4;
        }
        if (contains(FileCategory.DOCUMENT_EXTENSIONS, ext)) {
            return 5;
        }
        if (contains(FileCategory.ARCHIVE_EXTENSIONS, ext)) {
            return 6;
        }
        if (contains(FileCategory.EBOOK_EXTENSIONS, ext)) {
            return 7;
        }
        if (contains(FileCategory.ENCRYPTED_EXTENSIONS, ext)) {
            return 9;
        }
        // An extension found in none of the arrays is "other" (8); only a name with no extension
        // at all gives 0.
        return 8;
    }

    /**
     * Translates a file type code into a media type code: 1→2, 2→3, 3→4, 4→5. Documents, archives,
     * ebooks and encrypted files (5, 6, 7, 9) all fall to the default and become 1 (file); no
     * extension and other become 0.
     */
    public static int getMediaType(String name) {
        switch (getFileType(name)) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 0:
            case 8:
                return 0;
            default:
                return 1;
        }
    }

    /**
     * Linear scan ignoring case, so the arrays may hold entries in any case.
     */
    private static boolean contains(String[] list, String ext) {
        for (String s : list) {
            if (s.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /** "1.50 MB" style, 1024 based. */
    public static String formatFileSize(long size) {
        // Example: 1572864 bytes is 1536.0 KB, then 1.5 MB, printed "1.50 MB". DecimalFormat takes
        // the default locale's symbols, so the decimal mark can be a comma.
        return formatSize(size, "0.00");
    }

    /** "1.5M" style, 1024 based. */
    public static String formatFileSizeShort(long size) {
        // Below 1024 the size is printed as whole bytes, negative sizes included.
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"K", "M", "G", "T"};
        double value = size / 1024.0;
        int unit = 0;
        // Divides until the value is under 1024 or the unit reaches T, so anything past 1024 TB
        // stays in T. Example: 1536 gives 1.5 and "1.5K"; 1024 gives "1K", because "0.#" drops a
        // zero fraction.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.#").format(value) + units[unit];
    }

    /**
     * Shared by formatFileSize; the pattern decides how many decimals are shown.
     */
    private static String formatSize(long size, String pattern) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat(pattern).format(value) + " " + units[unit];
    }

    /** Speed given in KB/s as "512 KB/s" or "1.2 MB/s". */
    public static String formatSpeed(long speedInKB) {
        // Example: 1536 KB/s gives 1.5 and "1.5 MB/s"; 800 stays "800 KB/s".
        if (speedInKB < 1024) {
            return speedInKB + " KB/s";
        }
        return new DecimalFormat("0.0").format(speedInKB / 1024.0) + " MB/s";
    }

    /**
     * A duration in milliseconds (as text) as "mm:ss" or "h:mm:ss"; text that is not a number (a duration
     * already formatted, as shared files store it) is returned as it is.
     */
    public static String formatDuration(String durationMs) {
        if (durationMs == null || durationMs.trim().isEmpty()) {
            return "";
        }
        long ms;
        try {
            // Parsed as a double so text such as "65000.0" is also read; the cast drops any
            // fraction of a millisecond.
            ms = (long) Double.parseDouble(durationMs.trim());
        } catch (NumberFormatException e) {
            return durationMs;
        }
        // Example: "3725000" is 3725 s, so h = 1, m = 2, s = 5 and the result is "1:02:05";
        // "65000" gives "01:05".
        long seconds = ms / 1000;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    public static String formatDate(long millis, String pattern) {
        // A new formatter per call, so calls from different threads share no formatter state.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // A name with no slash is returned whole; a path ending in a slash gives "".
        int index = path.lastIndexOf('/');
        return index >= 0 ? path.substring(index + 1) : path;
    }

    public static String getParentDirPath(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        // index > 0 means "/a" gives "" rather than "/", and a name with no slash also gives "".
        return index > 0 ? path.substring(0, index) : "";
    }

    /** The name of the folder itself: "/a/b/Camera" gives "Camera". */
    public static String getFolderName(String dir) {
        if (dir == null) {
            return "";
        }
        // Drops one trailing slash, except for "/" itself, so "/a/b/" becomes "/a/b" and then "b";
        // "/" gives "".
        String path = dir.endsWith("/") && dir.length() > 1 ? dir.substring(0, dir.length() - 1) : dir;
        return getFileName(path);
    }

    public static boolean isDirectoryPath(String path) {
        return path != null && new File(path).isDirectory();
    }

    /** The names along a path: "/a/b/c" gives {"a", "b", "c"}. */
    public static String[] splitPathNames(String path) {
        List<String> names = new ArrayList<>();
        // Empty parts from leading, doubled or trailing slashes are skipped, so "//a/b/" gives
        // {"a", "b"}. The path must not be null.
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                names.add(part);
            }
        }
        return names.toArray(new String[0]);
    }

    /** The paths along a path: "/a/b/c" gives {"/a", "/a/b", "/a/b/c"}. */
    public static String[] splitPathPrefixes(String path) {
        String[] names = splitPathNames(path);
        String[] prefixes = new String[names.length];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // Each prefix starts with "/" even when the input is relative: "a/b" gives {"/a",
            // "/a/b"}.
            sb.append('/').append(names[i]);
            prefixes[i] = sb.toString();
        }
        return prefixes;
    }

    /** The roots of the mounted removable storages (SD cards). */
    public static String[] getExternalStorageRoots(Context context) {
        // The set drops duplicate roots and keeps the order getExternalFilesDirs returns.
        Set<String> roots = new LinkedHashSet<>();
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                // Entries are null for a storage that is not available now.
                if (dir == null) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                // Example: ".../1234-ABCD/Android/data/pkg/files" keeps what comes before
                // "/Android/data/"; a path without that part, or starting with it, is skipped.
                int index = path.indexOf("/Android/data/");
                if (index > 0) {
                    roots.add(path.substring(0, index));
                }
            }
        }
        // callers take these as the removable storages: the primary one is not among them
        roots.remove(Environment.getExternalStorageDirectory().getAbsolutePath());
        return roots.toArray(new String[0]);
    }

    /**
     * Walks the tree recursively; a missing file gives 0.
     */
    public static long getDirSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles returns null when the folder cannot be listed, and that folder then counts as
        // 0.
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    public static void copyFile(String from, String to) throws IOException {
        File target = new File(to);
        // Creates the target's folders first; an existing target is overwritten.
        // try-with-resources closes both streams even when a read or write throws.
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    public static String readText(File file) throws IOException {
        // StreamUtils.readStream closes the stream it is given, so no close is needed here.
        return StreamUtils.readStream(new FileInputStream(file));
    }

    public static void writeText(File file, String text) throws IOException {
        // Creates the folders first and replaces any existing content with the text as UTF-8; a
        // null text throws.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void notifyMediaScanner(Context context, String path) {
        if (context == null || path == null) {
            return;
        }
        File file = new File(path);
        // Folders are announced by the scan broadcast; single files go through
        // MediaScannerConnection with the application context. A null context or path does
        // nothing.
        if (file.isDirectory()) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } else {
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
        }
    }

    public static String getApkVersionName(Context context, String path) {
        // Reads the version from the apk file itself, without installing it; "" when the file
        // cannot be parsed.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The apk's package is installed in the same or a newer version. */
    public static boolean isApkInstalled(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(path, 0);
        if (archive == null) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(archive.packageName, 0);
            // An equal version code also counts as installed. An unparsable apk or an absent
            // package gives false.
            return installed.getLongVersionCode() >= archive.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * fileType is a getFileType code, not a media type, and each task is classified by its path,
     * not by its stored type. Returns a new list; null input gives an empty one.
     */
    public static List<DownloadTask> filterByType(List<DownloadTask> list, int fileType) {
        List<DownloadTask> result = new ArrayList<>();
        if (list != null) {
            for (DownloadTask task : list) {
                if (getFileType(task.getPath()) == fileType) {
                    result.add(task);
                }
            }
        }
        return result;
    }

    public static List<DownloadTask> filterImageAndVideo(List<DownloadTask> list) {
        List<DownloadTask> result = new ArrayList<>();
        if (list != null) {
            for (DownloadTask task : list) {
                int type = getFileType(task.getPath());
                // File type codes 2 and 4: images and videos.
                if (type == 2 || type == 4) {
                    result.add(task);
                }
            }
        }
        return result;
    }

    /** Position of the task with the same path in the list, -1 when absent. */
    public static int indexOfFileInList(DownloadTask task, List<DownloadTask> list) {
        if (task == null || list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            // Paths are compared through StringUtil.isEqual, and the first match wins.
            if (StringUtil.isEqual(list.get(i).getPath(), task.getPath())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Images of the media store: all of them, or only those in the app's receive folder.
     */
    public static List<DownloadTask> scanPhotos(Context context, boolean all) {
        String selection = all ? null : MediaStore.Images.Media.DATA + " LIKE ?";
        // The trailing % makes the receive path a prefix match in the LIKE clause, so files in its
        // subfolders match too.
        String[] args = all ? null : new String[]{StoragePaths.getReceivePath() + "%"};
        List<DownloadTask> images = queryImages(context, selection, args);
        // all is part of the loop condition, so only the full scan marks its items.
        for (int i = 0; all && i < images.size(); i++) {
            images.get(i).setExtra("extra_photo"); // the picker's photo page reads them back by this key
        }
        return images;
    }

    /** Camera pictures (DCIM). */
    public static List<DownloadTask> scanAlbumImages(Context context) {
        // Prefix match on the DCIM folder, including its subfolders such as the camera's own.
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        return queryImages(context, MediaStore.Images.Media.DATA + " LIKE ?", new String[]{dcim + "%"});
    }

    private static List<DownloadTask> queryImages(Context context, String selection, String[] args) {
        // 3 is the image media type written into each task.
        return queryMedia(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, args, 3);
    }

    /** Fills the two lists with the images and videos of the media store. */
    public static void scanExternalStorage(Context context, List<DownloadTask> imageFiles, List<DownloadTask> videoFiles) {
        // Results are appended to the callers' lists, which are not cleared first.
        imageFiles.addAll(queryImages(context, null, null));
        videoFiles.addAll(queryMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, 5));
    }

    private static List<DownloadTask> queryMedia(Context context, Uri uri, String selection, String[] args, int type) {
        List<DownloadTask> result = new ArrayList<>();
        // The cursor is read by position below, so this order (path, size, modified time, bucket
        // id, bucket name) must stay as it is.
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.BUCKET_ID,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, args,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            // The resolver can return null; try-with-resources skips closing a null resource.
            if (cursor == null) {
                return result;
            }
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // The media store can list files already deleted, so each path is checked on disk.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                DownloadTask task = new DownloadTask();
                task.setPath(path);
                task.setName(getFileName(path));
                task.setType(type);
                task.setSize(cursor.getLong(1));
                // DATE_MODIFIED is in seconds; × 1000 gives milliseconds like File.lastModified.
                task.setModifyTime(cursor.getLong(2) * 1000);
                task.setDir(getParentDirPath(path));
                task.setQuality(cursor.getInt(3)); // the picker's albums: one a folder (bucket), named by it
                task.setFormat(cursor.getString(4));
                result.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Tasks for the files the uris stand for; uris without a readable path are skipped. */
    public static List<DownloadTask> getFilesFromUris(Context context, List<Uri> uris) {
        List<DownloadTask> result = new ArrayList<>();
        if (uris == null) {
            return result;
        }
        for (Uri uri : uris) {
            // UriUtils.getPath resolves the uri to a file path.
            String path = UriUtils.getPath(context, uri);
            if (path == null) {
                continue;
            }
            File file = new File(path);
            // Folders and missing files are skipped along with null paths.
            if (!file.isFile()) {
                continue;
            }
            DownloadTask task = new DownloadTask();
            task.setPath(path);
            task.setName(file.getName());
            // Unlike queryMedia, the media type is worked out from the name, and no bucket fields
            // are set.
            task.setType(getMediaType(file.getName()));
            task.setSize(file.length());
            task.setModifyTime(file.lastModified());
            task.setDir(file.getParent());
            result.add(task);
        }
        return result;
    }
}
