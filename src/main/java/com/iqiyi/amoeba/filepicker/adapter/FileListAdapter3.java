/*
 * Displays DownloadTask entries as list rows or grid cells, chosen once by gridMode, with an
 * optional trailing load-more row when hasMore is set. Taps, long presses, favorite and checkbox
 * clicks are forwarded to the listeners held by BaseFileAdapter. A long press switches the adapter
 * into select mode, which swaps the click handlers, shows checkboxes and hides the more button.
 * checkedItems is only cleared here, while binding reads it to tick each checkbox. refreshProgress
 * sends each item's status as a payload so the three-argument onBindViewHolder can update just the
 * progress bar and favorite icon without a full rebind.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.QsvDbManager;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileListAdapter3 extends BaseFileAdapter {

    private Context context;

    /**
     * Checkbox state is looked up here with contains, so matching relies on DownloadTask's equals
     * and hashCode; this adapter only ever clears it.
     */
    public Set<DownloadTask> checkedItems = new HashSet<>();

    /**
     * Set by a long press or setSelectMode; it decides which click handlers bind attaches and
     * whether checkboxes or the more button show.
     */
    private boolean selectMode;

    /**
     * Fixed at construction: picks the grid or list layout and whether the title and duration
     * views get click handlers.
     */
    private boolean gridMode ;

    /**
     * While true, notifyItemClick shows a toast instead of calling onMoreClick.
     */
    private boolean sendDisabled = false ;

    /**
     * When true and the list is non-empty, getItemCount reserves one extra position for the
     * load-more row.
     */
    private boolean hasMore ;

    public FileListAdapter3(Context context , boolean gridMode) {
        super();
        this.context = context ;
        this.gridMode = gridMode ;
    }

    public void setHasMore(boolean has) {
        hasMore = has;
        notifyDataSetChanged();
    }

    @Override
    public void setItems(List<DownloadTask> items) {
        // The list from the base class is cleared and refilled rather than replaced, so the
        // caller's list is not kept, and removal is notified before insertion. Null or empty input
        // just leaves the adapter empty.
        int length = this.items.size() ;
        if (length > 0) {
            this.items.clear();
            notifyItemRangeRemoved(0,length);
        }
        if (items != null && !items.isEmpty()) {
            this.items.addAll(items) ;
            notifyItemRangeInserted(0,items.size());
        }
    }

    public void refreshProgress() {
        // Passing the status as a non-null payload routes each update through the payload bind
        // path. With 3 items this issues 3 notifyItemChanged calls.
        for (int i = 0; i< CollectionUtils.size(items); i++) {
            notifyItemChanged(i, items.get(i).getStatus());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View itemView;
        // Data positions get type 1 from getItemViewType. Any other type, here 2, gets the
        // load-more layout. Both the grid and list layouts are bound through FileViewHolder, so
        // they share its view ids.
        if(viewType == 1){ // 普通条目
            itemView = LayoutInflater.from(context)
                    .inflate(gridMode ? R.layout.item_home_video_grid : R.layout.item_video, parent, false);
            viewHolder = new FileViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(context)
                    .inflate(R.layout.file_selector_item_loading_more, parent, false);
            viewHolder = new LoadMoreViewHolder(itemView);
        }
        return viewHolder ;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The load-more row has no data to bind.
        if(getItemViewType(position) == 2){ // 加载更多
            return;
        }

        DownloadTask item = items.get(position);
        FileViewHolder vh = (FileViewHolder)holder;
        if(gridMode){
            // In grid select mode, tapping the cell or the thumbnail reports a check. Outside it,
            // only the thumbnail opens the item, and the cell listener is set to null so a
            // recycled holder drops the select-mode handler.
            if (selectMode) {
                vh.itemView.setOnClickListener(v -> onIconCheckClick(item, position,v));
                vh.shortcutIcon.setOnClickListener(v -> onThumbnailCheckClick(item, position,v));
            } else {
                vh.itemView.setOnClickListener(null);
                vh.shortcutIcon.setOnClickListener(v -> onGridThumbnailClick(position, vh, v));
            }
            vh.shortcutIcon.setOnLongClickListener(v -> onThumbnailLongPress(item, position,v));
        }else{
            if (selectMode) {
                // In list select mode, a row tap reports a check, but the thumbnail still opens
                // the item through clickListener.
                vh.itemView.setOnClickListener(v -> onCheckIconClick(item, position,v));
                vh.shortcutIcon.setOnClickListener(v -> onListThumbnailClick(position, vh, v));
            } else {
                vh.itemView.setOnClickListener(v -> onRowClick(position, vh, v));
            }
            // Grid cells take the long press on the thumbnail, list rows on the whole row.
            vh.itemView.setOnLongClickListener(v -> onRowLongPress(item,position,v));
        }

        if (item != null) {
            MediaHelper.loadScreenshot(context, item.getPath(), vh.shortcutIcon);
            // For QSV items, a non-empty display name from the database takes precedence over the
            // task's own name.
            if(MediaHelper.isQsv(item)){
                String name = QsvDbManager.getInstance().getDisplayName(item.getPath());
                if(!TextUtils.isEmpty(name)){
                    vh.nameText.setText(name);
                }else{
                    vh.nameText.setText(item.getName() == null ? "" : item.getName());
                }
            }else{
                vh.nameText.setText(item.getName() == null ? "" : item.getName());
            }
            if(!gridMode){
                vh.sizeText.setText(item.getSizeText() == null ? "" : item.getSizeText());
            }
            vh.durationText.setText(MediaFileUtils.formatDuration(item.getDurationText()));
            vh.favoriteButton.setImageResource(item.isCompleted() ? R.drawable.ic_heart_red : R.drawable.ic_heart_normal);
            // The status value doubles as the progress amount. Zero or below hides the bar with
            // INVISIBLE, so the row keeps its height.
            if(item.getStatus() > 0){
                vh.progressBar.setVisibility(View.VISIBLE);
                vh.progressBar.setProgress(item.getStatus());
            }else{
                vh.progressBar.setVisibility(View.INVISIBLE);
            }
        }

        vh.moreButton.setOnClickListener(v -> onMoreButtonClick( position, vh, v));
        if(gridMode){
            vh.nameText.setOnClickListener(v -> onTitleClick( position, vh, v));

            vh.durationText.setOnClickListener(v -> onDurationClick( position, vh, v));
        }
        vh.favoriteButton.setOnClickListener(v -> onFavoriteClick(item, position,v));

        vh.selectBox.setVisibility(selectMode?View.VISIBLE:View.GONE);
        vh.moreButton.setVisibility(selectMode?View.INVISIBLE:View.VISIBLE);
        // The checked-change listener is removed before setChecked so the programmatic tick is not
        // reported. Checkbox taps are handled through the OnClickListener below instead.
        vh.selectBox.setOnCheckedChangeListener(null);
        vh.selectBox.setChecked(checkedItems.contains(item));
        vh.selectBox.setOnClickListener(v -> onCheckChanged(item, position,v));
    }

    private void onIconCheckClick(DownloadTask item ,int position , View v ){
        if (checkListener != null) {
            checkListener.onItemCheck(item, position , null);
        }
    }
    /**
     * Same as onIconCheckClick. No drawable is passed with check events.
     */
    private void onThumbnailCheckClick(DownloadTask item,int position, View v) {
        if (checkListener != null) {
            checkListener.onItemCheck(item, position , null);
        }
    }

    private void onGridThumbnailClick(int position, FileViewHolder vh, View v) {
        // The bounds check guards against a position captured at bind time that no longer fits the
        // list.
        if (clickListener != null && position > -1 && position < items.size()) {
            clickListener.onItemClick(items.get(position), position, vh.shortcutIcon.getDrawable());
        }
    }
    private boolean onThumbnailLongPress(DownloadTask item,int position , View v ){
        if(longClickListener != null){
            longClickListener.onItemLongClick(item,position);
        }
        // Only the first long press enters select mode and empties checkedItems, so later long
        // presses keep the selection. Returning false leaves the long press unconsumed.
        if (!selectMode) {
            selectMode = true;
            checkedItems.clear();
            notifyDataSetChanged();
        }
        return false ;
    }

    private void onCheckIconClick(DownloadTask item,int position,View v) {
        if (checkListener != null) {
            checkListener.onItemCheck(item, position , null);
        }
    }

    private void onListThumbnailClick(int position, FileViewHolder vh, View v) {
        if (clickListener != null && position > -1 && position < items.size()) {
            clickListener.onItemClick(items.get(position), position, vh.shortcutIcon.getDrawable());
        }
    }

    private void onRowClick(int position, FileViewHolder vh, View v) {
        if (clickListener != null && position > -1 && position < items.size()) {
            clickListener.onItemClick(items.get(position), position, vh.shortcutIcon.getDrawable());
        }
    }

    /**
     * Same flow as onThumbnailLongPress, used by list rows.
     */
    private boolean onRowLongPress(DownloadTask item,int position, View v) {
        if(longClickListener != null){
            longClickListener.onItemLongClick(item,position);
        }
        if (!selectMode) {
            selectMode = true;
            checkedItems.clear();
            notifyDataSetChanged();
        }
        return false ;
    }

    private void onMoreButtonClick(int position, FileViewHolder vh, View v) {
        // Passes the tapped view itself, unlike the title and duration handlers below.
        notifyItemClick(position, v , vh.shortcutIcon.getDrawable());
    }

    private void onTitleClick(int position, FileViewHolder vh, View v) {
        // Passes vh.moreButton instead of the tapped view, so onMoreClick receives the same view
        // as a tap on the more button.
        notifyItemClick(position, vh.moreButton , vh.shortcutIcon.getDrawable());
    }
    private void onDurationClick(int position, FileViewHolder vh, View v) {
        notifyItemClick(position, vh.moreButton , vh.shortcutIcon.getDrawable());
    }

    private void onFavoriteClick(DownloadTask item,int position, View v) {
        if(actionListener != null){
            actionListener.onFavoriteClick(item, position);
        }
    }

    private void onCheckChanged(DownloadTask item,int position , View v){
        if (checkListener != null) {
            checkListener.onItemCheck(item, position, null);
        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {

        // Falls back to a full bind when there is no payload, the holder is the load-more row, or
        // the item is null.
        if(payloads.isEmpty() || !(holder instanceof  FileViewHolder) || (items.get(position) == null)){
            onBindViewHolder(holder,position);
        }else{
            DownloadTask item = items.get(position);
            int processText =items.get(position).getStatus();
            FileViewHolder vh = (FileViewHolder)holder;
            // The bar is touched only when its progress differs. For example, status 40 with the
            // bar already at 40 is skipped, and status 0 with the bar at 40 hides it. The favorite
            // icon is refreshed every time.
            if(processText != vh.progressBar.getProgress()){
                if(item.getStatus() > 0){
                    vh.progressBar.setVisibility(View.VISIBLE);
                    vh.progressBar.setProgress(item.getStatus());
                }else{
                    vh.progressBar.setVisibility(View.INVISIBLE);
                }
            }
            vh.favoriteButton.setImageResource(item.isCompleted() ? R.drawable.ic_heart_red : R.drawable.ic_heart_normal);

        }

    }

    private void notifyItemClick(int position , View view , Drawable image) {
        if(sendDisabled){
            ToastUtil.showLongToast(context,context.getString(R.string.send_description_disabled_receiving));
        }else {
            // Outside the toast case, the more action is suppressed in select mode and for
            // positions past the list end.
            if (actionListener != null && !selectMode && position < items.size()) {
                actionListener.onMoreClick(items.get(position), position, view, image);
            }
        }
    }

    public void setSelectMode(boolean selectMode) {
        // The selection is cleared when select mode is switched on from off, or when it is
        // switched off. Calling with true while already selecting keeps checkedItems.
        if ((selectMode && !this.selectMode) || !selectMode) {
            checkedItems.clear();
        }
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, 10 items with hasMore gives 11, and position 10 is the load-more row. An
        // empty list gives 0 even with hasMore, so a lone load-more row never shows.
        int size = items == null?0:(items.size() == 0?0:items.size());

        if(hasMore && size > 0){
            return size + 1 ;
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        // The position just past the data is the load-more row, type 2.
        if(position == items.size()){
            return 2; // 加载更多
        }
        return 1;
    }

    /**
     * sizeText is only written in list mode.
     */
    static class FileViewHolder extends RecyclerView.ViewHolder {
        TextView nameText ;
        TextView sizeText ;
        ImageView shortcutIcon ;
        TextView durationText ;
        ImageView moreButton ;
        ImageView favoriteButton ;
        ProgressBar progressBar;
        CheckBox selectBox;

        FileViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name) ;
            sizeText = itemView.findViewById(R.id.tv_size) ;
            shortcutIcon = itemView.findViewById(R.id.iv_shortcut) ;
            durationText = itemView.findViewById(R.id.tv_duration) ;
            moreButton = itemView.findViewById(R.id.iv_more) ;
            favoriteButton = itemView.findViewById(R.id.iv_favorite);
            progressBar = itemView.findViewById(R.id.play_progress_bar);
            selectBox = itemView.findViewById(R.id.cb_select);
        }
    }

    static class LoadMoreViewHolder extends RecyclerView.ViewHolder{

        LoadMoreViewHolder(View itemView) {
            super(itemView);
        }
    }
}
