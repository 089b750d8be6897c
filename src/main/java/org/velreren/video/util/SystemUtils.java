/*
 * Gathers device facts used to build device ids. The IMEI, MAC addresses, Android ID and telephony
 * id come only through PrivacyApi or PrivacyHelper, and the serial is read only when
 * PrivacyApi.isAllowed returns true. The remaining values come from Build or the display metrics.
 */
package org.velreren.video.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.velreren.baselib.privacy.PrivacyApi;
import com.velreren.baselib.privacy.PrivacyHelper;

/**
 * Device facts for the ids. Everything personal is read through the privacy gate.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    public static String getImei(Context context) {
        return PrivacyApi.getImei(context);
    }

    public static String getMacAddress(Context context) {
        return PrivacyHelper.getWhiteMacAddress(context);
    }

    public static String getWifiMac(Context context) {
        return PrivacyApi.getWifiMacAddress(context);
    }

    public static String getAndroidId(Context context) {
        return PrivacyApi.getAndroidId(context);
    }

    /**
     * The hardware serial, only with privacy consent.
     */
    @SuppressWarnings("deprecation")
    public static String getSerial(Context context) {
        // Build.SERIAL equals Build.UNKNOWN when the platform withholds it, so both that case and
        // missing consent return "".
        if (!PrivacyApi.isAllowed() || Build.UNKNOWN.equals(Build.SERIAL)) {
            return "";
        }
        return Build.SERIAL;
    }

    /**
     * The telephony device id of the phone.
     */
    public static String getCuid(Context context) {
        return PrivacyApi.getDeviceId(context);
    }

    public static String getBuildTag() {
        return Build.TAGS == null ? "" : Build.TAGS;
    }

    public static String getCpuAbi(Context context) {
        // SUPPORTED_ABIS lists ABIs in preference order, so index 0 is the primary ABI; an empty
        // array gives "".
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Uses raw pixels in the current orientation, e.g. "1080x2340"; width and height swap when
        // the screen is rotated.
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static boolean isHuawei() {
        // Compares ignoring case, so true for a manufacturer of HUAWEI or HONOR in any
        // capitalisation.
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
