/*
 * Lists selected files as rows with a cover or icon, a name, size or media details, and an
 * optional remove button. onBindViewHolder picks each row's look from the media type of the file
 * name, loading images with Glide, thumbnails through MediaHelper and icons through ApkIconLoader.
 * Row taps and remove taps find the row's current position when tapped and pass through
 * notifyItemClick or deleteItem to the listeners, which receive the task, its position and this
 * adapter. FolderGroupAdapter creates one instance per folder row and refills it through setData.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.adapter.image.ApkIconLoader;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectedFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Public and replaced by setFiles; getItemCount treats null as empty, but binding, view types
     * and deletion index into it directly.
     */
    public List<DownloadTask> files = new ArrayList<>();
    public OnItemClickListener clickListener;
    public OnItemDeleteListener deleteListener;
    /**
     * When false, the remove button is hidden on every row, so deleteItem cannot be reached from
     * the UI.
     */
    public boolean deletable;
    ApkIconLoader imageLoader;
    public String sourceTitle;
    private Context context;

    public SelectedFileAdapter(Context context, boolean deletable) {
        this.deletable = deletable;
        imageLoader = new ApkIconLoader(context);
        this.context = context;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        deleteListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    /**
     * Sets the title and deletable flag before setFiles triggers the full redraw, so the rebound
     * rows already see the new flag.
     */
    public void setData(List<DownloadTask> files, String title, boolean deletable) {
        this.sourceTitle = title;
        this.deletable = deletable;
        setFiles(files);
    }

    public void setFiles(List<DownloadTask> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View onView = LayoutInflater.from(context).inflate(R.layout.item_selected_file_usual, parent, false);
        return new SelectedFileViewHolder(onView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        DownloadTask downloadTask = files.get(position);
        // The media type comes from the file name, while the fallback icon below is chosen from
        // the path through getFileType.
        int fileType = MediaFileUtils.getMediaType(downloadTask.getName());
        SelectedFileViewHolder fileHolder = (SelectedFileViewHolder) holder;
        // Rows are recycled and each case below changes only some views, so these defaults undo
        // what an earlier row may have set.
        fileHolder.iconView.setVisibility(View.GONE);
        fileHolder.coverView.setVisibility(View.VISIBLE);
        fileHolder.additionTwoView.setVisibility(View.GONE);
        // The click handler reads the holder's adapter position at click time.
        fileHolder.itemView.setOnClickListener(v -> {
            int current = fileHolder.getAdapterPosition();
            if (current != RecyclerView.NO_POSITION) notifyItemClick(current, v);
        });
        fileHolder.nameView.setText(downloadTask.getName() == null ? "" : downloadTask.getName());
        // Example: a size of 0 shows "0B" directly; any other size is formatted by
        // MediaFileUtils.formatFileSize.
        fileHolder.additionView.setText(downloadTask.getSize() == 0 ? "0B" : MediaFileUtils.formatFileSize(downloadTask.getSize()));
        fileHolder.coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int fileIconRes = R.drawable.ic_item_file;
        switch (fileType) {
            case 1:
            case 2:
                // Types 1 and 2 draw the icon from the file path and keep it whole with FIT_CENTER
                // instead of cropping.
                if (imageLoader != null)
                    imageLoader.loadApkIcon(downloadTask.getPath(), fileHolder.coverView);
                fileHolder.coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            // Type 5 shows a play badge over a cropped thumbnail and a formatted duration on the
            // second line.
            case 5:
                fileHolder.additionTwoView.setVisibility(View.VISIBLE);
                fileHolder.iconView.setImageResource(R.drawable.ic_play);
                fileHolder.iconView.setVisibility(View.VISIBLE);
                fileHolder.coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                MediaHelper.loadThumbnail(context, downloadTask.getPath(), fileHolder.coverView);
                fileHolder.additionTwoView.setText(MediaFileUtils.formatDuration(downloadTask.getDurationText()));
                break;
            // Type 4 keeps the badge hidden, uses a fixed cover image, moves the size to the
            // second line, and puts the task's getUrl text, or a fallback string when it is null,
            // on the first.
            case 4:
                fileHolder.additionTwoView.setVisibility(View.VISIBLE);
                fileHolder.iconView.setImageResource(R.drawable.ic_play_music);
                fileHolder.iconView.setVisibility(View.GONE);
                fileHolder.coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                fileHolder.coverView.setImageResource(R.drawable.icon_mp3);
                fileHolder.additionTwoView.setText(downloadTask.getSize() == 0 ? "0B" : MediaFileUtils.formatFileSize(downloadTask.getSize()));

                if (downloadTask.getUrl() != null) {
                    String artist = downloadTask.getUrl();
                    fileHolder.additionView.setText(artist);
                } else {
                    fileHolder.additionView.setText(R.string.singer_unknown);
                }


                break;
            case 3:
                // Type 3 loads the file path with Glide, fitted, showing a placeholder until it
                // loads and then cross-fading in.
                RequestOptions options = new RequestOptions()
                        .fitCenter().placeholder(R.drawable.friends_sends_pictures_no);
                Glide.with(context).load(downloadTask.getPath()).apply(options).transition(DrawableTransitionOptions.withCrossFade()).into(fileHolder.coverView);
                break;
            case 0:
                fileHolder.coverView.setVisibility(View.INVISIBLE);
                fileHolder.iconView.setVisibility(View.VISIBLE);
                fileHolder.iconView.setImageResource(downloadTask.checked ? R.drawable.ic_folder_solid : R.drawable.ic_item_file);
                // falls through: the icon is then picked by file type
            default:
                // Hides the cover but keeps its space, and shows an icon picked from the path's
                // file type: 6 gives the zip icon, 5 or 7 the doc icon, anything else the plain
                // file icon.
                fileHolder.coverView.setVisibility(View.INVISIBLE);
                fileHolder.iconView.setVisibility(View.VISIBLE);
                switch (MediaFileUtils.getFileType(downloadTask.getPath())) {
                    case 6:
                        fileIconRes = R.drawable.ic_zip;
                        break;
                    case 7:
                    case 5:
                        fileIconRes = R.drawable.ic_doc;
                        break;
                    default:
                        fileIconRes = R.drawable.ic_item_file;
                        break;
                }
                // A checked task gets the folder icon whatever its file type.
                fileHolder.iconView.setImageResource(downloadTask.checked ? R.drawable.ic_folder_solid : fileIconRes);
                break;
        }
        // Set on every bind because deletable can change through setData.
        fileHolder.removeView.setVisibility(deletable ? View.VISIBLE : View.GONE);
        fileHolder.removeView.setImageResource(R.drawable.ic_clear_edit);
        fileHolder.removeView.setOnClickListener(v -> {
            int current = fileHolder.getAdapterPosition();
            if (current != RecyclerView.NO_POSITION) deleteItem(current, v);
        });
        // Only the last row hides its divider; this is decided at bind time, so it reflects the
        // list size when that row was last bound.
        fileHolder.dividerView.setVisibility(position == files.size() - 1 ? View.INVISIBLE : View.VISIBLE);
    }


    private void notifyItemClick(int position, View v) {
        if (clickListener != null) {
            clickListener.onItemClick(files.get(position), position, SelectedFileAdapter.this);
        }
    }

    /**
     * Nothing is removed while no delete listener is set. Otherwise the item is taken out and its
     * removal animated before the listener runs, so the listener sees the list already shortened
     * and gets the removed task with its old position.
     */
    private void deleteItem(int pos, View clickView) {
        if (deleteListener != null) {
            DownloadTask deleteFile = files.get(pos);
            files.remove(pos);
            notifyItemRemoved(pos);
            deleteListener.onItemDelete(deleteFile, pos, this);
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null or empty list.
        if (files != null && files.size() != 0) return files.size();
        return 0;
    }

    /**
     * Returns 13 for tasks of type 0 and 0 for the rest; onCreateViewHolder ignores the view type,
     * so both inflate the same layout.
     */
    @Override
    public int getItemViewType(int position) {
        DownloadTask downloadTask = files.get(position);
        if (downloadTask.getType() == 0)
            return 13;
        else return 0;
    }

    public interface OnItemDeleteListener {
        void onItemDelete(DownloadTask deleteFile, int pos, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter);
    }

    public interface OnItemClickListener {
        void onItemClick(DownloadTask clickedFile, int pos, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter);
    }

    static class SelectedFileViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView nameView;
        ImageView removeView;
        TextView additionView;
        TextView additionTwoView;
        View dividerView;
        ImageView iconView;

        SelectedFileViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.cover);
            iconView = itemView.findViewById(R.id.icon);
            nameView = itemView.findViewById(R.id.name);
            additionView = itemView.findViewById(R.id.addtion);
            additionTwoView = itemView.findViewById(R.id.addtion1);
            removeView = itemView.findViewById(R.id.remove);
            dividerView = itemView.findViewById(R.id.divider);
        }
    }
}
