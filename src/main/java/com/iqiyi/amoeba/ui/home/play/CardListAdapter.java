/*
 * Turns a list of DownloadTask items into the cells of one horizontal home card, with the cell
 * layout chosen by the card's TabType. Short-video cards get thumbnail-only cells and no footer.
 * Every other category gets duration and progress cells plus one trailing footer cell of view type
 * 257. getItemCount and getItemViewType decide where the footer falls, onCreateViewHolder inflates
 * the matching layout, and the two onBindViewHolder overloads fill it; the payload overload
 * redraws only progress bars when refreshProgress runs.
 */
package com.iqiyi.amoeba.ui.home.play;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.TabType;
import com.iqiyi.amoeba.common.ui.ClickThrottleListener;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;

public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Base cell holding only the thumbnail; every richer cell extends it, so the thumbnail and
     * click code in onBindViewHolder reaches all non-footer cells.
     */
    class ShortcutViewHolder extends RecyclerView.ViewHolder {
        ImageView shortcutImage;

        private ShortcutViewHolder(View itemView) {
            super(itemView);
            shortcutImage = (ImageView) itemView.findViewById(R.id.iv_shortcut);
        }
    }

    /**
     * Both subclasses below inherit this, so instanceof DurationCardViewHolder matches every cell
     * that has a progress bar.
     */
    class DurationCardViewHolder extends ShortcutViewHolder {
        TextView durationText;
        ProgressBar progressBar;

        private DurationCardViewHolder(View itemView) {
            super(itemView);
            durationText = itemView.findViewById(R.id.tv_duration);
            progressBar = itemView.findViewById(R.id.play_progress_bar);
        }
    }

    class TitleCardViewHolder extends DurationCardViewHolder {
        TextView titleText;

        private TitleCardViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tv_filename);
        }
    }

    class FavoriteIconViewHolder extends DurationCardViewHolder {
        ImageView favoriteIcon;

        private FavoriteIconViewHolder(View itemView) {
            super(itemView);
            favoriteIcon = (ImageView) itemView.findViewById(R.id.iv_favorite);
        }
    }

    /**
     * Binds nothing; onBindViewHolder returns early for it because it is not a ShortcutViewHolder.
     */
    class CardFooterViewHolder extends RecyclerView.ViewHolder {
        CardFooterViewHolder(View view) {
            super(view);
        }
    }

    public interface OnPreviewListener {
        void onPreview(TabType category, int position);
    }

    private Context context;
    private TabType category;
    /**
     * The adapter's own list, which the constructor and setItems copy into, so the caller's list
     * object is not shared.
     */
    private List<DownloadTask> items  = new ArrayList<>();;
    private OnPreviewListener onPreviewListener;

    public CardListAdapter(Context context, TabType category, List<DownloadTask> items) {
        this.context = context;
        this.category = category;
        // A null list leaves this empty: no cells for short video, or just the footer for other
        // categories.
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
    }

    public void setOnPreviewListener(OnPreviewListener listener) {
        onPreviewListener = listener;
    }

    public void setItems(List<DownloadTask> items) {
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * Sends the "progress" payload to indices 0 to size-1 only, so the footer is not included;
     * neither are repeated short-video cells past the list size.
     */
    public void refreshProgress() {
        for (int i = 0; i < CollectionUtils.size(items); i++) {
            notifyItemChanged(i, "progress");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 257 is the footer type from getItemViewType; any other value is a TabType value that
        // picks the cell layout.
        if (viewType != 257) {
            switch (TabType.fromValue(viewType)) {
                case BLOCKBUSTER:
                    View v2 = LayoutInflater.from(context).inflate(R.layout.item_home_video_card_type_2_large, parent, false);
                    return new TitleCardViewHolder(v2);
                case SHORT_VIDEO:
                    View v3 = LayoutInflater.from(context).inflate(R.layout.item_home_video_card_type_3_small, parent, false);
                    return new ShortcutViewHolder(v3);
                // Every category not listed above, FAVORITE included, gets the medium card with
                // the favorite icon.
                default:
                    View v1 = LayoutInflater.from(context).inflate(R.layout.item_home_video_card_type_1_medium, parent, false);
                    return new FavoriteIconViewHolder(v1);
            }
        } else {
            View footerView = LayoutInflater.from(context).inflate(R.layout.item_home_video_in_card_footer, parent, false);
            return new CardFooterViewHolder(footerView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ShortcutViewHolder)) {
            return;
        }
        // For a short-video card with 7 items getItemCount is 10, so position 8 reads items.get(8
        // % 7), the second item.
        DownloadTask item;
        if (holder instanceof DurationCardViewHolder) {
            item = items.get(position);
            DurationCardViewHolder viewHolder = (DurationCardViewHolder) holder;
            viewHolder.durationText.setText(MediaFileUtils.formatDuration(item.getDurationText()));
            if (holder instanceof TitleCardViewHolder) {
                ((TitleCardViewHolder) holder).titleText.setText(item.getFileName());
            }
            if (holder instanceof FavoriteIconViewHolder) {
                ((FavoriteIconViewHolder) holder).favoriteIcon.setVisibility(category == TabType.FAVORITE ? View.VISIBLE : View.GONE);
            }
            // The int cast of getModifyTime drives the bar, which shows only when that value is
            // positive; INVISIBLE keeps the bar's space in the layout.
            if ((int) item.getModifyTime() > 0) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setProgress((int) item.getModifyTime());
            } else {
                viewHolder.progressBar.setVisibility(View.INVISIBLE);
            }
        } else if (getItemCount() <= 10) {
            // 短视频卡片条目数可能多于数据数，循环取数据
            item = items.get(position % CollectionUtils.size(items));
        } else {
            item = items.get(position);
        }
        // The click lambda captures this bind's raw position, which for a repeated short-video
        // cell can exceed the list size (8 in the example above).
        MediaHelper.loadThumbnail(context, item.getPath(), ((ShortcutViewHolder) holder).shortcutImage);
        holder.itemView.setOnClickListener(new ClickThrottleListener(view -> handleItemClick(position, view)));
    }

    private void handleItemClick(int position, View v) {
        if (onPreviewListener != null) {
            onPreviewListener.onPreview(category, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // items.get runs only after the instanceof check, so the footer position, equal to the
        // list size, is never indexed here; other binds fall back to a full bind.
        if (!payloads.isEmpty() && holder instanceof DurationCardViewHolder && items.get(position) != null) {
            int progress = (int) items.get(position).getModifyTime();
            DurationCardViewHolder viewHolder = (DurationCardViewHolder) holder;
            if (progress != viewHolder.progressBar.getProgress()) {
                if ((int) items.get(position).getModifyTime() > 0) {
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.progressBar.setProgress((int) items.get(position).getModifyTime());
                } else {
                    viewHolder.progressBar.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // Short-video cards have no footer. Five or fewer items give one cell each, and six or
        // more always give ten cells; with 8 items the last two cells repeat items 0 and 1.
        if (category == TabType.SHORT_VIDEO) {
            return CollectionUtils.size(items) <= 5 ? CollectionUtils.size(items) : 10;
        }
        return CollectionUtils.size(items) + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (category == TabType.SHORT_VIDEO) {
            return category.getValue();
        }
        if (position + 1 == getItemCount()) {
            return 257;
        }
        return category.getValue();
    }
}
