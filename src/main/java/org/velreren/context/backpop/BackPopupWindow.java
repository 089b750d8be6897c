/*
 * Wraps a non-focusable PopupWindow, 28 dp high, around an inflated layout with content text, tips
 * text, a logo, close and back buttons, and a guide strip. Setters choose which of these views are
 * visible. show places the window at offsets from the bottom-left of the anchor's window, and
 * updatePosition moves it while it is showing. slideIn animates the guide in, then slides it out
 * by itself 2 seconds later, recoloring the container on the way in and restoring the color on the
 * way out.
 */
package org.velreren.context.backpop;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.velreren.context.R;
import org.velreren.context.exception.ExceptionReporter;
import org.velreren.context.utils.UiHelper;
import com.velreren.baselib.display.DensityUtils;

public class BackPopupWindow {
    private PopupWindow popupWindow;
    private View contentView, anchorView;
    private Context context;
    private ImageView logoView;
    private TextView tipsText, contentText;
    private LinearLayout container, guideView;
    private String packageName;

    public BackPopupWindow(View anchor, String packageName) {
        context = anchor.getContext();
        anchorView = anchor;
        this.packageName = packageName;
        initViews();
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dp2pxWithAppContext(28.0F));
        // Not focusable, so the underlying window keeps input focus; touchable, so the buttons get
        // clicks; outside touches do not dismiss it.
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
    }

    private void initViews() {
        // Inflated without a parent, so the root's layout parameters are ignored and the size
        // comes from the PopupWindow constructor.
        contentView = LayoutInflater.from(UiHelper.getInflateContext(context)).inflate(R.layout.back_popupwindow_content, null);
        container = (LinearLayout) contentView.findViewById(R.id.popup_container);
        contentText = (TextView) contentView.findViewById(R.id.popup_content);
        tipsText = (TextView) contentView.findViewById(R.id.popup_tips);
        logoView = (ImageView) contentView.findViewById(R.id.popup_logo);
        guideView = (LinearLayout) contentView.findViewById(R.id.popup_guide);
        guideView.setVisibility(View.GONE);
    }

    public void setContentText(String tips) {
        // At most one text view shows: the tips view for the specially handled package and the
        // content view otherwise; empty text hides both.
        if (TextUtils.isEmpty(tips)) {
            contentText.setVisibility(View.GONE);
            tipsText.setVisibility(View.GONE);
        } else if ("com.baidu.tieba".equals(packageName)) {
            contentText.setVisibility(View.GONE);
            tipsText.setVisibility(View.VISIBLE);
            tipsText.setText(tips);
        } else {
            contentText.setVisibility(View.VISIBLE);
            tipsText.setVisibility(View.GONE);
            contentText.setText(tips);
        }
    }

    public void setLogoUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            logoView.setVisibility(View.GONE);
        } else {
            logoView.setVisibility(View.VISIBLE);
            logoView.setTag(url);
            UiHelper.loadImage(logoView);
        }
    }

    public void setLogoDrawable(Drawable drawable) {
        if (drawable == null) {
            logoView.setVisibility(View.GONE);
        } else {
            logoView.setVisibility(View.VISIBLE);
            logoView.setImageDrawable(drawable);
        }
    }

    public void setBackgroundDrawable(Drawable background) {
        // A null background leaves the current one in place rather than clearing it.
        if (background != null) {
            contentView.setBackgroundDrawable(background);
        }
    }

    public void setCloseVisible(boolean show) {
        // Looked up on each call; the layout must contain popup_close.
        View close = contentView.findViewById(R.id.popup_close);
        close.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setOnCloseClickListener(View.OnClickListener l) {
        contentView.findViewById(R.id.popup_close).setOnClickListener(l);
    }

    public void setOnBackClickListener(View.OnClickListener l) {
        contentView.findViewById(R.id.popup_back).setOnClickListener(l);
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void show(int x, int y) {
        if (popupWindow != null) {
            // A second show while already showing is ignored, so the first x and y stay; use
            // updatePosition to move the window.
            if (!popupWindow.isShowing()) {
                try {
                    popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.LEFT, x, y);
                } catch (WindowManager.BadTokenException e) {
                    // A stale window token, for example after the anchor's activity has finished,
                    // is reported rather than crashing.
                    ExceptionReporter.report(e);
                }
            }
        }
    }

    public void slideIn() {
        // Slides from 500 px left to the guide's place in 400 ms. The end listener then waits 2000
        // ms before slideOut, so the guide is on screen for about 2.8 s.
        ObjectAnimator in = ObjectAnimator.ofFloat(guideView, "translationX", -500, 0);
        in.setDuration(400);
        in.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                guideView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        slideOut();
                    }
                }, 2000);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        in.start();
        guideView.setVisibility(View.VISIBLE);
        // This color stays until slideOut's end listener sets 0xcc000000.
        tintContainer(-13421773);
    }

    /**
     * Only GradientDrawable and ColorDrawable backgrounds are recolored, in place; any other
     * background type is left unchanged.
     */
    private void tintContainer(int color) {
        Drawable background = container.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(color);
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(color);
        }
    }

    private void slideOut() {
        // Mirrors slideIn: the guide goes back 500 px left over 400 ms and is hidden at the end.
        ObjectAnimator out = ObjectAnimator.ofFloat(guideView, "translationX", 0, -500);
        out.setDuration(400);
        out.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                guideView.setVisibility(View.GONE);
                tintContainer(0xcc000000);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        out.start();
    }

    public void updatePosition(int x, int y) {
        if (isShowing()) {
            // Width and height of -1 move the window without resizing it, and the content view is
            // also shifted by x.
            popupWindow.update(x, y, -1, -1, true);
            popupWindow.getContentView().setTranslationX(x);
        }
    }

    public void setTouchInterceptor(View.OnTouchListener touchInterceptor) {
        if (popupWindow != null) {
            popupWindow.setTouchInterceptor(touchInterceptor);
        }
    }

    public View getAnchorView() {
        return anchorView;
    }

    public Context getContext() {
        return context;
    }

    public void dismiss() {
        // Dismisses only while showing, and swallows the token error if the window is already
        // gone.
        if (popupWindow != null && popupWindow.isShowing()) {
            try {
                popupWindow.dismiss();
            } catch (WindowManager.BadTokenException ignored) {
            }
        }
    }
}
