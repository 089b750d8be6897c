/*
 * Holds the collector host, plus the SDK version and version name read from the app's manifest
 * metadata. init loads that metadata at most once per process, using double-checked locking on
 * metadataLoaded. If loading fails or no metadata exists, the defaults "-1" and ".unknown" remain,
 * and loading is not retried. getHost reads the system property "pingback.host" and falls back to
 * the http host.
 */
package org.velreren.android.pingback.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AndroidException;

import org.velreren.android.pingback.internal.log.PingbackLog;

public final class PingbackProperties {

    private static String httpHost = "http://collector.example";
    private static String httpsHost = "https://collector.example";

    private static volatile String sdkVersion = "-1";
    private static volatile String versionName = ".unknown";
    /**
     * Set to true even when loading fails, so a failed read is never retried.
     */
    private static volatile boolean metadataLoaded;
    /**
     * Initialize the properties set.
     */
    public static void init(Context context) {
        loadMetaDataOnce(context);
    }

    private PingbackProperties() {}

    /**
     * Load the meta data from {@link PackageManager}
     * @param context The context for information retrieval
     * @return A bundle of data or null if error occurred.
     */
    private static Bundle loadMetaData(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            ApplicationInfo info = null;
            try {
                info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (AndroidException | RuntimeException e) {
                PingbackLog.error("PingbackManager.PingbackProperties", e);
            }
            if (info != null) {
                return info.metaData;
            }
        }
        return null;
    }

    private static void loadMetaDataOnce(Context context) {
        if (!metadataLoaded) {
            synchronized (PingbackProperties.class) {
                if (!metadataLoaded) {
                    Bundle bundle = loadMetaData(context);
                    if (bundle != null) {
                        // String.valueOf on a missing key yields the text "null", not the default.
                        // For example, with no pb_sdk_v entry, sdkVersion becomes "null".
                        sdkVersion = String.valueOf(bundle.get("pb_sdk_v"));
                        versionName = String.valueOf(bundle.get("pb_version_name"));
                    }
                }
                metadataLoaded = true;
            }
        }
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static String getVersionName() {
        return versionName;
    }

    /**
     * 公共基础上传地址
     */
    public static String getHost() {
        // Always returns the http host; the system property "pingback.host" names another one.
        return System.getProperty("pingback.host", httpHost);
    }


}
