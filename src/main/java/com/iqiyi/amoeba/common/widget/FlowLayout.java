/*
 * A wrapping row layout that doubles as a single-choice tag bar. setTags builds one padded
 * TextView per TagOption and stores the option as the view's tag. A click flips that option and
 * clears all the others before the listener is told. onMeasure and onLayout walk the visible
 * children with the same row-breaking rule: a child starts a new row when it would overflow the
 * width, unless it is the first child in its row.
 */
package com.iqiyi.amoeba.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Lays its children out in rows, wrapping to the next row when one is full, and shows a list of
 * tags as selectable text views. Only one tag is selected at a time.
 */
public class FlowLayout extends ViewGroup {

    /** A tag: its text, the group it belongs to, the value it stands for and its selection. */
    public static class TagOption {
        public String text;
        public int group;
        public int value;
        /**
         * Changed in place by clicks, so the caller's list reflects the current choice.
         */
        public boolean selected;

        public TagOption(String text, int group, int value, boolean selected) {
            this.text = text;
            this.group = group;
            this.value = value;
            this.selected = selected;
        }
    }

    public interface OnTagClickListener {
        void onTagClick(TagOption option, boolean selected);
    }

    /**
     * Told of each tag click after the selection has been updated; may be null.
     */
    private OnTagClickListener listener;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    /** Shows the tags; they stay selectable whatever {@code editing} (the search box state) is. */
    public void setTags(List<TagOption> tags, boolean editing) {
        // Drops the previous tag views, so a second call replaces the tags rather than appending
        // to them.
        removeAllViews();
        // 8dp of horizontal padding and half that vertically, e.g. 24 and 12 px at density 3.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (TagOption option : tags) {
            TextView view = new TextView(getContext());
            view.setText(option.text);
            view.setPadding(pad, pad / 2, pad, pad / 2);
            // The option itself is the tag, read back in onTagClick; it is the caller's object,
            // not a copy.
            view.setTag(option);
            view.setSelected(option.selected);
            view.setOnClickListener(this::onTagClick);
            addView(view);
        }
    }

    private void onTagClick(View v) {
        TagOption option = (TagOption) v.getTag();
        // Read before the loop below, because clearing every child also resets this option's flag;
        // clicking the selected tag therefore leaves no tag selected.
        boolean selected = !option.selected;
        // Casts each child's tag to TagOption, which holds for the views added by setTags.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            TagOption other = (TagOption) child.getTag();
            other.selected = false;
            child.setSelected(false);
        }
        option.selected = selected;
        v.setSelected(selected);
        if (listener != null) {
            listener.onTagClick(option, selected);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an UNSPECIFIED width there is no limit to wrap at, so every child stays in one row.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Measures against the parent's own specs; measureChild subtracts this layout's
            // padding.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // x > 0 keeps a child wider than the row on the current row instead of opening an
            // empty one. Example: maxWidth 200 and widths 120 then 100 give 220 > 200, so the
            // second child moves to row two at y equal to the first row's height.
            if (bounded && x > 0 && x + w > maxWidth) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += w;
            rowHeight = Math.max(rowHeight, h);
            // widest is the longest row, used as the content width when the spec allows it.
            widest = Math.max(widest, x);
        }
        int width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        // y covers only finished rows, so the last row's height is added separately.
        int height = resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right edge for content, in this view's own coordinates.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Same break rule as onMeasure, but against the actual width and applied even when
            // measuring was unbounded.
            if (x > getPaddingLeft() && x + w > maxRight) {
                y += rowHeight;
                x = getPaddingLeft();
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
