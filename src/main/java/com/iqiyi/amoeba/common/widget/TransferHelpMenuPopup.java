/*
 * Builds a wrap-content drop-down menu with two entries, the newman guide and feedback, whose
 * handlers come from the caller. Only those two entries are registered with onClick, which runs
 * the matching handler, posts a tracking click under its key and then closes the menu.
 */
package com.iqiyi.amoeba.common.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.iqiyi.amoeba.common.R;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.ScreenUtil;

public class TransferHelpMenuPopup extends PopupWindow implements View.OnClickListener {

    private View newmanGuideView;
    private View feedbackView;
    private Context context;
    View.OnClickListener feedbackListener;
    View.OnClickListener newmanListener;

    /**
     * Both listeners are called with no null check in onClick, so callers must pass non-null ones.
     */
    public TransferHelpMenuPopup(Context context, View.OnClickListener newmanListener, View.OnClickListener feedbackListener) {
        super(context);
        this.context = context;
        this.feedbackListener = feedbackListener;
        this.newmanListener = newmanListener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_popup_transfer_help_menu, null);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(context.getResources().getDrawable(R.color.home_bg));
        setContentView(view);
        newmanGuideView = view.findViewById(R.id.newman_guide);
        feedbackView = view.findViewById(R.id.feedback);
        feedbackView.setOnClickListener(this);
        newmanGuideView.setOnClickListener(this);
    }

    public void showAtAnchor(View anchor) {
        //获取控件在屏幕上的位置信息
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // Shifts the menu 64dp to the left of the anchor's left edge, converted to pixels for the
        // screen density, with no vertical offset below the anchor.
        showAsDropDown(anchor, -ScreenUtil.dipToPx(context, 64), 0);
    }


    @Override
    public void onClick(View view) {
        // Identity comparison against the two stored views picks the entry; the caller's handler
        // runs before the tracking post and the dismiss.
        if (view == newmanGuideView) {
            newmanListener.onClick(view);
            QosReporter.getInstance().postItemClick(TrackingKeys.sy, "", TrackingKeys.bzcd, TrackingKeys.zcdGuide);
        } else if (view == feedbackView) {
            feedbackListener.onClick(view);
            QosReporter.getInstance().postItemClick(TrackingKeys.sy, "", TrackingKeys.bzcd, TrackingKeys.zcdHelp);
        }
        dismiss();
    }
}
