/*
 * Static facade over a replaceable NetworkTypeDelegate that starts as NetworkTypeDelegateImpl.
 * setDelegate swaps it, and a null delegate makes each query return an empty string or false.
 */
package org.velreren.android.pingback.internal.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import org.velreren.android.pingback.nettype.NetworkTypeDelegate;

@SuppressLint("MissingPermission")
public class PingbackNetworkUtils {

    private PingbackNetworkUtils() {
        // Static only
    }

    private static NetworkTypeDelegate sNetworkTypeDelegate = new NetworkTypeDelegateImpl();

    public static String getNetworkType(Context context) {
        // Unlike getWifiMac, a null context returns "" here without reaching the delegate.
        if (context != null && sNetworkTypeDelegate != null) {
            return sNetworkTypeDelegate.getNetworkType(context);
        }
        return "";
    }

    public static String getWifiMac(Context context) {
        if (sNetworkTypeDelegate == null) {
            return "";
        }
        String wifiMac = sNetworkTypeDelegate.getWifiMac(context);
        // A null or empty result is returned unchanged.
        if (TextUtils.isEmpty(wifiMac)) {
            return wifiMac;
        }
        // Upper-cases the address and replaces colons, so "ab:cd:ef" becomes "ABZCDZEF".
        return wifiMac.toUpperCase().replace(':', 'Z');
    }

    public static boolean isNetAvailable(Context context) {
        return sNetworkTypeDelegate != null && sNetworkTypeDelegate.isNetAvailable(context);
    }

    public static void setDelegate(NetworkTypeDelegate delegate) {
        PingbackNetworkUtils.sNetworkTypeDelegate = delegate;
    }
}
