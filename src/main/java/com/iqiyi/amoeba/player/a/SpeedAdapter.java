/*
 * List adapter for playback speed options that shows each option's description and tracks which
 * option is selected. selectById and selectByName find the first matching option. When that option
 * is not already selected, they clear every selection through clearSelection and then select it.
 */
package com.iqiyi.amoeba.player.a;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iqiyi.amoeba.player.R;
import com.iqiyi.amoeba.player.info.PlayerSpeedInfo;

public class SpeedAdapter extends GenericListAdapter<PlayerSpeedInfo> {

    public SpeedAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses the recycled row when one is given and inflates a new one only otherwise. The
        // text, selected state and colour are set on every call because a reused row still carries
        // the previous item's values.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_player_speed, parent, false);
        }

        TextView tv = (TextView) convertView
                .findViewById(R.id.tv_player_speed);
        tv.setText(items.get(position).getDesc());
        tv.setSelected(items.get(position).isSelected());

        // Selected entries use blue text, rgb(16, 179, 251); all others use white.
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
        // Notifies only if some item actually changed, so clearing an empty selection causes no
        // redraw.
        boolean isDirty = false;
        for (PlayerSpeedInfo element : items) {
            if (element.isSelected()) {
                element.setSelected(false);
                isDirty = true;
            }
        }
        if (isDirty) {
            notifyDataSetChanged();
        }
    }

    public void selectById(int id) {
        for (PlayerSpeedInfo element : items) {
            if (element.getIndex() == id) {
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

    public void selectByName(String name) {
        for (PlayerSpeedInfo element : items) {
            // Matches by substring, so the first option whose description contains name wins. If
            // nothing matches, the selection is left as it was.
            if (element.getDesc().contains(name)) {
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
