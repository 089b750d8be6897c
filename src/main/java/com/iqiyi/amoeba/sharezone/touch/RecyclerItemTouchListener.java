/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks. Each intercepted
 * event goes to a gesture detector, whose tap and long-press handlers find the child under the
 * touch point and pass it and its adapter position to the listener.
 */
package com.iqiyi.amoeba.sharezone.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchListener extends RecyclerView.SimpleOnItemTouchListener {
    /**
     * Built once in the constructor and fed every event that onInterceptTouchEvent sees.
     */
    private GestureDetectorCompat detector;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public RecyclerItemTouchListener(RecyclerView recyclerView, OnItemClickListener listener) {
        detector = new GestureDetectorCompat(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child_view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if(child_view != null && listener != null) {
                    // The position comes from the adapter, so it can be RecyclerView.NO_POSITION
                    // for a child that is being removed.
                    listener.onItemClick(child_view, recyclerView.getChildAdapterPosition(child_view));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child_view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child_view != null && listener != null) {
                    listener.onItemLongClick(child_view, recyclerView.getChildAdapterPosition(child_view));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        detector.onTouchEvent(e);
        // Returning false never claims the gesture, so scrolling and the children's own touch
        // handling carry on normally.
        return false;
    }
}
