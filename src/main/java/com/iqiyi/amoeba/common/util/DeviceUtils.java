/*
 * Reads device brand, model, OS version and language from the platform, and detects a particular
 * manufacturer and its service library.
 */
package com.iqiyi.amoeba.common.util;

import android.os.Build;

import java.util.Locale;

public class DeviceUtils {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isChineseLocale() {
        // Only the language is compared, so any zh region counts.
        return "zh".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }

    public static boolean isHuaweiDevice() {
        // Compares the manufacturer and brand strings case-insensitively; one match is enough.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.BRAND)
                || "huawei".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * HMS core is present when its service class can be loaded on a Huawei device.
     */
    public static boolean isHmsAvailable() {
        if (!isHuaweiDevice()) {
            return false;
        }
        try {
            // Only a class lookup; catching Throwable also covers linkage errors, not only a
            // missing class.
            Class.forName("com.huawei.hms.api.HuaweiApiAvailability");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
