/*
 * Manages one floating cast view that is added directly to the WindowManager as an overlay window.
 * showFloatWindow checks the overlay permission and either adds the view or opens the system
 * settings page instead. The singleton holds the view, the WindowManager and an optional
 * first-time tip popup, so showFloatView adds at most one view until removeFloatView clears it.
 * hideFloatView and showFloatViewContent only toggle the content's visibility while the window
 * stays added.
 */
package com.iqiyi.amoeba.cast.floatview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.player.R;

/**
 * 投屏悬浮窗管理器：投屏转到后台时显示可拖动的悬浮球，点击回到投屏控制界面
 */
public class FloatWindowManager {
    private static final String TAG = "AMB_CAST_FloatWindowManager";
    /** Request code of the overlay settings page; HomeActivity shows the window on its result. */
    public static final int REQUEST_OVERLAY_PERMISSION = 2004;

    /**
     * Double-checked locking; volatile ensures another thread never sees a partly constructed
     * instance.
     */
    private static volatile FloatWindowManager instance = null;
    private CastFloatView floatView;
    private WindowManager windowManager;
    private PopupWindow tipPopup;

    public static FloatWindowManager getInstance() {
        if (instance == null) {
            synchronized (FloatWindowManager.class) {
                if (instance == null) {
                    instance = new FloatWindowManager();
                }
            }
        }
        return instance;
    }

    private boolean hasOverlayPermission(Context context) {
        // Before API 23 the overlay permission is granted at install time, so no runtime check
        // exists.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    /**
     * Shows the floating window, or asks for the overlay permission first.
     */
    public void showFloatWindow(Context context, Activity activity) {
        if (hasOverlayPermission(context)) {
            showFloatView(activity);
        } else {
            requestPermissionByRom(context, activity);
        }
    }

    /**
     * Opens the system overlay permission page; the answer comes back to the activity with
     * REQUEST_OVERLAY_PERMISSION.
     */
    public void requestPermissionByRom(Context context, Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        try {
            activity.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
        } catch (Exception e) {
            AlogLogger.error(TAG, "no overlay permission page: " + e);
        }
    }

    public void showFloatView(Activity activity) {
        // A second call would add another overlay window, so it is ignored while a view is held.
        if (floatView != null) {
            AlogLogger.error(TAG, "view is already added here");
            return;
        }
        // The view is built from the application context, so it holds no reference to the activity
        // that opened it.
        Context context = activity.getApplicationContext();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.packageName = context.getPackageName();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touch-modal: key events, and touches outside the view, go to the
        // windows below it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // From API 26 app overlays must use TYPE_APPLICATION_OVERLAY; older releases use the
        // system error window type.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        float density = context.getResources().getDisplayMetrics().density;
        // Places the view's top-left corner 100 dp from the right edge and 171 dp from the bottom,
        // rounded to the nearest pixel. For example, a 1080x1920 screen at density 3 gives x =
        // 1080 - 300 = 780 and y = 1920 - 513 = 1407.
        layoutParams.x = screenSize.x - (int) (100 * density + 0.5f);
        layoutParams.y = screenSize.y - (int) (171 * density + 0.5f);

        floatView = new CastFloatView(context);
        floatView.setParams(layoutParams);
        floatView.setIsShowing(true);
        windowManager.addView(floatView, layoutParams);

        // 首次显示时给出提示
        SharedPreferences preferences = context.getSharedPreferences("cast", Context.MODE_PRIVATE);
        if (preferences.getBoolean("floatWindowFirst", true)) {
            View tip = LayoutInflater.from(activity).inflate(R.layout.cast_float_tip, null, false);
            tipPopup = new PopupWindow(tip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            tipPopup.setTouchable(false);
            tipPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
            // The tip sits 60 dp above the view, clamped at the top of the screen; at density 3
            // and y 1407 it is drawn at y 1227.
            tipPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT,
                    layoutParams.x, Math.max(0, layoutParams.y - (int) (60 * density)));
        }
        // The flag is cleared on every show, so the tip appears only on the first show for this
        // app's data.
        preferences.edit().putBoolean("floatWindowFirst", false).apply();
    }

    public boolean isTipShowing() {
        return tipPopup != null && tipPopup.isShowing();
    }

    public void dismissTip() {
        if (isTipShowing()) {
            tipPopup.dismiss();
        }
    }

    /**
     * 移除悬浮窗
     */
    public void removeFloatView() {
        dismissTip();
        if (floatView == null) {
            return;
        }
        // removeViewImmediate detaches synchronously, so floatView can be cleared and a new view
        // added straight after.
        floatView.setIsShowing(false);
        if (windowManager != null) {
            windowManager.removeViewImmediate(floatView);
        }
        floatView = null;
    }

    /**
     * True while the window is added, even when hideFloatView has hidden its content.
     */
    public boolean isShowing() {
        return floatView != null;
    }

    public void hideFloatView() {
        if (floatView != null) {
            floatView.contentView.setVisibility(View.GONE);
        }
    }

    public void showFloatViewContent() {
        if (floatView != null) {
            floatView.contentView.setVisibility(View.VISIBLE);
        }
    }
}
