/*
 * Binds a list of DownloadTask entries into RecyclerView rows built from the item_download_video
 * layout. It forwards row taps, checkbox taps and menu taps to optional listener interfaces.
 * setData replaces the backing list and setSelectMode switches each row between showing its
 * checkbox and showing its more button, and both trigger a full rebind. Checked state is not
 * stored here: each bind asks the DownloadManager singleton whether it holds the task's path. A
 * long press on a row asks the hosting PausableActivity to enter select mode, and a rebind with a
 * payload refreshes only the duration text.
 */
package com.iqiyi.amoeba.encryptionlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;

public class EncryptionListAdapter extends RecyclerView.Adapter<EncryptionListAdapter.ViewHolder> {

    /**
     * Public and mutable; setData clears and refills this same list instance rather than replacing
     * it, so any outside reference to it sees the current contents.
     */
    public List<DownloadTask> items = new ArrayList<>();
    private Context context;
    private ItemActionListener itemActionListener;
    private ItemCheckListener itemCheckListener;
    private ItemMenuListener itemMenuListener;
    /**
     * When true, rows show their checkbox and hide the more button, and when false the reverse. It
     * is read only at bind time, so a change needs a rebind, which setSelectMode does.
     */
    private boolean selectMode;
    /**
     * Applied to each row checkbox's enabled state on every bind.
     */
    private boolean enabled = true;

    public EncryptionListAdapter(Context context) {
        this.context = context;
    }

    public void setItemActionListener(ItemActionListener listener) {
        itemActionListener = listener;
    }

    public void setItemCheckListener(ItemCheckListener listener) {
        itemCheckListener = listener;
    }

    public void setItemMenuListener(ItemMenuListener listener) {
        itemMenuListener = listener;
    }


