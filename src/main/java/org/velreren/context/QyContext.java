package org.velreren.context;

import android.content.Context;
import android.text.TextUtils;

import com.velreren.baselib.privacy.PrivacyApi;
import com.velreren.baselib.privacy.PrivacyApi2;

import org.velreren.context.device.DeviceIds;
import org.velreren.context.device.QyIdUtils;
import org.velreren.video.DeviceIdProvider;

/**
 * The application context for code that has none at hand, the process it runs in, and the device
 * ids read through the privacy gate.
 */
public final class QyContext {
    private static volatile Context appContext;

    private QyContext() {
    }

    /**
     * Keeps the application context of the given context; called once at start-up.
     */
    public static void setAppContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    private static Context orApp(Context context) {
        return context != null ? context : appContext;
    }

    public static String getCurrentProcessName(Context context) {
        return PrivacyApi2.getCurrentProcessName(orApp(context));
    }

    /**
     * The main process is the one named after the package.
     */
    public static boolean isMainProcess(Context context) {
        Context c = orApp(context);
        if (c == null) {
            return false;
        }
        String name = getCurrentProcessName(c);
        return TextUtils.isEmpty(name) || TextUtils.equals(name, c.getPackageName());
    }

    /**
     * Only the main process reads device data directly; the others ask it through the provider.
     */
    public static boolean isPrivacyAllowed(Context context) {
        return isMainProcess(context);
    }

    public static String getQiyiId(Context context) {
        Context c = orApp(context);
        return c == null ? "" : QyIdUtils.getQyId(c);
    }

    /**
     * The version 2 id (qyidv2).
     */
    public static String getQiyiIdV2(Context context) {
        Context c = orApp(context);
        return c == null ? "" : DeviceIds.getQyId(c);
    }

    public static String getAndroidId(Context context) {
        return PrivacyApi.getAndroidId(orApp(context));
    }

    public static String getImei(Context context) {
        return PrivacyApi.getImei(orApp(context));
    }

    public static String getMacAddress(Context context) {
        return PrivacyApi.getWifiMacAddress(orApp(context));
    }

    public static String getDeviceId() {
        return appContext == null ? "" : DeviceIdProvider.getDeviceId(appContext);
    }

    public static String getIqid(Context context) {
        return DeviceIdProvider.getIqid(orApp(context));
    }

    public static String getOaid(Context context) {
        return DeviceIdProvider.getOaid(orApp(context));
    }
}
