/*
 * Shows completed downloads in a list and sends row actions to file operations, sharing,
 * encryption and multi-selection. loadData runs the database query on a background task, which
 * removes duplicate entries, sorts them, fills in missing durations and then posts updateList to
 * the UI thread to fill the adapter. Completion callbacks from the download manager arrive through
 * onUpdate and insert new rows one at a time. Selection lives in the shared DownloadManager task
 * map, and its dirty flag decides when the selection listener hears a new count. A share requested
 * while the transfer network is off waits in pendingShare and pendingSharePath until onChange
 * reports a connection.
 */
package com.iqiyi.amoeba.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.FileUtils2;
import com.iqiyi.amoeba.common.util.ItemActionListener;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.FileMenuPopup;
import com.iqiyi.amoeba.download.helper.AmoebaDownloadHelper;
import com.iqiyi.amoeba.download.helper.FileSizeComparator;
import com.iqiyi.amoeba.download.manager.DownloadListener;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.listener.IntChangeListener;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.filepicker.launch.MediaLauncher;
import com.iqiyi.amoeba.lifecycle.WlanReceiveManager;
import com.iqiyi.amoeba.encryptionlist.ListPasswordActivity;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class DownloadedFragment extends BaseFragment implements WlanReceiveManager.StateListener, DownloadedAdapter.CheckListener,
        DownloadListener {
    /**
     * Created in onViewCreated. Other methods read and change adapter.items directly, so row
     * removals here must be followed by a notify call.
     */
    public DownloadedAdapter adapter;
    private View emptyView;
    private View loadingView;
    private RecyclerView recyclerView;
    /**
     * Written by queryDownloads on a background thread and read by updateList on the UI thread
     * after it is posted there.
     */
    List<FileEntry> downloadList;
    /**
     * Set together with selectedIndex by onItemCheckChanged before encryptSelected runs.
     * encryptSelected dereferences this field, including when it is called again after the
     * password screen returns.
     */
    DownloadTask selectedItem;
    int selectedIndex;
    /**
     * File path to send once the transfer network is ready. It is cleared to empty after
     * SendActivity is launched, so the same file is not sent twice.
     */
    private String pendingSharePath;
    private boolean pendingShare;
    /**
     * Set to true whenever rows are added, removed, starred, renamed or given a duration. Callers
     * read it and reset it through isListChanged and setListChanged.
     */
    private boolean listChanged = false;
    /**
     * Database id of the last completion inserted by updateDownloadedItem. -1 means none yet.
     */
    private long lastDownloadedId = -1L;

    /**
     * Receives the size of the shared DownloadManager task map when the selection changes.
     */
    IntChangeListener selectionListener = null;

    public void setSelectionListener(IntChangeListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Does nothing before onViewCreated has created the adapter.
     */
    public void setEditMode(boolean editMode) {
        if (adapter!=null){
            adapter.setEditMode(editMode);
        }
    }

    public void refreshAdapter(){
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isListChanged() {
        return listChanged;
    }

    public void setListChanged(boolean listChanged) {
        this.listChanged = listChanged;
    }

    /**
     * Reports only when the manager is dirty, then clears the flag, so repeated calls with no
     * selection change send nothing. For example, checking a third item marks the map dirty, this
     * sends onChange(3), and a second call right after sends nothing.
     */
    public void updateSelectionCount(){
        if (selectionListener!=null&& DownloadManager.getInstance().isDirty()){
            selectionListener.onChange(DownloadManager.getInstance().getTaskMap().size());
            DownloadManager.getInstance().setDirty(false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_down_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so state callbacks reach onChange for the
        // whole fragment lifetime.
        WlanReceiveManager.getInstance(Objects.requireNonNull(getActivity()).getApplication()).addStateListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyView = getView().findViewById(R.id.empty_view);
        loadingView = getView().findViewById(R.id.loading_holder);
        recyclerView = getView().findViewById(R.id.recyler);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is created and its listeners are attached before loadData, so rows filled by
        // updateList already respond to taps.
        adapter = new DownloadedAdapter(getContext());
        recyclerView.setAdapter(adapter);

        setupAdapterListeners();
        loadData();

        // Paired with removeListener in onDestroyView(). Keep both so the manager stops calling back into this
        // fragment.
        com.iqiyi.amoeba.download.manager.DownloadManager.getInstance().addListener(this);
    }

    @Override
    public void onChange() {
        // Called on network state changes. It retries a share that was deferred in
        // handleShareState.
        checkWifiAndShare();
    }

    @Override
    public void onResume() {
        super.onResume();
        // hasRecent is consumed once: the list reloads and the flag is reset, so later onResume() calls
        // do not reload again.
        if (DownloadManager.getInstance().hasRecent) {
            loadData();
            DownloadManager.getInstance().hasRecent = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        com.iqiyi.amoeba.download.manager.DownloadManager.getInstance().removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with addStateListener in onCreate(), so the manager stops holding this fragment.
        WlanReceiveManager.getInstance(Objects.requireNonNull(getActivity()).getApplication()).removeStateListener(this);
    }

    private void checkWifiAndShare() {
        AlogLogger.debug("AMB_DOWN_DownloadedFragment", "isWifiStateOn: " + HomeHelper.isConnected() + " - File:" + pendingSharePath);
        // The send happens only when both a connection exists and a share is pending.
        if (HomeHelper.isConnected() && pendingShare) {
            sendPendingShare();
            pendingShare = false;
        }
    }

    private void sendPendingShare() {
        // Launches SendActivity only if the storage permission check passes and a path is waiting.
        // pendingShare is cleared even when the permission check fails.
        if (HomeHelper.ensureStoragePermission(getActivity(), 107) && !TextUtils.isEmpty(pendingSharePath)) {
            Intent intent = new Intent(getActivity(), SendActivity.class);
            intent.putExtra("path", pendingSharePath);
            intent.putExtra("isShare", true);
            startActivity(intent);
            pendingSharePath = "";
        }
        pendingShare = false;
    }

    private void setupAdapterListeners() {
        adapter.setItemClickListener((item, mediaExists, position, thumbnail) -> onFileClick(item, mediaExists, position, thumbnail));

        adapter.setCheckListener(this);

        adapter.setActionListener(new DownloadedAdapter.ActionListener() {
            @Override
            public void onMoreClick(final FileEntry item, final int position, View anchor, Drawable thumbnail) {
                // The entry's getType() value is the lookup key for the database record. If no
                // record exists, one is built from the entry itself.
                DownloadTask allDbTask = FileDbManager.getInstance().getFile(item.getType());
                if (allDbTask == null) allDbTask = AmoebaDownloadHelper.createRecordFromTask(item);

                int flags;
                // Media types 5 and 4 get the encrypt menu mask. All other types get the basic
                // mask.
                if (MediaFileUtils.getMediaType(item.getType()) == 5 || MediaFileUtils.getMediaType(item.getType()) == 4)
                    flags = FileMenuPopup.FLAG_MASK_ENCRYPT_BASIC;
                else flags = FileMenuPopup.FLAG_MASK_BASIC;
                // Names ending in m3u8 also get the merge flag. For example, a file named a.m3u8
                // of another media type gets FLAG_MASK_BASIC | FLAG_MERGE.
                if (!StringUtil.isBlank(allDbTask.getFileName()) && allDbTask.getFileName().endsWith("m3u8"))
                    flags = flags | FileMenuPopup.FLAG_MERGE;

                // The last argument tells the menu whether this path is already in
                // DownloadSelector.selectedTasks.
                FileActions.showItemMenu(getActivity(), anchor, null, allDbTask, position, thumbnail, itemActionListener, flags, DownloadSelector.selectedTasks.containsKey(allDbTask.getPath()));
            }

            @Override
            public void onFavoriteToggle(DownloadTask dbTask, int position) {
                // Routed to itemActionListener.onItemDelete, which toggles the star on the task.
                itemActionListener.onItemDelete(dbTask, position);
            }
        });
    }

    /**
     * Handles menu callbacks. Each method acts as its body shows: onItemImageUpdated sends,
     * onItemThumbnailLoaded shares, onItemIconUpdated toggles share selection, onItemClick opens
     * details, onItemLongClick merges, onItemOpen renames, onItemShare deletes, onItemDelete stars
     * and onItemCheckChanged encrypts.
     */
    ItemActionListener itemActionListener = new ItemActionListener() {
        @Override
        public void onListCleared() {

        }

        @Override
        public void onItemImageUpdated(DownloadTask task, int pos, Drawable thumbnail) {
            // Only a BitmapDrawable gives a thumbnail. Any other drawable stores null.
            task.setThumbnail(thumbnail instanceof BitmapDrawable ? ((BitmapDrawable) thumbnail).getBitmap() : null);
            DownloadManager.getInstance().addTask(task);
            pendingSharePath = task.getPath();
            // The task is added to the shared selection and its path is recorded before
            // handleShareState decides to send now, ask to turn on the network, or start
            // receiving.
            handleShareState();
            QosReporter.getInstance().postItemClick(TrackingKeys.rpageXzlb, "", TrackingKeys.tccd, TrackingKeys.submenuSend);
        }

        @Override
        public void onItemThumbnailLoaded(DownloadTask task, int pos, Drawable thumbnail) {
            FileActions.shareFileItem(getActivity(), task);
            QosReporter.getInstance().postItemClick(TrackingKeys.rpageXzlb, "", TrackingKeys.tccd, TrackingKeys.submenuShare);
        }

        @Override
        public void onItemIconUpdated(DownloadTask task, int pos, Drawable thumbnail) {
            shareFile(task);
        }


        @Override
        public void onItemClick(DownloadTask dbTask, int pos) {
            FileActions.openFileDetail(getActivity(), dbTask);
            QosReporter.getInstance().postItemClick(TrackingKeys.rpageXzlb, "", TrackingKeys.tccd, TrackingKeys.submenuShowdetail);
        }

        @Override
        public void onItemLongClick(DownloadTask task, int pos) {
            // Merges the m3u8 task. When the merge finishes, refreshRow hides the keyboard and
            // redraws the row.
            FileActions.mergeM3u8WithLog((BaseActivity) Objects.requireNonNull(getActivity()), TrackingKeys.rpageXzlb, task, pos, (merged, mergedPos, count) -> onMergeDone(task, pos, merged, mergedPos, count));
        }

        private void onMergeDone(DownloadTask task, int pos, DownloadTask merged, int mergedPos, int count) {
            refreshRow(task, pos);
        }

        @Override
        public void onItemOpen(DownloadTask task, int pos) {
            // Renames the file after a warning. When it finishes, refreshRow redraws the original
            // position.
            FileActions.renameFileWithWarning((BaseActivity) Objects.requireNonNull(getActivity()), TrackingKeys.rpageXzlb, task, pos, (renamed, renamedPos, count) -> onRenameDone(task, pos, renamed, renamedPos, count));
        }

        private void onRenameDone(DownloadTask task, int pos, DownloadTask renamed, int renamedPos, int count) {
            refreshRow(task, pos);
        }

        @Override
        public void onItemShare(DownloadTask task, int pos) {
            // Asks for confirmation first. deleteItem runs only from the confirmation callback.
            FileActions.confirmDeleteFile(Objects.requireNonNull(getActivity()), task, pos, (deleted, deletedPos) -> onDeleteDone(deleted, deletedPos));
            QosReporter.getInstance().postItemClick(TrackingKeys.rpageXzlb, "", TrackingKeys.tccd, TrackingKeys.submenuDeletefile);
        }

        private void onDeleteDone(DownloadTask deleted, int deletedPos) {
            deleteItem(deleted, deletedPos);
        }

        @Override
        public void onItemDelete(DownloadTask task, int pos) {
            // Toggles the star, redraws that row and marks the list changed. The toast appears
            // only for completed tasks.
            FileActions.toggleStar(task);
            adapter.notifyItemChanged(pos);
            listChanged = true;
            QosReporter.getInstance().postItemClick(TrackingKeys.rpageXzlb, "", TrackingKeys.tccd, TrackingKeys.favorite);
            if (task.isCompleted())
                ToastUtil.showShortToast(getContext(), getString(R.string.add_to_favorite));
        }

        @Override
        public void onItemCheckChanged(DownloadTask task, int pos) {
            // Stores the task and position that encryptSelected and its callback will use.
            selectedItem = task;
            selectedIndex = pos;
            encryptSelected();
        }

    };

    private void onFileClick(FileEntry item, boolean mediaExists, int position, Drawable thumbnail) {
        // When the file is gone, the row is removed by position, the database record is deleted by
        // its key, and the empty view is shown if no rows remain.
        if (!mediaExists) {
            // The file no longer exists: drop it from the list and the database
            ToastUtil.showShortToast(getActivity(), getString(R.string.file_already_deleted));
            adapter.items.remove(position);
            adapter.notifyDataSetChanged();
            FileDbManager.getInstance().deleteDownloadFilesByUrl(item.getType());
            if (adapter.getItemCount() == 0){
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            return;
        }
        // The type comes from getFolder(). Types 4 and 3 open the player with every row's record,
        // and the last two flags are true only for type 4.
        int mediaType = MediaFileUtils.getFileType(item.getFolder());
        if (mediaType == 4 || mediaType == 3) {
            MediaLauncher.startPlayerFromFragment(this, AmoebaDownloadHelper.loadRecords(adapter.items),
                    FileDbManager.getInstance().getFile(item.getType()), position, mediaType == 4,
                    mediaType == 4);
        } else if (mediaType == 2) {
            // Keeps only type 2 records, then picks the one whose path equals item.type. If
            // several match, the last one wins. If none match, null is passed to the viewer.
            List<DownloadTask> array = MediaFileUtils.filterByType(AmoebaDownloadHelper.loadRecords(adapter.items), 2);
            DownloadTask allDbTask = null;
            for (DownloadTask image : array) {
                if (image.getPath().equals(item.type)) allDbTask = image;
            }
            MediaLauncher.openImageViewer(getActivity(), array, allDbTask, false, false);

            // These tracking values are set before the click is posted. S4 is the record's index
            // in visibleTasks, which is -1 when it is absent.
            PrefsHolder.getInstance().setS2(getPageName(getActivity()));
            PrefsHolder.getInstance().setS3(getPageAlias());
            PrefsHolder.getInstance().setSubRpage("");
            PrefsHolder.getInstance().setS4(Integer.toString(DownloadManager.getInstance().visibleTasks.indexOf(allDbTask)));
            QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()), getPageAlias(), TrackingKeys.ylwjian);
        } else {
            // Any other type is opened as a plain File built from getType().
            FileUtils2.openFile(getContext(), new File(item.getType()));
        }
    }

    public void loadData() {
        // Shown here and hidden at the end of updateList.
        loadingView.setVisibility(View.VISIBLE);
        TaskExecutor.execute(this::queryDownloads);
    }

    private void queryDownloads() {
        // Loads the records whose status is 7.
        downloadList = FileDbManager.getInstance().queryDownloadFilesByStatus(7);
        downloadList.addAll(downloadList);
        downloadList = AmoebaDownloadHelper.getInstance().removeDuplicateTasks(downloadList);
        try {
            // Sorts with FileSizeComparator. Any exception is printed and rethrown, which ends the
            // background task before updateList is posted.
            Collections.sort(downloadList, new FileSizeComparator());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Runs on this background thread, so each fetchDuration call writes to the database here
        // and posts its own row refresh.
        updateDurations(downloadList);
        Activity activity = getActivity();
        // If getActivity() returns null by the time the query finishes, the result is not shown.
        if (activity != null) {
            activity.runOnUiThread(this::updateList);
        }
    }

    private void updateList() {
        if (adapter == null) {
            setupAdapterListeners();
            recyclerView.setAdapter(adapter);
        }
        // The list and empty view switch according to whether the new list is empty.
        adapter.replaceItems(downloadList);
        if (CollectionUtils.isNotEmpty(downloadList)) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1024 is the request code that encryptSelected uses for ListPasswordActivity. Encryption
        // is retried only if a password now exists.
        if (requestCode == 1024) {
            if (!TextUtils.isEmpty(AppPreferences.getInstance().getEncryptedPassword())) {
                encryptSelected();
            }
        }
    }

    public void encryptSelected() {
        if (!TextUtils.isEmpty(AppPreferences.getInstance().getEncryptedPassword())) {
            // The path is captured before the asynchronous encrypt, so the callback deletes the
            // record of this file even if selectedItem changes in the meantime.
            String path = selectedItem.getPath();
            FileActions.encryptFile((BaseActivity) getActivity(), selectedItem, selectedIndex, (encrypted, position, count) -> deleteFileRecord(path, encrypted, position, count));
        } else {
            // With no password set, the password screen opens first. onActivityResult continues
            // the encryption afterwards.
            Intent intent = new Intent(getActivity(), ListPasswordActivity.class);
            intent.putExtra("isCheck", true);
            startActivityForResult(intent, 1024);
        }
    }

    /**
     * Runs after encryption. It removes the row at the position captured earlier, deletes the
     * download record, and refreshes file browser categories based on the path's media type.
     */
    private void deleteFileRecord(String path, DownloadTask encrypted, int position, int count) {
        adapter.items.remove(position);
        adapter.notifyItemRemoved(position);
        // Refreshes from position to the end. For example, with 10 items left after removal and position =
        // 3, items 3 through 9 (7 rows) are refreshed.
        adapter.notifyItemRangeChanged(position, adapter.items.size() - position);
        FileDbManager.getInstance().deleteDownloadFilesByUrl(path);
        // Media type 4 refreshes category 111. Media type 5 refreshes 110 and 100.
        if (MediaFileUtils.getMediaType(path) == 4) {
            FilesBrowser.getInstance().refreshByType(111);
        } else if (MediaFileUtils.getMediaType(path) == 5) {
            FilesBrowser.getInstance().refreshByType(110);
            FilesBrowser.getInstance().refreshByType(100);
        }
    }

    public void shareFile(DownloadTask item) {

        // On API levels above P, a transfer state of OFF or TURING_ON starts receiving and the
        // network access point, then records TURING_ON. The task is toggled in DownloadSelector in
        // every case.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            TransferState.InitStatus status = TransferState.getInstance().getStatus();
            if (status == TransferState.InitStatus.OFF || status == TransferState.InitStatus.TURING_ON) {
                AmoebaApplication.getInstance().startReceiving(getContext());
                AmoebaApplication.getInstance().createNetworkAp();
                TransferState.getInstance().setStatus(TransferState.InitStatus.TURING_ON);
            }
        }
        DownloadSelector.toggleTask(item);

    }

    /**
     * INIT starts receiving and refreshes the activity. OFF or TURING_ON shows a dialog whose
     * confirm button defers the share. Any other state sends pendingSharePath at once if the
     * permission is granted.
     */
    public void handleShareState() {
        TransferState.InitStatus status = TransferState.getInstance().getStatus();

        if (status == TransferState.InitStatus.INIT) {
            AmoebaApplication.getInstance().startReceiving(getActivity());
            HomeHelper.refreshActivity(getActivity());
        } else if (status == TransferState.InitStatus.OFF || status == TransferState.InitStatus.TURING_ON) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.alert_create_group_off)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onShareDialogConfirm(dialog, which))
                    .setNegativeButton(R.string.cancel, null)
                    .setIcon(android.R.drawable.ic_dialog_alert).show()
                    .getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.color_blue));
        } else if (HomeHelper.ensureStoragePermission(getActivity(), 103) && !TextUtils.isEmpty(pendingSharePath)) {
            Intent intent = new Intent(getActivity(), SendActivity.class);
            intent.putExtra("path", pendingSharePath);
            intent.putExtra("isShare", true);
            startActivity(intent);
            pendingSharePath = "";
        }
    }

    private void onShareDialogConfirm(DialogInterface dialog, int which) {
        // Sets the flag only. The actual send waits for onChange to see a connection.
        pendingShare = true;
        HomeHelper.refreshActivity(getActivity());
    }

    private void deleteItem(DownloadTask action, int pos1) {
        // When deletion fails, the toast depends on whether the path lies outside external
        // storage.
        if (!FileActions.deleteFile(Objects.requireNonNull(getActivity()), action)) {
            if (!FileActions.isOutsideExternalStorage(getActivity(), action.getPath())) {
                ToastUtil.showShortToast(getActivity(), getString(R.string.file_delete_fail));
            } else {
                ToastUtil.showShortToast(getActivity(), getString(R.string.not_support_sd));
            }
        } else {
            // The row is removed before the count check and the notify calls, so the empty view
            // appears as soon as the last row goes.
            adapter.items.remove(pos1);
            if (adapter.getItemCount() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            adapter.notifyItemRemoved(pos1);
            adapter.notifyItemRangeChanged(pos1, adapter.items.size() - pos1);
            ToastUtil.showShortToast(getActivity(), getString(R.string.file_delete_succ));
            // Both the download record and the general file record for the path are deleted. Type
            // 4 also refreshes browser category 111.
            FileDbManager.getInstance().deleteDownloadFilesByUrl(action.getPath());
            FileDbManager.getInstance().deleteFilesByPath(action.getPath());
            if (action.getType() == 4) {
                FilesBrowser.getInstance().refreshByType(111);
            }
            listChanged = true;
        }
    }

    private void refreshRow(DownloadTask task, int position) {
        // Hides the keyboard now and again 500 ms later. The Handler uses the looper of the
        // calling thread.
        new Handler().postDelayed(this::hideKeyboard, 500);
        hideKeyboard();
        adapter.notifyItemChanged(position);
        listChanged = true;
    }

    public void hideKeyboard() {
        // Returns quietly when the fragment is detached.
        if (null == getActivity()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Adds or removes the path in the shared selection. Adding builds the record, from the
     * database if possible, and attaches the row's bitmap thumbnail or null.
     */
    @Override
    public void onCheckClick(FileEntry item, int position, Drawable thumbnail) {
        if (DownloadManager.getInstance().containsPath(item.getType())){
            DownloadManager.getInstance().removeTaskByPath(item.getType());
        }else{
            Bitmap bitmap = thumbnail instanceof  BitmapDrawable ? ((BitmapDrawable) thumbnail).getBitmap() : null ;
            DownloadTask allDbTask = FileDbManager.getInstance().getFile(item.getType());
            if (allDbTask == null) allDbTask = AmoebaDownloadHelper.createRecordFromTask(item);
            allDbTask.setThumbnail(bitmap);
            DownloadManager.getInstance().addTask(allDbTask);
        }

        adapter.notifyItemChanged(position);
        // The count reaches the listener only if this change left the manager dirty.
        updateSelectionCount();
    }

    /**
     * If everything is already selected, this clears the selection; otherwise it adds every row.
     * An empty or null list counts as all selected, so the clear branch runs.
     */
    public void selectAll() {
        if(isAllSelected()){
            DownloadManager.getInstance().clearTasks();

        }else if(adapter.items!=null){
            for (FileEntry fileEntry : adapter.items) {
                DownloadTask allDbTask = FileDbManager.getInstance().getFile(fileEntry.getType());
                if (allDbTask == null ) allDbTask = AmoebaDownloadHelper.createRecordFromTask(fileEntry);
                DownloadManager.getInstance().addTask(allDbTask);
            }

        }
        updateSelectionCount();
        adapter.notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        if (adapter!=null && adapter.items!=null){
            for (FileEntry fileEntry : adapter.items) {
                // Null entries are skipped and do not count as unselected.
                if (fileEntry!=null && !DownloadManager.getInstance().containsPath(fileEntry.getType())){
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onUpdate(FileEntry task) {
        // Completion callbacks are handed to the UI thread. They are dropped when getActivity() returns
        // null.
        if (null != getActivity()) {
            // Posted to the UI thread because updateDownloadedItem changes views and the adapter.
            getActivity().runOnUiThread(() -> updateDownloadedItem(task));
        }
    }

    private void updateDownloadedItem(FileEntry entry) {
        int status = entry.getStatus();

        // Only status 7 inserts a row. Other statuses are ignored.
        if (7 == status) {
            if (recyclerView.getVisibility() != View.VISIBLE) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            // A completion is inserted only if its database id differs from the last inserted one
            // and the adapter does not already hold it. For example, a second callback for id 42
            // is skipped by the id check.
            if (entry.getDbId()!=lastDownloadedId && adapter.indexOf(entry) < 0) {
                lastDownloadedId=entry.getDbId();
                // insertItem returns where the entry landed, and the list scrolls there so the new
                // row is visible.
                int index = adapter.insertItem(entry);
                recyclerView.scrollToPosition(index);
                AlogLogger.debug("AMB_DOWN_DownloadedFragment", "notify downloaded, index is " + index + ", name: " + entry.getFolder());
                listChanged = true;
                // The duration lookup and database write run off the UI thread.
                TaskExecutor.execute(() -> onDownloadFinished(entry));
            }
        }
    }


    private void onDownloadFinished(FileEntry entry) {
        fetchDuration(entry);
    }

    private void updateDurations(List<FileEntry> list) {
        // Iterates over a copy of the list. An entry whose modify time is 0 has no duration yet,
        // so it is fetched and the list is marked changed.
        List<FileEntry> cloneList= new ArrayList<>(list);
        for (FileEntry fileEntry : cloneList) {
            if (fileEntry.getModifyTime()==0L){
                listChanged=true;
                fetchDuration(fileEntry);
            }
        }
    }

    private void fetchDuration(FileEntry entry) {
        DownloadTask task = AmoebaDownloadHelper.createRecordFromTask(entry);

        // The duration text is stored in the modify time field, and empty text stores 0.
        // Long.valueOf throws NumberFormatException for text that is not a number. An entry whose
        // duration is stored as 0 is fetched again on every load.
        entry.setModifyTime((long) (TextUtils.isEmpty(task.getDurationText())?Long.valueOf("0"):Long.valueOf(task.getDurationText())));
        // Saving the value means the next load skips this entry if the stored value is nonzero.
        FileDbManager.getInstance().saveDownloadFile(entry);
        AlogLogger.verbose("AMB_DOWN_DownloadedFragment", "will update duration info: " + task.getName());
        if (null != getActivity()) {
            // The row update is posted to the UI thread, and it is dropped if the fragment has no
            // activity.
            getActivity().runOnUiThread(() -> refreshItem(entry));
        }
    }

    private void refreshItem(FileEntry entry) {
        adapter.updateItem(entry);
    }
}
