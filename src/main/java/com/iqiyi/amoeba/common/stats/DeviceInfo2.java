/*
 * Supplies device and app attributes to the pingback base context. Most getters compute their
 * value on the first call and cache it in an instance field, fetching again while the cached value
 * is empty. The identifier getters call QyContext on every call, and several overrides return
 * constant values. The constructor also fills a static ConnectivityManager that all instances
 * share.
 */
package com.iqiyi.amoeba.common.stats;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

import com.iqiyi.amoeba.common.AppInfo;

import org.velreren.context.QyContext;

public class DeviceInfo2 extends org.velreren.android.pingback.context.BaseContext {

    Context context;
    private String locale = "";
    private String channel = "";
    private String cachedDeviceToken = "";
    private String cachedImei = "";
    private String androidId = "";
    private String deviceModel = "";
    private String platformCode = "0";
    private String screenResolution = "";
    private String osVersion = "";
    private String cachedMisc = "";
    private String appVersion = "";


    private static volatile ConnectivityManager connectivityManager;

    /**
     * Only a constructor that finds the static manager still null fetches it, from the application
     * context, so later instances reuse the first one's value.
     */
    public DeviceInfo2(Context context) {
        this.context = context;
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    /**
     * Passes a null context to QyContext, unlike getClientId, which passes the instance's context.
     */
    public static String getQiyiId() {
        return QyContext.getQiyiId(null);
    }

    /**
     * If SystemUtils throws, the exception is swallowed and the empty value is returned, so the
     * next call tries again.
     */
    public String getAndroidId() {
        if (TextUtils.isEmpty(androidId)) {
            try {
                androidId = org.velreren.video.util.SystemUtils.getAndroidId(context);
            } catch (Exception e) {
            }
        }
        return androidId;
    }

    public String getDeviceModel() {
        if (TextUtils.isEmpty(deviceModel)) {
            deviceModel = Build.MODEL;
        }
        return deviceModel;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Unlike the other getters, this recomputes on every call, so a change of system locale shows
     * up at once. On API 24 and later it uses the first entry of the default locale list. Example:
     * US English gives "en-US", and a locale with no country gives "en-".
     */
    public String getLocale() {
        Locale l;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            l = LocaleList.getDefault().get(0);
        } else {
            l = Locale.getDefault();
        }
        locale = l.getLanguage() + "-" + l.getCountry();

        return locale;
    }

    @Override
    public String getPlatformId() {
        return AppInfo.getAppId();
    }

    @Override
    public String getChannel() {
        if (TextUtils.isEmpty(channel)) {
            // The cache is filled with the APK's channel from AppInfo; an empty result is fetched
            // again on the next call.
            channel = AppInfo.getChannel();
        }
        return channel;
    }

    /**
     * Device ID and client ID come from two different QyContext calls, getQiyiIdV2 and getQiyiId,
     * and neither is cached here.
     */
    @Override
    public String getDeviceId() {
        return QyContext.getQiyiIdV2(context);
    }

    @Override
    public String getClientId() {
        return QyContext.getQiyiId(context);
    }

    /**
     * When the window manager or the default display is unavailable, it returns the empty value
     * without caching, so later calls retry. Example: metrics of 1080 by 2340 pixels give
     * "1080x2340".
     */
    public String getScreenResolution() {
        if (TextUtils.isEmpty(screenResolution)) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                return screenResolution;
            }
            Display display = windowManager.getDefaultDisplay();
            if (display == null) {
                return screenResolution;
            }
            DisplayMetrics dm = new DisplayMetrics();

            //noinspection deprecation
            display.getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            screenResolution = Integer.toString(width) + "x" + Integer.toString(height);
        }
        return screenResolution;
    }

    public String getOsVersion() {
        if (TextUtils.isEmpty(osVersion)) {
            osVersion = Build.VERSION.RELEASE;
        }
        return osVersion;
    }

    @Override
    public String getExtraInfo() {
        return com.velreren.security.fingerprint.outer.FpOuterUtils.getCachedFingerPrint2(context);

    }

    /**
     * Reports the Android ID through QyContext on every call, separately from the cached
     * getAndroidId above.
     */
    @Override
    public String getUserId() {
        return QyContext.getAndroidId(context);
    }

    /**
     * The version name is cached only once it is non-empty.
     */
    public String getAppVersion() {
        if (TextUtils.isEmpty(appVersion)) {
            appVersion = org.velreren.video.util.PackageInfoHelper.getVersionName(context);
        }
        return appVersion;
    }

    /**
     * Always "0", since nothing in this class changes the field.
     */
    public String getPlatformCode() {
        return platformCode;
    }

    @Override
    public String getSourceTag() {
        return "2_22_113";
    }

    @Override
    public String getSourceId() {
        return "";
    }

    /**
     * The serial number, extra params and IMEI overrides report empty strings and read no device
     * data.
     */
    @Override
    public String getSerialNumber() {
        return "";
    }

    @Override
    public String getExtraParams() {
        return "";
    }

    @Override
    public String getImei() {
        return "";
    }
}
