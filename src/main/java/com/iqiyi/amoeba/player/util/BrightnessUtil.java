package com.iqiyi.amoeba.player.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads the system screen brightness, which Android keeps in Settings.System as 0..255.
 */
public class BrightnessUtil {

    private static final int MAX_BRIGHTNESS = 255;

    /**
     * Returns the system brightness, or the maximum when the setting can't be read.
     */
    public static int getSystemBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, MAX_BRIGHTNESS);
    }

    public static int getMaxBrightness() {
        return MAX_BRIGHTNESS;
    }
}
