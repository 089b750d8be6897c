/*
 * Shows the files this device shares, grouped by kind, and lets the user add files, open them, and
 * select and remove them. Share records from TransferRecordManager pass through loadSharedFiles,
 * which builds one sorted MediaItem list per kind, wraps each in a ShareGroup and hands the groups
 * to the adapter. Selection lives in each MediaItem.selected flag and is mirrored by path in
 * selectedFiles, so checks survive when the items are rebuilt. Removal edits groups in place,
 * drops matching download tasks and sends the updated groups through WebShareSender. Returning
 * from the picker with result 10010 shows a spinner and reloads the list one second later through
 * handler.
 */
package com.iqiyi.amoeba.sharezone;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.imageviewer.ImagePagerActivity;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.persistent.ShareFile;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.amoeba.sharezone.adapter.ShareDeviceTypeAdapter;
import com.iqiyi.amoeba.sharezone.adapter.ShareFileAdapter;
import com.iqiyi.amoeba.sharezone.model.ShareGroup;
import com.iqiyi.amoeba.sharezone.touch.RecyclerItemTouchListener;
import com.iqiyi.amoeba.webshare.WebShareSender;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocalSharedAreaActivity extends BaseActivity {

    private View bottomBar;
    private Button removeButton;
    private ShareDeviceTypeAdapter adapter;
    /**
     * The list handed to the adapter. loadSharedFiles clears and refills this same object rather
     * than assigning a new one, and removeSelectedFiles and removeEmptyGroups edit it in place.
     */
    private List<ShareGroup> groups = new ArrayList<>();
    /**
     * Selected items keyed by file path. Filled by toggleItemSelection and collectSelectedFiles,
     * read by loadSharedFiles and onRefresh to restore check marks on rebuilt items, and emptied
     * on cancel, on a successful pick and in onDestroy.
     */
    private Map<String, MediaItem> selectedFiles = new HashMap<String, MediaItem>();
    private SwipeRefreshLayout refreshLayout;

    @Override
    public String getPageTitle() {
        return TrackingKeys.localSharePage;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports time spent on this page each time it leaves the foreground.
        QosReporter.getInstance().postTimeQos(this.getPageTitle(),
                this.getPageId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_share);

        // Created on the UI thread, so the delayed refresh posted by showLoading runs there too.
        // onDestroy uses it to drop that refresh if it is still pending.
        handler = new Handler();

        bottomBar = findViewById(R.id.remove_bottom_bar);
        ImageView addSharedView = (ImageView) findViewById(R.id.iv_add_btn);
        TextView titleView = (TextView) findViewById(R.id.tv_page_title);
        removeButton = (Button) findViewById(R.id.action_remove);
        Button cancelButton = (Button) findViewById(R.id.action_cancel);

        loadingView = findViewById(R.id.shared_loading);// .菊花
        emptyView = findViewById(R.id.share_area_local_empty);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.color_blue);
        // A pull gesture runs onRefresh, which stops the spinner itself only when listShareFiles()
        // is non-null.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LocalSharedAreaActivity.this.onRefresh();
            }
        });


        // The remove/cancel bar stays hidden until a long press enters selection mode.
        bottomBar.setVisibility(View.GONE);
        addSharedView.setVisibility(View.VISIBLE);
        addSharedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker(v);
            }
        });

        titleView.setText(R.string.my_shared_zone);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick(v);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyler);
        adapter = new ShareDeviceTypeAdapter(this, false);
        LinearLayoutManager layoutManager = new NoBugLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Both item listeners set in onCreate end in openItem, so a tap opens the file whichever
        // one is in effect.
        adapter.setItemListener(new ShareFileAdapter.ItemClickListener() {
            @Override
            public void onItemClick(MediaItem mediaItem, int i, RecyclerView.Adapter itemAdapter) {
                openItem(mediaItem, i, itemAdapter);
            }
        });
        // Taps are handled through the adapter's listeners, so only the long press does anything
        // here.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(recyclerView, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View inflate, int i) {

            }

            @Override
            public void onItemLongClick(View inflate, int i) {
                bottomBar.setVisibility(View.VISIBLE);
                // Long press enters selection mode with the counter showing the checked items.
                // Existing checked flags are not cleared here.
                int count = 0;
                for (ShareGroup group : groups) {
                    for (MediaItem file : group.files) {
                        if (file.selected) {
                            count += 1;
                        }
                    }
                }
                removeButton.setText(getString(R.string.remove_shared_file, count));
                adapter.setCheckable(true);
                adapter.notifyDataSetChanged();
            }
        }));

        // Checkbox taps flip the item's selection and update the counter on the remove button.
        adapter.setCheckListener(new ShareFileAdapter.ItemCheckListener() {
            @Override
            public void onItemCheck(MediaItem fileInfo, int i, RecyclerView.Adapter itemAdapter) {
                onItemChecked(fileInfo, i, itemAdapter);
            }
        });

        adapter.setItemListener(new ShareFileAdapter.ItemClickListener() {
            @Override
            public void onItemClick(MediaItem mediaItem, int i, RecyclerView.Adapter itemAdapter) {
                LocalSharedAreaActivity.this.onItemClicked(mediaItem, i, itemAdapter);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveClick(v);
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSelection(v);
            }
        });

        // The initial load. A null list leaves every view as laid out, an empty one shows the
        // empty state, and otherwise the groups are built straight from the stored records without
        // checking whether the files still exist on disk.
        if (TransferRecordManager.getInstance().listShareFiles() != null) {
            if (TransferRecordManager.getInstance().listShareFiles().size() == 0) {
                showEmptyState();
            } else {
                emptyView.setVisibility(View.GONE);
                loadSharedFiles(TransferRecordManager.getInstance().listShareFiles());
            }
        }
        // Rebuilds the download task index from the share records on every creation of the page.
        syncFileIndex();
    }

    private void openFilePicker(View v) {
        // Request code 10020 is also used for the player in openItem. onActivityResult acts on it
        // only when the result code is 10010.
        startActivityForResult(new Intent(LocalSharedAreaActivity.this, LocalSharedFilePickActivity.class),
                10020);
        QosReporter.getInstance().postItemClick(this.getPageTitle(),
                this.getPageId(), PrefsHolder.getInstance().getS3(), TrackingKeys.gxqWdgxTj);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onItemChecked(MediaItem fileInfo, int i, RecyclerView.Adapter itemAdapter) {
        toggleItemSelection(fileInfo, i, itemAdapter);
    }

    private void onItemClicked(MediaItem fileInfo, int i, RecyclerView.Adapter itemAdapter) {
        openItem(fileInfo, i, itemAdapter);
    }

    private void onRemoveClick(View v) {
        QosReporter.getInstance().postItemClick(this.getPageTitle(),
                this.getPageId(), PrefsHolder.getInstance().getS3(), TrackingKeys.wdgxYichu);
        // The count comes from the selected flags in groups, not from selectedFiles, so it matches
        // what is checked on screen.
        int count = 0;
        for (ShareGroup group : groups) {
            for (MediaItem file : group.files) {
                if (file.selected) {
                    count += 1;
                }
            }
        }
        // With nothing selected, only a toast is shown and no dialog opens.
        if (count == 0) {
            ToastUtil.showShortToast(this, getString(R.string.remove_none_tips));
            return;
        }
        // Copied into a final local so the dialog callback can use the count as it was when the
        // dialog opened.
        final int removeCount = count;
        new AmobaDialog()
                .setTitle(getString(R.string.remove_confirm_title))
                .setMessage(getString(R.string.remove_confirm_tips, count))
                .setPositiveButton(getString(R.string.ensure), new AmobaDialog.Callback() {
                    @Override
                    public void onPositivePressed() {
                        removeSelectedFiles(removeCount);
                    }
                }).setNegativeButton(getString(R.string.cancel), new AmobaDialog.Callback() {
                    @Override
                    public void onPositivePressed() {
                        onRemoveDismissed();
                    }
                }).show(this.getSupportFragmentManager(), "ShareAreaRemoveFileDialog");
    }

    /**
     * Deletes every selected item from its group using each group's iterator. For each deleted
     * item, it passes a DownloadTask carrying only the path to DownloadManager.removeTask. It then
     * resets the counter to zero and sends the updated groups to WebShareSender. Only after that
     * are empty groups pruned. Selection mode stays on unless no groups remain. count is used only
     * for the toast.
     */
    private void removeSelectedFiles(final int count) {
        List<ShareGroup> list = groups;

        Iterator groupIterator = list.iterator();

        for (; groupIterator.hasNext(); ) {
            ShareGroup shareGroup = (ShareGroup) groupIterator.next();

            Iterator fileIterator = shareGroup.files.iterator();
            while (fileIterator.hasNext()) {
                MediaItem mediaInfo = (MediaItem) fileIterator.next();

                if (mediaInfo.selected) {
                    // Iterator.remove is required here; removing from group.files while iterating
                    // it directly would throw ConcurrentModificationException.
                    fileIterator.remove();
                    DownloadTask downloadTask = new DownloadTask();
                    downloadTask.setPath(mediaInfo.path);
                    DownloadManager.getInstance().removeTask(downloadTask);
                }
            }
        }
        removeButton.setText(getString(R.string.remove_shared_file, 0));
        WebShareSender.sendShareZoneFiles(groups);
        // Returns the same list it is given, edited in place, so prunedGroups and groups are one
        // object.
        List<ShareGroup> prunedGroups = removeEmptyGroups(groups);
        // When the last group is pruned, the empty view is shown and the bottom bar is hidden,
        // which ends the visible selection mode.
        if (prunedGroups != null && prunedGroups.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
        } else {
            adapter.setItems(prunedGroups);
            adapter.notifyDataSetChanged();
        }
        ToastUtil.showShortToast(this, getString(R.string.remove_confirmed_tips, count));
        QosReporter.getInstance().postItemClick(LocalSharedAreaActivity.this.getPageTitle(),
                LocalSharedAreaActivity.this.getPageId(), PrefsHolder.getInstance().getS3(), TrackingKeys.wdgxQrYichu);
    }

    private void onRemoveDismissed() {
        QosReporter.getInstance().postItemClick(this.getPageTitle(),
                this.getPageId(), PrefsHolder.getInstance().getS3(), TrackingKeys.wdgxQxyichu);
    }


    /**
     * Leaves selection mode, clearing every selected flag and the path map so the next long press
     * starts with zero checked.
     */
    private void cancelSelection(View v) {
        adapter.setCheckable(false);
        bottomBar.setVisibility(View.GONE);
        for (ShareGroup fileGroup : groups) {
            for (MediaItem file : fileGroup.files) {
                file.selected = false;
            }
        }
        selectedFiles.clear();
        adapter.notifyDataSetChanged();

        QosReporter.getInstance().postItemClick(this.getPageTitle(),
                this.getPageId(), PrefsHolder.getInstance().getS3(), TrackingKeys.wdgxQxyichu);
    }

    /**
     * Drops groups with no files from the given list in place and returns that same list. For
     * example, [image(2 files), video(0 files)] becomes [image(2 files)].
     */
    private List<ShareGroup> removeEmptyGroups(List<ShareGroup> groups) {
        Iterator<ShareGroup> it = groups.iterator();
        while (it.hasNext()) {
            ShareGroup group = it.next();
            if (group.files.size() == 0) {
                it.remove();
            }
        }
        return groups;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's success code 10010 triggers a reload: selection is reset, the spinner
        // is shown, and refreshList runs one second later. Any other result under 10020, such as
        // returning from the player, changes nothing.
        switch (requestCode) {
            case 10020:
                if (resultCode == 10010) {
                    if (TransferRecordManager.getInstance().listShareFiles() != null) {
                        adapter.setCheckable(false);
                        selectedFiles.clear();
                        bottomBar.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        showLoading();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Rebuilds groups from the given records. Each record's getFileName() holds its kind: "file"
     * and "folder" share one list, and unknown kinds are skipped. Lists are created only when a
     * kind first appears, so only kinds that are present get a group. Thumbnails are decoded from
     * bytes into bitmaps, and selected is restored from selectedFiles by path.
     */
    public void loadSharedFiles(List<ShareFile> shares) {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        groups.clear();
        if (selectedFiles == null) {
            selectedFiles = new HashMap<>();
        }
        List<MediaItem> fileItemList = null;
        List<MediaItem> videoFileInfoList = null;
        List<MediaItem> imageFileInfoList = null;
        List<MediaItem> audioFileInfoList = null;
        List<MediaItem> apkFileInfoList = null;
        MediaItem fileInfo;

        // Switching on a String throws NullPointerException when it is null, so every record must
        // carry a kind.
        for (ShareFile share : shares) {
            switch (share.getFileName()) {
                case "file":
                case "folder":
                    if (fileItemList == null) {
                        fileItemList = new ArrayList<>();
                    }
                    if (share.getThumbnail() != null) {
                        fileInfo = new MediaItem(share.getFileName(), share.getFileTitle(), share.getFileSize(), share.getFilePath(), BitmapFactory.decodeByteArray(share.getThumbnail(), 0, share.getThumbnail().length));
                    } else {
                        fileInfo = new MediaItem(share.getFileName(), share.getFileTitle(), share.getFileSize(), share.getFilePath(), null);
                    }
                    fileInfo.selected = selectedFiles.containsKey(share.getFilePath());
                    fileItemList.add(fileInfo);
                    break;
                case "image":
                    if (imageFileInfoList == null) {
                        imageFileInfoList = new ArrayList<>();
                    }
                    if (share.getThumbnail() != null) {
                        fileInfo = new MediaItem(share.getFileName(), share.getFileTitle(), share.getFileSize(), share.getFilePath(), BitmapFactory.decodeByteArray(share.getThumbnail(), 0, share.getThumbnail().length));
                    } else {
                        fileInfo = new MediaItem(share.getFileName(), share.getFileTitle(), share.getFileSize(), share.getFilePath(), null);
                    }

                    fileInfo.selected = selectedFiles.containsKey(share.getFilePath());
                    imageFileInfoList.add(fileInfo);
                    break;
                case "video":
                    if (videoFileInfoList == null) {
                        videoFileInfoList = new ArrayList<>();
                    }
                    if (share.getThumbnail() != null) {
                        fileInfo = new MediaItem(share.getFileName(), share.getFileTitle(), share.getFileSize(), share.getFilePath(), BitmapFactory.decodeByteArray(share.getThumbnail(), 0, share.getThumbnail().length));
                    } else {
                        fileInfo = new MediaItem(share.getFileName(), share.getFileTitle(), share.getFileSize(), share.getFilePath(), null);
                    }
                    // Videos keep their duration text from the record's note field. Audio items
                    // take their artist from the tag field.
                    fileInfo.duration = share.getFileNote();
                    fileInfo.selected = selectedFiles.containsKey(share.getFilePath());
                    videoFileInfoList.add(fileInfo);
                    break;
                case "audio":
                    if (audioFileInfoList == null) {
                        audioFileInfoList = new ArrayList<>();
                    }
                    if (share.getThumbnail() != null) {
                        fileInfo = new MediaItem(share.getFileName(), share.getFileTitle(), share.getFileSize(), share.getFilePath(), BitmapFactory.decodeByteArray(share.getThumbnail(), 0, share.getThumbnail().length));
                    } else {
                        fileInfo = new MediaItem(share.getFileName(), share.getFileTitle(), share.getFileSize(), share.getFilePath(), null);
                    }

                    fileInfo.artist = share.getFileTag();
                    fileInfo.selected = selectedFiles.containsKey(share.getFilePath());
                    audioFileInfoList.add(fileInfo);
                    break;
                case "app":
                    if (apkFileInfoList == null) {
                        apkFileInfoList = new ArrayList<>();
                    }
                    if (share.getThumbnail() != null) {
                        fileInfo = new MediaItem(share.getFileName(), share.getFileTitle(), share.getFileSize(), share.getFilePath(), BitmapFactory.decodeByteArray(share.getThumbnail(), 0, share.getThumbnail().length));
                    } else {
                        fileInfo = new MediaItem(share.getFileName(), share.getFileTitle(), share.getFileSize(), share.getFilePath(), null);
                    }
                    fileInfo.selected = selectedFiles.containsKey(share.getFilePath());
                    apkFileInfoList.add(fileInfo);
                    break;
            }
        }

        // Group labels come from this resource array by index: 0 image, 1 video, 2 audio, 3 app, 4
        // file. The array needs at least five entries, and groups are added in that same order.
        String[] array = getResources().getStringArray(R.array.array_res);
        ShareGroup group;
        if (imageFileInfoList != null) {
            try {
                // A failure while sorting is printed and then thrown again, so the load stops
                // before adapter.setItems is reached.
                Collections.sort(imageFileInfoList, new FileNameComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            group = new ShareGroup("image",array[0], imageFileInfoList);
            groups.add(group);
        }

        if (videoFileInfoList != null) {
            try {
                Collections.sort(videoFileInfoList, new FileNameComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            group = new ShareGroup("video", array[1],videoFileInfoList);
            groups.add(group);
        }

        if (audioFileInfoList != null) {
            try {
                Collections.sort(audioFileInfoList, new FileNameComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            group = new ShareGroup("audio", array[2],audioFileInfoList);
            groups.add(group);
        }

        if (apkFileInfoList != null) {
            try {
                Collections.sort(apkFileInfoList, new FileNameComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            group = new ShareGroup("app", array[3],apkFileInfoList);
            groups.add(group);
        }

        if (fileItemList != null) {
            try {
                Collections.sort(fileItemList, new FileNameComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            group = new ShareGroup("file", array[4],fileItemList);
            groups.add(group);
        }
        // Only sets the items. Callers that need a redraw notify the adapter themselves.
        adapter.setItems(groups);
    }

    /**
     * Flips the item's flag and mirrors the change in selectedFiles: the path is removed if
     * present, otherwise added. It then recounts the checked items across adapter.items. For
     * example, with two items checked, checking a third sets the label to 3. Only the tapped row
     * of the inner adapter is redrawn.
     */
    private void toggleItemSelection(MediaItem file, int position, RecyclerView.Adapter<RecyclerView.ViewHolder> holder) {

        QosReporter.getInstance().postItemClick(this.getPageTitle(),
                this.getPageId(), PrefsHolder.getInstance().getS3(), TrackingKeys.wdgxCheckbox);
        file.selected = !file.selected;
        if (selectedFiles == null) {
            selectedFiles = new HashMap<>();
        }
        if (selectedFiles.containsKey(file.path)) {
            selectedFiles.remove(file.path);
        } else {
            selectedFiles.put(file.path, file);
        }

        int count = 0;
        for (ShareGroup group : adapter.items) {
            for (MediaItem _file : group.files) {
                if (_file.selected) {
                    count = count + 1;
                }
            }
        }
        removeButton.setText(getString(R.string.remove_shared_file, count));
        holder.notifyItemChanged(position);
    }

    /**
     * Picks a viewer from the type MediaFileUtils reports for the lower-cased display name. Types
     * with no viewer only get their row redrawn. A non-null file must have a non-null displayName.
     */
    private void openItem(MediaItem file, int position, RecyclerView.Adapter<RecyclerView.ViewHolder> holder) {

        QosReporter.getInstance().postItemClick(this.getPageTitle(),
                this.getPageId(), PrefsHolder.getInstance().getS3(), TrackingKeys.wdgxTiaomuDj);
        if (file != null) {
            // file types 4 and 3 open in the player, type 2 in the image viewer
            boolean isMedia = MediaFileUtils.getFileType(file.displayName.toLowerCase()) == 4 || MediaFileUtils.getFileType(file.displayName.toLowerCase()) == 3;
            if (isMedia) {
                Intent intent = new Intent(LocalSharedAreaActivity.this, PlayerActivity.class);
                intent.putExtra("file_path", file.path);
                intent.putExtra("from", 103);
                intent.putExtra("file_name", file.displayName);
                intent.putExtra("intentFromNotice", false);
                // Launched with 10020, so on return onActivityResult runs but reloads nothing
                // unless the result is 10010.
                startActivityForResult(intent, 10020);
            } else {
                boolean isImage = MediaFileUtils.getFileType(file.displayName.toLowerCase()) == 2;
                if (isImage) {
                    Intent intent = new Intent(this, ImagePagerActivity.class);
                    intent.putExtra("from", 103);
                    intent.putExtra("file_path", file.path);
                    intent.putExtra("file_name", file.displayName);
                    intent.putExtra("checkboxVisuable", false);

                    startActivity(intent);
                }
            }
        }
        // Runs even when file is null, redrawing the tapped row either way.
        holder.notifyItemChanged(position);
    }

    @Override
    public void onDestroy() {
        // Clearing before nulling empties the list objects themselves, including the one held by
        // the adapter if it kept the reference.
        if (selectedFiles != null) {
            selectedFiles.clear();
            selectedFiles = null;
        }
        if (groups != null) {
            groups.clear();
            groups = null;
        }
        if (handler != null) {
            // Drops a refresh still pending from showLoading, so it cannot touch views after the
            // activity is destroyed.
            handler.removeCallbacks(mRefreshRunnable);
        }
        super.onDestroy();
    }

    private View loadingView;
    private View emptyView;
    private Handler handler;
    /**
     * Field initializers run at construction, before onCreate, so the runnable exists whenever
     * showLoading posts it.
     */
    private Runnable mRefreshRunnable = () -> refreshList();

    /**
     * Relies on listShareFiles() being non-null; onActivityResult checks that before scheduling
     * this. It reloads the stored records as they are, without the existence filter or the nearby
     * broadcast done in onRefresh, then swaps the spinner back for the list.
     */
    private void refreshList() {
        if (TransferRecordManager.getInstance().listShareFiles().size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            loadSharedFiles(TransferRecordManager.getInstance().listShareFiles());
        }
        loadingView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 刷新文件列表
     */
    private void onRefresh() {
        // Runs before the items are rebuilt so that checks made since the last load are kept by
        // path.
        collectSelectedFiles(groups);
        if (TransferRecordManager.getInstance().listShareFiles() != null) {
            if (TransferRecordManager.getInstance().listShareFiles().size() == 0) {
                showEmptyState();
            } else {
                emptyView.setVisibility(View.GONE);
                // filterExistingFiles edits the list it is given, dropping records whose path no
                // longer exists on disk.
                List<ShareFile> shares = filterExistingFiles(TransferRecordManager.getInstance().listShareFiles());
                List<MediaItem> fileInfoList = new ArrayList<>();
                if (selectedFiles == null) {
                    selectedFiles = new HashMap<>();
                }
                for (ShareFile share : shares) {
                    // Here the kind is derived from the path's extension, while loadSharedFiles
                    // uses the stored getFileName(). The items built in this loop go only to
                    // shareFileNearby; loadSharedFiles builds its own items from the same records.
                    String extension = FileCategory.getCategoryByExtension(share.getFilePath());
                    if (share.getThumbnail() != null) {
                        MediaItem fileInfo = new MediaItem(extension, share.getFileTitle(), share.getFileSize(), share.getFilePath(), BitmapFactory.decodeByteArray(share.getThumbnail(), 0, share.getThumbnail().length));
                        fileInfo.selected = selectedFiles.containsKey(share.getFilePath());
                        if (extension.equals("video")) {
                            fileInfo.duration = share.getFileNote();
                        } else if (extension.equals("audio")) {
                            fileInfo.artist = share.getFileTag();
                        }
                        fileInfoList.add(fileInfo);
                    } else {
                        MediaItem fileInfo = new MediaItem(extension, share.getFileTitle(), share.getFileSize(), share.getFilePath(), null);
                        fileInfo.selected = selectedFiles.containsKey(share.getFilePath());
                        if (extension.equals("video")) {
                            fileInfo.duration = share.getFileNote();
                        } else if (extension.equals("audio")) {
                            fileInfo.artist = share.getFileTag();
                        }
                        fileInfoList.add(fileInfo);
                    }
                }
                AmoebaClient.getInstance().shareFileNearby(fileInfoList);
                loadSharedFiles(shares);
            }
            // Stops the pull spinner in both the empty and the filled case, but only when the list
            // is non-null.
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Removes, in place, each record whose file path does not exist, and returns the same list.
     */
    protected List<ShareFile> filterExistingFiles(List<ShareFile> files) {
        Iterator<ShareFile> it = files.iterator();
        while (it.hasNext()) {
            ShareFile file = it.next();
            if (!new File(file.getFilePath()).exists()) {
                it.remove();
            }
        }
        return files;
    }

    /**
     * Only adds paths and never removes any. For example, with the map holding {a}, item a
     * unchecked and item b checked, the map becomes {a, b}.
     */
    public void collectSelectedFiles(List<ShareGroup> groups) {
        if (selectedFiles == null) {
            selectedFiles = new HashMap<>();
        }
        for (ShareGroup group : groups) {
            for (MediaItem file : group.files) {
                if (file.selected && !selectedFiles.containsKey(file.path)) {
                    selectedFiles.put(file.path, file);
                }
            }
        }
    }

    private void syncFileIndex() {
        // Clearing first keeps the index from holding duplicate tasks, since this runs on every
        // onCreate.
        DownloadManager.getInstance().clearTasks();
        // The null check uses listShareFiles() while the size check uses loadShareFiles().
        if (TransferRecordManager.getInstance().listShareFiles() != null
                && TransferRecordManager.getInstance().loadShareFiles().size() > 0) {

            for (ShareFile share : TransferRecordManager.getInstance().listShareFiles()) {
                DownloadTask task = new DownloadTask();
                task.setPath(share.getFilePath());
                // App tasks are named by their title without the last extension, and a title with
                // no dot leaves the name unset. Every other kind uses the full title.
                if (FileCategory.getCategoryByExtension(task.getPath()).equals("app")) {
                    if (share.getFileTitle() != null
                            && share.getFileTitle().length() > 0
                            && share.getFileTitle().lastIndexOf(".") > -1) {
                        // For example, "game.apk" has its last dot at index 4, so the name becomes
                        // "game".
                        task.setName(share.getFileTitle().substring(0, share.getFileTitle().lastIndexOf(".")));
                    }
                } else {
                    task.setName(share.getFileTitle());
                }
                task.setType(MediaFileUtils.getFileType(share.getFileTitle()));
                task.setSize(share.getFileSize());
                if (share.getThumbnail() != null) {
                    task.setThumbnail(BitmapFactory.decodeByteArray(share.getThumbnail(), 0, share.getThumbnail().length));
                }
                // Video records put their note into the duration text. Audio records put their tag
                // into the task's URL field.
                if (share.getFileName().equals("video")) {
                    task.setDurationText(share.getFileNote());
                } else if (share.getFileName().equals("audio")) {
                    task.setUrl(share.getFileTag());
                }
                DownloadManager.getInstance().addTask(task);
            }
        }
    }

    /**
     * Hides the list and the empty view behind the spinner. It schedules refreshList for 1000 ms
     * later, and that call restores the list.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        if (handler != null) {
            handler.postDelayed(mRefreshRunnable, 1000);
        }
    }

    /**
     * Leaves selection mode and shows the empty view. The adapter's items are not changed here.
     */
    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
        adapter.setCheckable(false);
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Reports the page start with the page title and the values kept in PrefsHolder.
        QosReporter.getInstance().postPlayerStart(this.getPageTitle(),
                PrefsHolder.getInstance().getS3(), PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS4());
    }
}
