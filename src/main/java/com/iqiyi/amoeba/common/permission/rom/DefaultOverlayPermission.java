/*
 * Checks and requests the floating window permission, and opens settings screens for it; the
 * vendor classes in this package reuse its check and its start method. hasPermission asks
 * Settings.canDrawOverlays from Android 6.0 on, and before that reads the app-ops state through
 * reflection. start opens a given settings intent and falls back to the app's details screen when
 * the intent cannot be opened.
 */
package com.iqiyi.amoeba.common.permission.rom;

import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * The floating window permission of the system's own overlay settings (Android 6.0 and later).
 */
public class DefaultOverlayPermission {
    /** AppOpsManager.OP_SYSTEM_ALERT_WINDOW */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    public static boolean hasPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return checkOp(context);
    }

    public static void applyPermission(Context context) {
        // The package uri makes the overlay settings open on this app's own entry.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        start(context, intent);
    }

    /** Before Android 6.0: the app-ops state of the floating window operation. */
    static boolean checkOp(Context context) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            // The int-op form of checkOp is hidden from the public SDK, so it is looked up
            // reflectively; any failure in the lookup or the call counts as not granted.
            Method method = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);
            // Only MODE_ALLOWED counts as granted; a mode such as ignored or default gives false.
            return (Integer) method.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName())
                    == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the screen; the app's details screen when the ROM lacks it. */
    static void start(Context context, Intent intent) {
        // Needed because the context may not be an Activity, and starting an activity from another
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // If the details screen cannot be opened either, its exception reaches the caller.
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
            details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(details);
        }
    }
}
