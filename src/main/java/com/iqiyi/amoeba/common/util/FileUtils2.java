package com.iqiyi.amoeba.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

/**
 * Opening a file in another app through the app's FileProvider.
 */
public class FileUtils2 {

    /** Shows the file in the app the system picks for its type; false when no app takes it. */
    public static boolean openFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String type = MimeTypeUtil.getMimeType(file.getPath());
        if (type == null) {
            type = "*/*";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            intent.setDataAndType(uri, type);
            grantUriPermissions(context, uri, intent);
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            ToastUtil.showToast(context, file.getName());
            return false;
        }
    }

    /** Lets every app that can handle the intent read the uri. */
    public static void grantUriPermissions(Context context, Uri uri, Intent intent) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : infos) {
            context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
