/*
 * Shows a wrap-content drop-down menu with a single remove entry below an anchor view. A click on
 * that entry runs the caller's remove listener and then closes the menu.
 */
package com.iqiyi.amoeba.common.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.iqiyi.amoeba.common.R;
import com.iqiyi.amoeba.common.util.ScreenUtil;

public class WebmarkDeleteMenuPopup extends PopupWindow implements View.OnClickListener {

    private View removeView;
    private Context context;
    View.OnClickListener removeListener;

    public WebmarkDeleteMenuPopup(Context context, View.OnClickListener removeListener) {
        super(context);
        this.context = context;
        this.removeListener = removeListener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_popup_webmark_delete_menu, null);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(context.getResources().getDrawable(R.color.home_bg));
        setContentView(view);
        removeView = view.findViewById(R.id.remove);
        // removeListener is called with no null check, so the constructor must receive a non-null
        // one.
        removeView.setOnClickListener(this);
    }

    public void showAtAnchor(View anchor) {
        //获取控件在屏幕上的位置信息
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // Pulls the menu up by 20dp, converted to pixels, so it overlaps the anchor's bottom edge
        // instead of sitting fully below it.
        showAsDropDown(anchor, 0, -ScreenUtil.dipToPx(context, 20));
    }


    @Override
    public void onClick(View view) {
        if (view == removeView) {
            removeListener.onClick(view);
        }
        dismiss();
    }
}
