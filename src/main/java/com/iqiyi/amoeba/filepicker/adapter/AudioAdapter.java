/*
 * Lists audio tasks, each row with a name, size, artist line, checkbox and an optional more
 * button, followed by one trailing "no more" footer row when the list is non-empty. getItemCount
 * adds the footer slot and getItemViewType marks it as type 2. For that type, onCreateViewHolder
 * inflates the footer layout and onBindViewHolder skips it. Rows and checkboxes go to the
 * inherited check or click listener, the icon always to the click listener, and the more button to
 * the action listener, while checked state comes from the DownloadManager singleton.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.filepicker.R;

import java.util.List;

public class AudioAdapter extends BaseFileAdapter {
    private Context context;
    private int displayMode;


    public AudioAdapter(Context context, boolean checkable, int displayMode) {
        this.checkable = checkable;
        this.context = context;
        this.displayMode = displayMode;
    }

    @Override
    public void setItems(List<DownloadTask> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 1 gets the footer layout; getItemViewType only returns 1 or 2.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_audio, parent, false);
            return new AudioViewHolder(view);
        }

        View view = LayoutInflater.from(context).inflate(R.layout.file_selector_item_no_more, parent, false);
        return new NoMoreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer has no data or views to fill. Its position equals items.size(), so items.get
        // would be out of range here.
        if (getItemViewType(position) == 2) return;

        AudioViewHolder audioViewHolder = (AudioViewHolder) holder;

        audioViewHolder.itemView.setOnClickListener((view) -> handleRowClick(position, audioViewHolder, view));
        // The icon opens the item even in checkable mode, while a row tap in that mode only
        // toggles the check.
        audioViewHolder.iconView.setOnClickListener((view) -> handleIconClick(position, audioViewHolder, view));
        audioViewHolder.itemView.setOnLongClickListener(view -> onRowLongClick(view));

        DownloadTask task = items.get(position);
        audioViewHolder.nameView.setText(task.getName() == null ? "" : task.getName());
        audioViewHolder.sizeView.setText(task.getSizeText() == null ? "" : task.getSizeText());
        // The artist line shows the task's url field as text when it is set, otherwise the
        // singer_unknown string resource.
        if (task.getUrl() != null) {
            String artist = task.getUrl();
            audioViewHolder.artistView.setText(artist);
        } else {
            audioViewHolder.artistView.setText(R.string.singer_unknown);
        }

        audioViewHolder.checkBox.setVisibility(checkable ? View.VISIBLE : View.INVISIBLE);
        audioViewHolder.checkBox.setChecked(DownloadManager.getInstance().containsTask(task));
        audioViewHolder.checkBox.setEnabled(enabled);
        audioViewHolder.checkBox.setOnClickListener((view) -> handleCheckClick(position, view));

        // GONE removes the button's space. It shows only in display modes 1 and 2 outside
        // checkable mode. Example: displayMode 2 with checkable false shows it; the same mode with
        // checkable true hides it.
        audioViewHolder.moreView.setVisibility((displayMode == 2 || displayMode == 1) && !checkable ? View.VISIBLE : View.GONE);
        audioViewHolder.moreView.setOnClickListener((view) -> handleMoreClick(position, view));
    }

    private void handleRowClick(int position, AudioViewHolder holder, View view) {
        if (checkable) {
            if (checkListener != null) checkListener.onItemCheck(items.get(position), position, holder.iconView.getDrawable());
        } else if (clickListener != null && position > -1) {
            clickListener.onItemClick(items.get(position), position, holder.iconView.getDrawable());
        }
    }

    private void handleIconClick(int position, AudioViewHolder holder, View view) {
        if (clickListener != null && position > -1) {
            clickListener.onItemClick(items.get(position), position, holder.iconView.getDrawable());
        }
    }

    private boolean onRowLongClick(View view) {
        if (context != null && (displayMode == 2 || displayMode == 1)) {
            ((PausableActivity)context).onSelectModeChanged(true);
        }

        return false;
    }

    /**
     * Unlike a row tap, a checkbox tap reports no icon drawable.
     */
    private void handleCheckClick(int position, View view) {
        if (checkListener != null) checkListener.onItemCheck(items.get(position), position, null);
    }

    private void handleMoreClick(int position, View view) {
        // Skips the footer position, whose index equals items.size(). The icon argument is always
        // null here.
        if (actionListener != null && position < items.size())
            actionListener.onMoreClick(items.get(position), position, view,null);
    }

    @Override
    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        notifyDataSetChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // the extra last position is the "no more" footer
        if (position == items.size()) return 2;
        // Example: with 3 tracks, positions 0 to 2 are type 1 and position 3 is the footer.
        return 1;
    }

    @Override
    public int getItemCount() {
        // A footer is added only for a non-empty list, so an empty list shows nothing at all.
        // Example: 3 tracks give a count of 4.
        return items != null && items.size() != 0 ? items.size() + 1 : 0;
    }

    /**
     * Holds the footer view only; nothing is bound into it.
     */
    class NoMoreViewHolder extends RecyclerView.ViewHolder {
        NoMoreViewHolder(View view) {
            super(view);
        }
    }

    public static class AudioViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView nameView, sizeView, artistView;
        ImageView moreView, iconView;

        AudioViewHolder(View view) {
            super(view);
            this.checkBox = view.findViewById(R.id.iv_select);
            this.nameView = view.findViewById(R.id.tv_name);
            this.sizeView = view.findViewById(R.id.tv_size);
            this.artistView = view.findViewById(R.id.audio_artist);
            this.moreView = view.findViewById(R.id.iv_more);
            this.iconView = view.findViewById(R.id.iv_shortcut);
        }
    }
}
