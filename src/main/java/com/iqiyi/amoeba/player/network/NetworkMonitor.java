/*
 * Classifies the active network by its NetworkCapabilities. capabilities() returns null when there
 * is no context, no connectivity service or no active network, and each query treats null as not
 * connected. The transport checks look at how the network is carried, while isNetworkConnected
 * checks whether it claims internet capability.
 */
package com.iqiyi.amoeba.player.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Answers which kind of network the device is connected to.
 */
public class NetworkMonitor {

    private static boolean hasTransport(Context context, int transport) {
        NetworkCapabilities caps = capabilities(context);
        return caps != null && caps.hasTransport(transport);
    }

    private static NetworkCapabilities capabilities(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        // Only the default active network is consulted, so a Wi-Fi link that is up but not the
        // default does not count.
        Network network = cm.getActiveNetwork();
        return network == null ? null : cm.getNetworkCapabilities(network);
    }

    public static boolean isWifiConnected(Context context) {
        return hasTransport(context, NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return hasTransport(context, NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    public static boolean isEthernetConnected(Context context) {
        return hasTransport(context, NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    /** A local network (WLAN or Ethernet) is there. */
    public static boolean isLanAvailable(Context context) {
        // Either transport counts, so a device on cellular only answers false.
        return isWifiConnected(context) || isEthernetConnected(context);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkCapabilities caps = capabilities(context);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
