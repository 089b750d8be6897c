/*
 * Default NetworkTypeDelegate, reading connection facts from Android's ConnectivityManager,
 * WifiManager and TelephonyManager. getAvailableNetWorkInfo is the shared first step: it takes the
 * active network and, if that is missing or not connected, scans all networks for a connected one.
 * getNetworkType maps the result to a string code, getWifiMac reads the BSSID of the current Wi-Fi
 * connection, and isNetAvailable only checks that some connected network was found. The two cached
 * managers live in static volatile fields, created on first use from the application context.
 */
package org.velreren.android.pingback.internal.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.velreren.android.pingback.internal.logger.PingbackLog;
import org.velreren.android.pingback.nettype.NetworkTypeDelegate;

@SuppressLint("MissingPermission")
class NetworkTypeDelegateImpl implements NetworkTypeDelegate {

    private static final String TAG = "PingbackManager.NetworkTypeDelegateImpl";

    private static volatile WifiManager sWifiManager;
    private static volatile ConnectivityManager sConnectivityManager;

    /**
     * Returns null for a null context, when nothing is connected, or when any lookup throws; the
     * exception is logged rather than passed on.
     */
    private static NetworkInfo getAvailableNetWorkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            initConnectivityManager(context);
            NetworkInfo networkInfo = sConnectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                networkInfo = getExtraNetworkInfo();
            }
            return networkInfo;
        } catch (Exception e) {
            PingbackLog.e("PingbackNetworkUtils", e);
            return null;
        }
    }

    /**
     * Reads the cached field directly, so initConnectivityManager must have run first. On Lollipop
     * and later it walks getAllNetworks, skipping VPN transports, and returns the first connected
     * network; older releases scan getAllNetworkInfo instead. It returns null when the list is
     * empty or nothing is connected.
     */
    private static NetworkInfo getExtraNetworkInfo() {
        ConnectivityManager connMgr = sConnectivityManager;
        NetworkInfo networkInfo;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Network[] networks = connMgr.getAllNetworks();

            if (networks == null || networks.length <= 0) {
                return null;
            }

            for (Network network : networks) {
                NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    continue;
                }

                try {
                    networkInfo = connMgr.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        return networkInfo;
                    }
                } catch (NullPointerException e) {
                    // Ignore
                }
            }

        } else {
            NetworkInfo[] networkInfos = connMgr.getAllNetworkInfo();

            if (networkInfos == null || networkInfos.length <= 0) {
                return null;
            }

            for (NetworkInfo info : networkInfos) {
                if (info != null && info.isConnected()) {
                    return info;
                }
            }
        }
        return null;
    }

    @Override
    public String getNetworkType(Context context) {
        // "-999" marks a missing context, and "-1" means no connected network was found.
        if (context == null) {
            return "-999";
        }

        NetworkInfo networkInfo = getAvailableNetWorkInfo(context);
        if (networkInfo == null) {
            return "-1";
        }

        String ret;
        int type = networkInfo.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            ret = "1";
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            // The Wi-Fi versus mobile split comes from ConnectivityManager, but the mobile
            // generation comes from TelephonyManager. Codes are fixed per constant and not in case
            // order: for example, CDMA gives "8" while the later-listed HSDPA gives "5". Unlisted
            // types fall to "-1".
            int mobileNetworkType = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getNetworkType();
            switch (mobileNetworkType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    ret = "2";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    ret = "3";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    ret = "4";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    ret = "8";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    ret = "9";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    ret = "10";
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    ret = "11";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    ret = "5";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    ret = "6";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    ret = "7";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    ret = "16";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    ret = "13";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    ret = "14";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    ret = "15";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    ret = "12";
                    break;
                case TelephonyManager.NETWORK_TYPE_GSM:
                    ret = "17";
                    break;
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    ret = "18";
                    break;
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    ret = "19";
                    break;
                default:
                    ret = "-1";
                    break;
            }
        } else if (type == ConnectivityManager.TYPE_BLUETOOTH) {
            ret = "25";
        } else if (type == ConnectivityManager.TYPE_VPN) {
            ret = "26";
        } else {
            // Any other connection type, such as Ethernet, yields "-1000".
            ret = String.valueOf(-1000);
        }

        return ret;
    }

    @Override
    public String getWifiMac(Context context) {
        if (context == null) {
            return "";
        }
        NetworkInfo info = getAvailableNetWorkInfo(context);
        // A null info does not return early: the Wi-Fi state is still read, so only a known
        // non-Wi-Fi connection stops here.
        if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI) {
            // We clearly know the net type is not WIFI, return
            return "";
        }
        initWifiManager(context);

        // Failures from WifiManager are logged at debug level and end in an empty string.
        try {
            WifiInfo wifiInfo = sWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                return StringUtils.nonNullString(wifiInfo.getBSSID());
            }
        } catch (Exception e) {
            PingbackLog.d(TAG, e);
        }
        return "";
    }

    @SuppressLint({"ServiceCast", "WrongConstant"})
    private static void initConnectivityManager(Context context) {
        if (sConnectivityManager == null) {
            synchronized (NetworkTypeDelegateImpl.class) {
                if (sConnectivityManager == null) {
                    sConnectivityManager = (ConnectivityManager) context.getApplicationContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                }
            }
        }
    }

    @SuppressLint({"ServiceCast", "WrongConstant"})
    private static void initWifiManager(Context context) {
        if (sWifiManager == null) {
            synchronized (NetworkTypeDelegateImpl.class) {
                if (sWifiManager == null) {
                    sWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                }
            }
        }
    }

    @Override
    public boolean isNetAvailable(Context context) {
        // A null context is accepted here; getAvailableNetWorkInfo returns null for it, so the
        // result is false.
        NetworkInfo available = getAvailableNetWorkInfo(context);
        return available != null;
    }
}
