/*
 * Looks up this app's own PackageInfo on each call and returns its version name or code as text,
 * or "" when the package cannot be read.
 */
package org.velreren.video.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version of the installed app, as text.
 */
public final class PackageInfoHelper {

    private PackageInfoHelper() {
    }

    private static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = info(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getVersionCode(Context context) {
        PackageInfo info = info(context);
        // The int versionCode is given as decimal text, e.g. "1204"; only the PackageInfo itself
        // needs a null check here.
        return info == null ? "" : String.valueOf(info.versionCode);
    }
}
