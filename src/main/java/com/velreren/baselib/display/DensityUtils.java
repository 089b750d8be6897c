/*
 * Converts dp values to whole pixels by the display density. The first valid density read is kept
 * in a shared cache, and both conversion methods check that cache before reading metrics from a
 * context or the system resources.
 */
package com.velreren.baselib.display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * public class used for get dp
 */

public class DensityUtils {
    @SuppressLint({"StaticFieldLeak"})
    private static Context appContext;
    /**
     * Written by cacheDensity and read without locking by both conversion methods. It stays null
     * until a density and densityDpi above zero have both been seen.
     */
    private static volatile CachedDensity cachedDensityInfo;

    public DensityUtils() {
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        if(context == null) {
            return null;
        } else {
            Resources resources = context.getResources();
            // Falls back to the system resources when the context returns none.
            resources = resources == null? Resources.getSystem():resources;
            if(resources == null) {
                return null;
            }
            DisplayMetrics metrics = resources.getDisplayMetrics();
            cacheDensity(metrics);
            return metrics;
        }
    }

    private static void cacheDensity(DisplayMetrics metrics) {
        if(metrics == null) {
            return;
        }

        // Only the first valid density is stored; later metrics are still read but never replace
        // it.
        if(cachedDensityInfo == null) {
            CachedDensity cached = new CachedDensity();
            cached.densityDpi = metrics.densityDpi;
            cached.density = metrics.density;
            if(cached.isValid()) {
                cachedDensityInfo = cached;
            }
        }
    }

    public static int dp2px(Context context, float dpValue) {
        if(context == null) {
            return dp2pxWithAppContext(dpValue);
        } else {
            float scale = 0.0F;
            if(cachedDensityInfo != null) {
                scale = cachedDensityInfo.density;
            } else {
                DisplayMetrics metrics = getDisplayMetrics(context);
                if(metrics != null) {
                    scale = metrics.density;
                }
            }

            // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 gives 27.5 +
            // 0.5, which is 28. With no metrics the scale stays 0 and the result is 0.
            return (int)(dpValue * scale + 0.5F);
        }
    }

    public static int dp2pxWithAppContext(float dpValue) {
        float scale = 0.0F;
        if(cachedDensityInfo != null) {
            scale = cachedDensityInfo.density;
        } else {
            // The system-resources branch reads metrics directly rather than through
            // getDisplayMetrics, so it never fills the cache.
            DisplayMetrics metrics = appContext != null
                    ? getDisplayMetrics(appContext) : Resources.getSystem().getDisplayMetrics();
            if(metrics != null) {
                scale = metrics.density;
            }
        }

        return (int)(dpValue * scale + 0.5F);
    }

    private static class CachedDensity {
        public int densityDpi;
        public float density;

        private CachedDensity() {
        }

        public boolean isValid() {
            return this.densityDpi > 0 && this.density > 0.0F;
        }
    }
}
