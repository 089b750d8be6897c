/*
 * Shows a custom bubble layout as a toast placed near a given screen point, reusing one static
 * Toast that showBubble creates and cancelToast clears. Each call increments a show counter in the
 * "player" preferences. Reflection on the toast's internal window parameters sets window flags and
 * wrap-content size. Clicking the bubble toggles a checkbox and stores the opposite value as
 * "show_bubble". If any step throws, a plain text toast is posted to the main thread instead.
 */
package com.iqiyi.amoeba.player.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.player.R;

import java.lang.reflect.Field;

/**
 * Shows the player's bubble tip as a custom toast.
 */
public class PlayerToastUtils {

    /**
     * Setting the field to null makes the next showBubble build a fresh Toast rather than reuse
     * the cancelled one.
     */
    static public void cancelToast(Context context) {
        if (bubbleToast != null) {
            bubbleToast.cancel();
            bubbleToast = null;
        }
    }

    /**
     * Created lazily by showBubble, so successive bubbles replace the view on the same Toast until
     * cancelToast clears it.
     */
    static Toast bubbleToast = null;

    static public void showBubble(Context context, String msg, int centerX, int centerY) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("player", Context.MODE_PRIVATE);
            // The counter is written before any view work, so it still increases when a later step
            // throws and the fallback toast is shown.
            final int showNum = sharedPreferences.getInt("show_bubble_num", 0);
            final int newNum = showNum + 1;
            sharedPreferences.edit().putInt("show_bubble_num", newNum).apply();
            if (bubbleToast == null) {
                // The placeholder text never shows because setView replaces the content below.
                bubbleToast = Toast.makeText(context, "toast", Toast.LENGTH_LONG);
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.player_bubble_layout, null);
            TextView bubble = view.findViewById(R.id.toast_text);
            ImageView close = view.findViewById(R.id.bubble_close);
            CheckBox checkBox = view.findViewById(R.id.player_bubble_checkbox);
            View root = view.findViewById(R.id.ll_player_bubble_tips);
            bubble.setText(msg);
            // Measuring with unspecified specs gives the wrap-content size before the view is
            // attached, and the gravity offsets need that size.
            view.measure(0, 0);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            AlogLogger.warn("AMB_UTIL_PlayerToastUtils", "showBubble: width is " + width + ", height is " + height);
            Point outSize = new Point();
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getSize(outSize);
            final int sidePadding = 0;
            // For example, with a 1080-pixel-wide screen, centerX 300 anchors top-left with y =
            // centerY - height, so the bubble's bottom edge sits at centerY. Exactly 540 centers
            // it horizontally. At 900 with width 400, it anchors bottom-right at x = 1080 - 900 -
            // 200 + 104 = 84 and y = 100.
            if (centerX < (outSize.x / 2)) {
                bubbleToast.setGravity(Gravity.TOP | Gravity.LEFT, sidePadding, centerY - height);
            } else if (centerX == (outSize.x / 2)) {
                bubbleToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, centerY - height);
            } else {
                bubbleToast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, outSize.x - centerX - width / 2 + 104, 100);
            }
            bubbleToast.setView(view);
            // Adjust the toast window's hidden layout params through reflection
            Object mTN = getHiddenField(bubbleToast, "mTN");
            if (mTN != null) {
                Object mParams = getHiddenField(mTN, "mParams");
                if (mParams != null && mParams instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mParams;
                    // Assigning the flags replaces every flag the toast had set with just
                    // keep-screen-on and not-focusable.
                    params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                }
            }
            if (bubbleToast != null) {
                bubbleToast.show();
            }
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only the bubble view is hidden. The toast window itself stays until its long
                    // duration ends.
                    view.setVisibility(View.GONE);
                }
            });
            root.setOnClickListener(v -> {
                // The stored preference is always the inverse of the new checkbox state: checking
                // it stores show_bubble false.
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    sharedPreferences.edit().putBoolean("show_bubble", true).apply();
                } else {
                    checkBox.setChecked(true);
                    sharedPreferences.edit().putBoolean("show_bubble", false).apply();
                }
            });
        } catch (Exception e) {
            // The fallback toast is shown from the main looper, so any calling thread works.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * getDeclaredField searches only the object's exact runtime class and throws
     * NoSuchFieldException when the field is absent. setAccessible lets a private field be read.
     */
    private static Object getHiddenField(Object instance, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        Field field = instance.getClass().getDeclaredField(fieldName);
        if (field != null) {
            field.setAccessible(true);
            return field.get(instance);
        }
        return null;
    }
}
