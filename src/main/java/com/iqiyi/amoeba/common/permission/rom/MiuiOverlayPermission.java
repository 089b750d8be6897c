/*
 * Checks the floating window permission through the default check and requests it by opening the
 * vendor's app permission editor for this app. If that editor is missing, the shared start method
 * opens the app details screen instead.
 */
package com.iqiyi.amoeba.common.permission.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The floating window permission on MIUI (its app permission editor).
 */
public class MiuiOverlayPermission {

    public static boolean hasPermission(Context context) {
        return DefaultOverlayPermission.hasPermission(context);
    }

    public static void applyPermission(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"));
        // The editor reads the package to show from this extra.
        intent.putExtra("extra_pkgname", context.getPackageName());
        DefaultOverlayPermission.start(context, intent);
    }
}
