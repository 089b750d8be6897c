/*
 * Static helpers that read device and app configuration: Bluetooth state, the minimum API level
 * from manifest meta-data, package name and version, and the region and API key from the AGConnect
 * services config. Missing values are handled differently: region becomes UNKNOWN, version becomes
 * an empty string, and package name and AGConnect values go through Preconditions2.checkNotEmpty.
 */
package com.huawei.hms.nearby;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.agconnect.config.AGConnectServicesConfig;

public final class StatusUtil {
    private static final int DEFAULT_MIN_API_LEVEL = 1;
    /**
     * Same value as PackageManager.GET_META_DATA, needed so that ApplicationInfo.metaData is
     * filled in.
     */
    private static final int GET_META_DATA_FLAG = 128;

    private static final String TAG = "StatusUtil";

    @SuppressLint("MissingPermission")
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter means the device has no Bluetooth, which is treated the same as Bluetooth
        // being disabled.
        if (bluetoothAdapter == null) {
            return false;
        } else {
            return bluetoothAdapter.isEnabled();
        }
    }

    public static int getMinApiLevel(final Context context) {
        int minApiLevel = DEFAULT_MIN_API_LEVEL;
        try {
            PackageManager p = context.getPackageManager();
            ApplicationInfo ai = p.getApplicationInfo(context.getPackageName(), GET_META_DATA_FLAG);
            Bundle metaBundle = ai.metaData;
            // Bundle.getInt returns 0 when the key is absent, so an app that declares no level
            // gets 0, not 1. The default of 1 applies only when the package lookup fails.
            minApiLevel = metaBundle.getInt("com.huawei.hms.min_api_level:nearby:nearby");
        } catch (PackageManager.NameNotFoundException e) {
            NearbyLog.debug(TAG, "Not Found PkgName, use default value.");
            minApiLevel = DEFAULT_MIN_API_LEVEL;
        }
        return minApiLevel;
    }

    public static String getPackageName(Context context) {
        String packageName = context.getPackageName();
        Preconditions2.checkNotEmpty(packageName,
                "can't get package name.");
        return packageName;
    }

    public static String getVersionName(Context context) {
        // Stays empty if the package lookup fails, so callers get an empty string rather than an
        // exception.
        String version = "";
        final String packageName = getPackageName(context);
        try {
            version = context.getPackageManager()
                    .getPackageInfo(packageName, 0).versionName;
            NearbyLog.debug(TAG, "packageName: " + packageName
                    + ", version: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            NearbyLog.debug(TAG, "Package name not found");
        }
        return version;
    }

    public static String getRegion(Context context) {
        String region = AGConnectServicesConfig.fromContext(context).getString("region");
        // A null or empty region becomes UNKNOWN.
        return TextUtils.isEmpty(region) ? "UNKNOWN" : region;
    }

    public static String getApiKey(Context context) {
        // The key set on NearbyApiContext wins. The AGConnect config is consulted only when that
        // key is null or empty.
        String apiKey = NearbyApiContext.getInstance().getApiKey();
        if (TextUtils.isEmpty(apiKey)) {
            NearbyLog.debug(TAG, "can't get api key from api context, try agc.");
            apiKey = getAgcValue(context, "client/api_key");
        }
        return apiKey;
    }

    public static String getAgcValue(Context context, String key) {
        String ret = AGConnectServicesConfig.fromContext(context).getString(key);
        Preconditions2.checkNotEmpty(ret,
                "can't get value from agc, please check project has agconnect-services.json.");
        return ret;
    }
}
