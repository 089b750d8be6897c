/*
 * Shows a full-screen, focusable guide overlay with a translucent black background at the bottom
 * of a given view's window; a tap on the inflated content dismisses it.
 */
package com.iqiyi.amoeba.common.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.iqiyi.amoeba.common.R;

public class SelectAllGuidePopup extends PopupWindow implements View.OnClickListener {

    private View view;

    public SelectAllGuidePopup(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.layout_popup_select_all_guide, null);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.black_transparent_60)));
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        // Focusable and outside-touchable with a background set, so a back press or a touch
        // outside the content also closes the popup.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setContentView(view);
        view.setOnClickListener(this);
    }


    /**
     * Gravity.BOTTOM with zero offsets places the match-parent popup over the whole window holding
     * anchorView; the anchor only supplies that window.
     */
    public void show(View anchorView) {
        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }
}
