/*
 * Shows a full-screen translucent guide overlay in a centered or a left layout, and records in
 * AppPreferences that the selected-edit guide was shown as soon as it is built. show and
 * showWithCallback both place it at the bottom of the host Activity's decor view, found by
 * unwrapping the stored context. A tap on the content dismisses it.
 */
package com.iqiyi.amoeba.common.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.iqiyi.amoeba.common.R;
import com.iqiyi.amoeba.common.prefs.AppPreferences;

public class SelectedGuidePopup extends PopupWindow implements View.OnClickListener {

    private View view;
    private Context context;

    public SelectedGuidePopup(Context context, boolean isCenter) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(isCenter ? R.layout.layout_selected_guide_center : R.layout.layout_selected_guide_left, null);
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.black_transparent_60)));
        // Marked as shown at construction, before show is called, so a popup built but never shown
        // still counts as seen.
        AppPreferences.getInstance().setSelectedEditGuide(true);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setContentView(view);
        view.setOnClickListener(this);
    }


    public void show() {
        showAtLocation(findAnchor(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Walks the ContextWrapper chain until it reaches an Activity, so a themed wrapper around an
     * Activity still yields that Activity's decor view; with no Activity, the popup's own content
     * view is returned.
     */
    private View findAnchor() {
        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (c instanceof Activity) {
            return ((Activity) c).getWindow().getDecorView();
        }
        return view;
    }

    /**
     * Shows first, then calls the callback once with a null view, so the callback must not depend
     * on its argument.
     */
    public void showWithCallback(View.OnClickListener callback) {
        showAtLocation(findAnchor(), Gravity.BOTTOM, 0, 0);
        callback.onClick(null);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
