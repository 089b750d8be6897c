/*
 * Adapter for timer choices, stored as PlayerSpeedOption items, that draws each description in
 * blue when selected and in white otherwise. selectById selects the first option whose index
 * equals the id, clearing other selections first. It does nothing if that option is already
 * selected or if no index matches.
 */
package com.iqiyi.amoeba.player.a;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iqiyi.amoeba.player.R;
import com.iqiyi.amoeba.player.info.PlayerSpeedOption;

public class TimerAdapter extends GenericListAdapter<PlayerSpeedOption> {

    public TimerAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when no recycled view is supplied; every value is rewritten so that
        // a reused row shows the current option.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_player_timer, parent, false);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.tv_apt_player_timer);
        tv.setText(items.get(position).getDesc());
        tv.setSelected(items.get(position).isSelected());

        if(items.get(position).isSelected()) {
            tv.setTextColor(Color.rgb(16, 179, 251));
        } else {
            tv.setTextColor(Color.rgb(255, 255, 255));
        }

        return convertView;
    }

    private void clearSelection() {
        // Tracks whether any flag was cleared, so the list is redrawn only when something changed.
        boolean isDirty = false;

        for(PlayerSpeedOption playerSpeedOption : items) {
            if(playerSpeedOption.isSelected()) {
                playerSpeedOption.setSelected(false);
                isDirty = true;
            }
        }

        if(isDirty) {
            notifyDataSetChanged();
        }
    }

    public void selectById(int id) {
        for(PlayerSpeedOption playerSpeedOption : items) {
            if(playerSpeedOption.getIndex() == id) {
                // Both clearSelection and this branch may call notifyDataSetChanged, so one
                // selection change can cause two refreshes.
                if(!playerSpeedOption.isSelected()) {
                    clearSelection();
                    playerSpeedOption.setSelected(true);
                    notifyDataSetChanged();
                }
                break;
            }
        }
    }
}
