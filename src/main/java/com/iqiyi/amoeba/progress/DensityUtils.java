/*
 * Converts dp and sp sizes to pixels using the display metrics of the given Resources.
 */
package com.iqiyi.amoeba.progress;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Methods for dealing with densities (dp and sp).
 */

public final class DensityUtils {
    public static float dpToPx(final Resources resources, float dp) {
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Adding 0.5 makes a later int cast round to nearest: 10dp at density 2.75 gives 27.5 +
        // 0.5 = 28.
        return dp * metrics.density + 0.5f;
    }

    public static float spToPx(final Resources resources, float sp) {
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // scaledDensity includes the user's font scale, so text sizes follow the system font
        // setting.
        return sp * metrics.scaledDensity;
    }

}
