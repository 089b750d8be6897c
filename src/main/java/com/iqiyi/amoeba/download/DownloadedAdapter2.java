/*
 * Binds a list of DownloadTask records to RecyclerView rows and forwards taps to listeners set by
 * the host. setItems and setSelectMode replace state and rebind every row. onBindViewHolder picks
 * the row's look from MediaFileUtils.getFileType on the task path, dims rows whose file is
 * missing, and reads the checkbox state from DownloadManager by path. In select mode a row tap
 * goes to the check listener, otherwise to the click listener, and a long press asks the hosting
 * PausableActivity to enter select mode. A bind with a payload refreshes only the duration text
 * and the favourite heart.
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

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.adapter.image.ApkIconLoader;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 已下载列表的adapter
 *
 */
public class DownloadedAdapter2 extends RecyclerView.Adapter<DownloadedAdapter2.DownloadedViewHolder> {
    /**
     * Used to inflate rows and to load images and APK data; the long-press handler casts it to
     * PausableActivity, so it must be such an activity.
     */
    private Context context;
    /**
     * Receives more-button and favourite-heart taps; when it is null those taps do nothing.
     */
    private FileActionListener moreListener;

    /**
     * Backing list owned by the adapter; setItems refills it in place rather than keeping the
     * caller's list.
     */
    public List<DownloadTask> items = new ArrayList<>();
    /**
     * Together with whether the file exists, decides if a row's checkbox is enabled.
     */
    private boolean selectable = true;
    /**
     * When true, rows show checkboxes, hide the more button and send taps to itemCheckListener.
     */
    private boolean selectMode;
    private OnItemClickListener itemClickListener;
    private OnItemCheckListener itemCheckListener;
    public DownloadedAdapter2(Context context) {
        this.context = context;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemCheckListener(OnItemCheckListener listener) {
        this.itemCheckListener = listener;
    }

    public void setFileActionListener(FileActionListener listener) {
        this.moreListener = listener;
    }

    /**
     * Copies the given tasks into items; a null or empty argument leaves the list empty. The full
     * notify rebinds every visible row.
     */
    public void setItems(List<DownloadTask> items) {
        this.items.clear();
        if (CollectionUtils.isNotEmpty(items)) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinding all rows flips checkbox and more-button visibility, because onBindViewHolder sets
     * both from selectMode.
     */
    public void setSelectMode(boolean mode) {
        this.selectMode = mode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return CollectionUtils.size(items);
    }

    @Override
    public DownloadedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout whatever the file type; onBindViewHolder shows or hides
        // parts of it for each type.
        final View v = LayoutInflater.from(context)
                .inflate(R.layout.item_download_video, parent, false);
        return new DownloadedViewHolder(v);
    }

    /**
     * Looks up the row's child views once per inflated view, so binding does not repeat
     * findViewById.
     */
    static class DownloadedViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView durationView, nameView, sizeView;
        ImageView thumbnailView;
        ImageView apkIcon; // APK图标
        ImageView fileIcon; // 其他文件类型图标
        ImageView playIcon, moreButton, favoriteButton;
        DownloadedViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.cb_select);
            nameView = view.findViewById(R.id.tv_name);
            sizeView = view.findViewById(R.id.tv_size);
            thumbnailView = view.findViewById(R.id.iv_shortcut);
            playIcon = view.findViewById(R.id.player_video2_start);
            durationView = view.findViewById(R.id.tv_duration);
            moreButton = view.findViewById(R.id.iv_more);
            favoriteButton = view.findViewById(R.id.iv_favorite);
            // The layout's progress bar is hidden once here and is never shown by this adapter.
            view.findViewById(R.id.play_progress_bar).setVisibility(View.GONE);
            apkIcon = view.findViewById(R.id.iv_apk);
            fileIcon = view.findViewById(R.id.iv_file);
        }
    }

    @Override
    public void onBindViewHolder(DownloadedViewHolder holder, int position) {
        // A row with no task, or with a null path, returns before its views are bound; a null path
        // is also logged.
        DownloadTask fileInfo = items.get(position);
        if (fileInfo == null)
            return;

        if (fileInfo.getPath() == null) {
            AlogLogger.error("AMB_DOWN_DownloadedAdapter", "onBindViewHolder: fileInfo.getSavePath() is null");
            return;
        }

        // Files missing from disk stay in the list but are drawn at 35% opacity, and further down
        // their checkbox is disabled.
        File file = new File(fileInfo.getPath());
        final boolean exists = file.exists();
        holder.itemView.setAlpha(exists ? 1.0f : 0.35f);

        // Holders are recycled, so every type-dependent view is hidden and the size text reset
        // first; each branch then turns on only what it needs. Types without a branch show just
        // the name and size.
        int type = MediaFileUtils.getFileType(fileInfo.getPath());
        holder.playIcon.setVisibility(View.GONE);
        holder.thumbnailView.setVisibility(View.GONE);
        holder.apkIcon.setVisibility(View.GONE);
        holder.fileIcon.setVisibility(View.GONE);
        holder.sizeView.setText(MediaFileUtils.formatFileSize(fileInfo.getSize()));
        holder.durationView.setVisibility(View.GONE);

        // Type 4 shows a screenshot thumbnail, the play icon and the duration text formatted from
        // getDurationText.
        if (type == 4) {
            MediaHelper.loadScreenshot(context, fileInfo.getPath(), holder.thumbnailView);
            holder.sizeView.setText(MediaFileUtils.formatFileSize(fileInfo.getSize()));
            holder.durationView.setText(MediaFileUtils.formatDuration(String.valueOf(fileInfo.getDurationText())));
            holder.playIcon.setVisibility(View.VISIBLE);
            holder.durationView.setVisibility(View.VISIBLE);
            holder.thumbnailView.setVisibility(View.VISIBLE);
        } else if (type == 3) {
            holder.thumbnailView.setImageResource(R.drawable.icon_mp3);
            holder.thumbnailView.setVisibility(View.VISIBLE);
          if (fileInfo != null && !StringUtil.isBlank(fileInfo.getUrl())) {
            holder.sizeView.setText(fileInfo.getUrl());
          } else {
            holder.sizeView.setText(R.string.singer_unknown);
          }
          holder.durationView.setText(MediaFileUtils.formatFileSize(
              fileInfo.getSize()));
          holder.durationView.setVisibility(View.VISIBLE);

        } else if (type == 2) {
            // Type 2 loads the file itself through Glide, centre-cropped, with a placeholder and a
            // cross-fade.
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.friends_sends_pictures_no);
            com.bumptech.glide.Glide.with(context)
                    .load(fileInfo.getPath())
                    .apply(options)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(holder.thumbnailView);
            holder.thumbnailView.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            // Type 1 shows the icon from ApkIconLoader, and puts the version name read from the
            // file in the duration slot.
            holder.apkIcon.setVisibility(View.VISIBLE);
            holder.apkIcon.setScaleType(ImageView.ScaleType.CENTER);
            // The loader is created the first time it is needed and is then shared by every later
            // row.
            if (thumbnailLoader == null) {
                thumbnailLoader = new ApkIconLoader(context);
            }
            thumbnailLoader.loadApkIcon(fileInfo.getPath(),
                    holder.apkIcon);
            holder.durationView.setVisibility(View.VISIBLE);
            String version = MediaFileUtils.getApkVersionName(
                    context, fileInfo.getPath());
            holder.durationView.setText(version);
        } else if (type == 6) {
            holder.fileIcon.setVisibility(View.VISIBLE);
            holder.fileIcon.setImageResource(R.drawable.ic_zip);
        } else if (type == 5 ||
                type == 7) {
            holder.fileIcon.setVisibility(View.VISIBLE);
            holder.fileIcon.setImageResource(R.drawable.ic_doc);
        }

        // Resolves to an empty string when the name is blank, otherwise to the name.
        final String fileName = StringUtil.isBlank(fileInfo.getName())
                ? StringUtil.isBlank(fileInfo.getName()) ? ""
                : fileInfo.getName()
                : fileInfo.getName();
        holder.nameView.setText(fileName);
        // INVISIBLE rather than GONE keeps the checkbox's space, so the row layout does not shift
        // when select mode changes.
        holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
        // The checked state is looked up by path in the DownloadManager selection and is not
        // stored in this adapter.
        holder.checkBox.setChecked(DownloadManager
                .getInstance()
                .containsPath(fileInfo.getPath()));
        // Enabled only when selectable is true and the file exists.
        holder.checkBox.setEnabled(!(!selectable || !exists));
        // The lambdas capture the position from this bind call. The check listener also receives
        // the drawable the thumbnail holds at tap time.
        holder.checkBox.setOnClickListener(v -> {
            if (itemCheckListener != null) {
                itemCheckListener.onItemCheck(
                        items.get(position),
                        position,
                        holder.thumbnailView.getDrawable());
            }
        });
        // The more button is hidden in select mode and visible otherwise.
        holder.moreButton.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        holder.moreButton.setOnClickListener(v -> {
            if (moreListener != null) {
                moreListener.onMoreClick(
                        items.get(position),
                        position,
                        v,
                        holder.thumbnailView.getDrawable());
              // The tracking event is posted only when a more listener is set, after that listener
              // has been called.
              QosReporter.getInstance().postItemShow(TrackingKeys.rpageXzlb, "", TrackingKeys.tccd);
            }
        });
        holder.itemView.setOnClickListener(v -> {
            // In select mode a row tap acts like a checkbox tap. Both branches skip the call when
            // the captured position is outside items.
            if (selectMode) {
                if (itemCheckListener != null) {
                    if (position > -1
                            && CollectionUtils.isNotEmpty(items)
                            && position < items.size()) {
                        itemCheckListener.onItemCheck(items.get(position),
                                position,
                                holder.thumbnailView.getDrawable());
                    }
                }
            } else {
                if (itemClickListener != null) {
                    if (position > -1
                            && CollectionUtils.isNotEmpty(items)
                            && position < items.size()) {
                        // exists was computed during this bind, so the listener gets the file's
                        // state as it was at binding time.
                        itemClickListener
                                .onItemClick(items.get(position),
                                        exists,
                                        position,
                                        holder.thumbnailView.getDrawable());
                    }
                }
            }
        });
        // Casting context to PausableActivity throws if the adapter was built with another
        // context. Returning false reports the long press as not consumed.
        holder.itemView.setOnLongClickListener(v -> {
            ((PausableActivity) context).onSelectModeChanged(true);
            return false;
        });
        // 收藏小心心
        bindFavorite(holder, fileInfo, position);
    }

    /**
     * Created lazily in the type-1 branch; it stays null until the first such row is bound.
     */
    ApkIconLoader thumbnailLoader;

    /**
     * Only type-4 rows show the heart; other rows hide it with INVISIBLE. For a file known to
     * FileDbManager, the heart is red when isCompleted() is true and taps go to the listener.
     * Otherwise the heart is drawn plain and has no click listener.
     */
    private void bindFavorite(DownloadedViewHolder holder, DownloadTask fileInfo, int position) {
        if (MediaFileUtils.getFileType(fileInfo.getPath()) != 4) {
            holder.favoriteButton.setVisibility(View.INVISIBLE);
            return;
        }

        if (FileDbManager.getInstance().hasFile(fileInfo.getPath())) {
            boolean collected = fileInfo.isCompleted();
            holder.favoriteButton.setImageResource(collected ? R.drawable.ic_heart_red : R.drawable.ic_heart_normal);
            holder.favoriteButton.setOnClickListener(v -> onFavoriteClick(fileInfo, position, v));
        } else {
            holder.favoriteButton.setImageResource(R.drawable.ic_heart_normal);
            // The listener is cleared because the recycled holder may still carry one from an
            // earlier bind.
            holder.favoriteButton.setOnClickListener(null);
        }

        holder.favoriteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Forwards to the file action listener; nothing happens when none is set.
     */
    private void onFavoriteClick(DownloadTask fileInfo, int position, View view) {
        if (moreListener != null) {
            moreListener.onFavoriteClick(fileInfo, position);
        }
    }

    @Override
    public void onBindViewHolder(DownloadedViewHolder holder,
                                 int position,
                                 List payloads) {
        // An empty payload list means a full rebind. Any payload, whatever its content, refreshes
        // only the duration text and the heart and leaves the thumbnail and other views untouched.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            DownloadTask fileInfo = items.get(position);
            if (fileInfo == null) {
                return;
            }
            holder.durationView.setText(MediaFileUtils
              .formatDuration(String.valueOf(fileInfo.getDurationText())));
            bindFavorite(holder, fileInfo, position);
        }
    }

    /**
     * existed tells whether the file was on disk when the row was bound.
     */
    public interface OnItemClickListener {
        void onItemClick(DownloadTask item, boolean existed, int position, Drawable drawable);
    }

    public interface OnItemCheckListener {
        void onItemCheck(DownloadTask item, int position, Drawable drawable);
    }

    /**
     * Implemented by the host to handle the more button and the favourite heart.
     */
    public interface FileActionListener {
        void onMoreClick(DownloadTask item, int position, View view, Drawable drawable);
        void onFavoriteClick(DownloadTask item, int position);
    }
}
