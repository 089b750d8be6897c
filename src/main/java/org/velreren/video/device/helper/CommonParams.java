/*
 * Collects the parameters sent with device-id requests into an ordered map. The app key and
 * platform id are read from the app's manifest meta-data, the version from the package, the OS
 * release and model from Build, and the qyid from QyContext. Every meta-data lookup returns an
 * empty string rather than failing.
 */
package org.velreren.video.device.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import org.velreren.context.QyContext;
import org.velreren.video.DeviceIdProvider;
import org.velreren.video.util.PackageInfoHelper;

/**
 * Parameters every request of the device-id code carries. The app key and platform id come from
 * the manifest meta-data "APP_KEY" and "PLATFORM_ID".
 */
public final class CommonParams {

    private CommonParams() {
    }

    private static String metaData(Context context, String name) {
        if (context == null) {
            return "";
        }
        try {
            // GET_META_DATA is needed for info.metaData to be filled. A missing package, missing
            // bundle or missing key all end as "". String.valueOf makes a number or boolean stored
            // as meta-data come back as its text.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            Object value = bundle == null ? null : bundle.get(name);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return "";
        }
    }

    public static String getAppKey() {
        // Unlike getPlatformId, this reads through QyContext's application context rather than a
        // caller's context.
        return metaData(QyContext.getAppContext(), "APP_KEY");
    }

    public static String getPlatformId(Context context) {
        return metaData(context, "PLATFORM_ID");
    }

    public static String getDeviceId(Context context) {
        return DeviceIdProvider.getCompositeId(context);
    }

    public static String getQyId(Context context) {
        return QyContext.getQiyiId(context);
    }

    public static Map<String, String> getCommonParams(Context context) {
        // LinkedHashMap keeps insertion order, so keys come out in the order they are put here.
        // Values may be "", and dev_os and dev_ua come straight from Build with no fallback.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("app_k", getAppKey());
        params.put("app_v", PackageInfoHelper.getVersionName(context));
        params.put("platform_id", getPlatformId(context));
        params.put("dev_os", Build.VERSION.RELEASE);
        params.put("dev_ua", Build.MODEL);
        params.put("qyid", getQyId(context));
        return params;
    }
}