    /**
     * Clears items and then copies the given tasks in, so a null or empty list leaves the adapter
     * empty. The full notifyDataSetChanged afterwards makes every visible row rebind.
     */
    public void setData(List<DownloadTask> list) {
        items.clear();
        if (CollectionUtils.isNotEmpty(list)) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean isSelect) {
        this.selectMode = isSelect;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return CollectionUtils.size(items);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(context).inflate(R.layout.item_download_video, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final DownloadTask downloadTask = items.get(position);
        // For a null task or a task with no path, the method returns before any view is reset, so
        // the recycled row keeps whatever it last showed.
        if (downloadTask == null) return;
        if (downloadTask.getPath() == null) {
            AlogLogger.error("AMB_FILE_EncryAdapter", "onBindViewHolder: fileInfo.getSavePath() is null");
            return;
        }

        // The type code from the file name selects one of the two specialised branches below. Any
        // other code keeps the plain row produced by the resets that follow.
        int fileType = MediaFileUtils.getFileType(downloadTask.getName());
        // Every optional view is hidden first because a recycled holder may still carry the
        // visibility set for a row of another type.
        holder.playButton.setVisibility(View.GONE);
        holder.shortcutView.setVisibility(View.GONE);
        holder.apkIcon.setVisibility(View.GONE);
        holder.fileIcon.setVisibility(View.GONE);
        holder.sizeView.setText(MediaFileUtils.formatFileSize(downloadTask.getSize()));
        holder.durationView.setVisibility(View.GONE);

        // This branch loads a screenshot thumbnail and shows the play button and a formatted
        // duration next to the size.
        if (fileType == 4) {
            MediaHelper.loadScreenshot(context, downloadTask.getPath(), holder.shortcutView);
            holder.sizeView.setText(MediaFileUtils.formatFileSize(downloadTask.getSize()));
            holder.durationView.setText(MediaFileUtils.formatDuration(String.valueOf(downloadTask.getDurationText())));
            holder.playButton.setVisibility(View.VISIBLE);
            holder.shortcutView.setVisibility(View.VISIBLE);
            holder.durationView.setVisibility(View.VISIBLE);
        }

        // This branch shows a fixed icon and puts the task URL in the size slot, or a placeholder
        // string when the URL is blank. The formatted size moves into the duration slot.
        if (fileType == 3) {
            holder.shortcutView.setImageResource(R.drawable.icon_mp3);
            holder.shortcutView.setVisibility(View.VISIBLE);
            if (downloadTask != null && !StringUtil.isBlank(downloadTask.getUrl())) {
                holder.sizeView.setText(downloadTask.getUrl());
            } else {
                holder.sizeView.setText(R.string.singer_unknown);
            }
            holder.durationView.setText(MediaFileUtils.formatFileSize(downloadTask.getSize()));
            holder.durationView.setVisibility(View.VISIBLE);
        }

        holder.nameView.setText(StringUtil.isBlank(downloadTask.getName()) ? "" : downloadTask.getName());
        // INVISIBLE rather than GONE keeps the checkbox's space, so the row layout does not shift
        // when select mode toggles.
        holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
        // The checked state reflects whether DownloadManager holds this path. A change to that set
        // appears only after the row rebinds.
        holder.checkBox.setChecked(DownloadManager.getInstance().containsPath(downloadTask.getPath()));
        holder.checkBox.setEnabled(enabled);
        // Each of the click handlers below passes the task, its position and the drawable
        // currently in the holder's shortcut view.
        holder.checkBox.setOnClickListener(v -> {
            onCheckBoxClick(position, holder, v);
        });

        // In select mode the more button is removed entirely, leaving the checkbox as the only
        // per-row control.
        holder.moreButton.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        holder.moreButton.setOnClickListener(v -> {
            onMenuClick(position, holder, v);
        });

        holder.itemView.setOnClickListener(v -> {
            onItemClick(position, holder, v);
        });

        holder.itemView.setOnLongClickListener(v -> {
            return onItemLongClick(position, holder, v);
        });

        // replaces the long-click listener set just above
        holder.itemView.setOnLongClickListener(v -> {
            return onRequestSelectMode(v);
        });
    }

    /**
     * Each of these handlers does nothing when its listener has not been set.
     */
    private void onCheckBoxClick(int position, ViewHolder holder, View v) {
        if (itemCheckListener != null) {
            itemCheckListener.onItemCheck(items.get(position), position, holder.shortcutView.getDrawable());
        }
    }

    private void onMenuClick(int position, ViewHolder holder, View v) {
        if (itemMenuListener != null) {
            itemMenuListener.onItemShowMenu(items.get(position), position, v, holder.shortcutView.getDrawable());
        }
    }

    private void onItemClick(int position, ViewHolder holder, View v) {
        if (itemActionListener != null) {
            itemActionListener.onItemClick(items.get(position), position, holder.shortcutView.getDrawable());
        }
    }

    /**
     * Returns false so the long press is not reported as consumed.
     */
    private boolean onItemLongClick(int position, ViewHolder holder, View v) {
        if (itemActionListener != null) {
            itemActionListener.onItemLongClick(items.get(position), position, holder.shortcutView.getDrawable());
        }
        return false;
    }

    /**
     * Casts the adapter's context, so the adapter must be built with a PausableActivity. It asks
     * that activity to turn select mode on and returns false so the event is not consumed.
     */
    private boolean onRequestSelectMode(View v) {
        ((PausableActivity) context).onSelectModeChanged(true);
        return false;
    }

    /**
     * With an empty payload list this does a full bind. With any payload it only rewrites the
     * duration text and keeps the visibility, checkbox and listeners from the earlier bind. For
     * example, notifyItemChanged(3, tag) arrives here with a non-empty list and refreshes only row
     * 3's duration.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            final DownloadTask downloadTask = items.get(position);
            if (downloadTask == null) return;
            holder.durationView.setText(MediaFileUtils.formatDuration(String.valueOf(downloadTask.getDurationText())));
        }
    }


    /**
     * Looks up the row views once per inflated layout. The favourite icon and the play progress
     * bar are hidden here, and no bind step shows them again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;
        TextView nameView;
        TextView sizeView;
        ImageView shortcutView;
        ImageView playButton;
        TextView durationView;
        ImageView moreButton;
        ImageView favoriteView;
        ImageView apkIcon;
        ImageView fileIcon;

        ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cb_select);
            nameView = itemView.findViewById(R.id.tv_name);
            sizeView = itemView.findViewById(R.id.tv_size);
            shortcutView = itemView.findViewById(R.id.iv_shortcut);
            playButton = itemView.findViewById(R.id.player_video2_start);
            durationView = itemView.findViewById(R.id.tv_duration);
            moreButton = itemView.findViewById(R.id.iv_more);
            favoriteView = itemView.findViewById(R.id.iv_favorite);
            favoriteView.setVisibility(View.GONE);
            itemView.findViewById(R.id.play_progress_bar).setVisibility(View.GONE);
            apkIcon = itemView.findViewById(R.id.iv_apk);
            fileIcon = itemView.findViewById(R.id.iv_file);
        }
    }

    /**
     * Receives taps and long presses on a whole row, each with the task, its adapter position and
     * the row's thumbnail drawable.
     */
    public interface ItemActionListener {

        void onItemClick(@NonNull DownloadTask info, int pos, Drawable drawable);

        void onItemLongClick(@NonNull DownloadTask info, int pos, Drawable drawable);
    }

    /**
     * Called when a row checkbox is tapped, after CompoundButton has already toggled its own
     * state. The adapter does not update DownloadManager itself.
     */
    public interface ItemCheckListener {

        void onItemCheck(@NonNull DownloadTask info, int pos, Drawable drawable);
    }

    /**
     * Called from the more button; v is that button.
     */
    public interface ItemMenuListener {
        void onItemShowMenu(@NonNull DownloadTask info, int pos, View v, Drawable drawable);
    }


}
