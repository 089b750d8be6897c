/*
 * Overlay view that the user can drag around the screen, or tap to return to CastingActivity.
 * Touch events move the window by rewriting its shared WindowManager.LayoutParams. When a drag
 * ends, snapToEdge picks a target 15dp inside the nearer side edge and clamps the vertical
 * position into the same margin. EdgeSnapRunnable then animates toward that target frame by frame,
 * and the isAnimating flag blocks touches while it runs. setParams must be called before the first
 * touch, because every position update writes through layoutParams.
 */
package com.iqiyi.amoeba.livecast.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.livecast.CastingActivity;
import com.iqiyi.amoeba.livecast.R;

/**
 * 悬浮窗口item
 */
public class FloatWindowView extends FrameLayout {
    public View contentView;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    /**
     * Offset of the touch point inside the view at ACTION_DOWN. It is subtracted from raw screen
     * coordinates so the same point stays under the finger while dragging.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    private float touchRawX;
    private float touchRawY;
    private float touchDownRawX;
    private float touchDownRawY;
    private boolean isAnimating = false;
    private boolean showing = false;

    public FloatWindowView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.live_cast_float_window, this, false);
        addView(contentView);
    }

    public void setParams(WindowManager.LayoutParams params) {
        this.layoutParams = params;
    }

    public void setIsShowing(boolean isShowing) {
        this.showing = isShowing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isAnimating) {
            // All events are swallowed during the snap animation, so a drag cannot fight the
            // running EdgeSnapRunnable.
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                touchDownRawX = event.getRawX();
                touchDownRawY = event.getRawY();
                touchRawX = event.getRawX();
                touchRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                touchRawX = event.getRawX();
                touchRawY = event.getRawY();
                updatePosition();
                break;
            case MotionEvent.ACTION_UP:
                // touchRawX and touchRawY hold the last DOWN or MOVE position, so a release within
                // touch slop of the down point counts as a tap even after small moves.
                if (Math.abs(touchDownRawX - touchRawX) <= ViewConfiguration.get(getContext()).getScaledTouchSlop() &&
                        Math.abs(touchDownRawY - touchRawY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    //从浮窗回到直播页
                    QosReporter.getInstance().postItemClick(TrackingKeys.ytp, "", TrackingKeys.ytp, TrackingKeys.ytpXfan);
                    Intent intent = new Intent(getContext(), CastingActivity.class);
                    intent.putExtra("floatView", true);
                    getContext().startActivity(intent);
                    FloatWindowManager.getInstance().removeFloatWindow();
                    break;
                }
                snapToEdge();
                break;

            default:
                break;

        }
        // Returning true for every action, including ACTION_DOWN, is what makes the view receive
        // the following MOVE and UP events.
        return true;
    }

    private void snapToEdge() {
        isAnimating = true;
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
        int distance = 0;
        int xDistance = 0;
        int yDistance = 0;
        // Both left-side branches give the same result, as do both right-side ones. A view whose
        // center is at or left of mid-screen goes to 15dp from the left edge, and any other view
        // goes to 15dp from the right edge.
        int floatViewCenterX = layoutParams.x + getWidth() / 2;
        if (floatViewCenterX <= (getWidth() / 2 + dpToPx(15))) {
            xDistance = -layoutParams.x + dpToPx(15);
        } else if (floatViewCenterX <= screenWidth / 2) {
            xDistance = -layoutParams.x + dpToPx(15);

        } else if (floatViewCenterX >= screenWidth - getWidth() / 2 - dpToPx(15)) {
            xDistance = screenWidth - layoutParams.x - getWidth() - dpToPx(15);
        } else {
            xDistance = screenWidth - layoutParams.x - getWidth() - dpToPx(15);
        }

         // The vertical position moves only when the view lies within 15dp of the top or the
         // bottom; otherwise yDistance stays 0.
         if (layoutParams.y < dpToPx(15)) {
            yDistance = -layoutParams.y + dpToPx(15);

        } else if ((layoutParams.y + getHeight() + dpToPx(15)) >= screenHeight) {
            yDistance = screenHeight - dpToPx(15) - layoutParams.y - getHeight();
        }
        AlogLogger.error("AMB_CAST_AVCallFloatView", "xDistance  " + xDistance + "   yDistance" + yDistance);

        //duration 随着距离增大而增长
        if (Math.abs(xDistance) > Math.abs(yDistance)) {
            // Despite its name, distance holds a duration in milliseconds that grows with the
            // larger move. For example, xDistance -170 on a 1080-pixel-wide screen gives
            // 170/1080*600, which truncates to 94 ms. When both distances are 0, the duration is 0
            // and the runnable finishes on its first run.
            int duration = (int) ((float) xDistance / screenWidth * 600);
            distance = Math.abs(duration);
        } else {
            int duration = (int) ((float) yDistance / screenHeight * 900);
            distance = Math.abs(duration);
        }
        post(new EdgeSnapRunnable(distance, xDistance, yDistance, System.currentTimeMillis()));
    }

    public int dpToPx(float dp) {
        float density;
        density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private void updatePosition() {
        // For example, a touch held at (40, 30) inside the view with the finger at raw (500, 800)
        // places the window's corner at (460, 770).
        layoutParams.x = (int) (touchRawX - touchOffsetX);
        layoutParams.y = (int) (touchRawY - touchOffsetY);
        AlogLogger.error("AMB_CAST_AVCallFloatView", "x  " + layoutParams.x + "   y  " + layoutParams.y);
        windowManager.updateViewLayout(this, layoutParams);
    }

    private class EdgeSnapRunnable implements Runnable {
        private int duration;
        private int deltaX;
        private int deltaY;
        private Interpolator interpolator;
        private int startX;
        private int startY;
        private long startTime;

        public EdgeSnapRunnable(int duration, int deltaX, int deltaY, long startTime) {
            this.duration = duration;
            this.startTime = startTime;
            interpolator = new AccelerateDecelerateInterpolator();

            this.deltaX = deltaX;
            this.deltaY = deltaY;
            // The start is captured when the runnable is built, so each frame's offset is measured
            // from where the drag ended.
            startX = layoutParams.x;
            startY = layoutParams.y;
        }

        @Override
        public void run() {
            //已经移动结束
            if (System.currentTimeMillis() >= startTime + duration) {
                // The last frame writes the exact target, which removes the truncation error of
                // the int casts in earlier frames.
                if (layoutParams.x != startX + deltaX || layoutParams.y != startY + deltaY) {
                    layoutParams.x = startX + deltaX;
                    layoutParams.y = startY + deltaY;
                    windowManager.updateViewLayout(FloatWindowView.this, layoutParams);
                }
                isAnimating = false;
                return;
            } else {
                //实际移动距离 距离x 总程度
                float delta = interpolator.getInterpolation((System.currentTimeMillis() - startTime) / (float) duration);

                int xMoveDistance = (int) (deltaX * delta);
                int yMoveDistance = (int) (deltaY * delta);
                AlogLogger.error("AMB_CAST_AVCallFloatView",
                        "delta:  " + delta + "  xMoveDistance  " + xMoveDistance + "   yMoveDistance  " + yMoveDistance);
                //将实际移动后的x y 设置为layoutParams 的x y
                layoutParams.x = startX + xMoveDistance;
                layoutParams.y = startY + yMoveDistance;
                // If the window was removed mid-animation, the loop stops without calling
                // updateViewLayout. layoutParams keeps the partly moved position and isAnimating
                // is cleared.
                if (showing) {
                    windowManager.updateViewLayout(FloatWindowView.this, layoutParams);
                    postDelayed(this, 16);
                } else {
                    isAnimating = false;
                }
            }

        }
    }
}
