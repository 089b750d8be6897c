/*
 * Process-wide singleton that shows a draggable overlay window once the app may draw over other
 * apps, and otherwise asks the user for that permission. The permission check and request branch
 * first on API level: below 23 they pick a vendor-specific helper through RomChecker, and at 23 or
 * later they use the platform overlay settings, with Meizu handled on its own either way. Each
 * request goes through a single confirmation dialog, whose callback opens the matching settings
 * screen. showFloatWindow and removeFloatWindow are paired by the isWindowDetached flag. The first
 * time the window is shown, a tip popup appears next to it and dismisses itself after five
 * seconds.
 */
package com.iqiyi.amoeba.livecast.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.permission.rom.DefaultOverlayPermission;
import com.iqiyi.amoeba.common.permission.rom.HuaweiOverlayPermission;
import com.iqiyi.amoeba.common.permission.rom.MeizuOverlayPermission;
import com.iqiyi.amoeba.common.permission.rom.MiuiOverlayPermission;
import com.iqiyi.amoeba.common.permission.rom.Rom360OverlayPermission;
import com.iqiyi.amoeba.common.permission.rom.RomChecker;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.livecast.R;

import java.lang.reflect.Method;

/**
 * 悬浮窗管理器
 */
public class FloatWindowManager {

    /**
     * The view currently or most recently added to the window manager. It stays set after removal,
     * so hideFloatView and showFloatView still act on it.
     */
    private FloatWindowView floatView = null;

    private WindowManager windowManager;

    /**
     * True while no float view is attached. showFloatWindow and removeFloatWindow each check it
     * first, so a second call of the same kind only logs an error.
     */
    private boolean isWindowDetached = true;

    private PopupWindow tipPopup;

    /**
     * volatile is what makes the double-checked locking in getInstance safe, because other threads
     * cannot see a partly constructed instance.
     */
    private static volatile FloatWindowManager instance = null;
    /**
     * Cleared by the positive, negative and cancel handlers. Until one of them runs,
     * showPermissionDialog refuses to open another dialog.
     */
    private boolean isPermissionDialogShowing = false;
    private AmobaDialog permissionDialog;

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

    public void showOrRequestPermission(Context context, Activity activity) {
        // When permission is missing, the window is not shown now. A later call is needed after
        // the user grants it.
        if (hasOverlayPermission(context)) {
            showFloatWindow(context);
        } else {
            requestOverlayPermission(context, activity);
        }
    }

    private boolean hasOverlayPermission(Context context) {

        // Below API 23 the first matching vendor check decides. A device that matches none of them
        // falls through to checkOverlayPermissionModern, which then reports true unless it is
        // Meizu.
        if (Build.VERSION.SDK_INT < 23) {
            if (RomChecker.isMiuiRom()) {
                return checkMiuiOverlay(context);
            } else if (RomChecker.isMeizuRom()) {
                return checkMeizuOverlay(context);
            } else if (RomChecker.isHuaweiRom()) {
                return checkHuaweiOverlay(context);
            } else if (RomChecker.is360Rom()) {
                return check360Overlay(context);
            } else if (RomChecker.isDefaultRom()) {
                return checkDefaultOverlay(context);
            }
        }
        return checkOverlayPermissionModern(context);
    }

    private boolean checkHuaweiOverlay(Context context) {
        return HuaweiOverlayPermission.hasPermission(context);
    }

    private boolean checkMiuiOverlay(Context context) {
        return MiuiOverlayPermission.hasPermission(context);
    }

    private boolean checkMeizuOverlay(Context context) {
        return MeizuOverlayPermission.hasPermission(context);
    }

    private boolean check360Overlay(Context context) {
        return Rom360OverlayPermission.hasPermission(context);
    }

    private boolean checkDefaultOverlay(Context context) {
        return DefaultOverlayPermission.hasPermission(context);
    }

