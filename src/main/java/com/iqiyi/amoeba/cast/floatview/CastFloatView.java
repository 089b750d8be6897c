/*
 * Floating cast window: the inflated cast_float_window layout sits in a WindowManager window whose
 * position is held in layoutParams. A drag moves the window with the finger. A tap opens
 * CastActivity and removes the float view. Releasing after a drag animates the window to the
 * nearer side edge through EdgeSnapRunnable. setParams must be called before any touch, and
 * isAnimating blocks touches until a snap finishes.
 */
package com.iqiyi.amoeba.cast.floatview;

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

import com.iqiyi.amoeba.cast.CastActivity;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.player.R;

public class CastFloatView extends FrameLayout {

    /**
     * downRawX and downRawY keep where the press started, for tap detection; touchX and touchY
     * keep the finger's offset inside the view; rawX and rawY keep the latest screen position.
     */
    private float downRawX, downRawY,touchX, touchY,rawX, rawY;

    private WindowManager windowManager = null;

    private WindowManager.LayoutParams layoutParams = null;
    private boolean isAnimating = false;

    public View contentView;

    /**
     * When false, the snap animation stops pushing frames to the window.
     */
    private boolean isShowing = false;



    public CastFloatView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.cast_float_window, this, false);
        addView(contentView);
    }

    public void setParams(WindowManager.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }

    public void setIsShowing(boolean isShowing) {
        this.isShowing = isShowing;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches during a snap are consumed and ignored, so a drag cannot compete with the
        // animation over layoutParams.
        if (isAnimating){
            return true;
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                rawX = event.getRawX();
                rawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                rawY = event.getRawY();
                updatePosition();
                break;
            case MotionEvent.ACTION_UP:
                // A release counts as a tap only if the finger stayed within the system touch slop
                // on both axes from where it went down; any larger movement is a drag.
                if (Math.abs(downRawX - rawX) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && Math.abs(downRawY - rawY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()){
                    // click
                    Intent intent = new Intent(getContext(), CastActivity.class);
                    intent.putExtra("isCasting", true);
                    // The view's context is the application, which can start an activity only as a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    FloatWindowManager.getInstance().removeFloatView();
                }else {
                    // move
                    snapToEdge();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void snapToEdge() {
        isAnimating = true;
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;

        // Only the horizontal centre picks the side: a centre at or left of mid-screen snaps left
        // to the margin, otherwise right. Example: screen 1080, view 200, x 300 gives centre 400,
        // so at density 3 (margin 45) xDistance is 45 - 300 = -255.
        int centerX = layoutParams.x + getWidth()/2;

        int xDistance = 0;
        int yDistance = 0;
        int edgeDistance = dpToPx(15F);
        if (centerX <= edgeDistance + getWidth()/2){
            // left
            xDistance = edgeDistance - layoutParams.x;
        }
        else if (centerX <= screenWidth/2){
            // left
            xDistance = edgeDistance - layoutParams.x;
        }
        else if (centerX >= screenWidth - getWidth()/2 - edgeDistance){
            // right
            xDistance = screenWidth - layoutParams.x - getWidth() - edgeDistance;
        }
        else{
            // right
            xDistance = screenWidth - layoutParams.x - getWidth() - edgeDistance;
        }

        // Vertically the window is only pulled back inside the margin at the top or bottom;
        // anywhere in between leaves yDistance at 0.
        if (layoutParams.y < edgeDistance){
            yDistance = edgeDistance - layoutParams.y ;
        }else if (layoutParams.y + getHeight() + edgeDistance >= screenHeight){
            // bottom
            yDistance = screenHeight - edgeDistance - layoutParams.y - getHeight();
        }

        AlogLogger.error("AMB_UTIL_AVCallFloatView", "xDistance  " + xDistance  + "   yDistance" + yDistance);
        int duration;
        // Duration scales with the larger move: 600 ms per full screen width, or 900 ms per full
        // height. Example: xDistance -540 on a 1080-wide screen gives -300, taken as 300 ms by
        // Math.abs.
        if (Math.abs(xDistance) > Math.abs(yDistance)){
            duration = (int) ((float) xDistance / screenWidth * 600F);
        }else{
            duration = (int) ((float) yDistance / screenHeight * 900F);
        }
        post(new EdgeSnapRunnable(Math.abs(duration),xDistance,yDistance, System.currentTimeMillis()));

    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 15 dp at density 3 gives 45.5,
     * so 45.
     */
    public int dpToPx(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5F);
    }
    private void updatePosition() {
        // Subtracting the touch offset keeps the same point of the view under the finger while
        // dragging.
        layoutParams.x = (int) (rawX - touchX);
        layoutParams.y = (int) (rawY - touchY);

        AlogLogger.error("AMB_UTIL_AVCallFloatView", "x  " + layoutParams.x  + "   y  " + layoutParams.y);
        windowManager.updateViewLayout(CastFloatView.this,layoutParams);
    }

    private class EdgeSnapRunnable implements Runnable {

        // start position
        private int startY;
        private int startX;
        private int deltaX,deltaY;

        private int duration;
        private long startTime;
        private Interpolator interpolator;

        /**
         * The start position is read here, when the snap is created, so every frame interpolates
         * from where the drag ended.
         */
        public EdgeSnapRunnable(int duration,int deltaX,int deltaY, long startTime) {
            this.duration = duration;
            this.startTime = startTime;
            interpolator = new AccelerateDecelerateInterpolator();
            this.deltaX = deltaX;
            this.deltaY = deltaY;
            startX = layoutParams.x;
            startY = layoutParams.y;
        }

        @Override
        public void run() {
            // Once the duration has passed, the window is set exactly on the target, covering
            // pixels lost to int truncation in earlier frames; a zero duration ends here on the
            // first run, before any division.
            if (System.currentTimeMillis() >= startTime + duration ){
                // animator big than the duration , animator is finished
                if (layoutParams.x != startX + deltaX || layoutParams.y != startY + deltaY){
                    layoutParams.x = startX + deltaX;
                    layoutParams.y = startY + deltaY;
                    windowManager.updateViewLayout(CastFloatView.this,layoutParams);
                }
                isAnimating = false;
                return;
            }
            // animating , calculate the x and y position
            float delta = interpolator.getInterpolation((System.currentTimeMillis() - startTime)
                    / (float) duration);

            // The interpolator eases in and out over the elapsed fraction; halfway through it
            // returns 0.5, so half the distance is covered.
            int xMoveDistance = (int) (deltaX * delta);
            int yMoveDistance = (int) (deltaY * delta);
            AlogLogger.error("AMB_UTIL_AVCallFloatView", "delta:  " + delta + "  xMoveDistance  " + xMoveDistance  + "   yMoveDistance  " + yMoveDistance);

            layoutParams.x = startX + xMoveDistance;
            layoutParams.y = startY + yMoveDistance;
            // When the window is not showing, the loop stops without pushing this frame or
            // scheduling another.
            if (!isShowing){
                return;
            }
            windowManager.updateViewLayout(CastFloatView.this,layoutParams);
            // Reposts itself about every 16 ms, roughly one frame at 60 fps.
            postDelayed(this,16);
        }
    }
}
