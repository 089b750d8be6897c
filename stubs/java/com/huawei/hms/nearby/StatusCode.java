// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby;

import android.util.SparseArray;

/**
 * Texts of the Nearby status codes.
 */
public final class StatusCode {
    private static final SparseArray<String> TEXTS = new SparseArray<>();

    static {
        TEXTS.put(-1, "failure");
        TEXTS.put(0, "success");
        TEXTS.put(8002, "no network");
        TEXTS.put(8006, "already connected");
        TEXTS.put(8014, "missing permission ACCESS_COARSE_LOCATION");
        TEXTS.put(8015, "missing permission ACCESS_WIFI_STATE");
        TEXTS.put(8016, "missing permission BLUETOOTH");
        TEXTS.put(8017, "missing permission BLUETOOTH_ADMIN");
        TEXTS.put(8018, "missing permission CHANGE_WIFI_STATE");
        TEXTS.put(8054, "Bluetooth is off");
        TEXTS.put(8055, "an Activity context is required");
        TEXTS.put(8057, "missing permission INTERNET");
        TEXTS.put(8059, "too many pending intents");
        TEXTS.put(8060, "Nearby service disconnected");
    }

    private StatusCode() {
    }

    public static String getStatusCode(int statusCode) {
        return TEXTS.get(statusCode, "unknown status code: " + statusCode);
    }
}
