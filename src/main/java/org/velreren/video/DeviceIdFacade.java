/*
 * Static pass-throughs to DeviceIdProvider. getDeviceId routes to getDeviceIdCompat, which returns
 * the fake iqid when privacy consent is missing.
 */
package org.velreren.video;

import android.content.Context;

public class DeviceIdFacade {
    public static String getIqid(Context context) {
        return DeviceIdProvider.getIqid(context);
    }

    public static String getDeviceId(Context context) {
        return DeviceIdProvider.getDeviceIdCompat(context);
    }

    public static String getOaid(Context context) {
        return DeviceIdProvider.getOaid(context);
    }

}
