package com.huawei.hms.nearby;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public class NearbyUtils {
    private static final String TAG = "Utils";

    /**
     * get apk uid
     *
     * @param context context
     * @return apk uid
     */
    public static int getAppUid(Context context) {
        if (context == null) {
            // -1 is returned both for a null context and for a package that cannot be found.
            return -1;
        }
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            NearbyLog.error(TAG, "can't get package name");
            return -1;
        }
    }

    /**
     * is network available
     *
     * @param context context
     * @return true if network is available, false if not
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is not available.
        return networkInfo != null && networkInfo.isAvailable();
    }

    /**
     * exception the nullable params compare
     *
     * @param o1 the first param
     * @param o2 the second param
     * @param <T> the generic param
     * @return integer
     */
    public static <T extends Comparable<T>> int compareNullable(T o1, T o2) {
        // Nulls sort first; two nulls compare equal.
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        }

        if (o2 == null) {
            return 1;
        }

        return o1.compareTo(o2);
    }

    /**
     * parse string to bytes
     *
     * @param content string to be parsed
     * @return byte array
     */
    public static byte[] stringToBytes(String content) {

        // The string is Base64 text, decoded rather than UTF-8 encoded. Null, empty or invalid
        // input gives an empty array.
        if (TextUtils.isEmpty(content)) {
            return new byte[0];
        }

        byte[] temp = content.getBytes(StandardCharsets.UTF_8);
        return Base64Utils.decode(temp, Base64.NO_WRAP);
    }

    /**
     * calculate the ble distance
     *
     * @param rssi the ble rssi
     * @param signalPower signal power
     * @return double
     */
    public static double calculateDistance(int rssi, int signalPower) {
        // Distance is 10^((power - rssi) / 25), rounded half up to two decimals. For example,
        // power -59 and rssi -84 give 10^1 = 10.0.
        double result = Math.pow(10, (double)(signalPower - rssi) / (10 * 2.5));
        BigDecimal decimal = new BigDecimal(result);
        return decimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * get the distance level
     *
     * @param rssi the ble rssi
     * @param signalPower signal power
     * @return distance level, always 1
     */
    public static int getFixedValue(int rssi, int signalPower) {
        return 1;
    }

    /**
     * close the resource quietly
     *
     * @param closeables closable resources
     */
    public static void closeQuietly(Closeable... closeables) {
        // One try covers the whole loop: an IOException is logged and the remaining closeables are
        // left unclosed.
        try {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    closeable.close();
                }
            }
        } catch (IOException e) {
            NearbyLog.warn(TAG, "close failed, " + e.getMessage());
        }
    }
}
