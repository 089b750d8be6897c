/*
 * Lists ImageFolder entries, each with a Glide-loaded cover, a name, a formatted count and a
 * checkbox. The checkbox tick is not stored: each bind computes it as true only when
 * DownloadManager already contains every path of the folder. Checkbox and row clicks request a
 * full rebind and then call their listener. Because the rebind runs on a later layout pass, the
 * recomputed ticks reflect whatever the listener changed. The enabled and visible flags apply to
 * all rows at once.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.model.ImageFolder;

import java.util.List;

public class FolderListAdapter2 extends RecyclerView.Adapter{

    private Context context;
    private List<ImageFolder> folders;
    // 复选框点击事件监听器
    private OnFolderCheckListener checkListener;
    // 复选框是否显示
    private boolean checkVisible;
    private boolean checkEnabled;
    private OnFolderItemClickListener itemClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFolderHolder((FolderViewHolder) holder,position);
    }

    public FolderListAdapter2(Context context, List<ImageFolder> folders, boolean checkVisible, boolean checkEnabled){
        this.context = context ;
        this.folders = folders ;
        this.checkVisible = checkVisible;
        this.checkEnabled = checkEnabled;
    }

    public FolderViewHolder createFolderHolder(ViewGroup parent, int viewType) {
        return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_folder, parent, false));
    }

    public void bindFolderHolder(FolderViewHolder holder, final int position) {
        ImageFolder folder = folders.get(position);
        String cover = folder.getCoverPath();
        String name = folder.getName();
        // The count shown in the image_num string comes from getMode(), not from the size of the
        // paths list.
        int size = folder.getMode() ;

        if (!TextUtils.isEmpty(name)) {
            holder.folderName.setText(name);
        } else {
            holder.folderName.setText("");
        }
        holder.countText.setText(String.format(
                context.getString(R.string.image_num), size));
        RequestOptions requestOptions = new RequestOptions()
                .fitCenter()
                .placeholder(R.mipmap.icon_no)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        Glide.with(context)
                .load(cover)
                .apply(requestOptions)
                .thumbnail(0.2f)
                .into(holder.cover);
        // Listeners are attached only if they were set before this bind runs.
        if (checkListener != null) {
            holder.checkBox.setOnClickListener(v -> notifyCheck(position,v));
        }

        // Stops at the first path DownloadManager lacks. A folder with no paths stays ticked,
        // since the loop never runs.
        boolean isChecked = true;
        for (String path: folder.getPaths()) {
            if (!DownloadManager.getInstance().containsPath(path)) {
                isChecked = false;
                break;
            }
        }
        holder.checkBox.setChecked(isChecked);
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(v -> notifyItemClick(position,v));
        }
        holder.checkBox.setEnabled(checkEnabled);
        // INVISIBLE keeps the checkbox's space, so rows stay aligned whether it shows or not.
        holder.checkBox.setVisibility(checkVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private void notifyCheck(int position,View view) {
        // notifyCheck expects checkListener to be set, which the attach condition in bind ensures.
        notifyDataSetChanged();
        checkListener.onCheckChanged(view, position);
    }

    private void notifyItemClick(int position,View view) {
        notifyDataSetChanged();
        itemClickListener.onItemClick(view , position);
    }

    @Override
    public int getItemCount() {
        return folders == null ? 0 : folders.size();
    }

    public void setItemClickListener(OnFolderItemClickListener listener){
        itemClickListener = listener;
    }

    public void setCheckListener(OnFolderCheckListener listener) {
        this.checkListener = listener;
    }

    /**
     * Drops the folders and the listeners, so a cleared page no longer holds them.
     */
    public void release() {
        folders = null;
        itemClickListener = null;
        checkListener = null;
        // With folders null, getItemCount returns 0, so this rebind empties the list.
        notifyDataSetChanged();
    }

    public void setCheckEnabled(boolean enabled) {
        this.checkEnabled = enabled;
        notifyDataSetChanged();
    }

    public void setCheckVisible(boolean visible) {
        this.checkVisible = visible;
        notifyDataSetChanged();
    }

    public interface OnFolderCheckListener {
        void onCheckChanged(View v ,int position);
    }

    public interface OnFolderItemClickListener{
        void onItemClick(View view ,int position);
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {
        private ImageView cover;
        private TextView folderName;
        private TextView countText;
        private CheckBox checkBox;

        public FolderViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_item_imageCover);
            folderName = itemView.findViewById(R.id.tv_item_folderName);
            countText = itemView.findViewById(R.id.tv_item_imageSize);
            checkBox = itemView.findViewById(R.id.album_select);
        }
    }
}
