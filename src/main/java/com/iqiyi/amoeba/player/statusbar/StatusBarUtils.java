/*
 * Sets the status bar color and the dark-content mode of an Activity across API levels.
 * setStatusBarColor picks StatusBarLollipop or StatusBarKitKat by SDK level.
 * setStatusBarColorCompat first tries the two reflective hooks, setMiuiLightMode and then
 * setFlymeLightMode; each returns true only when its reflection succeeds. If either hook succeeds,
 * only the color is set. If both fail and the device is on API 23 or later, it falls back to the
 * platform light-status-bar flag over fullscreen-laid-out content. Below API 19 nothing is changed
 * by either entry point.
 */
package com.iqiyi.amoeba.player.statusbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

import com.iqiyi.amoeba.common.log.AlogLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {

    /**
     * API 21 and up go to StatusBarLollipop and API 19–20 go to StatusBarKitKat; older levels
     * return without any change.
     */
    public static void setStatusBarColor(final Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarLollipop.setStatusBarColor(activity, color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarKitKat.setStatusBarColor(activity, color);
        }
    }

    public static void setStatusBarColorCompat(final Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The || short-circuits, so setFlymeLightMode runs only when setMiuiLightMode returned
            // false, and at most one hook takes effect; true asks for dark status bar content.
            if (setMiuiLightMode(activity, true /*isDarkMode*/) 
                    || setFlymeLightMode(activity, true /*isDarkMode*/)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.getWindow().setStatusBarColor(color);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On API 19–20 Window has no setStatusBarColor, so the color goes through the
                    // KitKat branch of setStatusBarColor above.
                    StatusBarUtils.setStatusBarColor(activity, color);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //6.0以上支持浅色状态栏
                activity.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // LAYOUT_FULLSCREEN lets content draw under the status bar, which is why the first
                // child below is made to fit system windows.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                activity.getWindow().setStatusBarColor(color);
                ViewGroup mContentView = (ViewGroup) activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
                // getChildAt(0) is null before any content view is set; then only the flags and
                // color change.
                View mChildView = mContentView.getChildAt(0);
                if (mChildView != null) {
                    //注意不是设置 ContentView 的 FitsSystemWindows, 而是设置 ContentView 的第一个子 View . 使其不为系统 View 预留空间.
                    mChildView.setFitsSystemWindows(true);
                    // Asks for a fresh insets dispatch so the changed fitsSystemWindows takes
                    // effect without waiting for the next layout-driven one.
                    ViewCompat.requestApplyInsets(mChildView);
                }
            }
        }
    }

    @SuppressLint("LongLogTag")
    static boolean setMiuiLightMode(Activity activity, boolean darkmode) {
        boolean result = false;
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                Class clazz = window.getClass();
                try {
                    int darkModeFlag = 0;
                    Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                    Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                    // The field is static, so the object passed to getInt is ignored.
                    darkModeFlag = field.getInt(layoutParams);
                    Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                    if (darkmode) {
                        extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//状态栏黑色字体
                    } else {
                        extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                    }
                    result = true;
                } catch (Exception e) {
                    AlogLogger.error("AMB_UTIL_Eyes", "MIUISetStatusBarLightMode failed: " + e.getMessage());
                }
            }
        }
        return result;
    }

    @SuppressLint("LongLogTag")
    static boolean setFlymeLightMode(Activity activity, boolean darkFlag) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow()
                    .getAttributes();
            Field darkFlagField = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlagsField = WindowManager.LayoutParams.class
                    .getDeclaredField("meizuFlags");
            darkFlagField.setAccessible(true);
            meizuFlagsField.setAccessible(true);
            // The bit comes from a static field, so the receiver is null. Example: with bit 4 and
            // value 1, setting gives 5 and clearing gives 1.
            int bit = darkFlagField.getInt(null);
            int value = meizuFlagsField.getInt(lp);
            if (darkFlag) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlagsField.setInt(lp, value);
            // Writing the params back makes the window apply the changed field.
            activity.getWindow().setAttributes(lp);
            return true;
        } catch (Exception e) {
            AlogLogger.error("AMB_UTIL_Eyes", "FlymeSetStatusBarLightMode:" + e.getMessage());
            return false;
        }
    }

    /**
     * All four paddings are replaced: left, right and bottom become 0, and top becomes paddingTop.
     */
    static void setStatusBarPadding(Activity activity, int paddingTop) {
        int top = paddingTop;
        ViewGroup mContentView = (ViewGroup) activity.getWindow().findViewById(
                Window.ID_ANDROID_CONTENT);

        mContentView.setPadding(0, top, 0, 0);
    }
}
