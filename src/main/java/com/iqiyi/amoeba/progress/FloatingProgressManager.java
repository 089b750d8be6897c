/*
 * Shows transfer progress in a draggable 50dp overlay window that holds a CircleProgressSector,
 * through one shared instance. show inflates the view, colors it, attaches touch handling and adds
 * it to the WindowManager. update, updateProgress, hide and onTransferResult then change that same
 * view. dismiss removes it and clears the fields, so isShowing turns false and the next show
 * rebuilds everything. Dragging moves the window, releasing after a drag animates it to the nearer
 * screen edge, and a tap reports a click and asks the ProgressListener to unfold its panel.
 */
package com.iqiyi.amoeba.progress;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;

import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.sdk.listener.EventListener2.ResourceResult2;
import com.iqiyi.wlanplay.R;

public class FloatingProgressManager {
    /**
     * Blue and grey finished-sector colors, loaded from resources on each show and used later by
     * update and applyGreyColor.
     */
    private static int activeColor;
    private static int inactiveColor;
    /**
     * Set by show, update and onTransferResult; while true and the value is below 100, the
     * finished sector is grey.
     */
    private boolean pending = false;
    private ProgressListener listener;
    private Point screenSize = new Point();
    private WindowManager windowManager;
    /**
     * Created in show after the touch listener is attached; the listener reads it only when touch
     * events arrive, after addView.
     */
    private WindowManager.LayoutParams layoutParams;
    private CircleProgressSector progressView;
    /**
     * Height of the system status bar in pixels, subtracted from drag positions; stays 0 if the
     * platform resource is not found.
     */
    private int statusBarHeight = 0;

    private FloatingProgressManager() {

    }

    /**
     * Returns the one shared instance held by SingletonHolder.
     */
    public static FloatingProgressManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Sets the listener once; later calls are ignored.
     */
    public void setFoldListener(ProgressListener foldListener) {
        if (listener == null) {
            listener = foldListener;
        }
    }

    /**
     * Update progress
     */
    public void updateProgress(int value) {
        if (progressView != null) {
            progressView.setProgress(value);
        }
    }

    /**
     * This method creates overlay to display transfer progress
     *
     * @param context Context of activity that request to show window
     */
    @SuppressLint("CheckResult")
    public void show(Context context, boolean pending, int value) {
        // pending is stored even when the overlay is already showing, but the early return leaves
        // the view's color unchanged in that case.
        this.pending = pending;
        if (isShowing()) {
            return;
        }
        activeColor = context.getResources().getColor(R.color.floating_window_background_color_blue);
        inactiveColor = context.getResources().getColor(R.color.floating_window_background_color_grey);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(context);
        progressView = (CircleProgressSector) inflater.inflate(R.layout.floating_progress, null);
        progressView.setUnfinishedColor(context.getResources().getColor(R.color.floating_window_background_color_light_grey));
        // Example: pending with value 60 gives grey; value 100 gives blue whether pending or not.
        progressView.setFinishedColor(this.pending && value < 100 ? inactiveColor : activeColor);
        windowManager.getDefaultDisplay().getSize(screenSize);
        updateProgress(value);
        // Touch and click listeners are attached before the view is added, so the first gesture is
        // already handled.
        attachTouchBehavior(context);

        layoutParams = new WindowManager.LayoutParams();
        // From Android O, app overlay windows use TYPE_APPLICATION_OVERLAY; earlier releases use
        // TYPE_SYSTEM_ALERT.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.format = PixelFormat.RGBA_8888;

        // how to position the view on the screen
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // let touches outside the view reach the windows behind it and never take focus
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // set the size of the view
        layoutParams.width = ScreenUtil.dipToPx(context, 50);
        // Both sides are 50dp, so the view's arc bounds form a square, and its text centering,
        // which uses the width for the height, holds.
        layoutParams.height = ScreenUtil.dipToPx(context, 50);
        windowManager.addView(progressView, layoutParams);

        // Each call that adds the window reports one show event.
        QosReporter.getInstance().postItemShow(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getSubRpage(), TrackingKeys.jinduFuceng);
    }

