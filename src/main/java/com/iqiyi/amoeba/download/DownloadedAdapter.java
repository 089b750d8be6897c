/*
 * Shows a list of FileEntry records in a RecyclerView, one row per file, and reports taps to the
 * host through three listener interfaces. replaceItems fills the list, insertItem adds one entry
 * in getDoneTime order, and updateItem redraws one entry in place. updateItem sends getModifyTime
 * as a payload, so the three-argument onBindViewHolder redraws only the duration text and favorite
 * icon. A full bind checks whether the file at the getType() path still exists and looks up its
 * DownloadTask in FileDbManager. It then picks the thumbnail, labels and icons from the file type
 * of getFolder(), while setEditMode switches between selecting rows and opening them.
 */
package com.iqiyi.amoeba.download;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.filepicker.adapter.image.ApkIconLoader;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadedAdapter extends RecyclerView.Adapter<DownloadedAdapter.VideoViewHolder> {
    /**
     * Backing list read by every bind and click handler; it is public, so changes made outside the
     * adapter's own methods reach the screen only after a matching notify call.
     */
    public List<FileEntry> items = new ArrayList<>();
    private Context context;
    private boolean editMode;
    private boolean selectable = true;
    private ItemClickListener itemClickListener;
    private CheckListener checkListener;
    private ActionListener actionListener;
    /**
     * Created on the first APK row bound and reused for every later APK row.
     */
    ApkIconLoader thumbnailLoader;

    public DownloadedAdapter(Context context) {
        this.context = context;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setCheckListener(CheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Clears first, so a null or empty argument leaves the adapter empty; the full
     * notifyDataSetChanged redraws every row.
     */
    public void replaceItems(List<FileEntry> fileInfoList) {
        items.clear();
        if (CollectionUtils.isNotEmpty(fileInfoList)) {
            items.addAll(fileInfoList);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the index used. The range change rebinds every row from the insert point on, because
     * their click lambdas captured their old positions; inserting at 2 into a list of 5 gives 6
     * items and rebinds positions 2 to 5.
     */
    public int insertItem(FileEntry fileEntry) {
        int position = findInsertPosition(fileEntry);
        items.add(position, fileEntry);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, getItemCount() - position);
        return position;
    }

    // Keeps the list sorted by descending timestamp; entries without one go first.
    private int findInsertPosition(FileEntry fileEntry) {
        int position;
        // A zero getDoneTime goes straight to the top without scanning.
        if (fileEntry.getDoneTime() == 0) {
            position = 0;
        } else {
            // Stops at the first entry with a strictly smaller getDoneTime, so a new entry lands
            // after equal ones: with times 9, 7, 7, 3 and a new 7 the loop breaks at index 3. If
            // none is smaller, position ends at getItemCount() and the entry is appended.
            for (position = 0; position < getItemCount(); ++position) {
                if (fileEntry.getDoneTime() > items.get(position).getDoneTime()) {
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Does nothing when no entry matches. The non-null payload makes RecyclerView use the payload
     * bind rather than a full rebind of the row.
     */
    public void updateItem(FileEntry fileInfo) {
        int pos = indexOf(fileInfo);
        if (pos >= 0) {
            items.set(pos, fileInfo);
            notifyItemChanged(pos, fileInfo.getModifyTime());
        }
    }

    /**
     * Matches only on the getType() value, the same string used as the file path, and returns the
     * first hit or -1.
     */
    public int indexOf(FileEntry fileInfo) {
        int pos = -1;
        for (int i = 0; i < getItemCount(); i++) {
            if (StringUtil.isEqual(items.get(i).getType(), fileInfo.getType())) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * A full rebind is needed because checkbox visibility, the more button and every click handler
     * depend on editMode.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return CollectionUtils.size(items);
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_download_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, final int position) {
        // Null entries and entries without a getType() value return early, leaving the recycled
        // row as it was last bound.
        FileEntry fileInfo = items.get(position);
        if (fileInfo == null) {
            return;
        }
        if (fileInfo.getType() == null) {
            AlogLogger.error("AMB_DOWN_DownloadedAdapter", "onBindViewHolder: fileInfo.getType() is null");
            return;
        }
        // Checked on every bind; a missing file dims the row to 35% alpha, disables its checkbox
        // and is passed to the item click listener.
        final boolean mediaExists = new File(fileInfo.getType()).exists();
        DownloadTask task = null;
        // task stays null when the database has no record for this path; only the audio branch
        // below reads it.
        if (FileDbManager.getInstance().hasFile(fileInfo.getType())) {
            task = FileDbManager.getInstance().getFile(fileInfo.getType());
        }

        holder.itemView.setAlpha(mediaExists ? 1 : 0.35f);
        int fileType = MediaFileUtils.getFileType(fileInfo.getFolder());
        // Every optional view is hidden and the size text reset first, because a recycled holder
        // may still show views set for a different file type; each branch reveals only what it
        // needs.
        holder.ivPlayStart.setVisibility(View.GONE);
        holder.ivShortcut.setVisibility(View.GONE);
        holder.ivApk.setVisibility(View.GONE);
        holder.ivFile.setVisibility(View.GONE);
        holder.tvSize.setText(MediaFileUtils.formatFileSize(fileInfo.getAccessTime()));
        holder.tvDuration.setVisibility(View.GONE);
        // Codes not handled below leave every icon hidden, so the row shows only name, size and
        // checkbox.
        if (fileType == 4) {
            // video
            MediaHelper.loadThumbnail(context, fileInfo.getType(), holder.ivShortcut);
            holder.tvSize.setText(MediaFileUtils.formatFileSize(fileInfo.getAccessTime()));
            // getModifyTime is formatted the same way in the payload bind, so a partial update
            // shows the same text as a full bind.
            holder.tvDuration.setText(MediaFileUtils.formatDuration(String.valueOf(fileInfo.getModifyTime())));
            holder.ivPlayStart.setVisibility(View.VISIBLE);
            holder.ivShortcut.setVisibility(View.VISIBLE);
            holder.tvDuration.setVisibility(View.VISIBLE);
        } else if (fileType == 2) {
            // picture
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.friends_sends_pictures_no);
            // Glide loads from the path, center-crops, shows the placeholder until the image is
            // ready and cross-fades it in; loading into the view also replaces any earlier request
            // aimed at it.
            com.bumptech.glide.Glide.with(context)
                .load(fileInfo.getType())
                .apply(options)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .into(holder.ivShortcut);
            holder.ivShortcut.setVisibility(View.VISIBLE);
        } else if (fileType == 3) {
            // audio
            holder.ivShortcut.setImageResource(R.drawable.icon_mp3);
            holder.ivShortcut.setVisibility(View.VISIBLE);
            // Audio rows show task.getUrl() in the size slot when it is present, fall back to the
            // unknown-singer string, and move the formatted size into the duration slot.
            if (task != null && !StringUtil.isBlank(task.getUrl())) {
                holder.tvSize.setText(task.getUrl());
            } else {
                holder.tvSize.setText(R.string.singer_unknown);
            }
            holder.tvDuration.setText(MediaFileUtils.formatFileSize(fileInfo.getAccessTime()));
            holder.tvDuration.setVisibility(View.VISIBLE);
        } else if (fileType == 1) {
            // apk
            holder.ivApk.setVisibility(View.VISIBLE);
            // The default icon replaces whatever a recycled row showed before loadApkIcon supplies
            // this file's icon.
            holder.ivApk.setScaleType(ImageView.ScaleType.CENTER);
            holder.ivApk.setImageResource(R.drawable.ic_apk_default);
            if (thumbnailLoader == null) {
                thumbnailLoader = new ApkIconLoader(context);
            }
            thumbnailLoader.loadApkIcon(fileInfo.getType(), holder.ivApk);
            holder.tvDuration.setVisibility(View.VISIBLE);
            holder.tvDuration.setText(MediaFileUtils.getApkVersionName(context, fileInfo.getType()));
        } else if (fileType == 6) {
            // archive
            holder.ivFile.setVisibility(View.VISIBLE);
            holder.ivFile.setImageResource(R.drawable.ic_zip);
        } else if (fileType == 5 || fileType == 7) {
            // document or other file
            holder.ivFile.setVisibility(View.VISIBLE);
            holder.ivFile.setImageResource(R.drawable.ic_doc);
        }

        // Shows getFolder(), or an empty string when it is blank.
        holder.tvName.setText(
            !StringUtil.isBlank(fileInfo.getFolder()) ? fileInfo.getFolder() : (StringUtil.isBlank(fileInfo.getFolder()) ? "" : fileInfo.getFolder())
        );
        holder.cbSelect.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        // Checked state comes from DownloadManager's path set, not from the adapter, so a
        // selection survives scrolling and rebinding.
        holder.cbSelect.setChecked(DownloadManager.getInstance().containsPath(fileInfo.getType()));
        holder.cbSelect.setEnabled(selectable && mediaExists);
        // Click listeners are replaced on every bind and capture this bind's position.
        holder.cbSelect.setOnClickListener(view -> onCheckBoxClick(position, holder, view));
        holder.ivMore.setVisibility(editMode ? View.GONE : View.VISIBLE);
        holder.ivMore.setOnClickListener(view -> onMoreClick(position, holder, view));
        // In edit mode a row tap reports a check click while a thumbnail tap still goes to the
        // item click listener; outside edit mode both go to the item click listener.
        if (editMode) {
            holder.itemView.setOnClickListener(view -> onRowCheckClick(position, holder, view));
            holder.ivShortcut.setOnClickListener(view -> onThumbClick(position, mediaExists, holder, view));
        } else {
            holder.itemView.setOnClickListener(view -> onRowClick(position, mediaExists, holder, view));
            holder.ivShortcut.setOnClickListener(view -> onRowClick(position, mediaExists, holder, view));
        }
        // A long press in either mode asks the host to enter select mode, which requires the
        // constructor's context to be a PausableActivity; returning false leaves the event
        // unconsumed.
        holder.itemView.setOnLongClickListener(this::onItemLongClick);
        bindFavorite(holder, fileInfo, position);
    }

    private void onCheckBoxClick(int pos, VideoViewHolder holder, View view) {
        if (checkListener != null) {
            checkListener.onCheckClick(items.get(pos), pos, holder.ivShortcut.getDrawable());
        }
    }

    private void onMoreClick(int pos, VideoViewHolder holder, View view) {
        if (actionListener != null) {
            actionListener.onMoreClick(items.get(pos), pos, view, holder.ivShortcut.getDrawable());
            // The click is reported to QosReporter only when a listener received it.
            QosReporter.getInstance().postItemClick(TrackingKeys.DOWNLOADED_PAGE, "", TrackingKeys.DOWNLOADED_PAGE, TrackingKeys.MORE_CLICK);
        }
    }

    private void onRowCheckClick(int pos, VideoViewHolder holder, View view) {
        if (checkListener != null) {
            checkListener.onCheckClick(items.get(pos), pos, holder.ivShortcut.getDrawable());
        }
    }

    private void onThumbClick(int pos, boolean mediaExists, VideoViewHolder holder, View view) {
        // The bounds check skips the callback when the position captured at bind time no longer
        // fits the list.
        if (itemClickListener != null && pos > -1 && pos < items.size()) {
            itemClickListener.onItemClick(items.get(pos), mediaExists, pos, holder.ivShortcut.getDrawable());
        }
    }

    private void onRowClick(int pos, boolean mediaExists, VideoViewHolder holder, View view) {
        if (itemClickListener != null && pos > -1 && pos < items.size()) {
            itemClickListener.onItemClick(items.get(pos), mediaExists, pos, holder.ivShortcut.getDrawable());
        }
    }

    private boolean onItemLongClick(View view) {
        ((PausableActivity) context).onSelectModeChanged(true);
        return false;
    }

    private void bindFavorite(VideoViewHolder holder, FileEntry fileInfo, int position) {
        // The heart is shown only when getMediaType of the name returns 5; other rows keep its
        // space as INVISIBLE. Its image follows task.isCompleted(), and a row without a database
        // record gets the plain heart with its click listener cleared, so a recycled row cannot
        // keep an old handler.
        if (MediaFileUtils.getMediaType(fileInfo.getFolder()) == 5) {
            if (FileDbManager.getInstance().hasFile(fileInfo.getType())) {
                DownloadTask task = FileDbManager.getInstance().getFile(fileInfo.getType());
                holder.ivFavorite.setImageResource(task.isCompleted() ? R.drawable.ic_heart_red : R.drawable.ic_heart_normal);
                // The lambda holds the task read at this bind; the payload bind after updateItem
                // looks it up again.
                holder.ivFavorite.setOnClickListener(view -> onFavoriteClick(task, position, view));
            } else {
                holder.ivFavorite.setImageResource(R.drawable.ic_heart_normal);
                holder.ivFavorite.setOnClickListener(null);
            }
            holder.ivFavorite.setVisibility(View.VISIBLE);
        } else {
            holder.ivFavorite.setVisibility(View.INVISIBLE);
        }
    }

    private void onFavoriteClick(DownloadTask task, int position, View v) {
        if (actionListener != null) {
            actionListener.onFavoriteToggle(task, position);
        }
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind; any payload only redraws duration and
        // favorite, and its contents are not read.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            FileEntry fileInfo = items.get(position);
            if (fileInfo == null) {
                return;
            }
            holder.tvDuration.setText(MediaFileUtils.formatDuration(String.valueOf(fileInfo.getModifyTime())));
            bindFavorite(holder, fileInfo, position);
        }
    }

    public interface ItemClickListener {
        /**
         * cover is whatever drawable the row's thumbnail view holds at click time.
         */
        void onItemClick(FileEntry fileInfo, boolean mediaExists, int pos, Drawable cover);
    }

    public interface CheckListener {
        void onCheckClick(FileEntry fileInfo, int pos, Drawable cover);
    }

    public interface ActionListener {
        /**
         * anchorView is the tapped more button, passed so the host can position a menu next to it.
         */
        void onMoreClick(FileEntry fileInfo, int pos, View anchorView, Drawable cover);
        void onFavoriteToggle(DownloadTask task, int pos);
    }

    /**
     * Looks up the row's child views once per inflated layout so binds don't search the view tree
     * again.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        CheckBox cbSelect;
        TextView tvName;
        TextView tvSize;
        TextView tvDuration;
        ImageView ivShortcut;
        ImageView ivPlayStart;
        ImageView ivMore;
        ImageView ivFavorite;
        ImageView ivApk;
        ImageView ivFile;

        VideoViewHolder(View view) {
            super(view);
            cbSelect = view.findViewById(R.id.cb_select);
            tvName = view.findViewById(R.id.tv_name);
            tvSize = view.findViewById(R.id.tv_size);
            ivShortcut = view.findViewById(R.id.iv_shortcut);
            ivPlayStart = view.findViewById(R.id.player_video2_start);
            tvDuration = view.findViewById(R.id.tv_duration);
            ivMore = view.findViewById(R.id.iv_more);
            ivFavorite = view.findViewById(R.id.iv_favorite);
            // The layout's progress bar is hidden once here and never shown by this adapter.
            view.findViewById(R.id.play_progress_bar).setVisibility(View.GONE);
            ivApk = view.findViewById(R.id.iv_apk);
            ivFile = view.findViewById(R.id.iv_file);
        }
    }
}
