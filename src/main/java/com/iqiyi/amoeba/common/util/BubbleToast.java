/*
 * Shows a short text bubble in a PopupWindow at a given position in the activity's window, keeping
 * at most one bubble through a static reference. Each new bubble first dismisses the previous one,
 * and the user can close it by touching outside it.
 */
package com.iqiyi.amoeba.common.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A cue bubble shown at a screen position until it is cancelled or the user touches outside.
 */
public class BubbleToast {
    /**
     * The one bubble on screen, or null; shared by every caller.
     */
    private static PopupWindow popup;

    public static void showBubbleToast(Activity activity, String text, int x, int y) {
        // Runs before the activity check, so even a call that shows nothing removes the old
        // bubble.
        cancelToast();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        // Every size derives from 8dp: e.g. at 3x density pad is 24px, giving 24px side padding,
        // 12px top and bottom padding and a 24px corner radius.
        int pad = ScreenUtil.dipToPx(activity, 8);
        textView.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE0333333);
        bg.setCornerRadius(pad);
        textView.setBackground(bg);
        popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        // x and y are offsets from the top-left (top-start) corner of the activity's decor view.
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START, x, y);
    }

    public static void cancelToast() {
        if (popup != null) {
            try {
                // Dismissing can throw if the window holding the popup is already gone; the error
                // is logged and the reference is cleared either way.
                popup.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            popup = null;
        }
    }
}
