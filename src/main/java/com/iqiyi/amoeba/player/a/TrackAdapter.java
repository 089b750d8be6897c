/*
 * Adapter for audio tracks that lists each track's description and colours the selected one blue.
 * selectByName finds the first track whose non-null description contains the name and selects it
 * after clearing the others. Nothing changes when that track is already selected or when no track
 * matches.
 */
package com.iqiyi.amoeba.player.a;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iqiyi.amoeba.player.R;
import com.iqiyi.amoeba.player.info.PlayerAudioInfo;

public class TrackAdapter extends GenericListAdapter<PlayerAudioInfo> {

    public TrackAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; the text, selected state and colour are reset on every call,
        // since otherwise they would keep the old track's values.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_player_track, parent, false);
        }

        TextView tv = convertView.findViewById(R.id.tv_player_track);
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
        // Redraws only if some track actually lost its selection.
        boolean isDirty = false;

        for(PlayerAudioInfo element : items) {
            if(element.isSelected()) {
                element.setSelected(false);
                isDirty = true;
            }
        }

        if (isDirty) {
            notifyDataSetChanged();
        }
    }

    public void selectByName(String name) {
        for(PlayerAudioInfo element : items) {
            // A null description never matches, and the substring test means a short name can
            // match a longer description.
            if(null != element.getDesc() && element.getDesc().contains(name)) {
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
