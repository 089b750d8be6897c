/*
 * Maps the device's active connection to a coarse kind: off, Wi-Fi, a mobile generation, generic
 * mobile or other.
 */
package org.velreren.network.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Kind of the active network, as the DNS cache keys and the statistics use it.
 */
public final class NetworkUtils {

    public enum NetworkStatus {
        OFF,
        WIFI,
        MOBILE_2G,
        MOBILE_3G,
        MOBILE_4G,
        MOBILE,
        OTHER
    }

    private NetworkUtils() {
    }

    /**
     * Any failure while asking the system counts as no network.
     */
    public static NetworkStatus getNetworkStatus(Context context) {
        if (context == null) {
            return NetworkStatus.OFF;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A missing service, no active network or a network not yet connected all give OFF.
            if (info == null || !info.isConnected()) {
                return NetworkStatus.OFF;
            }
            // Ethernet is reported as WIFI, so callers treat a wired link and Wi-Fi alike.
            if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NetworkStatus.WIFI;
            }
            // Any other connected type, such as Bluetooth or VPN, gives OTHER.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return NetworkStatus.OTHER;
            }
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NetworkStatus.MOBILE_2G;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return NetworkStatus.MOBILE_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return NetworkStatus.MOBILE_4G;
                // Mobile subtypes not listed above, including 5G and unknown ones, fall back to
                // MOBILE.
                default:
                    return NetworkStatus.MOBILE;
            }
        } catch (Exception e) {
            // This covers, for example, a SecurityException when the app lacks the network state
            // permission.
            return NetworkStatus.OFF;
        }
    }
}
