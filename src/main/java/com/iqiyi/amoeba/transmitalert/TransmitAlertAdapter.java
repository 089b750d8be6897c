/*
 * RecyclerView adapter that lists the files of an incoming transfer, one row per file with a title
 * and a thumbnail. The thumbnail depends on the file type that FileTypeParser reads from the file
 * name. Apps, videos and images are loaded from the item path through Glide; folders, audio and
 * other files get fixed icons. Collapsed is the default and shows at most the first item, while
 * expanded shows up to three. toggleCollapsed flips this state and rebinds every row.
 */
package com.iqiyi.amoeba.transmitalert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.transmit.FileTypeParser;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;

/**
 * The adapter is raw-typed, so the framework calls the untyped onBindViewHolder, which casts the
 * holder and forwards it to the typed overload.
 */
public class TransmitAlertAdapter extends RecyclerView.Adapter {

    private final String tag = "AMB_TRANS_TransmitAlertAdapter";

    /**
     * Read by position at bind time; getItemCount caps which positions are ever requested.
     */
    private ArrayList<TransmitItem> items;
    private Context context;

    // 标记折叠状态，默认处于折叠状态
    private boolean collapsed = true;
    /**
     * Placeholder shown while Glide loads an image thumbnail.
     */
    private RequestOptions imageOptions = new RequestOptions().placeholder(R.drawable.friends_sends_pictures_no);
    /**
     * Video thumbnails get their own placeholder and are also center-cropped, which image
     * thumbnails are not.
     */
    private RequestOptions videoOptions = new RequestOptions().placeholder(R.mipmap.icon_mp4).centerCrop();

    public TransmitAlertAdapter(Context context, ArrayList<TransmitItem> dataList) {
        this.context = context;
        this.items = dataList;
    }

    public void toggleCollapsed() {
        collapsed = !collapsed;
        // A full refresh is used because the item count itself changes with the collapsed state.
        notifyDataSetChanged();
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, which only creates TransmitViewHolder, so
        // the cast holds.
        onBindViewHolder((TransmitViewHolder) holder, position);
    }

    @Override
    public TransmitAlertAdapter.TransmitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_file_in_transmit_alert, parent, false);
        return new TransmitViewHolder(v);
    }

    public void onBindViewHolder(TransmitAlertAdapter.TransmitViewHolder holder, int position) {
        // - get element from your dataset at this position
        TransmitItem data = items.get(position);
        // - replace the contents of the view with that element
        holder.fileName.setText(data.getTitle());
        // 显示缩略图
        switch (FileTypeParser.parseFileType(data.getFileName())) {
            // App thumbnails are loaded from the file path with no placeholder, unlike videos and
            // images.
            case APP:
                // 软件： 显示软件图标
                Glide.with(context)
                        .asDrawable()
                        .load(data.getPath())
                        .into(holder.thumbnail);
                break;
            case FOLDER:
                // 文件夹：显示文件夹icon
                holder.thumbnail.setImageResource(R.drawable.ic_type_folder_square);
                break;
            case AUDIO:
                // 音频：显示音频图标
                holder.thumbnail.setImageResource(R.drawable.music_png);
                break;
            case VIDEO:
                // 视频：显示视频封面
                Glide.with(context)
                        .asDrawable()
                        .load(data.getPath())
                        .apply(videoOptions)
                        .into(holder.thumbnail);
                break;
            case IMAGE:
                Glide.with(context)
                        .asDrawable()
                        .load(data.getPath())
                        .apply(imageOptions)
                        .into(holder.thumbnail);
                break;
            default:
                // 其他文件：显示文件图标
                holder.thumbnail.setImageResource(R.drawable.ic_type_file_square);
                break;
        }

    }

    @Override
    public int getItemCount() {
        // Example: with 5 items the count is 1 when collapsed and 3 when expanded; with 2 items it
        // is 1 and 2; with no items it is 0 in both states.
        if (collapsed) {
            // 折叠状态至多展示首个文件
            return Math.min(1, CollectionUtils.size(items));
        } else {
            // 至多展示3个文件
            return Math.min(3, CollectionUtils.size(items));
        }
    }

    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder)
     */
    class TransmitViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView fileName;

        /**
         * Looks up the thumbnail and file name views once so binding doesn't repeat findViewById.
         */
        private TransmitViewHolder(View v) {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.iv_shortcut);
            fileName = (TextView) v.findViewById(R.id.tv_filename);
        }
    }
}
