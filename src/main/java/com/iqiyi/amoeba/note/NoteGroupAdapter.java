/*
 * Lists note groups in a RecyclerView, one row per VideoAlbum showing its title, its note count
 * and a more button. setGroups replaces the rows and notifies the view. A tap on a row goes to the
 * click listener with the group and its bound position. The more button reports a click and opens
 * a NoteGroupPopupMenu, which passes the rename and delete choices to the action listener set on
 * this adapter.
 */
package com.iqiyi.amoeba.note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.VideoAlbum;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.player.R;

import java.util.ArrayList;
import java.util.List;

public class NoteGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Owned by the adapter: setGroups copies elements into it instead of keeping the caller's
     * list.
     */
    public List<VideoAlbum> groups = new ArrayList<>();

    private NoteGroupActionListener actionListener;
    private NoteGroupClickListener clickListener;

    public NoteGroupAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null argument is ignored and the current rows stay. Otherwise the old rows are reported
     * removed before the new ones are reported inserted; for example, going from 3 groups to 5
     * notifies removal of 0..2 and then insertion of 0..4.
     */
    public void setGroups(List<VideoAlbum> groups){
        if (groups != null) {
            int beforeSize = this.groups == null ? 0 : this.groups.size();
            if (this.groups == null) {
                this.groups = new ArrayList<VideoAlbum>();
            } else {
                this.groups.clear();
            }
            notifyItemRangeRemoved(0, beforeSize);
            this.groups.addAll(groups);
            notifyItemRangeInserted(0, groups.size());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_note_group, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final VideoAlbum group = groups.get(position);
        // The listener captures the group and position as they are at bind time.
        holder.itemView.setOnClickListener(_view -> onGroupClick(position, group, _view));

        GroupViewHolder viewHolder = (GroupViewHolder) holder;
        viewHolder.nameView.setText(groups.get(position).title);
        // Shows the note_num label, a colon and the number of videos in the group, for example the
        // label followed by ":4" for four notes.
        viewHolder.countView.setText(context.getString(R.string.note_num)
                + ":" + group.videos.size());
        viewHolder.moreButton.setOnClickListener(view -> onMoreClick(group, position, holder, view));
    }

    private void onGroupClick(int position, VideoAlbum group, View view) {
        // The position check skips negative values; a null click listener makes the tap do
        // nothing.
        if (clickListener != null && position > -1) {
            clickListener.onItemClick(group, position);
        }
    }

    private void onMoreClick(VideoAlbum group, int position, RecyclerView.ViewHolder holder, View view) {
        // A new popup is built on every press and is anchored on the more button of the row that
        // was pressed.
        QosReporter.getInstance().postItemClick(TrackingKeys.rpageNoteSource, "", TrackingKeys.blockNoteSource,
                TrackingKeys.rseatGroupMore);
        NoteGroupPopupMenu menu = new NoteGroupPopupMenu(context, group, position, actionListener);
        menu.showAt(((GroupViewHolder)holder).moreButton);
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list and the list size otherwise.
        return groups == null || groups.size() == 0 ? 0 : groups.size();
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView countView;
        ImageView moreButton;

        GroupViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.note_name);
            countView = view.findViewById(R.id.note_num);
            moreButton = view.findViewById(R.id.note_more);
        }
    }

    public void setActionListener(NoteGroupActionListener listener) {
        this.actionListener = listener;
    }

    public void setClickListener(NoteGroupClickListener listener) {
        this.clickListener = listener;
    }

    public interface NoteGroupActionListener {
        void onDelete(VideoAlbum group, int position);

        void onRename(VideoAlbum group, int position);
    }

    public interface NoteGroupClickListener {
        void onItemClick(VideoAlbum data, int position);
    }
}
