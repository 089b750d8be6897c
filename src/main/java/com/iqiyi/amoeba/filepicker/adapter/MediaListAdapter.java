/*
 * Renders the DownloadTasks of one group as rows, each with a name, a size, a checkbox and a more
 * button, plus extra parts that depend on the task type. Whether the checkbox is shown decides
 * what a row tap does. With checkboxes, a tap reports a check to the MediaItemCheckListener along
 * with groupKey; without them, it reports a plain click to the MediaItemClickListener. Favorite
 * and more buttons go to the FileItemClickListener, and every callback receives this adapter so
 * the caller can refresh it. setData replaces the list, key and flags together and redraws
 * everything, while a bind with payloads refreshes only the progress bar.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.listener.FileItemClickListener;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;

import java.util.ArrayList;
import java.util.List;

public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with whoever assigns it; the adapter reads it on every bind and click and does not
     * copy it.
     */
    public List<DownloadTask> items = new ArrayList<>();
    public MediaItemClickListener clickListener;
    public FileItemClickListener actionListener;
    public MediaItemCheckListener checkListener;
    public String groupKey;
    public boolean showCheckbox;
    public boolean enabled;
    private Context context;

    /**
     * items starts as an empty list until GroupListAdapter assigns one or setData supplies one.
     */
    public MediaListAdapter(Context context, String key, boolean showCheckbox, boolean enabled) {
        this.groupKey = key;
        this.showCheckbox = showCheckbox;
        this.enabled = enabled;
        this.context = context;
    }

    public void setOnItemCheckListener(MediaItemCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setOnItemClickListener(MediaItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * All four values change together before a single full refresh, so rows never bind with a new
     * list and an old key.
     */
    public void setData(List<DownloadTask> data, String key, boolean showCheckbox, boolean enabled) {
        groupKey = key;
        this.showCheckbox = showCheckbox;
        this.enabled = enabled;
        items = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_group_video, viewGroup, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        DownloadTask download = items.get(i);
        MediaViewHolder viewholder = (MediaViewHolder) viewHolder;
        // Play, duration and cover views are hidden and the shortcut is shown before the type
        // branches below decide what this task needs.
        viewholder.itemView.setOnLongClickListener(view -> onLongClicked(view));
        viewholder.playView.setVisibility(View.GONE);
        viewholder.shortcutView.setVisibility(View.VISIBLE);
        viewholder.durationView.setVisibility(View.GONE);
        viewholder.coverView.setVisibility(View.GONE);
        if (showCheckbox) {
            // Listeners read getAdapterPosition at click time rather than the bind-time i. A row
            // that has moved reports its current index, and a row no longer in the adapter reports
            // NO_POSITION, which each handler ignores.
            viewholder.itemView.setOnClickListener(view -> onCheckClicked(viewholder.getAdapterPosition(), view));
            viewholder.shortcutView.setOnClickListener(view -> onShortcutClicked(viewholder.getAdapterPosition(), view));
            viewholder.coverView.setOnClickListener(view -> onCoverClicked(viewholder.getAdapterPosition(), view));
        } else {
            viewholder.itemView.setOnClickListener(view -> onRootClicked(viewholder.getAdapterPosition(), view));
        }
        // A null task gets only the default visibility and listeners; no text, checkbox or divider
        // is set.
        if (download == null) {
            return;
        }
        int type = download.getType();
        viewholder.nameView.setText(download.getName());
        viewholder.sizeView.setText(download.getSizeText());
        viewholder.moreView.setVisibility(showCheckbox ? View.GONE : View.VISIBLE);
        // Type 4 rows show a cover instead of the shortcut, and put the formatted size in the
        // duration text, with 0 bytes becoming "0B". They show the task's URL as the singer line,
        // falling back to the unknown-singer string when it is null.
        if (type == 4) {
            viewholder.durationView.setVisibility(View.VISIBLE);
            viewholder.playView.setImageResource(R.drawable.ic_play_music);
            viewholder.playView.setVisibility(View.GONE);
            viewholder.durationView.setText(download.getSize() == 0 ? "0B" : MediaFileUtils.formatFileSize(download.getSize()));
            if (download.getUrl() != null) {
                String singer = download.getUrl();
                viewholder.sizeView.setText(singer);
            } else {
                viewholder.sizeView.setText(R.string.singer_unknown);
            }
            viewholder.shortcutView.setVisibility(View.GONE);
            viewholder.coverView.setVisibility(View.VISIBLE);
            viewholder.favoriteView.setVisibility(View.GONE);
            viewholder.progressBar.setVisibility(View.GONE);
        } else if (type == 5) {
            viewholder.durationView.setVisibility(View.VISIBLE);
            viewholder.playView.setImageResource(R.drawable.ic_play);
            viewholder.playView.setVisibility(View.VISIBLE);
            // Type 5 rows load a thumbnail from the task path into the shortcut view, and show a
            // play icon and a heart whose image follows isCompleted.
            MediaHelper.loadThumbnail(
                    context,
                    download.getPath(),
                    viewholder.shortcutView
            );
            viewholder.favoriteView.setVisibility(View.VISIBLE);
            viewholder.durationView.setText(MediaFileUtils.formatDuration(download.getDurationText()));
            viewholder.favoriteView.setImageResource(download.isCompleted() ? R.drawable.ic_heart_red : R.drawable.ic_heart_normal);
            viewholder.favoriteView.setOnClickListener(view -> onFavoriteClicked(download, viewholder.getAdapterPosition(), view));
            // A positive status is used as the progress value, while zero or less hides the bar
            // but keeps its space.
            if (download.getStatus() > 0) {
                viewholder.progressBar.setVisibility(View.VISIBLE);
                viewholder.progressBar.setProgress(download.getStatus());
            } else {
                viewholder.progressBar.setVisibility(View.INVISIBLE);
            }
        }
        viewholder.checkBox.setVisibility(showCheckbox ? View.VISIBLE : View.INVISIBLE);
        viewholder.checkBox.setEnabled(enabled);
        // The checkbox reflects whether DownloadManager currently holds this task, whether or not
        // the checkbox is shown.
        viewholder.checkBox.setChecked(DownloadManager.getInstance().containsTask(download));
        viewholder.checkBox.setOnClickListener(view -> onSelectClicked(viewholder.getAdapterPosition(), view));
        // The divider is hidden only under the last row, for example the third of three.
        viewholder.dividerView.setVisibility(i == items.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        viewholder.moreView.setOnClickListener(view -> onMoreClicked(viewholder.getAdapterPosition(), viewholder, view));
    }

    /**
     * In page modes 1 and 2 this also notifies the activity. Every long press inside a
     * PausableActivity posts a click event tagged with the page name.
     */
    private boolean onLongClicked(View view) {
        if (context != null && context instanceof PausableActivity) {
            // The context is cast only after the instanceof check above, so other contexts skip
            // both the mode change and the tracking event.
            int mode = ((PausableActivity) context).getPageMode();
            if ((mode == 2 || mode == 1)) {
                ((PausableActivity) context).onSelectModeChanged(true);
            }
            QosReporter.getInstance().postItemClick(getPageName((Activity) context), "", PrefsHolder.getInstance().getS3(), TrackingKeys.wjllSpChangan);
        }

        // Returning false leaves the long press unconsumed.
        return false;
    }


    private void onFavoriteClicked(DownloadTask download, int i, View view) {
        // The task captured at bind time is passed together with the row's current position.
        if (actionListener != null && i != RecyclerView.NO_POSITION) {
            actionListener.onFavoriteClick(download, i, this);
        }
    }

    /**
     * Checkbox-mode row taps and checkbox taps both end in the same check callback, so they behave
     * alike.
     */
    private void onCheckClicked(int index, View view) {
        if (checkListener != null && index != RecyclerView.NO_POSITION) {
            checkListener.onItemCheck(items.get(index), groupKey, index, this);
        }
    }

    /**
     * Shortcut, cover and plain row taps all report the same click callback.
     */
    private void onShortcutClicked(int index, View view) {
        if (clickListener != null && index != RecyclerView.NO_POSITION) {
            clickListener.onItemClick(items.get(index), index, this);
        }
    }

    private void onCoverClicked(int index, View view) {
        if (clickListener != null && index != RecyclerView.NO_POSITION) {
            clickListener.onItemClick(items.get(index), index, this);
        }
    }

    private void onRootClicked(int index, View view) {
        if (clickListener != null && index != RecyclerView.NO_POSITION) {
            clickListener.onItemClick(items.get(index), index, this);
        }
    }

    private void onSelectClicked(int index, View view) {
        if (checkListener != null && index != RecyclerView.NO_POSITION) {
            checkListener.onItemCheck(items.get(index), groupKey, index, this);
        }
    }

    private void onMoreClicked(int index, MediaViewHolder holder, View view) {
        // Besides NO_POSITION, this handler also guards against an index beyond the list, and it
        // passes along the current shortcut drawable.
        if (actionListener != null && index != RecyclerView.NO_POSITION && index < items.size()) {
            actionListener.onMoreClick(items.get(index), index, view, holder.shortcutView.getDrawable(), this);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i, List<Object> payloads) {
        // Any non-empty payload is treated as a progress update, whatever it contains. A null task
        // or an empty payload list falls back to the full bind.
        if (!payloads.isEmpty() && viewHolder instanceof MediaViewHolder && items.get(i) != null) {
            // Partial update: only the play progress is refreshed.
            MediaViewHolder holder = (MediaViewHolder) viewHolder;
            DownloadTask download = items.get(i);
            int newStatus = items.get(i).getStatus();
            // Work happens only when the task's status differs from the bar's current value. For
            // example, status 40 against a bar at 40 does nothing, while 55 moves the bar and
            // makes it visible.
            if (newStatus != holder.progressBar.getProgress()) {
                if (download != null && download.getStatus() > 0) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(download.getStatus());
                } else {
                    holder.progressBar.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            onBindViewHolder(viewHolder, i);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return (items == null || items.size() == 0) ? 0 : items.size();
    }

    public void setActionListener(FileItemClickListener actionListener) {
        this.actionListener = actionListener;
    }

    public interface MediaItemClickListener {

        void onItemClick(DownloadTask download, int index, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter);
    }

    public interface MediaItemCheckListener {

        void onItemCheck(DownloadTask download, String group, int index, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter);
    }


    /**
     * Maps the activity's page mode to a tracking page key. Contexts that are not a
     * PausableActivity, and unknown modes, give "".
     */
    public String getPageName(Activity context) {
        if (!(context instanceof PausableActivity)) {
            return "";
        }
        switch (((PausableActivity) context).getPageMode()) {
            case 1:
                return TrackingKeys.bdwjSp;
            case 2:
                return TrackingKeys.yjswjSp;
            case 0:
                return TrackingKeys.fswjSp;
            default:
                return "";
        }
    }


    /**
     * Holds the row's views, looked up once so that binds avoid repeated findViewById calls.
     */
    static class MediaViewHolder extends RecyclerView.ViewHolder {

        ImageView shortcutView;
        ImageView coverView;
        ImageView playView;
        TextView nameView;
        TextView sizeView;
        TextView durationView;
        ImageView moreView;
        CheckBox checkBox;
        View dividerView;
        ProgressBar progressBar;
        ImageView favoriteView;

        MediaViewHolder(View view) {
            super(view);

            shortcutView = view.findViewById(R.id.iv_shortcut);
            coverView = view.findViewById(R.id.iv_cover);
            playView = view.findViewById(R.id.player_video2_start);
            nameView = view.findViewById(R.id.tv_name);
            sizeView = view.findViewById(R.id.tv_size);
            durationView = view.findViewById(R.id.tv_duration);
            moreView = view.findViewById(R.id.iv_more);
            checkBox = view.findViewById(R.id.cb_select);
            dividerView = view.findViewById(R.id.divider);
            progressBar = view.findViewById(R.id.play_progress_bar);
            favoriteView = view.findViewById(R.id.iv_favorite);
        }
    }

}
