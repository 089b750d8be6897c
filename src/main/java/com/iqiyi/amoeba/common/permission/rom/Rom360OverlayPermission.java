/*
 * Checks the floating window permission through the default check and requests it by opening the
 * system settings' overlay screen by class name. A device without that screen gets the app details
 * screen instead.
 */
package com.iqiyi.amoeba.common.permission.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The floating window permission on 360 ROMs (their app permission screen).
 */
public class Rom360OverlayPermission {

    public static boolean hasPermission(Context context) {
        return DefaultOverlayPermission.hasPermission(context);
    }

    public static void applyPermission(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.Settings$OverlaySettingsActivity");
        DefaultOverlayPermission.start(context, intent);
    }
}
