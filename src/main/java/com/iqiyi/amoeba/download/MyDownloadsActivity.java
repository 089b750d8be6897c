/*
 * Shows the files recorded in FileDbManager for FileStorage.saveDir as a list, and lets the user
 * open, sort, select, share, delete, encrypt, rename, merge and star them. Files are queried and
 * sorted on a TaskExecutor thread and handed back to the UI thread for the adapter, and onResume
 * repeats this load. Selection is kept in the DownloadManager singleton rather than in the
 * adapter, so single toggles, select-all, batch share and batch delete all read or change that map
 * and then refresh the count label. Sending one file runs through checkTransferStatus,
 * turnOnTransfer and a timed polling loop in checkTransferOn, which reports status changes through
 * setResult with result code 1001.
 */
package com.iqiyi.amoeba.download;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.TransferState.InitStatus;
import com.iqiyi.amoeba.common.config.ActivityHolder;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.FileUtils2;
import com.iqiyi.amoeba.common.util.ItemActionListener;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.PermissionUtil;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.FileMenuPopup;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.common.widget.SelectAllGuidePopup;
import com.iqiyi.amoeba.common.widget.SelectedGuidePopup;
import com.iqiyi.amoeba.download.manager.FileStorage;
import com.iqiyi.amoeba.encryptionlist.ListPasswordActivity;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.filepicker.fileops.FileSorter;
import com.iqiyi.amoeba.filepicker.launch.MediaLauncher;
import com.iqiyi.amoeba.filepicker.list.SelectedFilesDialog;
import com.iqiyi.amoeba.lifecycle.WlanReceiveManager;
import com.iqiyi.amoeba.receive.ReceiveActivity;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;
import com.iqiyi.amoeba.sdk.listener.SystemListener.WifiState;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.amoeba.setting.DownloadSettingActivity;
import com.iqiyi.amoeba.ui.ShareHelper;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.List;
import java.util.Objects;

/**
 * 下载完成页面
 */