    /**
     * Marks the transfer pending. If the overlay is visible and the result is anything but
     * success, it greys the finished sector, posted through runOnUiThread so the view changes on
     * the UI thread whatever thread calls this.
     */
    public void onTransferResult(Activity activity, ResourceResult2 result) {
        pending = true;
        if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
            if (result != ResourceResult2.RESOURCE_RESULT_SUCCESS) {
                activity.runOnUiThread(() -> {
                    applyGreyColor();
                });
            }
        }
    }

    private void applyGreyColor() {
        if (progressView != null) {
            progressView.setFinishedColor(inactiveColor);
        }
    }

    /**
     * Only hides the view: the window stays attached and isShowing stays true, so update can make
     * it visible again without a new show.
     */
    public void hide() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike show, this works only on an existing view and does nothing before show or after
     * dismiss.
     */
    public void update(boolean pending, int value) {
        this.pending = pending;
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setFinishedColor(this.pending && value < 100 ? inactiveColor : activeColor);
            updateProgress(value);

            // A show event is reported on every update that finds a view, not only when the view
            // becomes visible.
            QosReporter.getInstance().postItemShow(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getSubRpage(), TrackingKeys.jinduFuceng);
        }
    }

    /**
     * Remove the overlay view from window.
     */
    public void dismiss() {
        if (isShowing()) {
            // Listeners are cleared after removal so the dropped view no longer refers to this
            // manager. Both fields are nulled so that isShowing returns false.
            windowManager.removeViewImmediate(progressView);
            progressView.setOnClickListener(null);
            progressView.setOnTouchListener(null);
            windowManager = null;
            progressView = null;
        }
    }

    /**
     * Check whether the overlay view is displayed.
     */
    public boolean isShowing() {
        return windowManager != null && progressView != null;
    }

    private void attachTouchBehavior(Context context) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        final int scaledTouchSlop = viewConfiguration.getScaledTouchSlop();

        // Looks up the platform status_bar_height dimension by name; an id of 0 means it does not
        // exist.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resId);
        }

        this.progressView.setOnClickListener(view -> {
            onWindowClicked(view);
        });
        this.progressView.setOnTouchListener(new View.OnTouchListener() {
            // Target x for the snap animation, set on ACTION_UP and read by animateToEdge.
            int targetX;
            // Touch point relative to the view at ACTION_DOWN. It is subtracted from raw screen
            // coordinates so the same spot of the view stays under the finger while dragging.
            int downX;
            int downY;
            // true while the gesture still counts as a click
            boolean moved;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    // Returning true here is needed to receive the following MOVE and UP events.
                    case MotionEvent.ACTION_DOWN:
                        // initialize position to detect clicks
                        downX = (int) motionEvent.getX();
                        downY = (int) motionEvent.getY();
                        moved = true;
                        return true;
                    case MotionEvent.ACTION_UP:
                        // perform click only if the window doesn't move
                        if (moved) {
                            // A gesture that stayed inside the touch slop counts as a tap and is
                            // routed to the click listener.
                            progressView.performClick();
                            return false;
                        }

                        // animate the window to whichever side of the screen it is closer to
                        // horizontal center will be either 0 or
                        // the screen width minus the width of the window
                        targetX = layoutParams.x + progressView.getMeasuredWidth() / 2 < windowManager
                            .getDefaultDisplay().getWidth() / 2 ? 0 : windowManager.getDefaultDisplay().getWidth() -
                            progressView.getMeasuredWidth();

                        // With a 1080-pixel screen and a 150-pixel view, x 300 puts the center at
                        // 375, left of 540, so targetX is 0; x 700 puts it at 775, so targetX is
                        // 930.
                        animateToEdge();
                        // moved is false on this path, so a finished drag reports the event as
                        // consumed.
                        return !moved;
                    case MotionEvent.ACTION_MOVE:
                        // once the finger leaves the touch slop the gesture is a drag
                        if (Math.abs(downX - motionEvent.getX()) >= scaledTouchSlop ||
                            Math.abs(downY - motionEvent.getY()) >= scaledTouchSlop) {
                            // Once false it stays false until the next ACTION_DOWN, even if the
                            // finger returns near the start.
                            moved = false;
                        }
                        // drag the view to the cursor
                        layoutParams.x = (int) (motionEvent.getRawX() - downX);
                        // offset by the status bar height
                        layoutParams.y = (int) (motionEvent.getRawY() - downY - statusBarHeight);
                        // The window follows the finger on every MOVE event, including those still
                        // inside the slop.
                        updateLayoutParams();
                        return true;
                }
                return false;
            }

            private void animateToEdge() {
                // Duration equals the pixel distance in milliseconds: a window 300 pixels from the
                // edge takes 300 ms, and one already there gets duration 0.
                ValueAnimator animator = ValueAnimator.ofInt(layoutParams.x, targetX)
                    .setDuration(Math.abs(layoutParams.x - targetX));
                animator.setInterpolator(new BounceInterpolator());
                animator.addUpdateListener(animation -> onAnimatedX(animation));
                animator.start();
            }

            // Each animation frame writes the new x into layoutParams and pushes it to the window.
            private void onAnimatedX(ValueAnimator animator) {
                layoutParams.x = (Integer) animator.getAnimatedValue();
                updateLayoutParams();
            }

        });
    }

    /**
     * Reports a click event, then asks the listener, if one was set, to unfold the panel.
     */
    private void onWindowClicked(View view) {
        // click event
        QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS2(), TrackingKeys.rseatJdxfq);
        if (listener != null) {
            listener.setPanelState(ProgressListener.PanelState.UNFOLDED);
        }
    }

    private void updateLayoutParams() {
        // After dismiss progressView is null, so frames of a snap animation still running skip the
        // update instead of touching a removed view.
        if (progressView != null && layoutParams != null) {
            windowManager.updateViewLayout(progressView, layoutParams);
        }
    }

    /**
     * Nesting the instance in this class defers its creation until getInstance first loads the
     * class.
     */
    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak") private static final FloatingProgressManager INSTANCE = new FloatingProgressManager();
    }
}
