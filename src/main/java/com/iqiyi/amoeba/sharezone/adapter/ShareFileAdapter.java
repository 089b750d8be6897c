/*
 * Shows media items as rows with a name, size text, a cover or icon chosen by mediaType, an
 * optional checkbox and a divider. Binding first resets the views that recycled rows share. A
 * switch on mediaType then picks the artwork and the extra text. A cached thumbnail from cacheKey
 * is loaded with Glide when it is usable. Otherwise the code falls back to a video screenshot, the
 * file path or an APK icon. Row taps and checkbox taps go to the listeners together with the item,
 * its index and this adapter, so a listener can update the item and refresh the list.
 */
package com.iqiyi.amoeba.sharezone.adapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.adapter.image.ApkIconLoader;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;

public class ShareFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public and assigned directly by the group adapter; assigning it this way does not notify the
     * adapter.
     */
    public List<MediaItem> items = new ArrayList<>();
    private Context context;
    /**
     * Created once in the constructor; used only for app items that have no usable thumbnail.
     */
    ApkIconLoader imageLoader;
    public boolean checkable;
    public ItemCheckListener checkListener;
    public ItemClickListener clickListener;
    /**
     * Applied to each checkbox's enabled state at bind time, so a change only shows after a
     * rebind.
     */
    public boolean enabled = true;

    public ShareFileAdapter(Context context, boolean checkable) {
        this.checkable = checkable;
        imageLoader = new ApkIconLoader(context);
        this.context = context;
    }

    public void setCheckListener(ItemCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_share_file_usual, parent, false);
        return new FileHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        // mediaType must not be null, because switching on a null String throws
        // NullPointerException; getItemViewType also calls equals on it.
        String type = item.mediaType;
        FileHolder itemHolder = (FileHolder) holder;
        // Holders are recycled, so icon, cover and addition1 are reset here and each branch turns
        // on only what it needs; without this, a play icon from a video row could stay on an image
        // row.
        itemHolder.icon.setVisibility(View.GONE);
        itemHolder.cover.setVisibility(View.VISIBLE);
        itemHolder.addition1.setVisibility(View.GONE);

        // The lambda captures the bound position, so a tap reports whatever item sits at that
        // index in items when the tap happens.
        itemHolder.itemView.setOnClickListener(v -> handleItemClick(position, v));
        String thumbnail = item.cacheKey;

        // An empty cacheKey, or one containing "DUMMY", counts as no thumbnail, so a branch takes
        // its fallback; for example, an empty key on a video leads to loadScreenshot.
        if (thumbnail != null && (thumbnail.length() == 0 || thumbnail.contains("DUMMY"))) {
            thumbnail = null;
        }

        itemHolder.name.setText(item.displayName == null ? "" : item.displayName);
        // Size 0 shows "0B" without calling the formatter. The audio branch later moves the size
        // to addition1 and puts the artist here.
        itemHolder.addition.setText(item.size == 0 ? "0B" : MediaFileUtils.formatFileSize(item.size));
        itemHolder.more.setVisibility(View.GONE); // hide more
        // Restored to CENTER_CROP on every bind because the audio and app branches change the
        // scale type.
        itemHolder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        switch (type) {
            case "audio":
                itemHolder.addition1.setVisibility(View.VISIBLE);
                itemHolder.icon.setImageResource(
                        R.drawable.ic_item_folder);
                itemHolder.icon.setVisibility(View.GONE);
                itemHolder.cover.setScaleType(ImageView.ScaleType.CENTER);
                // Clearing cancels any pending Glide request on this cover, so a late image meant
                // for a previous item cannot replace the mp3 icon.
                Glide.with(context).clear(itemHolder.cover);
                itemHolder.cover.setImageResource(R.drawable.icon_mp3);
                itemHolder.addition1.setText(item.size == 0 ? "0B" : MediaFileUtils.formatFileSize(item.size));

                if (item.artist != null) {
                    itemHolder.addition.setText(item.artist);
                } else {
                    itemHolder.addition.setText(R.string.singer_unknown);
                }
                break;
            case "video":
                itemHolder.addition1.setVisibility(View.VISIBLE);
                itemHolder.icon.setImageResource(
                        R.drawable.ic_play);
                itemHolder.icon.setVisibility(View.VISIBLE);
                // With no usable thumbnail, a screenshot is taken from the video's path. Otherwise
                // the cached thumbnail is loaded fit-centred, with a placeholder shown while it
                // loads.
                if (thumbnail == null) {
                    itemHolder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    MediaHelper.loadScreenshot(context, item.path, itemHolder.cover);
                } else {
                    RequestOptions options = new RequestOptions()
                            .placeholder(R.mipmap.icon_mp4)
                            .fitCenter();
                    Glide.with(context)
                            .load(thumbnail)
                            .apply(options)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(itemHolder.cover);
                }

                // Duration text is shown exactly as stored; null or empty shows "--:--:--".
                if (item.duration != null && item.duration.length() > 0) {
                    itemHolder.addition1.setText(item.duration);
                } else {
                    itemHolder.addition1.setText("--:--:--");
                }
                break;
            case "image":
                RequestOptions options = new RequestOptions()
                        .fitCenter()
                        .placeholder(R.drawable.friends_sends_pictures_no);
                // Uses the thumbnail when there is one, otherwise Glide decodes the image file
                // from its path; both cases use the same options.
                if (thumbnail != null) {
                    Glide.with(context)
                            .load(thumbnail)
                            .apply(options)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(itemHolder.cover);
                } else {
                    Glide.with(context)
                            .load(item.path)
                            .apply(options)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(itemHolder.cover);
                }
                break;
            case "app":
                // Without a thumbnail, the icon is read from the APK file at item.path; with one,
                // the thumbnail is shown circle-cropped.
                if (thumbnail == null) {
                    if (imageLoader != null) {
                        imageLoader.loadApkIcon(item.path, itemHolder.cover);
                    }
                    itemHolder.cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    RequestOptions options1 = new RequestOptions()
                            .placeholder(R.mipmap.app_icon_no)
                            .circleCrop();
                    Glide.with(context)
                            .load(thumbnail)
                            .apply(options1)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(itemHolder.cover);
                    itemHolder.cover.setScaleType(ImageView.ScaleType.FIT_CENTER);

                }
                break;
            // Folders, and by way of default any other type such as "file", show only the icon;
            // INVISIBLE keeps the cover's space in the layout, unlike GONE.
            case "folder":
                itemHolder.icon.setImageResource(
                        R.drawable.ic_item_fileholer);
                itemHolder.icon.setVisibility(View.VISIBLE);
                itemHolder.cover.setVisibility(View.INVISIBLE);
                break;
            default:
                itemHolder.icon.setImageResource(
                        R.drawable.ic_item_file);
                itemHolder.icon.setVisibility(View.VISIBLE);
                itemHolder.cover.setVisibility(View.INVISIBLE);
        }

        // INVISIBLE rather than GONE keeps the row's layout the same whether or not checkboxes are
        // shown.
        itemHolder.checkBox.setVisibility(checkable ? View.VISIBLE : View.INVISIBLE);
        // The adapter never writes item.selected itself, so the box's shown state is reset from
        // the item on each bind; a listener must update selected to keep the box checked.
        itemHolder.checkBox.setChecked(item.selected);
        itemHolder.checkBox.setEnabled(enabled);
        itemHolder.checkBox.setOnClickListener(v -> handleCheck(position, v));

        // Only the last row hides its divider; with 3 items, position 2 hides it.
        itemHolder.divider.setVisibility(position == items.size() - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    private void handleItemClick(int index, View v) {
        if (clickListener != null) {
            clickListener.onItemClick(items.get(index), index, this);
        }
    }

    private void handleCheck(int index, View v) {
        if (checkListener != null) {
            // Passes this adapter so the listener can call notify methods after changing the
            // selection.
            checkListener.onItemCheck(items.get(index), index, this);
        }
    }

    @Override
    public int getItemCount() {
        return items == null || items.size() == 0 ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        String type = items.get(position).mediaType;
        // "file" yields type 13 and every other type yields 0, but onCreateViewHolder inflates the
        // same layout for both.
        if (type.equals("file")) {
            return 13;
        } else {
            return 0;
        }
    }

    /**
     * Caches the views of one row so binding avoids repeated findViewById lookups.
     */
    static class FileHolder extends RecyclerView.ViewHolder {

        ImageView cover;
        ImageView icon;
        TextView name;
        TextView addition;
        TextView addition1;
        ImageView more;
        CheckBox checkBox;
        View divider;

        FileHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.cover);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            addition = itemView.findViewById(R.id.addtion);
            addition1 = itemView.findViewById(R.id.addtion1);
            more = itemView.findViewById(R.id.more);
            checkBox = itemView.findViewById(R.id.iv_select);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Called when a row's checkbox is tapped, with the item, its index and the adapter that shows
     * it.
     */
    public interface ItemCheckListener {
        void onItemCheck(MediaItem item, int index, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter);
    }

    public interface ItemClickListener {
        void onItemClick(MediaItem item, int index, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter);
    }
}