    /**
     * 通过SDK判断是否有权限，魅族ROM单独判断
     */
    private boolean checkOverlayPermissionModern(Context context) {
        // Meizu is checked through its own helper on every API level, before the version test.
        if (RomChecker.isMeizuRom()) {
            return checkMeizuOverlay(context);
        }
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        try {
            // canDrawOverlays is invoked through reflection. If the lookup or call throws, the
            // error is logged and the method falls through to report permission as granted.
            Method method = Settings.class.getDeclaredMethod("canDrawOverlays", Context.class);
            return (Boolean) method.invoke(null, context);
        } catch (Exception e) {
            AlogLogger.error("AMB_CAST_LiveCastFloatWindowManager", Log.getStackTraceString(e));
        }
        return true;
    }

    /**
     * 申请悬浮窗口权限
     */
    public void requestOverlayPermission(Context context, Activity activity) {
        // Below API 23 a device that matches no vendor check gets no dialog and no settings
        // screen.
        if (Build.VERSION.SDK_INT < 23) {
            if (RomChecker.isMiuiRom()) {
                requestMiuiPermission(context);
            } else if (RomChecker.isMeizuRom()) {
                requestMeizuPermission(context);
            } else if (RomChecker.isHuaweiRom()) {
                requestHuaweiPermission(context);
            } else if (RomChecker.is360Rom()) {
                request360Permission(context);
            } else if (RomChecker.isDefaultRom()) {
                requestDefaultPermission(context);
            }
        } else {
            dispatchPermissionRequest(context, activity);
        }
    }

    private void request360Permission(Context context) {
        // The callback runs when the user presses one of the dialog buttons, not when this method
        // returns.
        showPermissionDialog(context, isConfirm -> {
            open360PermissionSettings(context, isConfirm);
        });
    }

    private static void open360PermissionSettings(Context context, boolean isConfirm) {
        if (isConfirm) {
            Rom360OverlayPermission.applyPermission(context);
        } else {
            AlogLogger.error("AMB_CAST_LiveCastFloatWindowManager",
                    "ROM:360, user manually refuse OVERLAY_PERMISSION");
        }
    }

    private void requestHuaweiPermission(Context context) {
        showPermissionDialog(context, isConfirm -> {
            openHuaweiPermissionSettings(context, isConfirm);
        });
    }

    private static void openHuaweiPermissionSettings(Context context, boolean isConfirm) {
        if (isConfirm) {
            HuaweiOverlayPermission.applyPermission(context);
        } else {
            AlogLogger.error("AMB_CAST_LiveCastFloatWindowManager",
                    "ROM:huawei, user manually refuse OVERLAY_PERMISSION");
        }
    }

    private void requestMeizuPermission(Context context) {
        showPermissionDialog(context, isConfirm -> {
            openMeizuPermissionSettings(context, isConfirm);
        });
    }

    private static void openMeizuPermissionSettings(Context context, boolean isConfirm) {
        if (isConfirm) {
            MeizuOverlayPermission.applyPermission(context);
        } else {
            AlogLogger.error("AMB_CAST_LiveCastFloatWindowManager",
                    "ROM:meizu, user manually refuse OVERLAY_PERMISSION");
        }
    }

    private void requestMiuiPermission(Context context) {
        showPermissionDialog(context, isConfirm -> {
            openMiuiPermissionSettings(context, isConfirm);
        });
    }

    private static void openMiuiPermissionSettings(Context context, boolean isConfirm) {
        if (isConfirm) {
            MiuiOverlayPermission.applyPermission(context);
        } else {
            AlogLogger.error("AMB_CAST_LiveCastFloatWindowManager",
                    "ROM:miui, user manually refuse OVERLAY_PERMISSION");
        }
    }

    private void requestDefaultPermission(Context context) {
        showPermissionDialog(context, isConfirm -> {
            openDefaultPermissionSettings(context, isConfirm);
        });
    }

    private static void openDefaultPermissionSettings(Context context, boolean isConfirm) {
        if (isConfirm) {
            DefaultOverlayPermission.applyPermission(context);
        } else {
            AlogLogger.error("AMB_CAST_LiveCastFloatWindowManager",
                    "ROM:miui, user manually refuse OVERLAY_PERMISSION");
        }
    }

