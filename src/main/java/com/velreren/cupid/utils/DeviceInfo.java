/*
 * Reads three device identifiers (IMEI, Android ID, Wi-Fi MAC address) from system services
 * through independent static helpers; each catches any exception, logs it under the Cupid tag and
 * returns an empty string in that case.
 */
package com.velreren.cupid.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DeviceInfo {
    private static final String TAG = "Cupid";

    /**
     * An exception, such as the SecurityException thrown when the phone-state permission is
     * missing, leaves the empty default; a null from getDeviceId is returned as null, not as an
     * empty string.
     */
    public static String getImei(Context context) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch(Exception e) {
            Log.e(TAG, "get imei error", e);
        }
        return imei;
    }

    public static String getAndroidId(Context context) {
        String androidId = "";
        try {
            // "android_id" is the key behind Settings.Secure.ANDROID_ID.
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch(Exception e) {
            Log.e(TAG, "get android id error", e);
        }
        return androidId;
    }

    public static String getMacAddress(Context context) {
        String macAddress = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    macAddress = wifiInfo.getMacAddress();
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "get mac address error", e);
        }
        return macAddress;
    }
}
