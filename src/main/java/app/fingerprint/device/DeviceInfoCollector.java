package app.fingerprint.device;

import android.content.Context;

/**
 * Battery facts used by the emulator check.
 */
public final class DeviceInfoCollector {
    private DeviceInfoCollector() {
    }

    /**
     * The design capacity in mAh from the platform power profile, e.g. "4000.0"; "" when unknown.
     */
    public static String getBatteryCapacity(Context context) {
        try {
            Class<?> profileClass = Class.forName("com.android.internal.os.PowerProfile");
            Object profile = profileClass.getConstructor(Context.class).newInstance(context);
            Object capacity = profileClass.getMethod("getBatteryCapacity").invoke(profile);
            return String.valueOf(capacity);
        } catch (Throwable e) {
            return "";
        }
    }
}