    /**
     * 通用 rom 权限申请
     */
    private void dispatchPermissionRequest(Context context, Activity activity) {
        // Meizu keeps its vendor flow at every API level. Other devices get the generic dialog,
        // whose confirmation opens the system overlay settings screen.
        if (RomChecker.isMeizuRom()) {
            requestMeizuPermission(context);
        } else if (Build.VERSION.SDK_INT >= 23) {
            showPermissionDialog(context, isConfirm -> {
                onOverlayPermissionDialogResult(context, activity, isConfirm);
            });
        }
    }

    private static void onOverlayPermissionDialogResult(Context context, Activity activity, boolean isConfirm) {
        if (isConfirm) {
            // startOverlaySettings can throw from its field lookup or from launching the activity.
            // Both are caught here and logged, so a failed launch leaves the dialog closed with no
            // settings screen.
            try {
                startOverlaySettings(context, activity);
            } catch (Exception e) {
                AlogLogger.error("AMB_CAST_LiveCastFloatWindowManager", Log.getStackTraceString(e));
            }
        } else {
            AlogLogger.debug("AMB_CAST_LiveCastFloatWindowManager",
                    "user manually refuse OVERLAY_PERMISSION");
        }
    }

    public static void startOverlaySettings(Context context, Activity activity) throws NoSuchFieldException, IllegalAccessException {
        String settingClz = "ACTION_MANAGE_OVERLAY_PERMISSION";
        // The returned field is unused. The lookup only serves to throw NoSuchFieldException when
        // Settings lacks the constant, which aborts before any intent is sent.
        Settings.class.getDeclaredField(settingClz);
        final Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
        // The package URI opens the overlay settings for this app, and the result comes back to
        // the activity's onActivityResult with request code 3001. activity must be non-null.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        activity.startActivityForResult(intent, 3001);
    }

    private interface OverlayPermissionCallback {
        void confirmResult(boolean isConfirm);
    }

    private void showPermissionDialog(Context context, OverlayPermissionCallback callback) {
        // Stops a second dialog from stacking on one that is still open. A dismissed dialog clears
        // the flag, so the next call builds a fresh one.
        if (permissionDialog != null && isPermissionDialogShowing) {
            return;
        }
        permissionDialog = new AmobaDialog()
                .setTitle(context.getString(R.string.suspension_permission_dialog_title))
                .setMessage(context.getString(R.string.suspension_permission_dialog_message))
                .setPositiveButton(context.getString(R.string.suspension_permission_dialog_positive), () -> {
                    onPermissionConfirmed(callback);
                })
                .setNegativeButton(context.getString(R.string.suspension_permission_dialog_negative), () -> {
                    onPermissionRejected(callback);
                })
                .setCancelListener(() -> onPermissionDialogDismissed());

        permissionDialog.setPositiveEnabled(true);
        // context must be a BaseActivity for the fragment manager; any other Context throws
        // ClassCastException here.
        permissionDialog.show(((BaseActivity) context).getSupportFragmentManager(), "SuspensionPermissionDialog");
        isPermissionDialogShowing = true;
    }

    private void onPermissionConfirmed(OverlayPermissionCallback callback) {
        // The callback runs before the flag is cleared, so a dialog requested from inside the
        // callback is still blocked.
        callback.confirmResult(true);
        isPermissionDialogShowing = false;
    }

    private void onPermissionRejected(OverlayPermissionCallback callback) {
        callback.confirmResult(false);
        isPermissionDialogShowing = false;
    }

    private void onPermissionDialogDismissed() {
        isPermissionDialogShowing = false;
    }

