/*
 * Binds each FileEntry in a shared download list to a row with a file icon, name, size, progress
 * bar and status text, and turns row taps into DownloadManager calls. indexOf and updateItem find
 * a row by path, so progress pushed from elsewhere redraws one row. onBindViewHolder derives the
 * bar and the text from the entry's status number and counters. The pause button goes through
 * handleStatus, which starts or pauses by status and, for m3u8 names, posts a delayed waiting
 * label that the next bind cancels through the holder's waitingTask. The list is the caller's own
 * reference, so changes to it need a matching notify call.
 */
package com.iqiyi.amoeba.download.manager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.m3u8.model.M3u8Info;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {
    private Context context;
    /**
     * Kept as passed in, not copied, and public, so outside code can read or replace rows
     * directly.
     */
    public List<FileEntry> tasks;

    public DownloadAdapter(Context context, List<FileEntry> tasks) {
        this.context = context;
        this.tasks = tasks;
    }

    /**
     * Replaces the stored entry that has the same path with the given object and redraws only that
     * row. Does nothing when the list is empty or no path matches.
     */
    public void updateItem(FileEntry fileEntry) {
        if (tasks == null || tasks.size() == 0) {
            return;
        }
        int position = indexOf(fileEntry);
        if (position < 0) {
            return;
        }
        tasks.set(position, fileEntry);
        notifyItemChanged(position);
    }

    /**
     * Linear search comparing getPath strings with equals. Returns the first matching index, or -1
     * for a null or empty list or when nothing matches.
     */
    public int indexOf(FileEntry fileEntry) {
        if (tasks == null || tasks.size() == 0) {
            return -1;
        }
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getPath().equals(fileEntry.getPath())) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = View.inflate(parent.getContext(), R.layout.item_download_layout, null);
        return new ViewHolder(itemView);
    }

    /**
     * Every view is reset on each bind, because RecyclerView reuses holders and any view left
     * untouched would keep the previous row's state.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final FileEntry item = tasks.get(position);
        int type = MediaFileUtils.getFileType(item.getFolder());

        holder.pauseButton.setImageResource(R.drawable.ic_download_pause);
        // Cancels a waiting label still queued by handleStatus on this reused holder, so it cannot
        // overwrite the text set below.
        holder.statusView.removeCallbacks(holder.waitingTask);
        // For status 9 the counters are rebuilt from the file already in FileStorage.saveDir, or
        // set to 0 if it is absent. The button shows the refresh icon and the status line is
        // hidden.
        if (9 == item.getStatus()) {
            File originFile = new File(FileStorage.saveDir, item.getFolder());
            item.setOffset(originFile.exists() ? originFile.length() : 0);
            item.setDoneTime(originFile.exists() ? originFile.length() : 0);
            holder.pauseButton.setImageResource(R.drawable.ic_download_refrash);
            holder.statusView.setVisibility(View.GONE);
        } else {
            holder.statusView.setVisibility(View.VISIBLE);
        }

        // All icon views start hidden. The type branch below shows one of them, or none for type
        // codes it does not list.
        holder.videoStartView.setVisibility(View.GONE);
        holder.shortcutView.setVisibility(View.GONE);
        holder.apkIcon.setVisibility(View.GONE);
        holder.fileIcon.setVisibility(View.GONE);
        // True for names ending in m3u8 unless the status is 9. It only adds the tip_about prefix
        // before the total size.
        boolean m3u8 = item.getFolder().endsWith("m3u8") && 9 != item.getStatus();
        // Type 4 loads a screenshot of the path, 3 uses the mp3 icon, 1 the default apk icon, 2
        // loads the path itself as an image through Glide with a crossfade, 6 the zip icon, and 5
        // or 7 the doc icon.
        if (type == 4) {
            MediaHelper.loadScreenshot(context, item.path, holder.shortcutView);
            holder.shortcutView.setVisibility(View.VISIBLE);
        } else if (type == 3) {
            holder.shortcutView.setImageResource(R.drawable.icon_mp3);
            holder.shortcutView.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            holder.apkIcon.setVisibility(View.VISIBLE);
            holder.apkIcon.setScaleType(ImageView.ScaleType.CENTER);
            holder.apkIcon.setImageResource(R.drawable.ic_apk_default);
        } else if (type == 2) {
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().centerCrop().placeholder(R.drawable.friends_sends_pictures_no);
            com.bumptech.glide.Glide.with(context)
                    .load(item.getPath())
                    .apply(options)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(holder.shortcutView);
            holder.shortcutView.setVisibility(View.VISIBLE);
        } else if (type == 6) {
            holder.fileIcon.setVisibility(View.VISIBLE);
            holder.fileIcon.setImageResource(R.drawable.ic_zip);
        } else if (type == 5 || type == 7) {
            holder.fileIcon.setVisibility(View.VISIBLE);
            holder.fileIcon.setImageResource(R.drawable.ic_doc);
        }

        holder.shadowView.setVisibility(View.GONE);
        // Progress is max times done over accessTime, with a zero accessTime giving 0. With max
        // 100, done 250 and accessTime 1000 the bar shows 25. The branches below may override it.
        holder.progressBar.setProgress(item.getAccessTime() == 0 ? 0 : (int) ((holder.progressBar.getMax() * item.getDoneTime()) / item.getAccessTime()));
        //状态更新
        if (DownloadManager.getInstance().isWaiting(item.getPath())) {
            holder.statusView.setText(R.string.status_download_wait);
        } else if (6 == item.getStatus()) {
            holder.progressBar.setProgress(0);
            holder.statusView.setText(R.string.status_download_cancel);
        } else if (8 == item.getStatus()) {
            holder.statusView.setText(R.string.status_download_failed);
            holder.shadowView.setVisibility(View.VISIBLE);
            holder.pauseButton.setImageResource(R.drawable.ic_download_refrash);
        } else if (7 == item.getStatus()) {
            holder.progressBar.setProgress(holder.progressBar.getMax());
            holder.statusView.setText(R.string.status_download_over);
        } else if (4 == item.getStatus()) {
            holder.statusView.setText(R.string.status_download_wait);
            holder.pauseButton.setImageResource(R.drawable.ic_download_continue);
        } else {
            // Any other status: with an accessTime of 0 the bar is 0 and the text shows the speed
            // from getCreateTime. Otherwise the bar is recomputed, and the text becomes the done
            // label once offset equals accessTime.
            if (item.getAccessTime() == 0) {
                holder.progressBar.setProgress(0);
                holder.statusView.setText(context.getString(R.string.download_file_speed, MediaFileUtils.formatFileSizeShort(item.getCreateTime())));
            } else {
                //进度更新
                float process = (holder.progressBar.getMax() * item.getDoneTime()) / item.getAccessTime();
                holder.progressBar.setProgress((int) process);
                if (item.getOffset() == item.getAccessTime()) {
                    //全部下载完成了
                    holder.statusView.setText(R.string.status_download_over);
                } else {
                    //speed
                    holder.statusView.setText(context.getString(R.string.download_file_speed, MediaFileUtils.formatFileSizeShort(item.getCreateTime())));
                }
            }
        }

        // Shows offset over accessTime as short sizes, with the total prefixed by the tip_about
        // string for m3u8 rows.
        holder.sizeView.setText(context.getString(R.string.download_file_size,
                MediaFileUtils.formatFileSizeShort(item.getOffset()),
                ((m3u8 ? context.getString(R.string.tip_about) : "") + MediaFileUtils.formatFileSizeShort(item.getAccessTime()))));
        // Listeners are reattached on every bind so they capture this row's current item and
        // holder.
        holder.shortcutView.setOnClickListener(view -> onThumbnailClick(holder, item, view));
        holder.nameView.setText(item.getFolder());
        holder.pauseButton.setOnClickListener(view -> onActionClick(holder, item, view));
        holder.cancelButton.setOnClickListener(view -> onDeleteClick(item, view));
    }

    /**
     * Clears the failure shadow and starts the download whatever the current status.
     */
    private static void onThumbnailClick(ViewHolder holder, FileEntry fileInfo, View view) {
        holder.shadowView.setVisibility(View.GONE);
        DownloadManager.getInstance().startDownload(fileInfo);
    }


    private void onActionClick(ViewHolder holder, FileEntry fileInfo, View view) {
        handleStatus(holder, fileInfo);
    }

    /**
     * Cancels through DownloadManager and reports the delete click. The list is not changed here.
     */
    private static void onDeleteClick(FileEntry item, View view) {
        DownloadManager.getInstance().cancelDownload(item);
        //上报点击项
        QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS2(), TrackingKeys.clickDownloadingDelete);
    }

    /**
     * Picks the action from the status at tap time: 4, 2, 8 and 9 start the download, 3 pauses it,
     * and any other status does nothing.
     */
    private void handleStatus(ViewHolder holder, FileEntry fileInfo) {
        // Before a status-9 m3u8 entry is restarted, registers an empty M3u8Info under its name if
        // none exists, and leaves an existing one untouched.
        if (9 == fileInfo.getStatus() &&
                fileInfo.getFolder() != null && fileInfo.getFolder().endsWith("m3u8") && !DownloadManager.m3u8Tasks.containsKey(fileInfo.getFolder())) {
            DownloadManager.m3u8Tasks.put(fileInfo.getFolder(), new M3u8Info());
        }

        if (4 == fileInfo.getStatus()
                || 2 == fileInfo.getStatus()
                || 8 == fileInfo.getStatus()
                || 9 == fileInfo.getStatus()) {
            holder.pauseButton.setImageResource(R.drawable.ic_download_pause);
            holder.shadowView.setVisibility(View.GONE);
            // Because 9 is excluded, the delayed label applies only to m3u8 rows resumed from 4, 2
            // or 8. It appears after 1000 ms unless a bind or a later tap removes it first.
            boolean m3u8 = fileInfo.getFolder().endsWith("m3u8") && 9 != fileInfo.getStatus();
            if (m3u8) {
                // Drops any earlier queued label before queuing a new one, so repeated taps leave
                // at most one pending.
                holder.statusView.removeCallbacks(holder.waitingTask);
                holder.waitingTask = () -> showWaiting(holder);
                holder.statusView.postDelayed(holder.waitingTask, 1000);
            }
            // The report key is chosen from the status read after startDownload returns, using the
            // redownload key only for 9.
            DownloadManager.getInstance().startDownload(fileInfo);
            //上报点击项
            QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS2(),
                    9 == fileInfo.getStatus() ? TrackingKeys.clickDownloadingRedownload : TrackingKeys.clickDownloadingContinue);
        } else if (3 == fileInfo.getStatus()) {
            // Updates the button, text and shadow right away, without waiting for a rebind.
            DownloadManager.getInstance().pauseDownload(fileInfo);
            holder.pauseButton.setImageResource(R.drawable.ic_download_continue);
            holder.statusView.setText(R.string.status_download_wait);
            holder.shadowView.setVisibility(View.GONE);
            //上报点击项
            QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS2(), TrackingKeys.clickDownloadingPause);
        }
    }

    private static void showWaiting(ViewHolder holder) {
        holder.statusView.setText(R.string.status_download_wait);
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    /**
     * Caches the row's views once per inflated layout. waitingTask holds the Runnable last posted
     * to statusView so it can be removed later.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        private ImageView pauseButton;
        private ImageView cancelButton;
        TextView nameView;
        TextView sizeView;
        ImageView shortcutView;
        TextView statusView;
        ImageView videoStartView;
        ImageView apkIcon;
        ImageView fileIcon;
        View shadowView;
        Runnable waitingTask;

        public ViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.main_progress);

            pauseButton = (ImageView) itemView.findViewById(R.id.action_pause);
            cancelButton = (ImageView) itemView.findViewById(R.id.action_cancel);

            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            sizeView = (TextView) itemView.findViewById(R.id.tv_size);
            shortcutView = (ImageView) itemView.findViewById(R.id.iv_shortcut);
            statusView = (TextView) itemView.findViewById(R.id.tv_status);

            videoStartView = (ImageView) itemView.findViewById(R.id.player_video2_start);
            apkIcon = (ImageView) itemView.findViewById(R.id.iv_apk);
            fileIcon = (ImageView) itemView.findViewById(R.id.iv_file);
            shadowView = itemView.findViewById(R.id.iv_shadow);
        }

    }
}
