/*
 * Shows search results in which each DownloadTask's own type is its view type. Types 2 to 5
 * (install package, picture, music, video) use one layout and all other types use another. When
 * there are results, one extra trailing position shows a no-more footer. Binding picks the cover
 * source and secondary texts per type. Taps, more, favorite and checkbox clicks go to the
 * BaseFileAdapter listeners, with the cover drawable attached for video taps. Checkbox ticks come
 * from DownloadManager rather than from local state.
 */
package com.iqiyi.amoeba.filepicker.adapter;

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

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.adapter.image.ApkIconLoader;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;

import java.util.List;

public class SearchResultAdapter extends BaseFileAdapter {

    ApkIconLoader iconLoader;
    private Context context;

    private int searchType;

    /**
     * checkable is stored in the base class field. The icon loader serves install-package covers.
     */
    public SearchResultAdapter(Context context, boolean checkable, int type) {
        super();
        this.checkable = checkable;
        this.iconLoader = new ApkIconLoader(context);
        this.context = context;
        this.searchType = type;
    }

    @Override
    public void setItems(List<DownloadTask> items) {
        // Keeps the caller's list reference instead of copying it.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;
        // Type 100 is the no-more footer that getItemViewType returns for the position after the
        // last item.
        if(viewType == 100){ // 没有更多
            itemView = LayoutInflater.from(context).inflate(R.layout.file_selector_item_no_more, parent, false);
            return new FileListAdapter4.EmptyViewHolder(itemView);
        }
        // Types 2, 3, 4 and 5 share item_search_usual, and every other type uses item_search_file.
        if(viewType != 4 && viewType != 5 && 2 != viewType && 3 != viewType){
            itemView = LayoutInflater.from(context).inflate(R.layout.item_search_file, parent, false);
        }else{
            itemView = LayoutInflater.from(context).inflate(R.layout.item_search_usual, parent, false);
        }
        return new SearchViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) == 100){
            return;
        }
        DownloadTask item = items.get(position);
        int type = item.getType();

        SearchViewHolder vh = (SearchViewHolder) holder;
        // Shared views are reset first so each type branch starts from the same visibility.
        vh.icon.setVisibility(View.GONE);
        vh.cover.setVisibility(View.VISIBLE);
        vh.addition1.setVisibility(View.GONE);
        vh.itemView.setOnClickListener(v -> notifyItemClick(position, type, vh, v));
        vh.name.setText(item.getName() == null ? "" : item.getName());
        vh.addition.setText(item.getSizeText() == null ? "" : item.getSizeText());

        vh.moreButton.setOnClickListener(v -> notifyMoreClick(position, type, vh, v));
        // Music rows show a fixed icon, the size in addition1, and in addition the value of
        // getUrl, falling back to the unknown-singer string when it is null.
        if(type == 4){ // 音乐
            vh.addition1.setVisibility(View.VISIBLE);
            vh.icon.setVisibility(View.GONE);
            vh.cover.setScaleType(ImageView.ScaleType.CENTER);
            vh.cover.setImageResource(R.drawable.icon_mp3);
            vh.addition1.setText(item.getSizeText() == null ? "" : item.getSizeText());
            if(item.getUrl() != null){
                String artist = item.getUrl();
                vh.addition.setText(artist);
            }else{
                vh.addition.setText(R.string.singer_unknown);
            }
        }else if(type == 5){ // 视频
            vh.addition1.setVisibility(View.VISIBLE);
            vh.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            vh.icon.setImageResource(R.drawable.ic_play);
            vh.icon.setVisibility(View.VISIBLE);
            MediaHelper.loadScreenshot(context, item.getPath(), vh.cover);
            vh.addition.setText(item.getSizeText() == null ? "" : item.getSizeText());
            vh.addition1.setText(MediaFileUtils.formatDuration(item.getDurationText()));
        } else if(type == 2){ // 安装包
            // Install-package rows show the task's extra value, converted with String.valueOf.
            vh.cover.setScaleType(ImageView.ScaleType.CENTER);
            iconLoader.loadApkIcon(item.getPath(), vh.cover);
            vh.addition1.setText(item.getExtra() == null ? "" : String.valueOf(item.getExtra()));
        }else if(type == 3){ // 图片
            RequestOptions requestOptions = new RequestOptions()
                    .fitCenter()
                    .placeholder(R.drawable.friends_sends_pictures_no);
            Glide.with(context)
                    .load(item.getPath())
                    .apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(vh.cover);
        }else{
            vh.selectBox.setVisibility(checkable ? View.VISIBLE : View.INVISIBLE);
            vh.cover.setVisibility(View.INVISIBLE);
            vh.icon.setVisibility(View.VISIBLE);
            vh.icon.setImageResource(R.drawable.ic_item_file);
        }

        // Only video rows get a favorite click listener.
        if(getItemViewType(position) == 5){
            vh.favoriteButton.setVisibility(View.VISIBLE);
            vh.favoriteButton.setImageResource(item.isCompleted() ? R.drawable.ic_heart_red : R.drawable.ic_heart_normal);
            vh.favoriteButton.setOnClickListener(v -> notifyFavoriteClick(item, position, v));
        }else if(getItemViewType(position) == 4 || 2 == getItemViewType(position) || 3 == getItemViewType(position)){
            vh.favoriteButton.setVisibility(View.GONE);
        }

        vh.selectBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
        vh.selectBox.setVisibility(checkable ? View.VISIBLE : View.INVISIBLE);
        // The tick reflects DownloadManager's tasks, and enabled comes from the base class.
        vh.selectBox.setChecked(DownloadManager.getInstance().containsTask(item));
        vh.selectBox.setEnabled(enabled);
        vh.selectBox.setOnClickListener(v -> notifyCheckClick(position, vh, v));

        // This final step sets favorite visibility whatever the branch above chose: hidden when
        // checkable or for non-video rows, shown otherwise.
        if(vh.favoriteButton != null){
            vh.favoriteButton.setVisibility(checkable || type != 5 ? View.GONE : View.VISIBLE);
        }

        if(vh.moreButton != null){
            vh.moreButton.setVisibility(checkable ? View.GONE : View.VISIBLE);
        }

    }

    private void notifyItemClick(int position, int type, SearchViewHolder vh, View v) {
        // Only video rows pass their cover drawable, and other types pass null.
        if (clickListener != null && position > -1) {
            clickListener.onItemClick(items.get(position), position ,(type == 5 ? vh.cover.getDrawable() : null));
        }
    }

    private void notifyMoreClick(int position, int type, SearchViewHolder vh, View view) {
        if (actionListener != null && position < items.size()) {
            actionListener.onMoreClick(items.get(position), position, view ,(type == 5 ? vh.cover.getDrawable() : null));
        }
    }

    private void notifyFavoriteClick(DownloadTask item, int position, View v) {
        if (actionListener != null) {
            actionListener.onFavoriteClick(item, position);
        }
    }

    private void notifyCheckClick(int position, SearchViewHolder vh, View v) {
        if (checkListener != null) {
            // Unlike clicks, check events carry the cover drawable for every type.
            checkListener.onItemCheck(items.get(position), position, vh.cover.getDrawable());
        }
    }

    @Override
    public int getItemCount() {
        // For example, 7 items give 8 positions, with the footer at position 7. An empty or null
        // list gives 0, so no footer shows.
        int size = items == null?0:(items.size() == 0?0:items.size());
        return size == 0?0:(size + 1);
    }

    @Override
    public int getItemViewType(int position) {
        if(position == items.size()){
            return 100;
        }
        return items.get(position).getType();
    }

    /**
     * Both search layouts are bound through this holder. findViewById returns null for any id the
     * inflated layout lacks.
     */
    static class SearchViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        ImageView icon;
        TextView name;
        TextView addition;
        TextView addition1;
        ImageView moreButton;
        CheckBox selectBox;
        ImageView favoriteButton ;

        SearchViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.cover);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            addition = itemView.findViewById(R.id.addtion);
            addition1 = itemView.findViewById(R.id.addtion1);
            moreButton = itemView.findViewById(R.id.more);
            selectBox = itemView.findViewById(R.id.iv_select);
            favoriteButton = itemView.findViewById(R.id.iv_favorite);
        }
    }
}
