/*
 * Shows toasts that use the app's rounded layout and sit centred on screen. showToast keeps one
 * static toast that each call cancels and refills, while the other methods build a new toast on
 * every call. When building a toast throws, as Toast's constructor does on a thread without a
 * Looper, the methods post a plain platform toast to the main thread through a shared handler
 * instead.
 */
package com.iqiyi.amoeba.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.amoeba.common.R;

public class ToastUtil {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread calls
     * in.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reused across showToast calls, so a new message replaces the previous one instead of
     * queueing behind it.
     */
    private static Toast currentToast;

    public static void showToast(Context context, String toastText) {
        if (context == null) {
            return;
        }
        // The application context keeps this static toast from holding on to an activity.
        context = context.getApplicationContext();
        if (currentToast == null) {
            try {
                // If this constructor throws, currentToast stays null and the next call tries
                // again.
                currentToast = new Toast(context);
                View v = LayoutInflater.from(context).inflate(R.layout.common_toast_layout_round_corner, null);
                TextView txt = (TextView) v.findViewById(R.id.toast_text);
                txt.setText(toastText);
                currentToast.setDuration(Toast.LENGTH_SHORT);
                currentToast.setGravity(Gravity.CENTER, 0, 0);
                currentToast.setView(v);
                currentToast.show();
            } catch (Exception e) {
                // Fallback for callers on a thread without a Looper
                final Context fallbackContext = context;
                final String fallbackText = toastText;
                // The toast is shown on the main thread, so the calling thread returns at once.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(fallbackContext, fallbackText, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            // Hides the toast that is showing now; the refilled toast is shown on the main thread
            // 50 ms after this cancel.
            currentToast.cancel();
            View v = LayoutInflater.from(context).inflate(R.layout.common_toast_layout_round_corner, null);
            TextView txt = (TextView) v.findViewById(R.id.toast_text);
            txt.setText(toastText);
            currentToast.setDuration(Toast.LENGTH_SHORT);
            currentToast.setGravity(Gravity.CENTER, 0, 0);
            currentToast.setView(v);
            currentToast.setDuration(Toast.LENGTH_SHORT);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentToast.show();
                }
            }, 50);
        }
    }

    public static void showLongToast(Context context, String toastText) {
        try {
            if (context == null) {
                return;
            }
            // Uses the context as passed and builds a new toast each call, so rapid calls queue
            // rather than replace each other.
            Toast toast = new Toast(context);
            View v = LayoutInflater.from(context).inflate(R.layout.common_toast_layout_round_corner, null);
            TextView txt = (TextView) v.findViewById(R.id.toast_text);
            txt.setText(toastText);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(v);
            toast.show();
        } catch (Exception e) {
            mainHandler.post(() -> Toast.makeText(context, toastText, Toast.LENGTH_LONG).show());
        }
    }

    public static void showToastWithOffset(Context context, String toastText, int offset) {
        try {
            if (context == null) {
                return;
            }
            Toast toast = new Toast(context);
            View v = LayoutInflater.from(context).inflate(R.layout.common_toast_layout_round_corner, null);
            // Zero is fully transparent, so this replaces the root view's background and only the
            // text shows.
            v.setBackgroundColor(0);
            TextView txt = (TextView) v.findViewById(R.id.toast_text);
            txt.setText(toastText);
            toast.setDuration(Toast.LENGTH_SHORT);
            // offset moves the toast down from the centre by that many pixels, and a negative
            // value moves it up.
            toast.setGravity(Gravity.CENTER, 0, offset);
            toast.setView(v);
            toast.show();
        } catch (Exception e) {
            mainHandler.post(() -> {
                // The fallback keeps the centre gravity and the offset but uses the platform
                // layout.
                Toast toast2 = Toast.makeText(context, toastText, Toast.LENGTH_SHORT);
                toast2.setGravity(Gravity.CENTER, 0, offset);
                toast2.show();
            });
        }
    }

    public static void showShortToast(Context context, String toastText) {
        try {
            if (context == null) {
                return;
            }
            Toast toast = new Toast(context);
            View v = LayoutInflater.from(context).inflate(R.layout.common_toast_layout_round_corner, null);
            TextView txt = (TextView) v.findViewById(R.id.toast_text);
            txt.setText(toastText);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(v);
            toast.show();
        } catch (Exception e) {
            mainHandler.post(() -> Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show());
        }
    }

    public static void showAppToast(Context context, String toastText) {
        if (context == null) {
            return;
        }
        // The context argument only guards against null; the toast is built from the holder's
        // context, uses the platform layout and has no fallback.
        Toast toast = Toast.makeText(org.velreren.android.pingback.context.ContextHolder.getContext(), toastText, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
