/*
 * Lists transfer items in a RecyclerView with one row layout per resource type; each row shows
 * name, size and a status text taken from a per-resource TransferStatus map. The adapter keeps its
 * own copies of the item list and status map, and reload replaces both. updateProgress and
 * updateStatus change them in place and notify only the matching rows with a payload, which takes
 * the partial bind path that refreshes just the status text and color. A row bound with a
 * placeholder thumbnail URI sets a flag so that a later refreshThumbs call swaps in a new item
 * list. Tapping a row whose transfer succeeded passes its ResourceData to the preview listener.
 */
package com.iqiyi.amoeba.progress;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("all")
public class ProgressAdapter extends RecyclerView.Adapter<ProgressAdapter.BaseHolder> {
    private final String TAG = "AMB_UTIL_ProgressAdapter";
    private Context context;
    /**
     * Filled by copying, so later changes to the caller's list do not reach the adapter, though
     * the ResourceData objects themselves are shared.
     */
    private List<ResourceData> items = new ArrayList<>();
    /**
     * Set when a bind meets a thumbnail URI containing "DUMMY"; refreshThumbs does nothing until
     * then.
     */
    private boolean thumbPending = false;
    /**
     * Maps resourceId to its transfer status; rows with no entry show empty status text.
     */
    private HashMap<String, TransferStatus> statusMap = new HashMap<>();
    /**
     * Placeholders shown while Glide loads, or in place of a null URL.
     */
    private com.bumptech.glide.request.RequestOptions imagePlaceholder = new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.friends_sends_pictures_no);
    private com.bumptech.glide.request.RequestOptions videoPlaceholder = new com.bumptech.glide.request.RequestOptions().placeholder(R.mipmap.icon_mp4).centerCrop();
    private OnPreviewClickListener previewListener;

    public ProgressAdapter(Context context, List<ResourceData> data, HashMap<String, TransferStatus> statusMap) {
        this.context = context;

        items.clear();
        this.statusMap.clear();
        // When data is null or empty the status map stays empty too, even if the given map has
        // entries.
        if (!CollectionUtils.isEmpty(data)) {
            items.addAll(data);
            // this.statusMap is the field, while the bare name is the constructor parameter.
            this.statusMap.putAll(statusMap);
        }
    }

    public void setPreviewListener(OnPreviewClickListener l) {
        this.previewListener = l;
    }

    /**
     * Follows the same replacement rule as the constructor, then rebinds every row.
     */
    public void reload(List<ResourceData> data, HashMap<String, TransferStatus> map) {
        items.clear();
        this.statusMap.clear();
        if (!CollectionUtils.isEmpty(data)) {
            items.addAll(data);
            statusMap.putAll(map);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces only the item list and keeps the status map, so statuses carry over by resourceId.
     * The flag is reset first, so further calls are ignored until another placeholder is bound.
     */
    public void refreshThumbs(List<ResourceData> data) {
        if (thumbPending) {
            AlogLogger.debug(TAG, "update thumb");
            thumbPending = false;

            items.clear();
            if (!CollectionUtils.isEmpty(data)) {
                items.addAll(data);
            }
            notifyDataSetChanged();
        }
    }

    public void updateProgress(String id, long progress) {
        // Any progress report switches the resource to transmitting, so its status text becomes a
        // percentage.
        statusMap.put(id, TransferStatus.STATUS_TRANSMITTING);
        for (int i = 0; i < getItemCount(); i++) {
            ResourceData f = items.get(i);
            // Every row with this id is updated, not just the first.
            if (StringUtil.isEqual(f.resourceId, id)) {
                f.downloadedBytes = progress;
                // Passing the byte count as payload sends the rebind to the partial
                // onBindViewHolder, so thumbnails are not reloaded.
                notifyItemChanged(i, progress);
            }
        }
    }

    public void updateStatus(String id, TransferStatus status) {
        statusMap.put(id, status);
        for (ResourceData f : items) {
            if (StringUtil.isEqual(f.resourceId, id)) {
                // indexOf returns the first row equal to f, which is the matched row when items
                // are unique.
                notifyItemChanged(items.indexOf(f), status);
            }
        }
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseHolder holder;
        View view;
        // View types come from getItemViewType: 3 image, 4 audio, 5 video, 6 app, 7 folder; 8 or
        // any other value falls to the default.
        switch (viewType) {
            case 3: // image
                view = LayoutInflater.from(context).inflate(R.layout.item_image_progress, parent, false);
                holder = new ImageHolder(view);
                break;
            case 4: // audio
                view = LayoutInflater.from(context).inflate(R.layout.item_audio_progress, parent, false);
                holder = new AudioHolder(view);
                break;
            case 5: // video
                view = LayoutInflater.from(context).inflate(R.layout.item_video_progress, parent, false);
                holder = new VideoHolder(view);
                break;
            case 6: // app
                view = LayoutInflater.from(context).inflate(R.layout.item_app_progress, parent, false);
                // Apps get a plain BaseHolder, so onBindViewHolder reaches its final else branch
                // and loads the thumbnail without a placeholder.
                holder = new BaseHolder(view);
                break;
            case 7: // folder
                view = LayoutInflater.from(context).inflate(R.layout.item_folder_progress, parent, false);
                holder = new FolderHolder(view);
                break;
            default:
                view = LayoutInflater.from(context).inflate(R.layout.item_other_file_progress, parent, false);
                holder = new OtherFileHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        ResourceData f = items.get(position);
        holder.nameText.setText(f.displayName);
        holder.sizeText.setText(MediaFileUtils.formatFileSizeShort(f.length));
        holder.statusText.setText(buildStatusText(f.resourceId, f.downloadedBytes, f.length));
        // Only transmitting rows use blue text; every other status, or none, uses grey.
        holder.statusText.setTextColor(statusMap.get(f.resourceId) == TransferStatus.STATUS_TRANSMITTING ? context.getResources().getColor(R.color.text_color_blue) : context.getResources().getColor(R.color.text_color_medium_grey));

        String thumbUrl = f.thumbUri;
        // A URI containing "DUMMY" counts as not yet available: Glide gets null and shows the
        // placeholder, and the flag lets refreshThumbs replace the list later.
        if (f.thumbUri.contains("DUMMY")) {
            thumbUrl = null;
            thumbPending = true;
        }
        // Subclasses are tested before the final else, so that branch catches only plain
        // BaseHolder rows; audio rows set the singer text and load no thumbnail.
        if (holder instanceof AudioHolder) {
            ((AudioHolder) holder).singerText.setText(StringUtil.isBlank(f.artist) ? context.getString(R.string.singer_unknown) : f.artist);
        } else if (holder instanceof ImageHolder) {
            com.bumptech.glide.Glide.with(context).load(thumbUrl).apply(imagePlaceholder).into(holder.thumbnail);
        } else if (holder instanceof VideoHolder) {
            ((VideoHolder) holder).durationText.setText(MediaFileUtils.formatDuration(f.duration));
            com.bumptech.glide.Glide.with(context).load(thumbUrl).apply(videoPlaceholder).into(holder.thumbnail);
        } else if (holder instanceof OtherFileHolder || holder instanceof FolderHolder) {
            // no thumb or default thumb
        } else {
            com.bumptech.glide.Glide.with(context).load(thumbUrl).into(holder.thumbnail);
        }
        // The position is stored in the tag so BaseHolder.onClick can find the item.
        holder.itemView.setTag(position);
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full change, such as one from notifyDataSetChanged, so the
        // full bind runs.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Only status text and color are refreshed; name, size and thumbnail stay as last
            // bound.
            ResourceData f = items.get(position);
            AlogLogger.debug(TAG, "item: " + f.downloadedBytes + ", " + f.length);
            holder.statusText.setText(buildStatusText(f.resourceId, f.downloadedBytes, f.length));
            holder.statusText.setTextColor(statusMap.get(f.resourceId) == TransferStatus.STATUS_TRANSMITTING ? context.getResources().getColor(R.color.text_color_blue) : context.getResources().getColor(R.color.text_color_medium_grey));
        }
    }

    @Override
    public int getItemCount() {
        return CollectionUtils.size(items);
    }

    @Override
    public int getItemViewType(int position) {
        ResourceData f = items.get(position);
        if (StringUtil.isEqual(f.type, "image")) {
            return 3;
        } else if (StringUtil.isEqual(f.type, "audio")) {
            return 4;
        } else if (StringUtil.isEqual(f.type, "video")) {
            return 5;
        } else if (StringUtil.isEqual(f.type, "app")) {
            return 6;
        } else if (StringUtil.isEqual(f.type, "folder")) {
            return 7;
        } else {
            return 8;
        }
    }

    /**
     * Builds the row's status string from the status map, returning "" when the resource has no
     * status.
     */
    private String buildStatusText(String resourceId, long downloadedBytes, long totalBytes) {
        String ret;
        TransferStatus status = statusMap.get(resourceId);
        if (status == null) {
            return "";
        }
        switch (status) {
            case STATUS_WAITING:
                ret = context.getString(R.string.transmit_status_waiting);
                break;
            case STATUS_TRANSMITTING:
                // The percentage is truncated toward zero: 512 of 2048 bytes gives 25%, 2047 of
                // 2048 gives 99%, and a total of 0 gives 0% instead of dividing by zero.
                int rate = 0L == totalBytes ? 0 : (int) (downloadedBytes / (double) totalBytes * 100);
                ret = rate + "%";
                break;
            case STATUS_SUCCESS:
                ret = context.getString(R.string.transmit_status_success);
                break;
            case STATUS_PAUSED:
                ret = context.getString(R.string.transmit_status_paused);
                break;
            case STATUS_CANCELED:
                ret = context.getString(R.string.transmit_status_canceled);
                break;
            case STATUS_FAILED:
                ret = context.getString(R.string.transmit_status_failed);
                break;
            // Any status not listed above logs a warning and shows nothing.
            default:
                AlogLogger.warn(TAG, "DownloadStatus is " + status);
                ret = "";
                break;
        }
        return ret;
    }

    class BaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;
        TextView nameText;
        TextView sizeText;
        TextView statusText;

        private BaseHolder(View view) {
            super(view);

            // Every holder type registers this handler, so the rule in onClick applies to all
            // rows.
            view.setOnClickListener(BaseHolder.this::onClick);

            thumbnail = view.findViewById(R.id.iv_shortcut);
            nameText = view.findViewById(R.id.tv_name);
            sizeText = view.findViewById(R.id.tv_size);
            statusText = view.findViewById(R.id.tv_progress_status);
        }

        @Override
        public void onClick(View v) {
            // The tag holds the position from the last full bind; partial binds do not update it.
            int pos = (Integer) itemView.getTag();
            ResourceData data = items.get(pos);
            TransferStatus status = statusMap.get(data.resourceId);
            // Only finished transfers open a preview; clicks on waiting, transmitting, paused,
            // canceled or failed rows do nothing.
            if (TransferStatus.STATUS_SUCCESS == status) {
                if (previewListener != null) {
                    previewListener.onPreviewClick(data);
                }
            }
        }

    }

    class ImageHolder extends BaseHolder {
        private ImageHolder(View view) {
            super(view);
        }
    }

    class AudioHolder extends BaseHolder {
        TextView singerText;

        private AudioHolder(View view) {
            super(view);

            singerText = view.findViewById(R.id.tv_singer);
        }
    }

    class VideoHolder extends BaseHolder {
        TextView durationText;

        private VideoHolder(View view) {
            super(view);

            durationText = view.findViewById(R.id.tv_duration);
        }
    }

    class FolderHolder extends BaseHolder {
        private FolderHolder(View view) {
            super(view);
        }
    }

    class OtherFileHolder extends BaseHolder {
        private OtherFileHolder(View view) {
            super(view);
        }
    }

    /**
     * Receives the ResourceData of a tapped row whose transfer succeeded.
     */
    public interface OnPreviewClickListener {
        void onPreviewClick(ResourceData f);
    }
}
