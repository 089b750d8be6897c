/*
 * Finds the name of the current process and caches it, then compares it with the package name. On
 * API 28 and later it asks Application.getProcessName; otherwise, or when that gives nothing, it
 * looks for this pid among the running processes that ActivityManager reports. Both checks return
 * false for a null context and true when no name can be found.
 */
package org.velreren.android.pingback.internal.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.util.List;

/**
 * Process helpers: the main process is the one named after the package.
 */
public final class AppUtils {
    /**
     * Only non-empty names are cached, so a failed lookup is tried again on the next call.
     */
    private static String processName;

    private AppUtils() {
    }

    public static String getProcessName(Context context) {
        if (processName != null) {
            return processName;
        }
        String name = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        }
        if (TextUtils.isEmpty(name) && context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningAppProcesses can return null, which leaves the name unset.
            List<ActivityManager.RunningAppProcessInfo> infos = am == null ? null : am.getRunningAppProcesses();
            if (infos != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : infos) {
                    if (info.pid == pid) {
                        name = info.processName;
                        break;
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(name)) {
            processName = name;
        }
        return name;
    }

    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        String name = getProcessName(context);
        // An unknown process name counts as the main process.
        return TextUtils.isEmpty(name) || TextUtils.equals(name, context.getPackageName());
    }

    /**
     * A process is valid when its name is known and belongs to this package.
     */
    public static boolean isProcessValid(Context context) {
        if (context == null) {
            return false;
        }
        String name = getProcessName(context);
        // A prefix match, so a process named "app.pkg:push" passes for the package "app.pkg".
        return TextUtils.isEmpty(name) || name.startsWith(context.getPackageName());
    }
}
