package com.huawei.hms.nearby;

import android.os.Build;

/**
 * Checks the suitability of system version for nearby service.
 */
public class SdkVersionCheck {
    /**
     * Computed once at class load. API level 21 is the lowest accepted.
     */
    public static final boolean supported = Build.VERSION.SDK_INT >= 21;

    /**
     * Check system suitability.
     */
    public static void requireMinApi() {
        if (!supported) {
            throw new IllegalArgumentException("Nearby Need Min API must be 21.");
        }
    }

}
