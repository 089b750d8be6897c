/*
 * Checks the floating window permission through the default check and requests it by opening the
 * vendor's app security screen for this app. If that component is missing, the shared start method
 * opens the app details screen instead.
 */
package com.iqiyi.amoeba.common.permission.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The floating window permission on Flyme (its app security screen).
 */
public class MeizuOverlayPermission {

    public static boolean hasPermission(Context context) {
        return DefaultOverlayPermission.hasPermission(context);
    }

    public static void applyPermission(Context context) {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.setComponent(new ComponentName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity"));
        // The screen reads the package to show from this extra.
        intent.putExtra("packageName", context.getPackageName());
        DefaultOverlayPermission.start(context, intent);
    }
}
