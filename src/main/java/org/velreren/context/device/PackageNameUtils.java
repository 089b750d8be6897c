/*
 * Caches the app's package name from the first Context given and returns "" instead of null; once
 * a non-empty name is cached, later calls ignore their Context.
 */
package org.velreren.context.device;

import android.content.Context;
import android.text.TextUtils;

final class PackageNameUtils {

    private static String packageName;

    static String getPackageName(Context context) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = context.getPackageName();
        }
        return nullToEmpty(packageName);
    }

    private static String nullToEmpty(String str) {
        return (str == null) ? "" : str;
    }

}
