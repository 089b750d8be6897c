/*
 * Finds one usable MAC address by trying the network-interface lookup and the Wi-Fi lookup in an
 * order that depends on the OS release, then keeps the outcome for the rest of the process.
 */
package com.velreren.baselib.privacy;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.net.SocketException;

import org.velreren.android.debuglog.DebugLog;

public class PrivacyHelper {
    private static boolean initialized = false;
    private static String cachedMacAddress = "";

    /**
     * 根据系统版本区别获取mac地址，有些地址是不可用的，需过滤
     * @param context context
     * @return 可用的mac地址，或者空字符串没拿到
     */
    public static synchronized String getWhiteMacAddress(Context context) {
        // The first result, even an empty one, is returned by every later call. Because the method
        // is synchronized, two first calls cannot compute the value at the same time.
        if (initialized) {
            DebugLog.infoArgs("PrivacyApi", "PrivacyHelper_getWhiteMacAddress#cache:", cachedMacAddress);
            return cachedMacAddress;
        }
        String mac;
        // From Android M the interface MAC is tried first, with Wi-Fi as the fallback; older
        // releases try Wi-Fi first. Either candidate is discarded when it is empty or listed in
        // FAKE_MAC_ADDRESSES.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mac = getMacFromInterfaces(context);
            DebugLog.infoArgs("PrivacyApi", "PrivacyHelper_getWhiteMacAddress#getMacByConfig:", mac);
            if (TextUtils.isEmpty(mac) || PrivacyApi.FAKE_MAC_ADDRESSES.contains(mac)) {
                mac = PrivacyApi.getWifiMacAddress(context);
            }
        } else {
            mac = PrivacyApi.getWifiMacAddress(context);
            DebugLog.infoArgs("PrivacyApi", "PrivacyHelper_getWhiteMacAddress#getPhWhiteWifiMac:", mac);
            if (TextUtils.isEmpty(mac) || PrivacyApi.FAKE_MAC_ADDRESSES.contains(mac)) {
                mac = getMacFromInterfaces(context);
            }
        }
        if (mac == null || PrivacyApi.FAKE_MAC_ADDRESSES.contains(mac)) {
            mac = "";
        }
        cachedMacAddress = mac;
        initialized = true;
        return mac;
    }

    /**
     * Tries wlan0, then eth0 when wlan0 returns nothing. A SocketException from either lookup ends
     * the search and returns the value already held, which starts as "".
     */
    private static String getMacFromInterfaces(Context context) {
        String mac = "";
        try {
            mac = PrivacyApi.getInterfaceMac(context, "wlan0");
            if (TextUtils.isEmpty(mac)) {
                mac = PrivacyApi.getInterfaceMac(context, "eth0");
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return mac;
    }

}
