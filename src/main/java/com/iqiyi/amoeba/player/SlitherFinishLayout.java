/*
 * Turns rightward drags on a separate touch view into a horizontal translation of this layout. On
 * release it either calls the listener's onFinish or snaps the layout back. setTouchView must be
 * called to route touches in. The down position and the sliding flag are per-gesture state, reset
 * on each ACTION_DOWN and after each release.
 */
package com.iqiyi.amoeba.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A layout that follows a rightward swipe and reports it finished once the content has been
 * dragged past a third of its width; a shorter swipe springs back.
 */
public class SlitherFinishLayout extends FrameLayout implements View.OnTouchListener {

    public interface SlitherFinishListener {
        void onFinish();
    }

    private SlitherFinishListener listener;
    private final int touchSlop;
    /**
     * Raw screen X is used because the layout itself moves during the drag, which would shift
     * view-relative coordinates.
     */
    private float downX;
    private boolean sliding;

    public SlitherFinishLayout(Context context) {
        this(context, null);
    }

    public SlitherFinishLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSlitherFinishListener(SlitherFinishListener listener) {
        this.listener = listener;
    }

    /** The view whose touches drive the swipe. */
    public void setTouchView(View view) {
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                sliding = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                // Sliding starts only after a rightward move of more than the touch slop: with a
                // 16 px slop, dx 10 does nothing and dx 20 starts the drag. Once started, it stays
                // on even if the finger comes back left.
                if (dx > touchSlop) {
                    sliding = true;
                }
                if (sliding) {
                    // Clamped at 0 so dragging back past the start never moves the content left.
                    setTranslationX(Math.max(0, dx));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // With a width of 900, only a translation beyond 300 px finishes. On finish the
                // layout stays translated; otherwise it snaps back to 0.
                if (sliding && getTranslationX() > getWidth() / 3f) {
                    if (listener != null) {
                        listener.onFinish();
                    }
                } else {
                    setTranslationX(0);
                }
                sliding = false;
                return true;
            default:
                return false;
        }
    }
}
