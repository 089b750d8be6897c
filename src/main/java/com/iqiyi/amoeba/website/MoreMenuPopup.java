/*
 * Shows the overflow drop-down with search, filter, encrypted list and online play entries. The
 * constructor inflates the layout and routes each entry to this popup's onClick. Search and filter
 * forward to the two caller-supplied listeners and post a tracking click, while the other two
 * entries open their screens directly. Each click dismisses the menu afterwards.
 */
package com.iqiyi.amoeba.website;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.encryptionlist.ListPasswordActivity;
import com.iqiyi.amoeba.player.util.PlayLauncher;
import com.iqiyi.wlanplay.R;

public class MoreMenuPopup extends PopupWindow implements View.OnClickListener {

    private Context context;
    private View searchView;
    private View filterView;
    private View encryptListView;
    private View playOnlineView;

    /**
     * Receives the search entry's click; calling it when null would throw, so callers must supply
     * it.
     */
    View.OnClickListener searchListener;

    View.OnClickListener filterListener;

    public MoreMenuPopup(Context context, View.OnClickListener searchListener,
                         View.OnClickListener filterListener) {
        super(context);

        this.context = context;

        this.searchListener = searchListener;
        this.filterListener = filterListener;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_popup_more_view_menu, null);

        int h = ViewGroup.LayoutParams.WRAP_CONTENT;
        int w = ViewGroup.LayoutParams.WRAP_CONTENT;

        setHeight(h);
        setWidth(w);

        // Focusable and outside-touchable so that a tap outside or the back key closes the menu.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.top_bar_more_background));
        setContentView(view);

        searchView = view.findViewById(R.id.more_search);
        filterView = view.findViewById(R.id.more_filter);
        encryptListView = view.findViewById(R.id.more_encrypt_list);
        playOnlineView = view.findViewById(R.id.more_play_online);

        searchView.setOnClickListener(this);
        filterView.setOnClickListener(this);
        encryptListView.setOnClickListener(this);
        playOnlineView.setOnClickListener(this);

    }

    public void showBelow(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Shifted 64dp left of the anchor's left edge with no vertical offset, for example 192px
        // at a density of 3.
        int x = -ScreenUtil.dipToPx(context, 64);
        int y = 0;
        showAsDropDown(v, x, y);
    }

    @Override
    public void onClick(View v) {
        if (v == searchView) {
            searchListener.onClick(v);

            QosReporter.getInstance().postItemClick(TrackingKeys.sy,"",TrackingKeys.sy, TrackingKeys.syGdSs);
        } else if (v == filterView) {
            filterListener.onClick(v);

            QosReporter.getInstance().postItemClick(TrackingKeys.sy,"",TrackingKeys.sy, TrackingKeys.syGdSpgl);
        }else if(v == encryptListView) {
            Intent intent = new Intent(context, ListPasswordActivity.class);
            context.startActivity(intent);
        }else if(v == playOnlineView) {
            // Needs the popup's context to be an AppCompatActivity, otherwise the cast throws.
            PlayLauncher.showUrlDialog((AppCompatActivity)context,100);
        }

        // Runs after whichever entry was tapped, so the menu closes once its action has started.
        dismiss();
    }
}
