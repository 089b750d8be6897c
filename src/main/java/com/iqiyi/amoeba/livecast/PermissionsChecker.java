/*
 * Checks runtime permissions against one activity and reports the device SDK level; create()
 * returns a fresh instance on each call.
 */
package com.iqiyi.amoeba.livecast;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.iqiyi.amoeba.common.log.AlogLogger;

public class PermissionsChecker {
    private final Activity activity;
    static PermissionsChecker instance;

    private PermissionsChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * The private constructor makes this the only way to build one; each call gets its own
     * instance bound to the given activity.
     */
    public static PermissionsChecker create(Activity activity){
        return new PermissionsChecker(activity);
    }


    /**
     * 判断是否缺少权限
     */
    public boolean hasMissingPermission(String... permissions) {

        // Stops at the first denied permission; an empty argument list returns false.
        for (int i =0;i<permissions.length;i++) {
            if(isPermissionMissing(permissions[i])){
                return true;
            }
        }

        return false;
    }
    private boolean isPermissionMissing(String permission) {
        // Only a PERMISSION_DENIED result counts as missing.
        return androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * 获取系统版本
     * @return 返回sdk版本
     */
    public int getSdkVersion() {
        int mSdkVsersion;
        try {
             mSdkVsersion = Integer.valueOf(Build.VERSION.SDK_INT);
        } catch (NumberFormatException e) {
            // 出错时默认为18
             mSdkVsersion = 18;
            AlogLogger.error("AMB_UTIL_PermissionsChecker", e.getMessage());
        }
        return mSdkVsersion;
    }
}
