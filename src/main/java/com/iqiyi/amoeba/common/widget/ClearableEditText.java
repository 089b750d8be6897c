/*
 * Adds a tap-to-clear icon to an AppCompat edit box by placing a drawable in the right compound
 * slot whenever the text is non-empty. A text watcher keeps the icon in step with every edit, and
 * onTouchEvent treats a finger lifted over that slot as a request to empty the box.
 */
package com.iqiyi.amoeba.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * An edit box with a clear mark at its end while it holds text; tapping the mark empties it.
 */
public class ClearableEditText extends AppCompatEditText {
    /**
     * The drawable put into or taken out of the right slot; when the platform resource cannot be
     * loaded it is null and no icon ever shows.
     */
    private Drawable clearIcon;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        clearIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        if (clearIcon != null) {
            // setCompoundDrawables uses the drawable's own bounds, so they are set here: 20dp
            // square, e.g. 60 px at density 3.
            int size = (int) (20 * getResources().getDisplayMetrics().density);
            clearIcon.setBounds(0, 0, size, size);
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Covers text already set from XML attributes by the super constructor, before the watcher
        // existed.
        updateClearIcon();
    }

    private void updateClearIcon() {
        Drawable[] d = getCompoundDrawables();
        boolean show = getText() != null && getText().length() > 0;
        // Keeps the left, top and bottom drawables and replaces only the right one.
        setCompoundDrawables(d[0], d[1], show ? clearIcon : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable end = getCompoundDrawables()[2];
        // Only finger-up clears; the x test covers the icon's area, e.g. width 300, right padding
        // 10 and a 60 px icon clear for x at or above 230.
        if (end != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - end.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
