/*
 * Reads display sizes from the window manager's default display. getMetrics gives the app-area
 * height, getRealMetrics gives the full physical height, and their difference is the navigation
 * bar height. getCachedScreenHeight remembers one height per orientation in static fields.
 * Failures are reported and leave the metrics at zero rather than throwing, so callers get 0 when
 * no context or display is available.
 */
package com.velreren.baselib.display;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import org.velreren.basecore.sp.CoreExceptionReporter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.velreren.basecore.sp.CoreExceptionReporter;

/**
 * public class used for get screen size
 */

public class ScreenSize {
    private static int cachedWidth;
    private static int cachedDisplayHeight;
    private static int cachedStatusHeight;
    private static int cachedRealWidth;
    private static int cachedDisplayWidth;
    private static int cachedRealHeight;
    private static int cachedLandscapeHeight;
    private static float cachedScale;
    private static int cachedPortraitHeight;
    private static int cachedNavigationHeight;

    public ScreenSize() {
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        loadDisplayMetrics(context, outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Picks the landscape or portrait slot from the current configuration. A zero height is not
     * cached, so the lookup repeats until a positive height comes back.
     */
    public static int getCachedScreenHeight(Context context) {
        boolean isLandscape = isLandscape(context);
        int cacheHeight = isLandscape?cachedLandscapeHeight:cachedPortraitHeight;
        if(cacheHeight <= 0) {
            cacheHeight = getScreenHeight(context);
            if(isLandscape) {
                cachedLandscapeHeight = cacheHeight;
            } else {
                cachedPortraitHeight = cacheHeight;
            }
        }

        return cacheHeight;
    }

    public static int getRealScreenHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = null;

        // A null context, or a service that is not a WindowManager, throws a runtime exception
        // here, which turns into a 0 result.
        try {
            display = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();
        } catch (RuntimeException e) {
            return 0;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(dm);
            return dm.heightPixels;
        } else {
            try {
                Class displayClass = Class.forName("android.view.Display");
                Method getRealMetrics = displayClass.getDeclaredMethod("getRealMetrics",new Class[]{DisplayMetrics.class});
                // On success the return value is taken before the finally block runs, so the real
                // height is returned even though finally then refills dm with the app-area
                // metrics. On any reflection failure the method returns that app-area height
                // instead.
                getRealMetrics.invoke(display,new Object[]{dm});
                return dm.heightPixels;
            } catch (NoSuchMethodException e) {
                CoreExceptionReporter.report(e);
            } catch (ClassNotFoundException e) {
                CoreExceptionReporter.report(e);
            } catch (IllegalAccessException e) {
                CoreExceptionReporter.report(e);
            } catch (IllegalArgumentException e) {
                CoreExceptionReporter.report(e);
            } catch (InvocationTargetException e) {
                CoreExceptionReporter.report(e);
            } finally {
                display.getMetrics(dm);
            }

            return dm.heightPixels;
        }
    }

    public static int getNavigationBarHeight(Context context) {
        int height = 0;
        int realHeight = getRealScreenHeight(context);
        DisplayMetrics outMetrics = new DisplayMetrics();
        loadDisplayMetrics(context, outMetrics);
        // Example: a real height of 2400 and an app-area height of 2280 give 120.
        height = realHeight - outMetrics.heightPixels;
        return height;
    }

    public static boolean isLandscape(Context context) {
        // A null context or null resources counts as portrait.
        return context != null && context.getResources() != null?context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE:false;
    }

    /**
     * Fills outMetrics in place and leaves it untouched on a null context, a missing window
     * manager or a failure, so a freshly created DisplayMetrics keeps its zero heights.
     */
    private static void loadDisplayMetrics(Context context, DisplayMetrics outMetrics) {
        if(context == null) {
            return;
        }
        Display display = null;

        try {
            WindowManager windowManager = (WindowManager)context.getSystemService("window");
            if(windowManager != null) {
                display = windowManager.getDefaultDisplay();
            }
        } catch (RuntimeException e) {
            CoreExceptionReporter.report(e);
        }

        if(display != null) {
            // On these releases a getMetrics failure is reported and swallowed; on older releases
            // the exception reaches the caller.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    display.getMetrics(outMetrics);
                } catch (RuntimeException e) {
                    CoreExceptionReporter.report(e);
                }
            } else {
                display.getMetrics(outMetrics);
            }

        }
    }
}
