/*
 * Opens a downloaded file in an external viewer and works out which app, if any, is the default
 * handler for it. On Android N and later a path becomes a content URI from the app's FileProvider;
 * before that it becomes a file URI. openMediaFile and getDefaultAppPackage build the same view
 * intent this way. getItemOpenType chains pickPlayableItem, getMimeType and getDefaultAppPackage
 * to classify a task list by its first usable entry.
 */
package com.iqiyi.amoeba.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class FileOpenUtils {

    /**
     * Returns false for an empty path or when any step throws, such as no activity handling the
     * type or a path outside the provider's configured roots; true only means the intent was
     * started.
     */
    public static boolean openMediaFile(Activity context, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("from", 106);
            String type = "video/*";
            // 3 is the audio file type
            if (MediaFileUtils.getFileType(getFileExtension(filePath).toLowerCase()) == 3) {
                type = "audio/*";
            }
            // Android N and later reject file URIs shared with other apps, so a content URI under
            // the "<package>.provider" authority is used and read access is granted on it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filePath));
                intent.setDataAndType(fileUri, type);
                FileUtils2.grantUriPermissions(context, fileUri, intent);
            } else {
                intent.setDataAndType(Uri.fromFile(new File(filePath)), type);
            }
            context.startActivityForResult(intent, 132);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Takes the text after the last dot with its case kept, so "clip.part.MP4" gives "MP4"; a
     * null, empty or dot-free path gives the empty string.
     */
    public static String getFileExtension(String filePath) {
        String extension = "";
        if (!TextUtils.isEmpty(filePath)) {
            int i = filePath.lastIndexOf(".");
            if (i != -1) {
                extension = filePath.substring(i + 1);
            }
        }
        return extension;
    }

    public static void openAppSettings(Activity context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        context.startActivityForResult(intent, 133);
    }

    /**
     * Builds the same view intent as openMediaFile and asks the package manager which activity
     * would handle it, counting only default-category activities. Returns the empty string when
     * nothing resolves. When several apps qualify and none is set as default, the resolved entry
     * is the system chooser, which getItemOpenType filters out.
     */
    public static String getDefaultAppPackage(Context context, String type, String filePath) {
        String pkgName = "";
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filePath));
            intent.setDataAndType(fileUri, type);
            FileUtils2.grantUriPermissions(context, fileUri, intent);
        } else {
            intent.setDataAndType(Uri.fromFile(new File(filePath)), type);
        }
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null) {
            pkgName = info.activityInfo.packageName;
            AlogLogger.debug("AMB_UTIL_FileOpenUtils", "FileOpenUtils: getDefaultActivity info = " + info + ";pkgName = " + pkgName);
        }
        return pkgName;
    }

    public static String getMimeType(String path) {
        return !TextUtils.isEmpty(path) ?
                MimeTypeUtil.getMimeType(path) :
                "";
    }

    // Returns the first task with a path that is not a .qsv file
    public static DownloadTask pickPlayableItem(List<DownloadTask> downloadTasks) {
        if (downloadTasks == null || downloadTasks.size() <= 0) {
            return null;
        }
        Iterator<DownloadTask> iterator = downloadTasks.iterator();
        while (iterator.hasNext()) {
            DownloadTask item = iterator.next();
            // Null tasks and tasks without a path are skipped rather than returned.
            if (item != null && item.getPath() != null && !item.getPath().toLowerCase().endsWith("qsv")) {
                return item;
            }
        }

        return null;
    }

    // 0: no default app, 1: this app is the default, 2: another app is the default
    public static int getItemOpenType(Activity context, List<DownloadTask> downloadTasks) {
        int type = 0;
        if (downloadTasks != null && downloadTasks.size() > 0) {
            DownloadTask item = pickPlayableItem(downloadTasks);
            if (item != null) {
                // The MIME type comes from the path, so the default handler is looked up for that
                // type.
                String mimeType = getMimeType(item.getPath());
                String pkgName = getDefaultAppPackage(context.
                        getApplicationContext(), mimeType, item.getPath());
                if (!TextUtils.isEmpty(pkgName)) {
                    // Example: this app's own package gives 1; "android", the system chooser's
                    // package, or the other system package leaves 0; any other package gives 2.
                    if (context.getPackageName().equals(pkgName)) {
                        type = 1;
                    } else if (!"android".equals(pkgName) &&
                            !"com.huawei.android.internal.app".equals(pkgName)) {
                        type = 2;
                    }
                }
            }
        }
        return type;
    }
}
