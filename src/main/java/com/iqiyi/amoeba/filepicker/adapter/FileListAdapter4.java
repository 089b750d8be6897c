/*
 * Shows a list of DownloadTask rows in a RecyclerView, each with a screenshot, name, size,
 * duration, favorite heart, progress bar, checkbox and more button, followed by one "no more"
 * footer row. A full bind sets every view and wires row, thumbnail, checkbox, favorite and more
 * clicks to the listeners held by the base class. updateItem instead sends the task status as a
 * payload, so the payload bind redraws only the progress bar. Check mode and the enabled flag are
 * read during binding, so their setters rebind every row, and the checkbox state comes from the
 * DownloadManager singleton rather than from the adapter.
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
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;

import java.util.List;

public class FileListAdapter4 extends BaseFileAdapter {
    private Context context;
    /**
     * Read only during binding: when true the favorite heart is removed from the layout (GONE),
     * and a change shows after the next rebind.
     */
    boolean hideFavorite = false;
    boolean checkAll = false;
    /**
     * Page code tested during binding and on long press: codes 1, 2, 3 and 7 can show the more
     * button, and codes 1, 2 and 7 also switch the activity to select mode on a long press.
     */
    private int pageType;

    public FileListAdapter4(Context context, boolean checkable, int page) {
        this.checkable = checkable;
        this.context = context;
        this.pageType = page;
    }

    @Override
    public void setItems(List<DownloadTask> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Passes the new status as a payload, which routes RecyclerView to the payload overload of
     * onBindViewHolder so only the progress bar is redrawn, not the whole row.
     */
    public void updateItem(int position, DownloadTask task) {
        items.set(position, task);
        notifyItemChanged(position, task.getStatus());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 is a task row; any other type, here the footer type 2 from getItemViewType,
        // gets the "no more" layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
            return new ItemViewHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.file_selector_item_no_more, parent, false);
        return new EmptyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);
        // The footer has no data or listeners to bind.
        if (itemType == 2) {
            return;
        }
        ItemViewHolder h = (ItemViewHolder) holder;
        // Listeners capture the position at bind time; the handlers check it against the current
        // list size before indexing.
        h.itemView.setOnClickListener(v -> onRowClick(position, h, v));
        h.shortcutIcon.setOnClickListener(v -> onThumbnailClick(position, h, v));
        h.itemView.setOnLongClickListener(v -> onRowLongClick(v));

        DownloadTask task = items.get(position);
        if (task != null) {
            MediaHelper.loadScreenshot(context, task.getPath(), h.shortcutIcon);
            h.nameText.setText(task.getName() == null ? "" : task.getName());
            h.sizeText.setText(task.getSizeText() == null ? "" : task.getSizeText());
            h.durationText.setText(MediaFileUtils.formatDuration(task.getDurationText()));
            h.favoriteButton.setImageResource(task.isCompleted() ? R.drawable.ic_heart_red : R.drawable.ic_heart_normal);
            // Status doubles as progress: a value above zero shows the bar at that value, while
            // zero or below hides it but keeps its space (INVISIBLE).
            if (task.getStatus() > 0) {
                h.progressBar.setVisibility(View.VISIBLE);
                h.progressBar.setProgress(task.getStatus());
            } else {
                h.progressBar.setVisibility(View.INVISIBLE);
            }
        }

        h.checkBox.setVisibility(checkable ? View.VISIBLE : View.INVISIBLE);
        // Selection is stored in the DownloadManager singleton, so a recycled holder shows the
        // selection of the task it is now bound to.
        h.checkBox.setChecked(DownloadManager.getInstance().containsTask(task));
        h.checkBox.setEnabled(enabled);
        h.checkBox.setOnClickListener(v -> onCheckClick(position, h, v));

        // The favorite handler receives the task object captured here, not one looked up again by
        // position.
        h.favoriteButton.setOnClickListener(v -> onFavoriteClick(task, position, v));
        h.favoriteButton.setVisibility(hideFavorite ? View.GONE : View.VISIBLE);

        // The more button appears only for page codes 1, 2, 3 and 7 outside check mode; for
        // example pageType 3 with checkable true hides it.
        h.moreButton.setVisibility((pageType == 7 || pageType == 1
                || pageType == 2 || pageType == 3) && !checkable ? View.VISIBLE : View.GONE);
        h.moreButton.setOnClickListener(v -> onMoreClick(position, h, v));
    }

    /**
     * In check mode a row tap goes to checkListener to toggle selection; otherwise it goes to
     * clickListener. Both also pass the thumbnail's current drawable.
     */
    private void onRowClick(int position, ItemViewHolder holder, View v) {
        if (checkable) {
            if (checkListener != null && position > -1 && CollectionUtils.isNotEmpty(items)
                    && position < items.size()) {
                checkListener.onItemCheck(items.get(position), position, holder.shortcutIcon.getDrawable());
            }
        } else {
            if (clickListener != null && position > -1 && CollectionUtils.isNotEmpty(items)
                    && position < items.size()) {
                clickListener.onItemClick(items.get(position), position, holder.shortcutIcon.getDrawable());
            }
        }
    }

    /**
     * Thumbnail taps go to clickListener even in check mode, unlike row taps.
     */
    private void onThumbnailClick(int clickPosition, ItemViewHolder h, View v) {
        if (clickListener != null && clickPosition > -1 && CollectionUtils.isNotEmpty(items) && clickPosition < items.size()) {
            clickListener.onItemClick(items.get(clickPosition), clickPosition, h.shortcutIcon.getDrawable());
        }
    }

    /**
     * For page codes 1, 2 and 7 a long press asks the hosting PausableActivity to enter select
     * mode; every long press posts a tracking click, whose cast requires the context to be an
     * Activity. Returning false leaves the long press unconsumed.
     */
    private boolean onRowLongClick(View v) {
        if (context != null && (pageType == 2 || pageType == 1
                || pageType == 7)) {
            ((PausableActivity) context).onSelectModeChanged(true);
        }
        QosReporter.getInstance().postItemClick(getPingbackPage((Activity) context), "", PrefsHolder.getInstance().getS3(), TrackingKeys.wjllSpChangan);
        return false;
    }


    private void onCheckClick(int position, ItemViewHolder holder, View v) {
        if (checkListener != null && position > -1 && CollectionUtils.isNotEmpty(items)
                && position < items.size()) {
            checkListener.onItemCheck(items.get(position), position, holder.shortcutIcon.getDrawable());
        }
    }

    private void onFavoriteClick(DownloadTask task, int position, View v) {
        if (actionListener != null) {
            actionListener.onFavoriteClick(task, position);
        }
    }

    /**
     * Only the upper bound is checked, since a bound task row never has a negative position.
     */
    private void onMoreClick(int position, ItemViewHolder holder, View v) {
        if (actionListener != null && position < items.size()) {
            actionListener.onMoreClick(items.get(position), position, v, holder.shortcutIcon.getDrawable());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full change and runs the full bind; a payload comes from
        // updateItem, and only the progress bar is touched.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            DownloadTask task = items.get(position);
            if (task != null && task.getStatus() > 0 && holder instanceof ItemViewHolder) {
                ItemViewHolder h = (ItemViewHolder) holder;
                h.progressBar.setVisibility(View.VISIBLE);
                h.progressBar.setProgress(task.getStatus());
            } else {
                ((ItemViewHolder) holder).progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Check mode affects checkbox visibility, tap routing and the more button in every row, so all
     * rows are rebound.
     */
    @Override
    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        notifyDataSetChanged();
    }

    /**
     * Rebinds all rows so every checkbox picks up the new enabled state.
     */
    @Override
    public void setEnabled(boolean b) {
        this.enabled = b;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null or empty list shows nothing, not even the footer; otherwise one footer row is
        // added, e.g. 5 tasks give 6 rows with the footer at position 5.
        return items == null || items.size() == 0 ? 0 : items.size() + 1;
    }

    // The row after the last item is the "no more" footer (view type 2).
    @Override
    public int getItemViewType(int position) {
        return position == items.size() ? 2 : 1;
    }

    /**
     * Maps the activity's page mode 0, 1 or 2 to a tracking key. A null or non-PausableActivity
     * activity gives "".
     */
    public String getPingbackPage(Activity activity) {
        if (activity == null || !(activity instanceof PausableActivity)) {
            return "";
        }
        switch (((PausableActivity) activity).getPageMode()) {
            case 0:
                return TrackingKeys.fswjSp;
            case 1:
                return TrackingKeys.yjswjSp;
            case 2:
                return TrackingKeys.bdwjSp;
            default:
                return "";
        }
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the views of the item_video layout, looked up once per holder so binding does not
     * search the view tree again.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView nameText;
        TextView sizeText;
        ImageView shortcutIcon;
        TextView durationText;
        ImageView moreButton;
        ProgressBar progressBar;
        ImageView favoriteButton;

        ItemViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cb_select);
            nameText = itemView.findViewById(R.id.tv_name);
            sizeText = itemView.findViewById(R.id.tv_size);
            shortcutIcon = itemView.findViewById(R.id.iv_shortcut);
            durationText = itemView.findViewById(R.id.tv_duration);
            moreButton = itemView.findViewById(R.id.iv_more);
            progressBar = itemView.findViewById(R.id.play_progress_bar);
            favoriteButton = itemView.findViewById(R.id.iv_favorite);
        }
    }

}