    public void showFloatWindow(Context context) {
        // The flag is cleared before addView, so if addView throws, the manager still treats the
        // window as attached until removeFloatWindow is called.
        if (!isWindowDetached) {
            AlogLogger.error("AMB_CAST_LiveCastFloatWindowManager", "view is already added here");
            return;
        }
        isWindowDetached = false;
        if (windowManager == null) {
            // Taken from the application context and cached, so the same window manager is used to
            // remove the view later.
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.packageName = context.getPackageName();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL passes
        // touches outside the view's bounds through to it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        layoutParams.format = PixelFormat.RGBA_8888;

        // With a top-left gravity, x and y are pixel offsets from the screen's top-left corner. On
        // a 1080x1920 screen at density 3, x is 1080-300=780 and y is 1920-513=1407, which puts
        // the view's corner 100dp from the right and 171dp from the bottom.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = screenWidth - dpToPx(context, 100);
        layoutParams.y = screenHeight - dpToPx(context, 171);
        floatView = new FloatWindowView(context);
        floatView.setParams(layoutParams);
        // Marking the view as showing lets its snap animation update the window layout.
        // removeFloatWindow clears this again before removing the view.
        floatView.setIsShowing(true);

        windowManager.addView(floatView, layoutParams);

        //是否要显示tips指引
        SharedPreferences preferences = context.getSharedPreferences("live_cast",
                Context.MODE_PRIVATE);
        boolean isFirstFloatWindowShow = preferences.getBoolean("floatWindowFirst", true);
        if (isFirstFloatWindowShow) {
            int xoff = layoutParams.x;
            int height = measureFloatViewHeight(floatView);
            // height/2 uses integer division before the multiply, so a height of 101 gives 150.
            // With height 100 at density 3, yoff is 1407-150-15=1242.
            int yoff = layoutParams.y - height / 2 * 3 - dpToPx(context, 5);
            showTipPopup(context, floatView, xoff, yoff);
        }
        // Written after every show, whether or not the tip appeared, so the tip is shown at most
        // once per install until the preferences are cleared.
        preferences.edit().putBoolean("floatWindowFirst", false).apply();
    }

    public int measureFloatViewHeight(FloatWindowView floatView) {
        // The measured height is read before any layout pass, so it reflects this measure call
        // alone.
        floatView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return floatView.getMeasuredHeight();
    }
    private void showTipPopup(Context context, View anchor, int xOffset, int yOffset) {
        // Only onFinish matters: after 5000 ms it dismisses the tip. The 1000 ms ticks do nothing.
        CountDownTimer counter = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                dismissTipPopup();
            }
        };
        View popupView = LayoutInflater.from(context).inflate(R.layout.live_cast_on_popup_window_layout, null, false);
        // The last argument makes the popup focusable.
        tipPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        tipPopup.setAnimationStyle(R.anim.anim_popup_window_in);
        //popup 不需要消费touch事件 没必要处理touchInterceptor 这里会拦截 FloatView的 touch事件
        tipPopup.setTouchable(false);
        /**
         * 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框
         */
        tipPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        tipPopup.showAsDropDown(anchor, xOffset, yOffset);
        // The timer starts only after the popup is shown, so the five seconds count from its
        // appearance.
        counter.start();

    }

    /**
     * 移除悬浮窗
     */
    public void removeFloatWindow() {
        if (isWindowDetached) {
            AlogLogger.error("AMB_CAST_LiveCastFloatWindowManager", "window can not be dismiss cause it has not been added");
            return;
        }
        isWindowDetached = true;
        // Clearing showing stops a snap animation that is in flight: its next frame sees the flag
        // and ends without touching the removed view.
        floatView.setIsShowing(false);
        if (windowManager != null && floatView != null) {
            // removeViewImmediate detaches the view synchronously, so a following showFloatWindow
            // can add a new one at once.
            windowManager.removeViewImmediate(floatView);
        }
    }

    public void dismissTipPopup() {
        if (tipPopup != null && tipPopup.isShowing()) {
            tipPopup.dismiss();
        }
    }

    /**
     * 隐藏悬浮窗内容
     */
    public void hideFloatView() {
        if (floatView != null) {
            // Only the inflated content is hidden; the window itself stays attached and
            // isWindowDetached is unchanged.
            floatView.contentView.setVisibility(View.GONE);
        }
    }

    public void showFloatView() {
        if (floatView != null) {
            floatView.contentView.setVisibility(View.VISIBLE);
        }
    }

    private int dpToPx(Context context, float dp) {
        float density;
        density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example,
        // 15dp at density 2.75 is 41.25, plus 0.5 gives 41.75, which truncates to 41.
        return (int) (dp * density + 0.5f);
    }
}
