/*
 * Lists video notes in a RecyclerView, with the mode given at construction deciding what the third
 * text line shows. Each row shows the note's playUrl and its sortTime as a date, plus either the
 * source video's display name or the note's duration. Row taps go to the item click listener,
 * while the play and delete buttons go to the action listener. Notes marked free get a gray play
 * icon and their play button does nothing.
 */
package com.iqiyi.amoeba.note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.VideoInfo;
import com.iqiyi.amoeba.common.util.DateUtil;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.player.R;

import java.util.ArrayList;
import java.util.List;

public class NoteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    public List<VideoInfo> notes = new ArrayList<>();

    /**
     * The mode given to the constructor is compared with these two values; any other value leaves
     * the time text as it is.
     */
    public static int MODE_SOURCE = 0;
    public static int MODE_RECENT = 1;
    private int mode;

    private NoteActionListener actionListener;
    private NoteItemClickListener itemClickListener;

    public NoteListAdapter(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * A null argument is ignored. Otherwise the elements are copied into this adapter's own list,
     * with the old size reported removed before the new size is reported inserted.
     */
    public void setNotes(List<VideoInfo> notes){
        if (notes != null) {
            int beforeSize = this.notes == null ? 0 : this.notes.size();
            if (this.notes == null) {
                this.notes = new ArrayList<VideoInfo>();
            } else {
                this.notes.clear();
            }
            notifyItemRangeRemoved(0, beforeSize);
            this.notes.addAll(notes);
            notifyItemRangeInserted(0, notes.size());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_note, parent, false);
        return new NoteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final VideoInfo info = notes.get(position);
        holder.itemView.setOnClickListener(_view -> onItemClick(position, info, _view));

        NoteViewHolder viewHolder = (NoteViewHolder) holder;
        viewHolder.nameView.setText(notes.get(position).playUrl);
        // The date line is built from sortTime by DateUtil.formatDateTime.
        viewHolder.dateView.setText(DateUtil.formatDateTime(notes.get(position).sortTime));

        if (mode == MODE_SOURCE) {
            // The source name comes from NoteUtil.getDisplayName applied to the note's getTitle
            // value, after the note_source_from label.
            viewHolder.timeView.setText(context.getString(R.string.note_source_from)
                    + NoteUtil.getDisplayName(info.getTitle()));
        } else if (mode == MODE_RECENT) {
            // The duration is passed as its decimal string, for example "90" for a duration of 90.
            viewHolder.timeView.setText(MediaFileUtils.formatDuration("" + notes.get(position).duration));
        }
        viewHolder.playButton.setOnClickListener(view -> onPlayClick(info, position, view));
        // The gray icon marks a free note, for which onPlayClick returns early.
        viewHolder.playButton.setImageResource(info.free ? R.drawable.ic_note_list_play_gray
                : R.drawable.ic_note_list_play);
        viewHolder.deleteButton.setOnClickListener(view -> onDeleteClick(info, position, view));
    }

    private void onItemClick(int position, VideoInfo info, View view) {
        // A negative position or a null item listener makes the tap do nothing.
        if (itemClickListener != null && position > -1) {
            itemClickListener.onItemClick(info, position);
        }
    }

    private void onPlayClick(VideoInfo info, int position, View view) {
        if (info.free) {
            return;
        }
        if (actionListener != null) {
            actionListener.onPlay(info, position);
        }
    }

    /**
     * Unlike play, delete is passed on for free notes too.
     */
    private void onDeleteClick(VideoInfo info, int position, View view) {
        if (actionListener != null) {
            actionListener.onDelete(info, position);
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list and the list size otherwise.
        return notes == null || notes.size() == 0 ? 0 : notes.size();
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView timeView;
        private TextView dateView;
        ImageView playButton;
        ImageView deleteButton;

        NoteViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            dateView = view.findViewById(R.id.date);
            timeView = view.findViewById(R.id.time);
            playButton = view.findViewById(R.id.play);
            deleteButton = view.findViewById(R.id.delete);
        }
    }

    public void setActionListener(NoteActionListener listener) {
        this.actionListener = listener;
    }

    public void setItemClickListener(NoteItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface NoteActionListener {
        void onDelete(VideoInfo note, int position);
        void onPlay(VideoInfo note, int position);
    }

    public interface NoteItemClickListener {
        void onItemClick(VideoInfo data, int position);
    }
}
