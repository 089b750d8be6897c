/*
 * Collects device, app and session values for pingback parameters, each through a static call.
 * Values that stay fixed while the process runs (screen resolution, app version, IMEI) are read
 * through the context in ContextHolder and kept in volatile fields. The device-id getters and
 * getMinimode ask their providers again on every call. Most getters return "" rather than null
 * when the context or a value is missing, so callers can add the result as a parameter directly.
 * Session values are handed to SessionManager.
 */
package org.velreren.android.pingback.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.velreren.baselib.privacy.PrivacyApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.velreren.android.pingback.context.ContextHolder;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.video.DeviceIdProvider;

public class DeviceInfo2 {

    private static final String TAG = "a";

    private DeviceInfo2() {
        // hide construct method
    }

    private static final ArrayList<String> FAKE_MAC_ADDRESSES = new ArrayList<>(2);

    static {
        FAKE_MAC_ADDRESSES.add("02:00:00:00:00:00");
        FAKE_MAC_ADDRESSES.add("0");
    }

    public static long getSessionCreateTime() {
        return SessionManager.getSessionCreateTime();
    }

    public static String getSessionId() {
        return SessionManager.getSessionId();
    }

    public static String withSessionSeq(String value) {
        return SessionManager.withSessionSeq(value);
    }

    public static String getDeviceModel() {
        return getDeviceName();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private static volatile String cachedModel = null;
    private static volatile String cachedRelease = null;
    private static volatile String cachedVersionName = null;
    private static volatile String cachedImei = null;
    private static volatile String cachedResolution = null;

    /**
     * A value is cached only once a context is found. With no context this returns "" and tries
     * again on the next call. Two threads may both miss the cache and compute; both write the same
     * string.
     */
    public static String getScreenResolution() {
        if (!TextUtils.isEmpty(cachedResolution)) {
            return cachedResolution;
        }
        Context context = ContextHolder.getContext();
        if (context == null) {
            return "";
        }
        DisplayMetrics dm = new DisplayMetrics();
        readDisplayMetrics(context, dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // The larger side goes first, so orientation does not matter: a screen 1080 wide and 2340
        // high gives "2340*1080", and so does the same screen in landscape. If the metrics could
        // not be read, both sides stay 0 and "0*0" is cached.
        cachedResolution = Math.max(w, h) + "*" + Math.min(w, h);
        return cachedResolution;
    }

    /**
     * Asks DeviceIdProvider on every call, with no caching. A null context or a null result
     * becomes "".
     */
    public static String getIqid(Context context) {
        if (context == null) {
            return "";
        }
        String iqid = DeviceIdProvider.getIqid(context);
        if (iqid == null) {
            iqid = "";
        }
        return iqid;
    }

    /**
     * Handles null the same way as getIqid, but reads its value from getDeviceIdCompat.
     */
    public static String getBiqid(Context context) {
        if (context == null) {
            return "";
        }
        String biqid = DeviceIdProvider.getDeviceIdCompat(context);
        if (biqid == null) {
            biqid = "";
        }
        return biqid;
    }

    public static String getOaid(Context context) {
        if (context == null) {
            return "";
        }
        String oaid = DeviceIdProvider.getOaid(context);
        if (oaid == null ) {
            oaid = "";
        }
        return oaid;
    }

    /**
     * A non-empty cached name skips the lookup. versionName is stored and returned as it is, so a
     * null name is never kept in the cache and the next call asks the PackageManager again. A
     * missing package is logged and gives "".
     */
    public static String getAppVersion() {
        if (!TextUtils.isEmpty(cachedVersionName)) {
            return cachedVersionName;
        }
        Context context = ContextHolder.getContext();
        if (context == null) {
            return "";
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    cachedVersionName = packageInfo.versionName;
                    return packageInfo.versionName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            PingbackLog.error(TAG, e);
        }
        return "";
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei() {
        // Returns "" above API 28 or while privacy is not allowed, even if a value was cached
        // earlier.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return "";
        }
        if (!PrivacyApi.isAllowed()) {
            return "";
        }
        if (!TextUtils.isEmpty(cachedImei)) {
            return cachedImei;
        }
        String value = "";
        Context context = ContextHolder.getContext();
        if (context == null) {
            return value;
        }
        // The check uses the app's own pid and uid. Without READ_PHONE_STATE, value stays "" and
        // PrivacyApi is never asked.
        if (hasPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE)) {
            try {
                value = PrivacyApi.getImei(context);
            } catch (SecurityException e) {
                PingbackLog.error(TAG, e);
            }
        }
        if (value == null) {
            value = "";
        }
        // An empty result is cached too, but the isEmpty check above ignores it, so a missing
        // permission or a failed read is tried again on the next call.
        cachedImei = value;
        return value;
    }

    public static String generateRandomId() {
        // random is uniform in [1e11, 1e12): twelve decimal digits, which is eight base-36
        // characters.
        long random = (long) (Math.random() * 8.99999999999E11 + 1.0E11);
        long now = System.currentTimeMillis();

        String randomPart = Long.toString(random, 36);
        // Adding the clock makes the prefix change over time, while randomPart keeps the random
        // part. Both are about eight characters, so the result is about sixteen.
        String prefix = Long.toString(random + now, 36);

        return (prefix + randomPart).toLowerCase();
    }

    /**
     * Returns false for a null context or an empty permission name, so callers need no null checks
     * of their own.
     */
    private static boolean hasPermission(Context context, String permission) {
        return context != null && !TextUtils.isEmpty(permission) && context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The reflective lookup runs only when Build.MODEL is empty.
     */
    public static String getDeviceName() {
        String deviceName = Build.MODEL;
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = getMarketDeviceName();
        }
        return deviceName;
    }

    @SuppressLint("PrivateApi")
    public static String getMarketDeviceName() {
        String deviceName = "";
        try {
            // SystemProperties is hidden, so it is reached by reflection. get(key, default) is
            // static, so the receiver passed to invoke is ignored, and "" is returned when a
            // property is unset.
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getDeclaredMethod("get", new Class<?>[]{String.class, String.class});
            deviceName = (String)getMethod.invoke(classType, new Object[]{"ro.product.marketname", ""});
            // Falls back from the market name to the plain product model property. Any reflective
            // failure is logged, and whatever was read so far is returned.
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = (String)getMethod.invoke(classType, new Object[]{"ro.product.model", ""});
            }
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            PingbackLog.error("getXiaoMiDeviceName", e);
        }
        return deviceName;
    }

    /**
     * Fills outMetrics in place. It leaves outMetrics unchanged when the context, window manager
     * or display is missing or the read throws, so callers must pass a freshly zeroed
     * DisplayMetrics.
     */
    private static void readDisplayMetrics(Context ctx, DisplayMetrics outMetrics) {

        if (ctx == null)
            return;

        Display display = null;
        try {
            WindowManager windowMgr = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (null != windowMgr)
                display = windowMgr.getDefaultDisplay();
        } catch (RuntimeException e) {
            PingbackLog.error("getMetricsCompat", e);
        }

        if (display == null)
            return;

        // real metrics include system decorations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                display.getRealMetrics(outMetrics);
            } catch (RuntimeException e) {
                PingbackLog.error("getMetricsCompat", e);
            }
        } else {
            display.getMetrics(outMetrics);
        }
    }

    /**
     * Returns "1" or "0" as a string because the result goes straight into the minimode parameter.
     * A null context counts as "0".
     */
    public static String getMinimode(Context context) {
        if (context == null) {
            return "0";
        }
        return PrivacyApi.isMiniMode(context) ? "1" : "0";
    }

}
