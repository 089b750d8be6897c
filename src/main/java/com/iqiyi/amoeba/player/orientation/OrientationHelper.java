package com.iqiyi.amoeba.player.orientation;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.player.viewmodel.PlaybackControls;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's playlist panel: a popup at the bottom of the screen listing the items of
 * PlaybackControls.playlistState. Picking a row makes it the current item, which the player
 * observes and plays.
 */
public class OrientationHelper {

    private Activity activity;
    private PopupWindow popup;

    public void attach(Activity activity) {
        this.activity = activity;
    }

    /** Half of the screen height. */
    public int getPanelHeight() {
        if (activity == null) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return activity.getResources().getDisplayMetrics().heightPixels / 2;
    }

    public void show(View anchor, int height) {
        if (activity == null || anchor == null) {
            return;
        }
        final List<DownloadTask> items = PlaybackControls.playlistState.getValue() == null
                ? new ArrayList<>() : new ArrayList<>(PlaybackControls.playlistState.getValue());
        List<String> names = new ArrayList<>();
        for (DownloadTask task : items) {
            names.add(task.getName() != null ? task.getName() : task.getPath());
        }
        ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_activated_1, names));
        DownloadTask current = PlaybackControls.currentItemState.getValue();
        if (current != null) {
            int index = items.indexOf(current);
            list.setItemChecked(index, index >= 0);
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            PlaybackControls.currentItemState.setValue(items.get(position));
            dismiss();
        });
        popup = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        popup = null;
    }

    /** After a rotation the panel is closed; it is opened again at the new size on demand. */
    public void reset() {
        dismiss();
    }
}
