/*
 * Converts dips to pixels, reads the screen size with or without the status bar, sets one window's
 * brightness and finds a view's centre on screen. Width and height come from getMetrics, which
 * asks the WindowManager's default display and falls back on resource metrics.
 */
package com.iqiyi.amoeba.common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class ScreenUtil {

    public static int dipToPx(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds half away from zero: 10 dip at density 2.75 is 27.5 + 0.5 = 28; -10 dip gives
        // -28.
        return (int) (dip * density + (dip >= 0 ? 0.5f : -0.5f));
    }

    public static int getScreenWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    /**
     * Screen height without the status bar.
     */
    public static int getContentHeight(Context context) {
        int height = getScreenHeight(context);
        // Looks the platform dimen up by name; when it is not found the id is 0 and the full
        // height is returned.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            height -= context.getResources().getDimensionPixelSize(resId);
        }
        return height;
    }

    /**
     * brightness 0..255; applied to this activity's window only.
     */
    public static void setScreenBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Clamps, then scales to the window's 0..1 range: 128 gives about 0.502, 300 gives 1.
        lp.screenBrightness = Math.max(0, Math.min(255, brightness)) / 255f;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * The view's centre in screen coordinates: {x, y}.
     */
    public static int[] getCenterOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Integer halves: a width of 101 adds 50.
        return new int[]{location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2};
    }

    private static DisplayMetrics getMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        } else {
            // Without a WindowManager the resource metrics are used, replacing the empty object
            // made above.
            metrics = context.getResources().getDisplayMetrics();
        }
        return metrics;
    }
}
