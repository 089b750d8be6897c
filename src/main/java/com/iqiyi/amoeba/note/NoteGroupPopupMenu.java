/*
 * Shows a small popup with rename and delete for one note group, anchored next to the row's more
 * button. The constructor stores the group, its row position and the action listener, inflates the
 * menu layout and wires both entries to this class. showAt places the popup relative to the
 * anchor, and onClick passes the chosen action to the listener and closes the popup.
 */
package com.iqiyi.amoeba.note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.iqiyi.amoeba.common.data.VideoAlbum;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.player.R;

public class NoteGroupPopupMenu extends PopupWindow implements View.OnClickListener {
    private View deleteView;
    private View renameView;

    private Context context;

    VideoAlbum group;
    int position;
    NoteGroupAdapter.NoteGroupActionListener listener;

    public NoteGroupPopupMenu(Context context, VideoAlbum group, int position,
                              NoteGroupAdapter.NoteGroupActionListener listener) {
        super(context);
        this.context = context;
        this.group = group;
        this.position = position;
        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_popup_note_group_menu, null);

        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and touchable outside lets a tap outside the popup close it.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(context.getResources().getDrawable(R.color.home_bg));
        setContentView(view);

        renameView = view.findViewById(R.id.rename);
        deleteView = view.findViewById(R.id.delete);
        deleteView.setOnClickListener(this);
        renameView.setOnClickListener(this);
    }

    /**
     * The x offset is always -30dp; the y offset is -60dp when the anchor's top is above the
     * middle of the screen and -120dp otherwise, so on a 2000px-high screen an anchor at y 1500
     * gets -120dp.
     */
    public void showAt(View anchor) {
        int[] location= {0, 0};
        anchor.getLocationOnScreen(location);

        // Open upwards further when the anchor sits in the lower half of the screen
        int index = -ScreenUtil.dipToPx(context, 30);
        showAsDropDown(anchor, index, location[1] < ScreenUtil.getScreenHeight(anchor.getContext()) / 2
                ? ScreenUtil.dipToPx(context, -60) : ScreenUtil.dipToPx(context, -120));
    }

    @Override
    public void onClick(View v) {
        // Without a listener either entry only closes the popup.
        if (listener == null) {
            dismiss();
            return;
        }
        // The clicked view is matched by identity against the two views found in the constructor.
        if (v == deleteView) {
            listener.onDelete(group, position);
        } else if (v == renameView) {
            listener.onRename(group, position);
        }
        dismiss();
    }
}
