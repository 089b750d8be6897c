/*
 * Thin wrappers over android.util.Log that put HmsNearbyKit_sdk_ in front of every tag, so all
 * Nearby logs share one filterable prefix; each returns Log's own return value.
 */
package com.huawei.hms.nearby;

import android.util.Log;

public class NearbyLog {
    public static int debug(String tag, String message) {
        return Log.d("HmsNearbyKit_sdk_" + tag, message);
    }

    public static int info(String tag, String message) {
        return Log.i("HmsNearbyKit_sdk_" + tag, message);
    }

    public static int error(String tag, String message) {
        return Log.e("HmsNearbyKit_sdk_" + tag, message);
    }

    public static int warn(String tag, String message) {
        return Log.w("HmsNearbyKit_sdk_" + tag, message);
    }
}
