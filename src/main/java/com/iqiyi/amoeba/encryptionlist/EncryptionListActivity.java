/*
 * Shows the encrypted files from the file database in a sortable list that sits behind the
 * password screen. onCreate wires the views and calls loadFiles, which queries and sorts on a
 * TaskExecutor thread and hands the result to setupAdapter on the UI thread. Tapping a row opens
 * the video player. The row menu can delete, decrypt or star a file. A long press enters select
 * mode, where the checked set lives in the DownloadManager singleton, keyed by path, and can be
 * deleted in bulk. onResume sends the user back to ListPasswordActivity unless the screen is
 * returning from the player, and the static DownloadManager.isPaused flag makes a resumed screen
 * exit instead.
 */
package com.iqiyi.amoeba.encryptionlist;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.database.greendao.db.QsvDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.ItemActionListener;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.FileMenuPopup;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.filepicker.fileops.FileSorter;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;
import com.iqiyi.amoeba.filepicker.launch.MediaLauncher;
import com.iqiyi.amoeba.filepicker.list.SelectedFilesDialog;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EncryptionListActivity extends PausableActivity {
    /**
     * Rebuilt by setupAdapter on every load and null until the first load finishes, so code that
     * can run earlier has to check it, as applySort and updateTaskStatus do.
     */
    EncryptionListAdapter adapter;
    /**
     * Filled on a TaskExecutor thread by queryFilesInBackground. The UI thread reads it only after
     * runOnUiThread hands it over.
     */
    List<DownloadTask> fileList;
    /**
     * Starts true so the first onResume after onCreate does not ask for the password. onItemClick
     * sets it again before opening the player, and onResume clears it after each check.
     */
    boolean returnedFromViewer = true;
    private ImageView selectAllButton;
    private View editBar;
    private ViewGroup loadingHolder;
    private ViewGroup emptyHolder;
    private TextView selectedText;
    private BottomSheetDialog sortSheet;
    TextView pageTitle;
    ImageView addButton;
    TextView emptyTipView;
    TextView emptyHolderTip;
    /**
     * Starts at the value the time button applies. It is replaced by the saved preference once
     * files load, and applySort keeps it in step with that preference.
     */
    private int sortType = 11;
    RecyclerView recyclerView;
    TextView durationSortView;
    TextView durationAscSortView;
    TextView timeSortView;
    TextView timeAscSortView;
    TextView nameSortView;
    TextView nameAscSortView;
    TextView sizeSortView;
    TextView sizeAscSortView;
    /**
     * Receives the actions chosen in the row popup opened by showItemMenu. The callbacks with
     * empty bodies are ignored on this screen.
     */
    ItemActionListener fileActionCallback = new ItemActionListener() {
        @Override
        public void onItemLongClick(DownloadTask task, int position) {
            // Not used here.
        }

        @Override
        public void onItemImageUpdated(DownloadTask task, int position, Drawable thumbnail) {
            // Not used here.
        }

        @Override
        public void onItemShare(DownloadTask task, int position) {
            // Asks for confirmation, then hands off to deleteFile, which drops the row only if the
            // file was actually deleted.
            FileActions.confirmDeleteFile(EncryptionListActivity.this, task, position,
                    (t, p) -> onItemDeleteConfirmed(t, p));
        }

        private void onItemDeleteConfirmed(DownloadTask task, int position) {
            deleteFile(task, position);
        }

        @Override
        public void onItemDelete(DownloadTask task, int position) {
            // Toggles the star mark and redraws the row. The toast depends only on isCompleted,
            // not on which way the star moved.
            FileActions.toggleStar(task);
            adapter.notifyItemChanged(position);

            if (task.isCompleted()) {
                ToastUtil.showShortToast(getApplicationContext(), getString(R.string.add_to_favorite));
            }
        }

        @Override
        public void onItemCheckChanged(DownloadTask task, int position) {
            // Decrypts the file. When FileActions reports completion, the row leaves this list
            // through onDecryptFinished.
            FileActions.decryptFile(EncryptionListActivity.this, task, position,
                    (t, p, c) -> onDecryptFinished(position, task, t, p, c));
        }

        // Uses the position captured when the menu opened, not the p passed back.
        // notifyItemRangeChanged rebinds the rows after the removed one so their positions shift
        // down: with 5 rows and position 1 removed, 4 rows remain and rows 1 to 3 are rebound.
        // FilesBrowser is then asked to refresh the types chosen by the file's media type.
        private void onDecryptFinished(int position, DownloadTask task, DownloadTask t, int p, int c) {
            adapter.items.remove(position);
            adapter.notifyItemRemoved(position);
            adapter.notifyItemRangeChanged(position, adapter.items.size() - position);
            updateEmptyState();

            if (MediaFileUtils.getMediaType(task.getName()) == 4) {
                FilesBrowser.getInstance().refreshByType(111);
            } else if (MediaFileUtils.getMediaType(task.getName()) == 5) {
                FilesBrowser.getInstance().refreshByType(110);
                FilesBrowser.getInstance().refreshByType(100);
            }
        }

        @Override
        public void onItemOpen(DownloadTask task, int position) {
            // Not used here.
        }

        @Override
        public void onItemThumbnailLoaded(DownloadTask task, int position, Drawable thumbnail) {
            // Not used here.
        }

        @Override
        public void onItemClick(DownloadTask task, int position) {
            // Not used here.
        }

        @Override
        public void onItemIconUpdated(DownloadTask task, int position, Drawable thumbnail) {
            // Not used here.
        }

        @Override
        public void onListCleared() {
            // Not used here.
        }
    };

    @Override
    public int getPageMode() {
        return 7;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encryption_list);

        // Cleared here because onResume runs right after onCreate and would otherwise treat the
        // screen as locked and exit.
        DownloadManager.isPaused = false;
        EncryptionListActivity context = this;

        recyclerView = (RecyclerView) findViewById(R.id.recyler);
        LinearLayoutManager layoutManager = new NoBugLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        loadingHolder = (ViewGroup) findViewById(R.id.loading_holder);
        emptyTipView = (TextView) findViewById(R.id.empty_tip);
        emptyHolder = (ViewGroup) findViewById(R.id.empty_holder);

        pageTitle = (TextView) findViewById(R.id.tv_page_title);
        addButton = (ImageView) findViewById(R.id.iv_add_btn);
        findViewById(R.id.cancel).setOnClickListener(v -> context.onCancelClick(v));
        selectedText = (TextView) findViewById(R.id.selected);

        // The header's add button is reused as the button that opens the sort sheet.
        addButton.setImageResource(R.drawable.ic_sort);
        addButton.setVisibility(View.VISIBLE);
        findViewById(R.id.delete).setOnClickListener(v -> context.onDeleteClick(v));
        findViewById(R.id.share).setVisibility(View.GONE);
        selectAllButton = (ImageView) findViewById(R.id.select_all);
        selectAllButton.setOnClickListener(v -> context.onSelectAllClick(v));
        editBar = findViewById(R.id.file_edit);
        addButton.setOnClickListener(v -> context.onSortClick(v));
        findViewById(R.id.button_back).setOnClickListener(v -> context.onBackClick(v));
        pageTitle.setText(getString(R.string.encryption_list));
        selectedText.setOnClickListener(v -> context.onSelectedTextClick(v));

        loadFiles();
        // The hint toast shows only while the preference flag is unset. The flag is set before the
        // toast appears, so later visits skip it.
        if (!AppPreferences.getInstance().isEnprypFirst()) {
            AppPreferences.getInstance().setEnprypFirst(true);
            ToastUtil.showLongToast(EncryptionListActivity.this,
                    getString(R.string.encryption_first));
        }
    }

    private void onCancelClick(View v) {
        setSelectMode(false);
    }

    private void onDeleteClick(View v) {
        confirmDelete();
    }

    private void onSelectAllClick(View v) {
        toggleSelectAll();
    }

    private void onSortClick(View v) {
        showSortSheet();
    }

    private void onBackClick(View v) {
        lockAndExit();
    }

    private void onSelectedTextClick(View v) {
        // Lists the checked files. Removing or clearing entries there recomputes the label from
        // the DownloadManager count, and dismissing the dialog redraws every row so the checkboxes
        // match the new set.
        SelectedFilesDialog selectedSetDialog = new SelectedFilesDialog();
        selectedSetDialog.setListener(new SelectedFilesDialog.SelectionListener() {
            @Override
            public void onRemoved(DownloadTask task) {
                updateTaskStatus(DownloadManager.getInstance().getTaskMap().values().size());
            }

            @Override
            public void onCleared() {
                updateTaskStatus(DownloadManager.getInstance().getTaskMap().values().size());
            }
        });

        selectedSetDialog.setOnDismissListener(this::onSelectDialogDismiss);
        selectedSetDialog.show(getSupportFragmentManager(), " selectSetDialog");
    }

    private void onSelectDialogDismiss(DialogInterface dialog) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the shared lock flag before leaving, so any later onResume that still sees it exits
     * again instead of showing the list. ListPasswordActivity clears the flag.
     */
    private void lockAndExit() {
        DownloadManager.isPaused = true;
        onBackPressed();
    }

    void loadFiles() {
        // The spinner stays up until updateEmptyState runs after setupAdapter on the UI thread.
        loadingHolder.setVisibility(View.VISIBLE);
        TaskExecutor.execute(() -> queryFilesInBackground());
    }

    /**
     * Runs on a TaskExecutor thread, so it touches no views and hands the sorted list back through
     * runOnUiThread.
     */
    private void queryFilesInBackground() {
        fileList = FileDbManager.getInstance().queryFilesByType(14);
        for (DownloadTask task : fileList) {
            String taskName = FileActions.displayNameOf(task);
            task.setName(taskName);
            // A name ending in .qsv, in any letter case, is looked up by parent directory plus
            // display name. For example, parent /sdcard/v and name a.qsv give the key
            // /sdcard/v/a.qsv. A path with no parent keeps the plain display name.
            if (taskName.toLowerCase().endsWith(".qsv")) {
                File file = new File(task.getPath());
                String parent = file.getParent();
                if (parent != null) {
                    task.setName(QsvDbManager.getInstance().getDisplayName(parent + "/" + taskName));
                }
            }
        }

        fileList = MediaHelper.fillMediaInfo(fileList);
        // Sorting then works on a new ArrayList held here rather than on the list fillMediaInfo
        // returned.
        fileList = new ArrayList<>(fileList);
        // Uses the last saved sort choice, so the list opens in the order picked earlier.
        sortType = AppPreferences.getInstance().getVideoSort();
        FileSorter.sort(fileList, sortType);
        runOnUiThread(() -> onFilesLoaded());
    }

    private void onFilesLoaded() {
        setupAdapter(fileList);
    }

    private void setupAdapter(List<DownloadTask> fileList) {
        // A new adapter is created on every load, so the listeners below are attached again after
        // each reload.
        adapter = new EncryptionListAdapter(this);
        adapter.setItemMenuListener((task, position, anchor, thumbnail) -> {
            showItemMenu(task, position, anchor, thumbnail);
        });

        adapter.setItemCheckListener((task, position, thumbnail) -> {
            toggleItemSelection(task, position, thumbnail);
        });

        adapter.setItemActionListener(new EncryptionListAdapter.ItemActionListener() {
            @Override
            public void onItemClick(final DownloadTask task, final int position, Drawable
                    bitmap) {
                // Set before launching the player so that the onResume on return skips the
                // password screen.
                returnedFromViewer = true;
                MediaLauncher.openVideo(EncryptionListActivity.this, adapter.items,
                        adapter.items.get(position));
            }

            @Override
            public void onItemLongClick(final DownloadTask task, final int position, Drawable
                    bitmap) {
                // A long press on any row only enters select mode; it does not check that row.
                onSelectModeChanged(true);
            }
        });

        adapter.setData(fileList);
        recyclerView.setAdapter(adapter);
        updateEmptyState();
    }

    private void showItemMenu(DownloadTask task, int position, View anchor, Drawable thumbnail) {
        // Actions picked in the popup come back through fileActionCallback. The last argument
        // tells the menu whether this path is in DownloadSelector's selected set.
        FileActions.showItemMenu(this, anchor, null, task,
                position, thumbnail, fileActionCallback,
                FileMenuPopup.FLAG_MASK_ENCRYPT_DELETE,
                DownloadSelector.selectedTasks.containsKey(task.getPath()));
    }

    private void toggleItemSelection(DownloadTask task, int position, Drawable v) {
        // The checked state lives in DownloadManager, keyed by path, not in the adapter. So after
        // toggling, the row is redrawn and the header count is recomputed from the manager's map.
        if (DownloadManager.getInstance().containsPath(task.getPath())) {
            DownloadManager.getInstance().removeTaskByPath(task.getPath());
        } else {
            DownloadManager.getInstance().addTask(task);
        }
        adapter.notifyItemChanged(position);
        updateTaskStatus(DownloadManager.getInstance().getTaskMap().values().size());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A set lock flag means the screen must not be shown, so leave at once.
        if (DownloadManager.isPaused) {
            lockAndExit();
        } else {
            // Ask for the password again when coming back from another screen.
            if (!returnedFromViewer) {
                // Started without the isCheck extra, so after a correct password
                // ListPasswordActivity opens a fresh list screen; finish drops this one.
                Intent intent = new Intent(this, ListPasswordActivity.class);
                startActivity(intent);
                finish();
            }

            // Reset after every check, so only a resume that follows onItemClick skips the
            // password. For example, coming back from the home screen finds it false and reopens
            // the password screen.
            returnedFromViewer = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void deleteFile(DownloadTask task, int position) {
        // The row and its database record are removed only when the file delete succeeds. On
        // failure, a path outside external storage gets the SD card message and any other path
        // gets the generic failure toast.
        boolean deleted = FileActions.deleteFile(this, task);
        if (!deleted) {
            if (!FileActions.isOutsideExternalStorage(this, task.getPath())) {
                ToastUtil.showShortToast(this, getString(R.string.file_delete_fail));
            } else {
                ToastUtil.showShortToast(this, getString(R.string.not_support_sd));
            }
        } else {
            // Same removal sequence as in onDecryptFinished: the later rows are rebound so their
            // positions stay correct.
            adapter.items.remove(position);
            adapter.notifyItemRemoved(position);
            adapter.notifyItemRangeChanged(position, adapter.items.size() - position);
            updateEmptyState();

            ToastUtil.showShortToast(this, getString(R.string.file_delete_succ));
            FileDbManager.getInstance().deleteFilesByPath(task.getPath());
        }
    }

    private void showSortSheet() {
        // The sheet and its views are built once and then reused. The colours are refreshed on
        // every show so that the current sortType is highlighted.
        if (sortSheet == null) {
            sortSheet = new BottomSheetDialog(this);
            View sortView = View.inflate(this, R.layout.layout_home_sort, null);
            durationSortView = (TextView) sortView.findViewById(R.id.duration);
            timeSortView = (TextView) sortView.findViewById(R.id.time);
            nameSortView = (TextView) sortView.findViewById(R.id.name);
            durationAscSortView = (TextView) sortView.findViewById(R.id.duration_asc);
            timeAscSortView = (TextView) sortView.findViewById(R.id.time_asc);
            nameAscSortView = (TextView) sortView.findViewById(R.id.name_asc);
            sizeSortView = (TextView) sortView.findViewById(R.id.size);
            sizeAscSortView = (TextView) sortView.findViewById(R.id.size_asc);
            durationSortView.setOnClickListener(v -> onDurationClick(v));
            durationSortView.setVisibility(View.VISIBLE);
            durationAscSortView.setOnClickListener(v -> onDurationAscClick(v));
            durationAscSortView.setVisibility(View.VISIBLE);
            timeSortView.setOnClickListener(v -> onTimeClick(v));
            nameSortView.setOnClickListener(v -> onNameClick(v));
            timeAscSortView.setOnClickListener(v -> onTimeAscClick(v));
            nameAscSortView.setOnClickListener(v -> onNameAscClick(v));
            sizeSortView.setOnClickListener(v -> onSizeClick(v));
            sizeAscSortView.setOnClickListener(v -> onSizeAscClick(v));
            sortSheet.setContentView(sortView);
        }

        updateSortColors(sortType);
        durationSortView.setVisibility(View.VISIBLE);
        durationAscSortView.setVisibility(View.VISIBLE);
        sortSheet.show();
    }

    /**
     * Each button stores one sort value, and updateSortColors highlights the button whose value
     * matches: 12 duration, 17 duration ascending, 11 time, 16 time ascending, 10 name, 15 name
     * ascending, 13 size, 14 size ascending.
     */
    private void onDurationClick(View v) {
        applySort(12);
    }

    private void onDurationAscClick(View v) {
        applySort(17);
    }

    private void onTimeClick(View v) {
        applySort(11);
    }

    private void onNameClick(View v) {
        applySort(10);
    }

    private void onTimeAscClick(View v) {
        applySort(16);
    }

    private void onNameAscClick(View v) {
        applySort(15);
    }

    private void onSizeClick(View v) {
        applySort(13);
    }

    private void onSizeAscClick(View v) {
        applySort(14);
    }

    /**
     * The choice is saved before the null check, so it still applies to the next load if the list
     * has not loaded yet. Otherwise the adapter's items are sorted in place. Clicks arrive on the
     * UI thread, so runOnUiThread runs refreshList at once.
     */
    private void applySort(int id) {
        sortType = id;
        AppPreferences.getInstance().setVideoSort(sortType);
        updateSortColors(id);

        if (adapter == null) return;

        FileSorter.sort(adapter.items, id);
        runOnUiThread(() -> refreshList());

        if (sortSheet != null)
            sortSheet.dismiss();
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Needs the views created by showSortSheet. It is only called from showSortSheet and from
     * applySort, whose buttons exist only after the sheet has been built.
     */
    private void updateSortColors(int selectedSortId) {
        // Duration
        durationSortView.setTextColor(getResources().getColor(
                selectedSortId == 12 ? R.color.color_blue : R.color.text_color_dark_grey));
        // Time
        timeSortView.setTextColor(getResources().getColor(
                selectedSortId == 11 ? R.color.color_blue : R.color.text_color_dark_grey));
        // Name
        nameSortView.setTextColor(getResources().getColor(
                selectedSortId == 10 ? R.color.color_blue : R.color.text_color_dark_grey));
        // Duration ascending
        durationAscSortView.setTextColor(getResources().getColor(
                selectedSortId == 17 ? R.color.color_blue : R.color.text_color_dark_grey));
        // Time ascending
        timeAscSortView.setTextColor(getResources().getColor(
                selectedSortId == 16 ? R.color.color_blue : R.color.text_color_dark_grey));
        // Name ascending
        nameAscSortView.setTextColor(getResources().getColor(
                selectedSortId == 15 ? R.color.color_blue : R.color.text_color_dark_grey));
        // Size
        sizeSortView.setTextColor(getResources().getColor(
                selectedSortId == 13 ? R.color.color_blue : R.color.text_color_dark_grey));
        // Size ascending
        sizeAscSortView.setTextColor(getResources().getColor(
                selectedSortId == 14 ? R.color.color_blue : R.color.text_color_dark_grey));
    }

    @Override
    public void onSelectModeChanged(boolean visible) {
        setSelectMode(visible);
    }

    @SuppressLint("ResourceAsColor")
    private void setSelectMode(boolean selectMode) {
        // Entering select mode only resets the label and shows the edit bar, so an existing
        // selection stays. Leaving clears the whole DownloadManager selection and resets the label
        // colour and the select-all icon.
        if (selectMode) {
            selectedText.setText(R.string.select_file);
            adapter.setSelectMode(true);
            editBar.setVisibility(View.VISIBLE);
        } else {
            DownloadManager.getInstance().clearTasks();
            adapter.notifyDataSetChanged();
            editBar.setVisibility(View.GONE);
            adapter.setSelectMode(false);
            selectedText.setTextColor(getResources().getColor(R.color.color_text));
            selectAllButton.setImageResource(R.drawable.ic_select_all_able);
        }
    }

    public void toggleSelectAll() {
        // If every row is checked, the selection is cleared; otherwise every row is added. An
        // empty list counts as all selected, so the button then only clears. The icon is set
        // afterwards from a fresh isAllSelected check.
        if (isAllSelected()) {
            DownloadManager.getInstance().clearTasks();
        } else {
            if (adapter.items != null) {
                for (DownloadTask task : adapter.items) {
                    DownloadManager.getInstance().addTask(task);
                }
            }
        }
        updateTaskStatus(DownloadManager.getInstance().getTaskMap().values().size());
        adapter.notifyDataSetChanged();
        selectAllButton.setImageResource(
                isAllSelected()
                        ? R.drawable.ic_select_all_already : R.drawable.ic_select_all_able);
    }

    public boolean isAllSelected() {
        // Returns true when the list is null or empty, or when every item's path is in
        // DownloadManager. It stops at the first unchecked path.
        if (adapter.items != null) {
            for (DownloadTask task : adapter.items) {
                if (!DownloadManager.getInstance().containsPath(task.getPath())) {
                    return false;
                }
            }
        }
        return true;
    }

    public void updateTaskStatus(int taskSize) {
        // taskSize is the size of DownloadManager's map. A positive count shows an underlined
        // label with the count and a blue border. Zero clears the manager's dirty flag and
        // restores the prompt. The select-all icon shows as already selected only when the count
        // equals the row count, for example 3 checked of 3 rows.
        if (taskSize > 0) {
            selectedText.setText(StringUtil.underlineText(getString(R.string.selected_file, taskSize)));
        } else {
            DownloadManager.getInstance().setDirty(false);
            selectedText.setText(R.string.select_file);
        }
        selectedText.setTextColor(getResources().getColor(taskSize > 0 ? R.color.blue : R.color.color_text));
        selectedText.setBackgroundResource(
                taskSize > 0 ? R.drawable.shape_selected_blue_border : R.color.white);
        selectAllButton.setImageResource(
                adapter != null && adapter.items != null &&
                        taskSize == adapter.items.size()
                        ? R.drawable.ic_select_all_already : R.drawable.ic_select_all_able);
    }

    private void updateEmptyState() {
        // Called after loading, deleting and decrypting. It hides the spinner and shows either the
        // empty holder or the list, based on the adapter's items.
        loadingHolder.setVisibility(View.GONE);
        boolean empty = CollectionUtils.isEmpty(adapter.items);
        emptyHolder.setVisibility(empty ? View.VISIBLE : View.GONE);

        emptyHolderTip = (TextView) emptyHolder.findViewById(R.id.empty_tip);

        if (empty) {
            emptyHolderTip.setVisibility(View.VISIBLE);
            emptyHolderTip.setText(R.string.hint_download_no_data);
        } else {
            emptyHolderTip.setVisibility(View.GONE);
        }

        recyclerView.setVisibility(!empty ? View.VISIBLE : View.GONE);
    }

    private void confirmDelete() {
        // Confirms deletion of every checked task. deleteSelectedFiles then reads the tasks from
        // DownloadManager itself on the worker thread.
        FileActions.confirmDeleteFiles(this, DownloadManager.getInstance().getAllTasks(),
                this::onDeleteConfirmed);
    }

    private void onDeleteConfirmed(List<DownloadTask> tasks) {
        startDeleteTask();
    }

    private void startDeleteTask() {
        TaskExecutor.execute(() -> deleteSelectedFiles());
    }

    private void deleteSelectedFiles() {
        // Runs on a TaskExecutor thread. Download records are deleted by path for every task
        // taken, including the ones reported as failed, and the UI update goes through
        // runOnUiThread.
        List<DownloadTask> tasks = DownloadManager.getInstance().takeAllTasks();
        List<DownloadTask> failed = FileActions.removeFilesFromDb(this, tasks);

        for (DownloadTask task : tasks) {
            FileDbManager.getInstance().deleteDownloadFilesByUrl(task.getPath());
        }

        runOnUiThread(() -> onDeleteFinished(tasks, failed));
    }

    private void onDeleteFinished(List<DownloadTask> tasks, List<DownloadTask> failed) {
        // When every task failed, the user is told and the screen stays in select mode with no
        // reload. Otherwise failures are reported, the success toast appears only when nothing
        // failed, and the screen leaves select mode and reloads. For example, 3 tasks with 1
        // failure give a notice but no toast, and 0 tasks give a toast with 0.
        if (tasks.size() == failed.size() && tasks.size() > 0) {
            HomeHelper.notifyUnsupportedFiles(this, failed);
            return;
        }

        if (failed.size() > 0) {
            HomeHelper.notifyUnsupportedFiles(this, failed);
        }

        if (failed.isEmpty()) {
            ToastUtil.showShortToast(this, getString(R.string.file_delete_with_number,
                    (tasks.size() - failed.size())));
        }

        onSelectModeChanged(false);
        DownloadManager.getInstance().hasRecent = true;

        loadFiles();
    }
}
