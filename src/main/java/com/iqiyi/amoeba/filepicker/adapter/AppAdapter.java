/*
 * Shows a list of app package entries (DownloadTask items), one row each with an icon, name, size
 * and version text, and no footer row. Row and checkbox taps go to the check or click listener
 * inherited from BaseFileAdapter. Checkbox state is read from the DownloadManager singleton rather
 * than kept here. Long-pressing a row in display mode 1 or 2 asks the hosting PausableActivity to
 * enter select mode. Changing items, checkable or enabled rebinds every row through
 * notifyDataSetChanged.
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
import com.iqiyi.amoeba.filepicker.adapter.image.ApkIconLoader;

import java.util.List;

public class AppAdapter extends BaseFileAdapter {
    private Context context;
    /**
     * Optional; when null, rows are bound without loading an icon.
     */
    private ApkIconLoader thumbnailLoader;
    private int viewType, displayMode;

    public AppAdapter(Context context, boolean checkable, ApkIconLoader thumbnailLoader, int viewType, int displayMode) {
        this.checkable = checkable;
        this.context = context;
        this.thumbnailLoader = thumbnailLoader;
        this.displayMode = displayMode;
        this.viewType = viewType;
    }

    @Override
    public void setItems(List<DownloadTask> items) {
        // Keeps the caller's list itself, unlike the base version, which copies elements into its
        // own list. Later changes to that list show only after another notify.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_app, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DownloadTask task = items.get(position);
        AppViewHolder appViewHolder = (AppViewHolder) holder;

        if (thumbnailLoader != null) thumbnailLoader.loadApkIcon(task.getPath(), appViewHolder.iconView);
        appViewHolder.nameView.setText(task.getName() == null ? "" : task.getName());
        appViewHolder.sizeView.setText(task.getSizeText() == null ? "" : task.getSizeText());
        // The version text is whatever the task's extra field holds, turned into a string with
        // String.valueOf, or empty when the extra field is null.
        String version = task.getExtra() == null ? "" : String.valueOf(task.getExtra());
        appViewHolder.versionView.setText(version);

        // Handlers capture the bind-time position. Every data or mode change here calls
        // notifyDataSetChanged, which rebinds visible rows with current positions.
        appViewHolder.itemView.setOnClickListener((view) -> handleRowClick(position, appViewHolder, view));
        appViewHolder.itemView.setOnLongClickListener(view -> onRowLongClick(view));

        // INVISIBLE rather than GONE keeps the checkbox's space, so the row layout does not shift
        // when checkable toggles.
        appViewHolder.checkBox.setVisibility(checkable ? View.VISIBLE : View.INVISIBLE);
        // Checked means DownloadManager already holds this task, so the check survives rebinding
        // and row recycling.
        appViewHolder.checkBox.setChecked(DownloadManager.getInstance().containsTask(task));
        appViewHolder.checkBox.setEnabled(enabled);
        appViewHolder.checkBox.setOnClickListener((view) -> handleCheckClick(position, appViewHolder, view));
    }

    /**
     * In checkable mode a row tap acts like a checkbox tap; otherwise it opens the item. In both
     * cases the listener also gets the drawable currently shown in the row's icon view.
     */
    private void handleRowClick(int position, AppViewHolder holder, View view) {
        if (checkable) {
            if (checkListener != null) checkListener.onItemCheck(items.get(position), position, holder.iconView.getDrawable());
        } else if (clickListener != null && position > -1) {
            clickListener.onItemClick(items.get(position), position, holder.iconView.getDrawable());
        }
    }

    /**
     * Only the context's select-mode switch is touched, and in display modes 1 and 2 the context
     * must be a PausableActivity for the cast to succeed. Returning false reports the long press
     * as not consumed.
     */
    private boolean onRowLongClick(View view) {
        if (context != null && (displayMode == 2 || displayMode == 1)) {
            ((PausableActivity)context).onSelectModeChanged(true);
        }

        return false;
    }

    private void handleCheckClick(int position, AppViewHolder holder, View view) {
        if (checkListener != null) checkListener.onItemCheck(items.get(position), position, holder.iconView.getDrawable());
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
        // Every row uses the same item_app layout, so the view type is constant.
        return 1;
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give 0.
        return items != null && items.size() != 0 ? items.size() : 0;
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView nameView, sizeView, versionView;
        ImageView iconView;

        AppViewHolder(View view) {
            super(view);
            this.checkBox = view.findViewById(R.id.iv_select);
            this.nameView = view.findViewById(R.id.tv_name);
            this.sizeView = view.findViewById(R.id.tv_size);
            this.versionView = view.findViewById(R.id.tv_version);
            this.iconView = view.findViewById(R.id.iv_shortcut);
        }
    }
}
