package org.velreren.video.util.app;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.velreren.baselib.privacy.PrivacyApi2;

import java.util.List;

/**
 * The list of installed packages, read through the privacy gate and kept for the process.
 */
public final class AppInfoUtils {
    private static volatile String apkList;

    private AppInfoUtils() {
    }

    /**
     * Reads the list in the background so a later request finds it ready.
     */
    public static void collect(Context context) {
        apkList = readApkList(context);
    }

    public static String getInstalledApkList(Context context) {
        String list = apkList;
        if (list == null) {
            list = readApkList(context);
            apkList = list;
        }
        return list;
    }

    private static String readApkList(Context context) {
        List<PackageInfo> packages = PrivacyApi2.getInstalledPackages2(context, 0);
        StringBuilder sb = new StringBuilder();
        if (packages != null) {
            for (PackageInfo info : packages) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(info.packageName);
            }
        }
        return sb.toString();
    }
}
