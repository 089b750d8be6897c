/*
 * Lists a folder's entries as directory rows and file rows followed by a "no more" footer, with a
 * select mode that shows checkboxes. Rows whose checked flag is set use the directory layout (type
 * 1), others use the file layout (type 2), and the slot after the last item is the footer (type
 * 3). setItems sorts the given list before display, by DirFirstCountComparator in view mode 1 and
 * by DirFirstNameComparator otherwise. Taps and checkbox toggles go to a FileItemListener and more
 * buttons to a BaseFileAdapter.ItemActionListener. Checkbox state is read by path from the
 * DownloadManager singleton.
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
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.sort.DirFirstCountComparator;
import com.iqiyi.amoeba.filepicker.sort.DirFirstNameComparator;

import java.util.Collections;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Null until setItems is called; getItemCount reports 0 meanwhile.
     */
    public List<DownloadTask> items;
    /**
     * selectMode decides whether checkboxes show and whether a tap on a file row toggles or opens
     * it.
     */
    private boolean enabled = true, selectMode;
    private FileItemListener fileItemListener;
    private Context context;
    private int viewMode;
    /**
     * Receives more-button taps. It is set through setItemActionListener, separately from the
     * FileItemListener.
     */
    BaseFileAdapter.ItemActionListener actionListener;

    public FileListAdapter(Context context, int viewMode, boolean selectMode) {
        this.selectMode = selectMode;
        this.viewMode = viewMode;
        this.context = context;
    }

    public void setItems(List<DownloadTask> items) {
        // The caller's list is kept and sorted in place, so the caller sees the new order too.
        this.items = items;

        if (this.viewMode == 1) {
            try {
                Collections.sort(items, new DirFirstCountComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } else {
            try {
                Collections.sort(items, new DirFirstNameComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }

        // A full refresh is used because sorting can move every row.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.file_selector_item_tab_file_directory, parent, false);
            return new DirectoryViewHolder(view);
        }

        if (viewType == 2) {
            View view = LayoutInflater.from(context).inflate(R.layout.file_selector_item_file, parent, false);
            return new FileViewHolder(view);
        }

        // Type 3, the footer.
        View view = LayoutInflater.from(context).inflate(R.layout.file_selector_item_no_more, parent, false);
        return new FooterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer has no item to bind; its position equals items.size().
        if (getItemViewType(position) == 3) return;
        holder.itemView.setOnClickListener((view) -> handleRowClick(position, holder, view));
        holder.itemView.setOnLongClickListener(view -> onRowLongClick(position, view));

        int viewType = getItemViewType(position);
        if (viewType == 1) {
            DirectoryViewHolder directoryViewHolder = (DirectoryViewHolder) holder;
            directoryViewHolder.nameView.setText(items.get(position).getName());
            // The directory more button shows only in view mode 2 outside select mode.
            directoryViewHolder.moreView.setVisibility((viewMode == 2 && !selectMode) ? View.VISIBLE : View.GONE);

            // Directories and files are both looked up by path in DownloadManager, so a row shows
            // as checked whenever its path is held there.
            directoryViewHolder.checkBox.setChecked(DownloadManager.getInstance().containsPath(items.get(position).getPath()));
            directoryViewHolder.checkBox.setOnClickListener((view) -> handleDirCheckClick(position, view));
            // No checked-change listener is kept, so toggles reach the FileItemListener only
            // through the click listener set above.
            directoryViewHolder.checkBox.setOnCheckedChangeListener(null);
            directoryViewHolder.checkBox.setEnabled(enabled);
            directoryViewHolder.checkBox.setVisibility(!selectMode ? View.GONE : View.VISIBLE);
            directoryViewHolder.moreView.setOnClickListener(view -> handleDirMoreClick(position, view));
        } else {
            FileViewHolder fileViewHolder = (FileViewHolder) holder;
            fileViewHolder.nameView.setText(items.get(position).getName());
            // The size text is formatted from the raw size by MediaFileUtils.formatFileSize.
            fileViewHolder.sizeView.setText(MediaFileUtils.formatFileSize(items.get(position).getSize()));

            fileViewHolder.checkBox.setChecked(DownloadManager.getInstance().containsPath(items.get(position).getPath()));
            fileViewHolder.checkBox.setOnClickListener((view) -> handleFileCheckClick(position, view));
            fileViewHolder.checkBox.setOnCheckedChangeListener(null);
            fileViewHolder.checkBox.setEnabled(enabled);
            fileViewHolder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            // The file more button shows in view modes 1 and 2 outside select mode, while the
            // directory one needs mode 2.
            fileViewHolder.moreView.setVisibility((viewMode == 1 || viewMode == 2) && !selectMode ? View.VISIBLE : View.GONE);
            fileViewHolder.moreView.setOnClickListener((view) -> handleFileMoreClick(position, view));
        }
    }

    private void handleRowClick(final int position, RecyclerView.ViewHolder holder, View view) {
        // In select mode a tap on a file row toggles it. Directory rows, and every row outside
        // select mode, go to onItemClick with the row view, so directory taps still reach
        // onItemClick while selecting.
        if (selectMode && getItemViewType(position) != 1) {
            fileItemListener.onItemToggle(position);
        } else {
            if (fileItemListener != null && position > -1)
                fileItemListener.onItemClick(holder.itemView, position);
        }
    }

    private boolean onRowLongClick(int position, View view) {
        // Only non-directory rows in view modes 1 and 2 switch the PausableActivity into select
        // mode, and the context must be that activity type then. Returning false leaves the long
        // press unconsumed.
        if (context != null && (viewMode == 2 || viewMode == 1) && getItemViewType(position) != 1) {
            ((PausableActivity)context).onSelectModeChanged(true);
        }

        return false;
    }


    private void handleDirCheckClick(int position, View view) {
        fileItemListener.onItemToggle(position);
    }

    private void handleDirMoreClick(int position, View view) {
        dispatchMoreClick(view, position);
    }

    private void handleFileCheckClick(int position, View view) {
        fileItemListener.onItemToggle(position);
    }


    private void handleFileMoreClick(int position, View view) {
        dispatchMoreClick(view, position);
    }


    private void dispatchMoreClick(View view, int position) {
        // The bounds check excludes the footer position. No icon is passed.
        if (actionListener != null && position < items.size())
            actionListener.onMoreClick(items.get(position), position, view,null);
    }

    @Override
    public int getItemViewType(int position) {
        // 1: directory, 2: file, 3: footer after the last item
        if (position == items.size()) return 3;
        // The item's checked flag, not its file type, picks the directory layout. Example: with 2
        // items, position 2 is the footer, and position 0 is type 1 only if its checked flag is
        // set.
        if (items.get(position).checked) return 1;
        return 2;
    }

    @Override
    public int getItemCount() {
        // A footer is added only for a non-empty list. Example: 5 entries give 6.
        return items != null && items.size() != 0 ? items.size() + 1 : 0;
    }

    /**
     * Despite its name, this sets the FileItemListener for taps and toggles; more-button taps use
     * setItemActionListener.
     */
    public void setActionListener(FileItemListener listener) {
        this.fileItemListener = listener;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    public void setItemActionListener(BaseFileAdapter.ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }


    /**
     * onItemToggle receives checkbox taps and select-mode taps on file rows. onItemClick receives
     * the other row taps, along with the row view.
     */
    public interface FileItemListener {
        void onItemToggle(int position);
        void onItemClick(View view, int position);
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View view) {
            super(view);
        }
    }

    public class DirectoryViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private CheckBox checkBox;
        ImageView moreView;

        DirectoryViewHolder(View view) {
            super(view);
            this.nameView = view.findViewById(R.id.tv_filename);
            this.checkBox = view.findViewById(R.id.cb_check);
            this.moreView = view.findViewById(R.id.iv_more);

        }
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView sizeView;
        public CheckBox checkBox;
        ImageView moreView;

        FileViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tv_filename);
            sizeView = view.findViewById(R.id.tv_filesize);
            checkBox = view.findViewById(R.id.cb_check);
            moreView = view.findViewById(R.id.iv_more);

        }
    }

}