public class MyDownloadsActivity extends PausableActivity implements WlanReceiveManager.StateListener {
    /**
     * Running total of files removed by batch delete in this activity instance. setSelectMode and
     * showGuide use a value above 1 in their decision to show the select-all guide.
     */
    public int deletedCount = 0;
    private RecyclerView fileRecycler;
    private View emptyView,fileEditBar;
    private TextView selectedCountView;
    private ImageView sortView,settingView,selectAllView;
    /**
     * Replaced by the saved preference each time queryFilesInBackground runs, and written back by
     * sortBy. Values 10 to 17 match the eight entries of the sort menu, as mapped in the listeners
     * and in updateSortColors.
     */
    private int sortType = 11; // 默认按时间排序
    /**
     * Set by the transfer menu action in itemListener. It is read by checkTransferStatus,
     * shareIfConnected and handlePermissionResult. checkTransferStatus resets it to an empty
     * string after opening SendActivity, and empty means there is nothing left to send.
     */
    private String pendingSharePath; // 待发送的文件路径
    /**
     * Set by turnOnTransfer and checkTransferOn. shareIfConnected shares only while it is true and
     * then clears it, so one change leads to at most one share.
     */
    private boolean transferChanged; // 传输是否有变化
    private ViewGroup loadingHolder;
    private BottomSheetDialog sortDialog;
    /**
     * Runs the timed checkTransferOn polls. onDestroy removes everything posted to it, so polling
     * ends with the activity.
     */
    private final Handler transferCheckHandler = new Handler();
    TextView durationSortView,timeSortView,nameSortView,sizeSortView,sizeAscSortView,durationAscSortView,timeAscSortView,nameAscSortView;
    /**
     * Other code reads and changes its items list directly: deleteFile, removeFileRecord, sortBy,
     * toggleSelectAll, isAllSelected and openFile all work on adapter.items.
     */
    public DownloadedAdapter2 adapter;
    /**
     * Kept across the password screen round trip, since encryptSelectedFile reads them again
     * after request 1024 returns.
     */
    DownloadTask selectedFile;
    int selectedPosition;// 被点击的文件在列表中的索引位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come first, because initViews looks up every view in this layout.
        setContentView(R.layout.activity_my_downloads);
        initViews();
    }

    @Override
    public String getPageTitle() {
        return TrackingKeys.pageMyDownloads;
    }

    @Override
    public int getPageMode() {
        return 1;
    }

    /**
     * Finds views and wires click handlers, sets up the vertical list, and registers the three
     * adapter listeners. It ends with the first loadFiles. The download red-shot flag is cleared
     * here, when the page is entered.
     */
    private void initViews() {
        TextView titleView = (TextView) findViewById(R.id.tv_page_title);
        titleView.setText(getString(R.string.status_download_over));
        findViewById(R.id.button_back).setOnClickListener(this::onBackClick);

        findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.share).setOnClickListener(this::onShareClick);
        findViewById(R.id.delete).setOnClickListener(this::onDeleteClick);

        loadingHolder = (ViewGroup) findViewById(R.id.loading_holder);
        // 排序
        sortView = (ImageView) findViewById(R.id.iv_sort);
        sortView.setOnClickListener(this::onSortClick);
        // 设置
        settingView = (ImageView) findViewById(R.id.iv_download_setting);
        settingView.setOnClickListener(this::onSettingClick);

        fileEditBar = findViewById(R.id.file_edit);
        emptyView = findViewById(R.id.empty_view);
        selectedCountView = (TextView) findViewById(R.id.selected);
        fileRecycler = (RecyclerView) findViewById(R.id.recyler);
        AppPreferences.getInstance().setDownloadRedshot(false);
        LinearLayoutManager linearLayoutManager = new NoBugLinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        fileRecycler.setLayoutManager(linearLayoutManager);
        selectedCountView.setOnClickListener(this::onSelectClick);
        adapter = new DownloadedAdapter2(this);
        fileRecycler.setAdapter(adapter);

        selectAllView = (ImageView) findViewById(R.id.select_all);
        selectAllView.setOnClickListener(this::onSelectAllClick);

        // The check listener toggles selection, while a plain item click opens the file.
        adapter.setItemCheckListener((task, position, fileIcon) ->
                toggleSelection(task, position, fileIcon));

        adapter.setItemClickListener((task, exists, position, fileIcon) ->
                onItemOpen(task, exists, position, fileIcon));

        // The more button builds a menu mask before opening the item menu. Media types 4 and 5 get
        // the encrypt-capable mask, and a name ending in m3u8 also ORs in FLAG_MERGE. For example,
        // an .m3u8 file of type 5 gets FLAG_MASK_ENCRYPT_BASIC | FLAG_MERGE. The final argument
        // tells the menu whether the path is already in DownloadSelector.selectedTasks.
        adapter.setFileActionListener(new DownloadedAdapter2.FileActionListener() {
            @Override
            public void onMoreClick(DownloadTask task, int position, View anchor, Drawable fileIcon) {
                int mask = FileMenuPopup.FLAG_MASK_BASIC;
                if (MediaFileUtils.getMediaType(task.getPath()) == 5
                        || MediaFileUtils.getMediaType(task.getPath()) == 4) {
                    mask = FileMenuPopup.FLAG_MASK_ENCRYPT_BASIC;
                }
                if (!StringUtil.isBlank(task.getFileName()) && task.getFileName().endsWith("m3u8")) {
                    mask = mask | FileMenuPopup.FLAG_MERGE;
                }
                // Menu choices come back through itemListener, together with the same task and
                // position.
                FileActions.showItemMenu(MyDownloadsActivity.this, anchor, null, task, position, fileIcon, itemListener, mask, DownloadSelector.selectedTasks.containsKey(task.getPath()));
            }

            @Override
            public void onFavoriteClick(DownloadTask task, int position) {
                // Toggles the star and redraws only this row. The toast appears only for completed
                // tasks, and toggleStar runs either way.
                FileActions.toggleStar(task);
                adapter.notifyItemChanged(position);
                QosReporter.getInstance().postItemClick(TrackingKeys.pageMyDownloads, "", TrackingKeys.blockFileMenu, TrackingKeys.clickMenuFavorite);
                if (task.isCompleted()) {
                    ToastUtil.showShortToast(MyDownloadsActivity.this, getString(R.string.add_to_favorite));
                }
            }
        });
        loadFiles();
    }

    private void onBackClick(View ignored) {
        onBackPressed();
    }

    private void onCancelClick(View ignored) {
        setSelectMode(false);
    }

    private void onShareClick(View ignored) {
        shareSelected();
    }

    private void onDeleteClick(View ignored) {
        deleteSelected();
    }

    private void onSortClick(View ignored) {
        showSortMenu();
    }

    private void onSettingClick(View ignored) {
        openDownloadSetting();
    }

    private void onSelectClick(View ignored) {
        // Shows the current selection in a dialog. Removing one item or clearing all items
        // recomputes the label from the size of the DownloadManager task map. On dismiss every row
        // is rebound, so the check marks match the map again.
        SelectedFilesDialog selectedFilesDialog = new SelectedFilesDialog();
        selectedFilesDialog.setListener(new SelectedFilesDialog.SelectionListener() {
            @Override
            public void onRemoved(DownloadTask task) {
                updateSelectedCount(DownloadManager.getInstance().getTaskMap().values().size());
            }

            @Override
            public void onCleared() {
                updateSelectedCount(DownloadManager.getInstance().getTaskMap().values().size());
            }
        });
        selectedFilesDialog.setOnDismissListener(this::onSelectDialogDismiss);
        selectedFilesDialog.show(getSupportFragmentManager(), " selectSetDialog");
    }

    private void onSelectDialogDismiss(DialogInterface ignored) {
        adapter.notifyDataSetChanged();
    }

    private void onSelectAllClick(View ignored) {
        toggleSelectAll();
    }

    private void toggleSelection(DownloadTask task, int position, Drawable fileIcon) {
        // Selection is keyed by file path. A selected path is removed and any other path is added,
        // then only this row is redrawn and the label is recomputed from the map size.
        if(DownloadManager.getInstance().containsPath(task.getPath())){
            DownloadManager.getInstance().removeTaskByPath(task.getPath());
        }else{
            DownloadManager.getInstance().addTask(task);
        }
        adapter.notifyItemChanged(position);
        updateSelectedCount(DownloadManager.getInstance().getTaskMap().values().size());
    }

    private void onItemOpen(DownloadTask task, boolean exists, int position, Drawable fileIcon) {
        // Only the task is used. The exists flag, the position and the icon are ignored.
        openFile(task);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Requeries on every return to the foreground, so the list matches the database after
        // other pages have changed files.
        loadFiles();
    }

    /**
     * 判断加密口令是否存在
     */
    public void encryptSelectedFile() {
        // With a stored password the file is encrypted now. Without one, ListPasswordActivity
        // opens with isCheck set, and onActivityResult calls this method again for request 1024
        // only if a password exists by then.
        if (!TextUtils.isEmpty(AppPreferences.getInstance().getEncryptedPassword())) {
            // The path is copied into a final local before the asynchronous call. The completion
            // lambda runs later, and selectedFile may point to another task by then.
            final String path = selectedFile.getPath();
            FileActions.encryptFile(this, selectedFile, selectedPosition, (task,position,count)->removeFileRecord(path,task,position,count));
        } else {
            //跳转到 密码页面
            Intent intent = new Intent(this, ListPasswordActivity.class);
            intent.putExtra("isCheck", true);// 是否需要验证
            startActivityForResult(intent, 1024);
        }
    }

    /**
     * Runs after encryption completes. It removes the row at position and then notifies the range
     * after it, so the later rows rebind with their new positions. For example, removing position
     * 2 from 5 rows leaves 4 rows, and the range covers 2 rows starting at 2. The download record
     * for the path is then deleted, and the browser categories are refreshed: 111 for media type
     * 4, 110 and 100 for media type 5.
     */
    private void removeFileRecord(String path, DownloadTask task, int position, int count){
        adapter.items.remove(position);
        adapter.notifyItemRemoved(position);
        adapter.notifyItemRangeChanged(position, adapter.items.size() - position);
        FileDbManager.getInstance().deleteDownloadFilesByUrl(path);
        // 刷新对应类型的文件列表
        if (MediaFileUtils.getMediaType(path) == 4) {
            FilesBrowser.getInstance().refreshByType(111);
        } else if (MediaFileUtils.getMediaType(path) == 5) {
            FilesBrowser.getInstance().refreshByType(110);
            FilesBrowser.getInstance().refreshByType(100);
        }
    }

    /**
     * 分享
     *
     * @param task 要分享的文件
     */
    public void shareFile(DownloadTask task) {
        // VERSION_CODES.P is API 28, so from API 29 on the client is started first when
        // AmoebaService is not running. The task is toggled in DownloadSelector on every version.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !AmoebaService.isRunning()) {
            AmoebaClient.getInstance().start(this, false);
        }
        DownloadSelector.toggleTask(task);
    }

    /**
     * 检查开关状态
     */
    public void checkTransferStatus() {
        // There are three outcomes. INIT starts the service and refreshes the activity; OFF or
        // TURING_ON asks the user first; any other status opens SendActivity, but only with
        // storage permission (request 103) and a pending path.
        InitStatus status = TransferState.getInstance().getStatus();
        // INIT starts receiving and refreshes the activity. It does not open SendActivity, so the
        // pending path stays set.
        if (status == TransferState.InitStatus.INIT) {
            AmoebaApplication.getInstance().startReceiving(this);
            HomeHelper.refreshActivity(this);
        } else if (status == InitStatus.OFF || status == InitStatus.TURING_ON) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.alert_create_group_off)
                    .setPositiveButton(android.R.string.ok, this::onAlertPositive)
                    .setNegativeButton(R.string.cancel, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
                    .getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.color_blue));
        } else {
            // Request code 103 goes to ensureStoragePermission. onRequestPermissionsResult in this
            // class acts only on 102. An empty pending path skips the send page even when
            // permission is present.
            if (HomeHelper.ensureStoragePermission(this, 103) && !TextUtils.isEmpty(pendingSharePath)) {
                // 跳转到发送页面
                Intent intent = new Intent(this, SendActivity.class);
                intent.putExtra("path", pendingSharePath);
                intent.putExtra("isShare", true);
                startActivity(intent);
                // Cleared so that a later status check cannot open the send page again with the
                // same file.
                pendingSharePath = ""; // 清空
            }
        }
    }

    /**
     * Confirming the off-state alert only refreshes the activity. The cancel button has no
     * listener.
     */
    private void onAlertPositive(DialogInterface dialogInterface, int which) {
        HomeHelper.refreshActivity(this);
    }

    /**
     * On failure the list is left unchanged, and the toast shows whether the path lies outside
     * external storage. On success the row is removed, the empty view replaces the list when it
     * was the last row, and both the download record and the file record for the path are deleted.
     * Tasks of type 4 also refresh browser category 111.
     */
    private void deleteFile(DownloadTask task, final int position) {
        if (!FileActions.deleteFile(Objects.requireNonNull(this), task)) {
            boolean isOutside = FileActions.isOutsideExternalStorage(this, task.getPath());
            if (!isOutside) {
                ToastUtil.showShortToast(this, getString(R.string.file_delete_fail));
            } else {
                ToastUtil.showShortToast(this, getString(R.string.not_support_sd));
            }
            return;
        }
        adapter.items.remove(position);
        // Emptiness is checked right after removing the item, before notifying, so deleting the
        // only row switches to the empty view at once.
        if (adapter.getItemCount() == 0) {
            fileRecycler.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        adapter.notifyItemRemoved(position);
        adapter.notifyItemRangeChanged(position, adapter.items.size() - position);
        ToastUtil.showShortToast(this, getString(R.string.file_delete_succ));
        FileDbManager.getInstance().deleteDownloadFilesByUrl(task.getPath());
        FileDbManager.getInstance().deleteFilesByPath(task.getPath());
        if (task.getType() == 4) {
            FilesBrowser.getInstance().refreshByType(111);
        }
    }

    /**
     * Common end step for rename and merge. It hides the soft keyboard now and once more 500 ms
     * later, redraws the row and sets DownloadManager.hasRecent.
     */
    private void finishFileAction(DownloadTask task, final int position) {
        new Handler().postDelayed(this::hideKeyboard, 500);
        hideKeyboard();
        adapter.notifyItemChanged(position);
        DownloadManager.getInstance().hasRecent = true;
    }

    /**
     * size is the number of selected tasks in DownloadManager. When it is positive, the label
     * shows the underlined count, the edit tip may appear, and from 2 selected the select-all
     * guide may appear. At zero the dirty flag is cleared and the plain label returns. The
     * select-all icon shows as already selected only when size equals the row count, for example 3
     * selected of 3 rows.
     */
    public void updateSelectedCount(int size) {
        if (size > 0) {
            selectedCountView.setText(StringUtil.underlineText(getString(R.string.selected_file, size)));
            showTipDialog();
            if (size > 1) {// 当选择的文件大于1时，显示全选按钮的提示
                showGuide();
            }
        } else {
            DownloadManager.getInstance().setDirty(false);
            selectedCountView.setText(R.string.select_file);
        }
        selectedCountView.setTextColor(getResources().getColor(size > 0 ? R.color.blue : R.color.color_text));
        selectedCountView.setBackgroundResource(size > 0 ? R.drawable.shape_selected_blue_border : R.color.white);
        selectAllView.setImageResource(adapter != null && adapter.items != null &&  size == adapter.items.size() ? R.drawable.ic_select_all_already : R.drawable.ic_select_all_able);
    }

    @Override
    public void onDestroy() {
        // Pending transfer polls are dropped first, so checkTransferOn cannot run after
        // destruction.
        transferCheckHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onSelectModeChanged(boolean visible) {
        setSelectMode(visible);
    }

    @SuppressLint("ResourceAsColor")
    private void setSelectMode(boolean selectMode) {
        if (selectMode) {
            selectedCountView.setText(R.string.select_file);
            adapter.setSelectMode(true);
            fileEditBar.setVisibility(View.VISIBLE);
            QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS2(), TrackingKeys.clickSelectOn);
            if (deletedCount > 1) {
                showGuide();
            }
        } else {
            DownloadManager.getInstance().clearTasks();
            adapter.notifyDataSetChanged();
            fileEditBar.setVisibility(View.GONE);
            adapter.setSelectMode(false);
            selectedCountView.setTextColor(getResources().getColor(R.color.color_text));
            selectAllView.setImageResource(R.drawable.ic_select_all_able);
            QosReporter.getInstance().postItemClick(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS2(), TrackingKeys.clickSelectOff);
        }
    }

    private void shareSelected() {
        // With nothing selected, a toast is shown and nothing is shared.
        if (DownloadManager.getInstance().getAllTasks().isEmpty()) {
            ToastUtil.showLongToast(this, getString(R.string.ensure_multi_delete_noting));
            return;
        }
        FileActions.shareFiles(this, DownloadManager.getInstance().getAllTasks());
    }

    private void deleteSelected() {
        // Asks for confirmation first. onMultiDeleteConfirmed ignores the list it is given, and
        // the background step takes the tasks from DownloadManager again.
        FileActions.confirmDeleteFiles(this,DownloadManager.getInstance().getAllTasks(), this::onMultiDeleteConfirmed);
    }

    private void onMultiDeleteConfirmed(List<DownloadTask> multiDeleteConfirmTasks) {
        deleteInBackground();
    }

    private void deleteInBackground() {
        TaskExecutor.execute(this::deleteSelectedInBackground);
    }

    /**
     * Runs on a TaskExecutor thread. removeFilesFromDb returns the tasks it could not delete.
     * Download records are removed for every taken task, including those unsupported ones. The
     * result is handed to the UI thread.
     */
    private void deleteSelectedInBackground() {
        List<DownloadTask> tasks = DownloadManager.getInstance().takeAllTasks();
        List<DownloadTask> unsupportedFiles = FileActions.removeFilesFromDb(this, tasks);
        for (DownloadTask task : tasks) {
            FileDbManager.getInstance().deleteDownloadFilesByUrl(task.getPath());
        }
        runOnUiThread(() -> onDeleteFinished(tasks, unsupportedFiles));
    }

    /**
     * Example: 5 selected with 2 unsupported shows the unsupported notice and no count toast, adds
     * 3 to deletedCount, leaves select mode and reloads. If all 5 are unsupported, only the notice
     * is shown and the method returns, so select mode stays on and the list is not reloaded. With
     * no tasks, the toast reports 0 and the rest still runs.
     */
    private void onDeleteFinished(List<DownloadTask> tasks, List<DownloadTask> unsupportedFiles) {
        if (tasks.size() == unsupportedFiles.size() && tasks.size() > 0) { // 选中文件都不支持删除
            HomeHelper.notifyUnsupportedFiles(this, unsupportedFiles);
            return;
        }
        if (unsupportedFiles.size() > 0)
            HomeHelper.notifyUnsupportedFiles(this, unsupportedFiles);
        if (unsupportedFiles.isEmpty())
            ToastUtil.showShortToast(this, getString(R.string.file_delete_with_number, (tasks.size() - unsupportedFiles.size())));
        deletedCount += tasks.size() - unsupportedFiles.size();
        onSelectModeChanged(false);
        DownloadManager.getInstance().hasRecent = true;
        loadFiles();
    }

    private void showGuide() {
        // Needs the select-all guide preference still false and the edit bar visible. The guide is
        // skipped while the edit tip popup is showing. The preference is set once it is shown.
        if (!AppPreferences.getInstance().isCardGuideAllSelect() && (!AppPreferences.getInstance().isCardGuideAllSelect() || deletedCount > 1)
                && fileEditBar.getVisibility() == View.VISIBLE) {
            if (tipDialog == null || !tipDialog.isShowing()) {
                new SelectAllGuidePopup(this).show(getWindow().getDecorView());
                AppPreferences.getInstance().setCardGuideAllSelect(true);
                QosReporter.getInstance().postItemShow(TrackingKeys.pageMyDownloads, "", TrackingKeys.guideSelectAll);
            }
        }
    }

    /**
     * The most recent edit tip popup. showGuide checks it, so the two guides are never shown on
     * top of each other.
     */
    SelectedGuidePopup tipDialog;// 选择操作的提示

    private void showTipDialog() {
        // Created again on each call while isSelectedEditGuide is false. Its callback runs
        // showGuide, so the select-all guide can follow the tip.
        if (!AppPreferences.getInstance().isSelectedEditGuide()) {
            tipDialog = new SelectedGuidePopup(this, false);
            tipDialog.showWithCallback(this::onSelectTipClick);
        }
    }

    private void onSelectTipClick(View ignored) {
        showGuide();
    }

    /**
     * If every row is already selected, the whole DownloadManager selection is cleared. Otherwise
     * each row is added. The label, the rows and the select-all icon are then refreshed from the
     * new state.
     */
    public void toggleSelectAll() {
        if (isAllSelected()) {
            DownloadManager.getInstance().clearTasks();
        } else {
            if (adapter.items != null) {
                for (DownloadTask task : adapter.items) {
                    DownloadManager.getInstance().addTask(task);
                }
            }
        }
        updateSelectedCount(DownloadManager.getInstance().getTaskMap().values().size());
        adapter.notifyDataSetChanged();
        selectAllView.setImageResource(isAllSelected() ? R.drawable.ic_select_all_already : R.drawable.ic_select_all_able);
    }

    //是否全选
    public boolean isAllSelected() {
        // A null or empty list counts as all selected, because the loop finds no unselected path.
        // toggleSelectAll on an empty list therefore clears the selection.
        if (adapter.items != null) {
            for (DownloadTask task : adapter.items) {
                if (!DownloadManager.getInstance().containsPath(task.getPath())) {
                    return false;
                }
            }
        }
        return true;
    }

    private void loadFiles() {
        // The loading view stays visible until showFiles hides it on the UI thread.
        loadingHolder.setVisibility(View.VISIBLE);
        TaskExecutor.execute(this::queryFilesInBackground);
    }

    private void queryFilesInBackground() {
        // The saved sort type is read and applied on the background thread, so the adapter
        // receives a list that is already sorted.
        List<DownloadTask> files = FileDbManager.getInstance().queryFilesByNameOrdered(FileStorage.saveDir);
        sortType = AppPreferences.getInstance().getVideoSort();
        FileSorter.sort(files, sortType);
        runOnUiThread(() -> showFiles(files));
    }

    /**
     * A null or empty result shows the empty view and hides the list. In both cases the loading
     * view is hidden.
     */
    private void showFiles(List<DownloadTask> files) {
        adapter.setItems(files);
        boolean showFiles = (files != null && files.size() > 0);
        loadingHolder.setVisibility(View.GONE);
        setEmptyState(!showFiles);
    }

    private void setEmptyState(boolean showEmpty) {
        emptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        fileRecycler.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
    }

    private void openFile(DownloadTask task) {
        // Branches on the file-type code of the path. Codes 1 and 5 to 8 open the file through
        // FileUtils2. Code 2 opens the image viewer with only the type-2 rows. Codes 3 and 4 open
        // the video player with the image and video rows. Any other code does nothing.
        switch (MediaFileUtils.getFileType(task.getPath())) {
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
                FileUtils2.openFile(this, new File(task.getPath()));
                break;
            case 2:
                MediaLauncher.openImageViewer(this, MediaFileUtils.filterByType(adapter.items, 2), task, false, false);
                PrefsHolder.getInstance().setS2(getPageTitle());
                PrefsHolder.getInstance().setS3(getPageName());
                PrefsHolder.getInstance().setSubRpage("");
                // S4 holds the index of the task in DownloadManager.visibleTasks, or -1 when it is
                // not there, per List.indexOf.
                PrefsHolder.getInstance().setS4(Integer.toString(DownloadManager.getInstance().visibleTasks.indexOf(task)));
                QosReporter.getInstance().postItemClick(getPageTitle(), getPageId(), getPageName(), TrackingKeys.clickOpenImage);
                break;
            case 3:
            case 4:
                MediaLauncher.openVideo(this, MediaFileUtils.filterImageAndVideo(adapter.items), task);
                break;
            default:
                break;
        }
    }

    public void hideKeyboard() {
        InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, so the call is guarded.
        if (imManager != null) {
            imManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Passed to FileActions.showItemMenu from onMoreClick. Each callback carries out the menu
     * action written in its body, whatever the callback's name.
     */
    ItemActionListener itemListener = new ItemActionListener() {

        @Override
        public void onItemImageUpdated(DownloadTask task, int position, Drawable fileIcon) {
            // 默认发送
            task.setThumbnail(fileIcon instanceof BitmapDrawable ? ((BitmapDrawable) fileIcon).getBitmap() : null);
            DownloadManager.getInstance().addTask(task);
            pendingSharePath = task.getPath();
            checkTransferStatus();
            QosReporter.getInstance().postItemClick(TrackingKeys.pageMyDownloads, "", TrackingKeys.blockFileMenu, TrackingKeys.clickMenuTransfer);
        }

        @Override
        public void onItemThumbnailLoaded(DownloadTask task, int position, Drawable thumbnail) {

            // Hands this one task to FileActions.shareFileItem and posts the share click event.
            FileActions.shareFileItem(MyDownloadsActivity.this, task);
            QosReporter.getInstance().postItemClick(TrackingKeys.pageMyDownloads, "", TrackingKeys.blockFileMenu, TrackingKeys.clickMenuShare);
        }

        @Override
        public void onItemIconUpdated(DownloadTask task, int position, Drawable thumbnail) {
            // Toggles the task in DownloadSelector through shareFile, which may first start the
            // client.
            shareFile(task);
        }

        @Override
        public void onItemClick(DownloadTask task, int position) {
            FileActions.openFileDetail(MyDownloadsActivity.this, task);
            QosReporter.getInstance().postItemClick(TrackingKeys.pageMyDownloads, "", TrackingKeys.blockFileMenu, TrackingKeys.clickMenuDetail);
        }

        @Override
        public void onItemOpen(final DownloadTask task, int position) {
            // Renames the file. The completion callback ignores the values it receives and
            // finishes with the original task and position.
            FileActions.renameFileWithWarning(Objects.requireNonNull(MyDownloadsActivity.this),
                    TrackingKeys.pageMyDownloads,
                    task,
                    position,
                    (renamedTask, newPosition, count) -> finishAfterRename(task, position));
        }

        @Override
        public void onItemLongClick(final DownloadTask task, int position) {
            // Merges the m3u8 file, then finishes with the original task and position, in the same
            // way as rename.
            FileActions.mergeM3u8WithLog(Objects.requireNonNull(MyDownloadsActivity.this),
                    TrackingKeys.pageMyDownloads,
                    task,
                    position,
                    (mergedTask, newPosition, count) -> finishAfterMerge(task, position));
        }

        @Override
        public void onItemShare(final DownloadTask task, final int position) {
            // Asks for delete confirmation, and deleteFile runs only after the user confirms.
            // hasRecent is set at once, before the answer.
            FileActions.confirmDeleteFile(Objects.requireNonNull(MyDownloadsActivity.this), task, position, MyDownloadsActivity.this::onDeleteConfirmed);
            QosReporter.getInstance().postItemClick(TrackingKeys.pageMyDownloads, "", TrackingKeys.blockFileMenu, TrackingKeys.clickMenuDelete);
            DownloadManager.getInstance().hasRecent = true;
        }

        @Override
        public void onItemDelete(final DownloadTask task, int position) {
            // Same star toggle as onFavoriteClick, reached from the menu instead of the row
            // button.
            FileActions.toggleStar(task);
            adapter.notifyItemChanged(position);
            QosReporter.getInstance().postItemClick(TrackingKeys.pageMyDownloads, "", TrackingKeys.blockFileMenu, TrackingKeys.clickMenuFavorite);
            if (task.isCompleted()) {
                ToastUtil.showShortToast(MyDownloadsActivity.this, getString(R.string.add_to_favorite));
            }
        }

        @Override
        public void onItemCheckChanged(final DownloadTask task, final int position) {
            // Kept in fields so that encryptSelectedFile can be called again from onActivityResult
            // without arguments.
            selectedFile = task;
            selectedPosition = position;
            encryptSelectedFile();
        }

        @Override
        public void onListCleared() {

        }
    };

    private void finishAfterRename(DownloadTask task, int position) {
        finishFileAction(task, position);
    }

    private void finishAfterMerge(DownloadTask task, int position) {
        finishFileAction(task, position);
    }

    private void onDeleteConfirmed(DownloadTask task, int position) {
        deleteFile(task, position);
    }


    /**
     * Each listener passes the code that updateSortColors pairs with its view, for example name to
     * 10 and name_asc to 15.
     */
    TextView.OnClickListener durationTextListener = (v) -> sortBy(12) ;
    TextView.OnClickListener durationAscTextListener = (v) -> sortBy(17) ;
    TextView.OnClickListener timeTextListener = (v) -> sortBy(11) ;
    TextView.OnClickListener nameTextListener = (v) -> sortBy(10) ;
    TextView.OnClickListener timeAscTextListener = (v) -> sortBy(16) ;
    TextView.OnClickListener nameAscTextListener = (v) -> sortBy(15) ;
    TextView.OnClickListener sizeTextListener = (v) -> sortBy(13) ;
    TextView.OnClickListener sizeAscTextListener = (v) -> sortBy(14) ;

    // 排序菜单
    private void showSortMenu() {
        // The dialog and its eight views are built once and reused. updateSortColors relies on
        // these views existing, and sortBy is only reached through their listeners, so it always
        // runs after this block.
        if (sortDialog == null) {
            sortDialog = new BottomSheetDialog(this);
            View contentView = View.inflate(this, R.layout.layout_home_sort, null);
            durationSortView  = (TextView) contentView.findViewById(R.id.duration);
            timeSortView  = (TextView) contentView.findViewById(R.id.time);
            nameSortView  = (TextView) contentView.findViewById(R.id.name);
            durationAscSortView  = (TextView) contentView.findViewById(R.id.duration_asc);
            timeAscSortView  = (TextView) contentView.findViewById(R.id.time_asc);
            nameAscSortView  = (TextView) contentView.findViewById(R.id.name_asc);
            sizeSortView = (TextView) contentView.findViewById(R.id.size);
            sizeAscSortView = (TextView) contentView.findViewById(R.id.size_asc);

            durationSortView.setOnClickListener(durationTextListener);
            durationSortView.setVisibility(View.VISIBLE);
            durationAscSortView.setOnClickListener(durationAscTextListener);
            durationAscSortView.setVisibility(View.VISIBLE);
            timeSortView.setOnClickListener(timeTextListener);
            nameSortView.setOnClickListener(nameTextListener);
            timeAscSortView.setOnClickListener(timeAscTextListener);
            nameAscSortView.setOnClickListener(nameAscTextListener);
            sizeSortView.setOnClickListener(sizeTextListener);
            sizeAscSortView.setOnClickListener(sizeAscTextListener);

            sortDialog.setContentView(contentView);
        }
        // The highlight is refreshed on every show, so it follows sortType even after a reload has
        // replaced sortType with the saved preference.
        updateSortColors(sortType);
        durationSortView.setVisibility(View.VISIBLE);
        durationAscSortView.setVisibility(View.VISIBLE);
        sortDialog.show();
    }

    /**
     * The preference is saved before sorting, so the next loadFiles applies the same order.
     * adapter.items is sorted in place. runOnUiThread runs the refresh at once, because this is
     * called from a click on the UI thread.
     */
    private void sortBy(int sortType) {
        this.sortType = sortType;
        updateSortColors(sortType);
        AppPreferences.getInstance().setVideoSort(this.sortType);
        if(adapter == null){
            return;
        }
        FileSorter.sort(adapter.items, sortType);
        runOnUiThread(() -> refreshAdapter());
        if (sortDialog != null) {
            sortDialog.dismiss();
        }
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * For codes 10 to 17, exactly one of the eight entries turns blue. Any other value leaves all
     * eight grey.
     */
    private void updateSortColors(int sortType) {
        durationSortView.setTextColor(getResources().getColor((sortType == 12 ? R.color.color_blue : R.color.text_color_dark_grey)));
        timeSortView.setTextColor(getResources().getColor((sortType == 11 ? R.color.color_blue : R.color.text_color_dark_grey)));
        nameSortView.setTextColor(getResources().getColor((sortType == 10 ? R.color.color_blue : R.color.text_color_dark_grey)));
        durationAscSortView.setTextColor(getResources().getColor((sortType == 17 ? R.color.color_blue : R.color.text_color_dark_grey)));
        timeAscSortView.setTextColor(getResources().getColor((sortType == 16 ? R.color.color_blue : R.color.text_color_dark_grey)));
        nameAscSortView.setTextColor(getResources().getColor((sortType == 15 ? R.color.color_blue : R.color.text_color_dark_grey)));
        sizeSortView.setTextColor(getResources().getColor((sortType == 13 ? R.color.color_blue : R.color.text_color_dark_grey)));
        sizeAscSortView.setTextColor(getResources().getColor((sortType == 14 ? R.color.color_blue : R.color.text_color_dark_grey)));
    }

    private void openDownloadSetting() {
        // 跳转到下载设置
        startActivity(new Intent(this, DownloadSettingActivity.class));
    }

    /**
     * Creates the network AP and sets the status to TURING_ON. It reports the change to the caller
     * with result code 1001 and the update_transfer_status extra, and tries an immediate share.
     * The first status check is scheduled 10 s later.
     */
    @Override
    public void turnOnTransfer() {
        AmoebaApplication.getInstance().createNetworkAp();
        TransferState.getInstance().setStatus(InitStatus.TURING_ON);
        transferChanged = true;
        Intent intent = new Intent();
        intent.putExtra("update_transfer_status", transferChanged);
        setResult(1001, intent);
        AmoebaClient.getInstance().configure(true, true);
        shareIfConnected();
        transferCheckHandler.postDelayed(this::checkTransferOn, 10 * 1000);
        AmoebaApplication.getInstance().createNetworkAp();
    }

    /**
     * 10s后判断
     */
    private void checkTransferOn() {
        InitStatus status = TransferState.getInstance().getStatus();
        if (status == InitStatus.TURING_ON || status == InitStatus.SUCCESS) {
            WifiState flag = TransferState.getInstance().getConnectionMode();
            if ((!paused && flag == WifiState.OFF)) {
                TransferState.getInstance().setStatus(InitStatus.OFF);
                transferChanged = true;
                Intent intent = new Intent();
                intent.putExtra("update_transfer_status", transferChanged);
                setResult(1001, intent);
                shareIfConnected();
            } else if (flag == WifiState.ON) {
                Intent intent = new Intent();
                intent.putExtra("update_transfer_status", transferChanged);
                setResult(1001, intent);
                shareIfConnected();
            } else { // 1s 后再次检查
                transferCheckHandler.postDelayed(this::checkTransferOn, 1000);
            }
        }
    }

    private void shareIfConnected() {
        // Needs both a connection and an unhandled change. Request code 107 goes to ShareHelper,
        // and the flag is cleared so the same change does not share twice.
        if (HomeHelper.isConnected() && transferChanged) {
            // 跳转到对应页面
            ShareHelper.shareFile(this, pendingSharePath, 107);
            transferChanged = false;
        }
    }

    // 接收页面返回值
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 102 checks the location permissions again instead of using resultCode.
            // Request 1024 retries encryption only if a password now exists, so cancelling on the
            // password page ends the attempt.
            case 102: {
                boolean allGranted = PermissionUtil.hasAllPermissions(this, HomeActivity.locationPermissions);
                handlePermissionResult(allGranted);
                break;
            }
            case 1024:
                // 验证 口令
                if (!TextUtils.isEmpty(AppPreferences.getInstance().getEncryptedPassword())) {
                    encryptSelectedFile();
                }
                break;
        }
    }

    /**
     * An empty result array counts as not granted. Otherwise a single PERMISSION_DENIED entry
     * makes the result false.
     */
    private boolean isPermissionSuccess(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = isPermissionSuccess(grantResults);
        // Only request 102 is acted on here. Other request codes are ignored.
        switch (requestCode) {
            case 102:
                handlePermissionResult(granted);
                break;
        }
    }

    /**
     * When granted, the pending file is shared with request code 108, but only if location service
     * is on and a path is pending. When denied, the access dialog is shown.
     */
    private void handlePermissionResult(boolean allGranted) {
        if (allGranted) {
            if (PermissionUtil.checkLocationService(this) && !TextUtils.isEmpty(pendingSharePath)) { // 直接跳转
                ShareHelper.shareFile(this, pendingSharePath, 108);
            }
        } else {
            HomeHelper.showAccessDialog(this, false);
        }
    }

    @Override
    public void onChange() {
        if (ActivityHolder.getInstance().getActivity() instanceof ReceiveActivity) {
            shareIfConnected();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is reported as handled; other keys get the default handling. Back goes through
        // handleBack, so it leaves select mode before leaving the page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A visible edit bar marks select mode, so back first leaves select mode and a second back
     * leaves the page.
     */
    private void handleBack() {
        if (fileEditBar.getVisibility() == View.VISIBLE) {
            setSelectMode(false);
        } else {
            onBackPressed();
        }
    }
}
