/*
 * Turns raw touch events on a RecyclerView into item tap and long-press callbacks. Every event
 * goes through a GestureDetectorCompat; when it recognises a single tap up or a long press, the
 * child view under the touch point is found and passed, with its adapter position, to the
 * OnItemClickListener.
 */
package com.iqiyi.amoeba.cast.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchListener extends RecyclerView.SimpleOnItemTouchListener {

    private GestureDetectorCompat gestureDetector;

    public RecyclerItemTouchListener(final RecyclerView recyclerView, final OnItemClickListener listener) {
        gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {

            public boolean onSingleTapUp(MotionEvent e) {
                // Returns null when the touch lands in a gap between items, in which case no
                // callback fires.
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null && listener != null) {
                    // getChildAdapterPosition gives RecyclerView.NO_POSITION (-1) if the view no
                    // longer maps to an adapter item, so listeners should check for it.
                    listener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
                }
                return true;
            }

            public void onLongPress(MotionEvent e) {
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null && listener != null) {
                    listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returning false means the listener only watches events, so the RecyclerView still
        // scrolls and its children still get their touches.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int postion);
        void onItemLongClick(View view, int postion);
    }
}
