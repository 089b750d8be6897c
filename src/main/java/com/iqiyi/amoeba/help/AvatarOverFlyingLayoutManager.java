package com.iqiyi.amoeba.help;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal avatar carousel: the avatar nearest the centre is drawn full size, the others
 * shrink down to minScale with their distance from it. When scrolling stops the centred avatar is
 * reported as selected.
 */
public class AvatarOverFlyingLayoutManager extends LinearLayoutManager {

    public interface OnAvatarChangeListener {
        void onAvatarSelected(int position);

        void onAvatarScrolled(int position);
    }

    private final float minScale;
    private OnAvatarChangeListener listener;
    private RecyclerView recyclerView;
    private int pendingSelection = RecyclerView.NO_POSITION;

    /**
     * @param minScale    scale of an avatar one item away from the centre or more
     * @param itemSpace   extra space between the avatars, in pixels
     * @param orientation only horizontal is laid out; the value is kept for the caller
     */
    public AvatarOverFlyingLayoutManager(float minScale, int itemSpace, int orientation) {
        super(null, HORIZONTAL, false);
        this.minScale = minScale;
    }

    public void setOnAvatarChangeListener(OnAvatarChangeListener listener) {
        this.listener = listener;
    }

    public void selectAvatar(int position) {
        if (recyclerView == null || getChildCount() == 0) {
            pendingSelection = position;
            return;
        }
        // Scrolls until the avatar's centre meets the carousel's, which is what is reported at idle.
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
        if (listener != null) {
            listener.onAvatarSelected(position);
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (pendingSelection != RecyclerView.NO_POSITION && getChildCount() > 0) {
            int position = Math.min(pendingSelection, getItemCount() - 1);
            pendingSelection = RecyclerView.NO_POSITION;
            // Puts the avatar's centre at the carousel's centre; the offset is to its decorated start.
            View last = getChildAt(getChildCount() - 1);
            scrollToPositionWithOffset(position, (getWidth() - last.getWidth()) / 2 - getLeftDecorationWidth(last));
            // A layout asked for while this one completes is dropped, so ask once it is over.
            postOnAnimation(this::requestLayout);
            if (listener != null) {
                listener.onAvatarSelected(position);
            }
        }
        applyScale();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        applyScale();
        int centre = findCentrePosition();
        if (listener != null && centre != RecyclerView.NO_POSITION) {
            listener.onAvatarScrolled(centre);
        }
        return scrolled;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            int centre = findCentrePosition();
            if (listener != null && centre != RecyclerView.NO_POSITION) {
                listener.onAvatarSelected(centre);
            }
        }
    }

    private int findCentrePosition() {
        float centreX = getWidth() / 2f;
        int best = RecyclerView.NO_POSITION;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - centreX);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = getPosition(child);
            }
        }
        return best;
    }

    private void applyScale() {
        float centreX = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childCentre = (child.getLeft() + child.getRight()) / 2f;
            float width = Math.max(1, child.getWidth());
            float fraction = Math.min(1f, Math.abs(childCentre - centreX) / width);
            float scale = 1f - (1f - minScale) * fraction;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
