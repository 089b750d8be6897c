/*
 * Shows a full-screen guide layer over a colour-resource background. A tap on the guide content,
 * or outside the window, dismisses it.
 */
package com.iqiyi.amoeba.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.iqiyi.amoeba.common.R;

public class HideFilterGuidePopup extends PopupWindow implements View.OnClickListener {

    private View guideView;

    public HideFilterGuidePopup(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        guideView = inflater.inflate(R.layout.layout_popup_hide_filter_guide, null, false);
        // MATCH_PARENT in both directions makes the overlay cover the whole window it is attached
        // to.
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        Resources mResources = context.getResources();
        Drawable mDrawable = new ColorDrawable(mResources.getColor(R.color.black_transparent_60));
        setBackgroundDrawable(mDrawable);
        setFocusable(true);
        setTouchable(true);
        // 设置点击外部是否能够取消
        setOutsideTouchable(true);
        setContentView(guideView);

        // Any tap on the guide content reaches onClick, which only dismisses.
        guideView.setOnClickListener(this);
    }

    /**
     * anchorView supplies only the window to attach to; the position comes from Gravity.BOTTOM
     * with zero offsets.
     */
    public void showAtBottom(View anchorView) {
        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
