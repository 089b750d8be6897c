/*
 * Checks whether a package holds the Android permissions that a Nearby feature needs, and turns
 * the first missing one into a status code. A permission type selects a fixed list, and
 * checkPermissions walks that list through PackageManager. getErrorCode then maps the first
 * missing permission to a code, while 0 means every permission is granted. The lists are shared
 * fixed-size views from Arrays.asList, so callers must not add to or remove from them.
 */
package com.huawei.hms.nearby;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PermissionCheck {
    private static final String ACCESS_WIFI_STATE = "android.permission.ACCESS_WIFI_STATE";
    private static final String CHANGE_WIFI_STATE = "android.permission.CHANGE_WIFI_STATE";
    private static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    private static final String BLUETOOTH = "android.permission.BLUETOOTH";
    private static final String BLUETOOTH_ADMIN = "android.permission.BLUETOOTH_ADMIN";
    private static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    private static final String INTERNET = "android.permission.INTERNET";
    private static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    /**
     * Order matters because only the first missing entry is reported: with both BLUETOOTH and
     * ACCESS_WIFI_STATE denied, type 1 returns 8016, the BLUETOOTH code.
     */
    public static final List<String> NEARBY_PERMISSIONS = Arrays.asList(BLUETOOTH, BLUETOOTH_ADMIN,
            ACCESS_WIFI_STATE, CHANGE_WIFI_STATE, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
    public static final List<String> STORAGE_PERMISSIONS = Arrays.asList(READ_EXTERNAL_STORAGE);
    public static final List<String> BLUETOOTH_PERMISSIONS = Arrays.asList(BLUETOOTH, BLUETOOTH_ADMIN,
            ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
    public static final List<String> INTERNET_PERMISSIONS = Arrays.asList(INTERNET);
    public static final List<String> EMPTY_PERMISSIONS = Collections.emptyList();

    /**
     * Types 1 to 4 select the lists above; any other value, including 0, gives the empty list.
     */
    public static List<String> getPermissions(int permissionType) {
        switch (permissionType) {
            case 1:
                return NEARBY_PERMISSIONS;
            case 2:
                return STORAGE_PERMISSIONS;
            case 3:
                return BLUETOOTH_PERMISSIONS;
            case 4:
                return INTERNET_PERMISSIONS;
            default:
                return EMPTY_PERMISSIONS;
        }
    }

    public static int checkPermissions(Context context, String packageName, int permissionType) {
        List<String> permissions = getPermissions(permissionType);
        // An empty list, meaning an unknown type, returns -1 without asking PackageManager.
        if (permissions.isEmpty()) {
            return -1;
        }
        PackageManager manager = context.getPackageManager();
        for (String perm : permissions) {
            boolean hasPerm = PackageManager.PERMISSION_GRANTED == manager.checkPermission(perm, packageName);
            if (!hasPerm) {
                // A missing permission stops the loop at once, so later permissions in the list
                // are not checked.
                int  statusCode = getErrorCode(perm);
                NearbyLog.error("PermissionCheck", "package: " + packageName + " Permission:" + perm +
                        " check failure, statusCode:" + statusCode);
                return statusCode;
            }
        }
        // Reached only when every permission in the list is granted.
        return 0;
    }

    public static int checkPermissions(Context context, int permissionType) {
        // Type 0 returns success before any lookup, so it never reaches the -1 that the empty list
        // would give.
        if (permissionType == 0) {  // No need to check.
            return 0;
        }
        PackageManager manager = context.getPackageManager();
        try {
            // Resolves the calling app's own package name; if the package cannot be found, the
            // method returns -1.
            PackageInfo pkgInfo = manager.getPackageInfo(context.getPackageName(), 0);
            return checkPermissions(context, pkgInfo.packageName, permissionType);
        } catch (PackageManager.NameNotFoundException e) {
            NearbyLog.error("PermissionCheck", e.getMessage());
            return -1;
        }
    }

    /**
     * ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE and unknown names all map to -1, the same value
     * returned for an unknown type or a missing package; for example, type 3 with only
     * ACCESS_FINE_LOCATION denied returns -1.
     */
    public static int getErrorCode(String perm) {
        int errCode;
        switch (perm) {
            case ACCESS_COARSE_LOCATION:
                errCode = 8014;
                break;
            case BLUETOOTH:
                errCode = 8016;
                break;
            case ACCESS_WIFI_STATE:
                errCode = 8015;
                break;
            case BLUETOOTH_ADMIN:
                errCode = 8017;
                break;
            case CHANGE_WIFI_STATE:
                errCode = 8018;
                break;
            case ACCESS_FINE_LOCATION:
                errCode = -1;
                break;
            case INTERNET:
                errCode = 8057;
                break;
            case READ_EXTERNAL_STORAGE:
                errCode = -1;
                break;
            default:
                errCode = -1;
        }
        return errCode;
    }

}
