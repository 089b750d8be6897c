/*
 * Adapter for subtitle tracks in a list: each row shows a track description, drawn in blue when
 * selected. selectByName moves the selection to the first track whose description contains the
 * given text. It clears earlier selections only when that match is not already selected.
 */
package com.iqiyi.amoeba.player.a;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iqiyi.amoeba.player.R;
import com.iqiyi.amoeba.player.info.PlayerTrackInfo;

public class SubtitleAdapter extends GenericListAdapter<PlayerTrackInfo> {

    public SubtitleAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused, and its text, selected flag and colour are rewritten for the
        // new position on every call.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_player_subtitle, parent, false);
        }

        TextView tv = (TextView) convertView
                .findViewById(R.id.tv_player_subtitle);
        tv.setText(items.get(position).getDesc());
        tv.setSelected(items.get(position).isSelected());

        if(items.get(position).isSelected()) {
            tv.setTextColor(Color.rgb(16, 179, 251));
        } else {
            tv.setTextColor(Color.rgb(255, 255, 255));
        }

        return convertView;
    }

    /**
     * 清除当前选中的表项
     */
    private void clearSelection() {
        // Notifies the list only when at least one selection was actually cleared.
        boolean isDirty = false;
        for (PlayerTrackInfo element : items) {
            if (element.isSelected()) {
                element.setSelected(false);
                isDirty = true;
            }
        }
        if (isDirty) {
            notifyDataSetChanged();
        }
    }

    public void selectByName(String name) {
        for (PlayerTrackInfo element : items) {
            // Tracks without a description are skipped instead of throwing, and an already
            // selected match returns without any change.
            if (null != element.getDesc() && element.getDesc().contains(name)) {
                // 更新视图
                if (!element.isSelected()) {
                    clearSelection();
                    element.setSelected(true);
                    notifyDataSetChanged();
                }
                break;
            }
        }
    }
}
