/*
 * Checks the floating window permission through the default check and requests it by opening the
 * vendor's own floating window manager screen. The screen is named by an explicit component, so a
 * device without it falls back to the app details screen.
 */
package com.iqiyi.amoeba.common.permission.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The floating window permission on EMUI (its floating window manager).
 */
public class HuaweiOverlayPermission {

    public static boolean hasPermission(Context context) {
        return DefaultOverlayPermission.hasPermission(context);
    }

    public static void applyPermission(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"));
        DefaultOverlayPermission.start(context, intent);
    }
}
