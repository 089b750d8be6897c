/*
 * Lists devices with their avatar, name, per-type file counts and up to three share names.
 * Whenever the list is not empty, one footer row from a separate layout follows it.
 * getItemViewType marks the footer as type 2 when the position equals items.size(), and 1
 * otherwise. onCreateViewHolder and onBindViewHolder branch on that type. Taps on a row or on its
 * "more" view pass the device to the Listener.
 */
package com.iqiyi.amoeba.sharezone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.avatar.AvatarManager;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;

public class ShareItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<AmoebaDevice> items = new ArrayList<>();

    private Context context;

    /**
     * May be null; taps are then ignored.
     */
    Listener listener;

    public ShareItemAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<AmoebaDevice> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 is a device row; any other type, in practice the footer's type 2, gets the
        // no-more layout and an empty holder.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_share_device, parent, false);
            return new ItemHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.file_selector_item_no_more, parent, false);
            return new NoMoreHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer has no data, and returning here also avoids casting its NoMoreHolder to
        // ItemHolder.
        if (getItemViewType(position) == 2) {
            return;
        }

        ItemHolder itemHolder = (ItemHolder)holder;

        itemHolder.itemView.setOnClickListener(v -> handleItemClick(position, v));

        AmoebaDevice item = items.get(position);
        if (item != null) {

            itemHolder.name.setText(item.getName());

            // Files are whatever remains after videos, audio and images; for example, a total of
            // 10 with 3 videos, 2 audio and 4 images gives 1. A result of zero or below hides the
            // label.
            int fileCount = item.totalCount - item.videoCount - item.audioCount - item.imageCount;

            // The avatar drawable is chosen by AvatarManager from the device's checksum.
            itemHolder.cover.setImageResource(
                    AvatarManager.getInstance().getAvatarResId(item.getChecksum())
            );

            itemHolder.videos.setText(
                context.getString(R.string.share_zone_video_num, item.videoCount)
            );

            itemHolder.pics.setText(context.getString(R.string.share_zone_image_num, item.imageCount));

            itemHolder.audios.setText(context.getString(R.string.share_zone_audio_num, item.audioCount));

            itemHolder.files.setText(context.getString(R.string.share_zone_file_num, fileCount));

            // Each count label is shown only when its count is above zero.
            itemHolder.videos.setVisibility(item.videoCount > 0 ? View.VISIBLE : View.GONE);
            itemHolder.audios.setVisibility(item.audioCount > 0 ? View.VISIBLE : View.GONE);
            itemHolder.pics.setVisibility(item.imageCount > 0 ? View.VISIBLE : View.GONE);
            itemHolder.files.setVisibility(fileCount > 0 ? View.VISIBLE : View.GONE);

            List<TextView> nameList = new ArrayList<>();

            // All three name slots are hidden first, so a recycled holder never keeps names from
            // another device.
            itemHolder.item1.setVisibility(View.GONE);
            itemHolder.item2.setVisibility(View.GONE);
            itemHolder.item3.setVisibility(View.GONE);

            nameList.add(itemHolder.item1);
            nameList.add(itemHolder.item2);
            nameList.add(itemHolder.item3);

            // Only the first three share names are shown and any further ones are ignored; with
            // fewer names, the unused slots stay hidden.
            if (item.shareNames != null && item.shareNames.size() > 0) {
                for (int i = 0; i < item.shareNames.size(); i++) {
                    if (i < 3) {
                        nameList.get(i).setVisibility(View.VISIBLE);
                        nameList.get(i).setText(item.shareNames.get(i));
                    }
                }
            }
        }

        itemHolder.more.setOnClickListener( v -> handleMoreClick(position, v));
    }

    private void handleItemClick(int pos, View v) {
        // Both click handlers need a listener and a non-negative position before they look up the
        // device.
        if (listener != null && pos > -1) {
            listener.onItemClick(items.get(pos));
        }
    }

    private void handleMoreClick(int pos, View v) {
        if (listener != null && pos > -1) {
            listener.onMoreClick(items.get(pos));
        }
    }

    @Override
    public int getItemCount() {
        // Adds one for the footer, so 4 devices give 5 rows with the footer at position 4; an
        // empty or null list gives no rows and no footer.
        return items == null || items.size() == 0 ? 0 : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == items.size()) {
            return 2;
        }

        return 1;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    static class ItemHolder extends RecyclerView.ViewHolder {

        ImageView cover;
        TextView name;
        TextView more;
        TextView videos;
        TextView audios;
        TextView pics;
        TextView files;
        TextView item1;
        TextView item2;
        TextView item3;

        ItemHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.cover);
            name = itemView.findViewById(R.id.name);
            more = itemView.findViewById(R.id.more);
            pics = itemView.findViewById(R.id.pics);

            videos = itemView.findViewById(R.id.videos);
            audios = itemView.findViewById(R.id.audios);
            files = itemView.findViewById(R.id.files);
            item1 = itemView.findViewById(R.id.item1);
            item2 = itemView.findViewById(R.id.item2);
            item3 = itemView.findViewById(R.id.item3);
        }
    }

    static class NoMoreHolder extends RecyclerView.ViewHolder {
        NoMoreHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the tapped device: onItemClick for the row itself, onMoreClick for its "more" view.
     */
    public interface Listener {

        void onItemClick(AmoebaDevice device);

        void onMoreClick(AmoebaDevice device);
    }
}
