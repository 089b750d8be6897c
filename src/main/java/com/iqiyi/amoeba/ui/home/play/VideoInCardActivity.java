/*
 * Shows the video files of one card, whose title, directory, size and type come from intent
 * extras, in a RecyclerView that can switch between a two-column grid and a vertical list. The
 * files are taken from DownloadManager's selectedTasks and sorted by the saved sort code, except
 * for RECENT cards. While fewer files are loaded than the card size, a handler message loop
 * reloads them every 2 or 5 seconds. Sorting, multi-select, share, delete, hide, encrypt and the
 * per-file menu all edit the adapter's lists and add flags to one result intent, always returned
 * with code 330, so the caller can resync. Sending one file first goes through the transfer state:
 * it may start receiving, raise a network access point and poll until the state settles, and it
 * opens SendActivity once connected.
 */
package com.iqiyi.amoeba.ui.home.play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.TransferState.InitStatus;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.CardData;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.TabType;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.ItemActionListener;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.PermissionUtil;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.widget.FileMenuPopup;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.common.widget.SelectAllGuidePopup;
import com.iqiyi.amoeba.common.widget.SelectedGuidePopup;
import com.iqiyi.amoeba.encryptionlist.ListPasswordActivity;
import com.iqiyi.amoeba.filepicker.adapter.BaseFileAdapter;
import com.iqiyi.amoeba.filepicker.adapter.FileListAdapter3;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.fileops.DocumentsUtils;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.filepicker.fileops.FileSorter;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;
import com.iqiyi.amoeba.filepicker.launch.MediaLauncher;
import com.iqiyi.amoeba.filepicker.list.SelectedFilesDialog;
import com.iqiyi.amoeba.lifecycle.WlanReceiveManager;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.amoeba.ui.home.HomeDataUtils;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as a WlanReceiveManager state listener in onCreate and removes itself in
 * onDestroy, so onChange can retry a pending send while the activity exists.
 */
public class VideoInCardActivity extends PausableActivity implements WlanReceiveManager.StateListener {
    private TextView titleView;
    private TextView selectCountView;
    private View menuView;
    private RecyclerView.LayoutManager gridLayoutManager;
    private NoBugLinearLayoutManager linearLayoutManager;
    private ImageView layoutSwitchIcon;
    private RecyclerView recyclerView;
    private FileListAdapter3 fileAdapter;
    /**
     * The default is replaced by readGridMode in onCreate before any view or adapter reads it.
     */
    private boolean gridMode = true;
    private View toolbarView;
    private View multiEditBar;
    /**
     * Flipped by toggleHidden; onBackPressed reports syn_card_show_hide only while it is true, so
     * hiding and then unhiding again returns no flag.
     */
    private boolean cardHidden = false;
    private ImageView hideOrDeleteIcon;
    public TabType cardType;
    /**
     * loadFiles points this at DownloadManager's selectedTasks list itself, so clear() calls on it
     * empty that shared list; deleteFile, applySortMode and refreshChangedItem later re-point it
     * to the adapter's items.
     */
    private List<DownloadTask> fileList;
    /**
     * True while the loaded count is below cardSize; it drives the refresh loop and the loading
     * holder. With the default cardSize of -1, a count of 0 is not below it, so no polling starts.
     */
    private boolean hasMoreFiles;
    private String cardTitle;
    private String cardDirectory;
    /**
     * Read from extra_size with -1 as default, and lowered by one for each file deleteFile or
     * onDeleteResult removes.
     */
    private int cardSize;
    /**
     * Static, so it is shared by every instance; requestExtSdAccess sets it and the 8000 result in
     * onActivityResult saves the picked tree URI against it.
     */
    static String storagePath;
    /**
     * Set by startTuring and checked by tryShareOnWifi, which opens SendActivity only when it is
     * true and a connection is up; startSendActivity and onStop clear it.
     */
    private boolean pendingTransfer;
    private boolean transferUpdated;
    private BottomSheetDialog sortSheet;
    // Sort codes: 10 name, 11 time, 12 duration, 13 size, 14 size asc, 15 name asc, 16 time asc, 17 duration asc
    private int sortMode = 11;
    /**
     * Every setResult in this class passes this same intent with code 330, so each new extra is
     * added to the ones set before and all of them reach the caller together.
     */
    private Intent resultIntent = new Intent();
    /**
     * Grows by the number of files in each batch delete and by one each time a single-file delete
     * is offered; above 1 it lets showMultiSelectGuide run.
     */
    private int actionCount = 0;
    private ViewGroup emptyHolder;
    private ViewGroup loadingHolder;
    /**
     * True while performDelete runs in the background; refreshEmptyState then keeps the list
     * visible and hides loading_tip.
     */
    boolean loading = false;
    /**
     * pendingSharePath and pendingFile are set by the send menu action and consumed by
     * startSendActivity, which resets the path to an empty string after launching.
     */
    private String pendingSharePath;
    private DownloadTask pendingFile;
    private ImageView selectAllIcon;
    /**
     * clickedFile and clickedPosition keep the file chosen for encryption, so encryptClickedFile
     * can resume it after the password screen returns with request code 1024.
     */
    DownloadTask clickedFile;
    int clickedPosition;
    /**
     * showMultiSelectGuide skips the select-all guide while this popup is showing.
     */
    SelectedGuidePopup tipDialog;
    TextView emptyTipView;
    /**
     * Layout choice per card type, keyed by the type value as a string; onLayoutSwitchClick writes
     * it back to AppPreferences.
     */
    Map<String, Boolean> gridModeMap;

    /**
     * ActivityHandler holds the activity only through a weak reference; onDestroy removes its
     * callbacks and messages, which ends the refresh loop and the transfer polling.
     */
    private Handler handler = new ActivityHandler(this);

    /**
     * Waits 2000 ms when CollectionUtils reports the list empty and 5000 ms otherwise; for
     * example, with nothing loaded yet the next reload comes after 2 s.
     */
    public void scheduleRefresh() {
        handler.postDelayed(() -> refreshCard(), CollectionUtils.isEmpty(fileList) ? 2 * 1000 : 5 * 1000);
    }

    /**
     * The message is queued before the reload, and this runs on the handler's thread, so the
     * handler reads it only after loadFiles has updated hasMoreFiles. If files are still missing
     * it schedules the next round; otherwise it does one last adapter and empty-state refresh.
     */
    private void refreshCard() {
        Message message = handler.obtainMessage();
        message.what = 257;
        handler.sendMessage(message);
        loadFiles();
        refreshAdapter();
        refreshEmptyState();
    }

    private void refreshAdapter() {
        if (fileAdapter != null)
            fileAdapter.setItems(fileList);
    }

    /**
     * Static with a weak reference, so queued refresh messages do not keep a finished activity
     * alive; a cleared reference drops the message.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<VideoInCardActivity> activityRef;

        ActivityHandler(VideoInCardActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoInCardActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Only code 257 is handled: with files still missing another delayed refresh is
            // scheduled, which posts 257 again, until the loaded count reaches cardSize. Any other
            // code is ignored.
            switch (msg.what) {
                case 257:
                    if (activity.hasMoreFiles) {
                        activity.scheduleRefresh();
                    } else {
                        activity.refreshAdapter();
                        activity.refreshEmptyState();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: readGridMode needs cardType from the extras, both layout managers
        // must exist before initViews calls applyLayoutMode, and loadFiles must run before
        // initViews hands fileList to the adapter and refreshEmptyState reads hasMoreFiles.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_in_card);
        Intent intent = getIntent();
        cardTitle = intent.getStringExtra("extra_title");
        cardDirectory = intent.getStringExtra("extra_full_directory");
        cardSize = intent.getIntExtra("extra_size", -1);
        // A missing extra_type is passed to TabType.fromValue as 0.
        cardType = TabType.fromValue(intent.getIntExtra("extra_type", 0));
        // Clears the downloads red-dot preference on the executor thread instead of the UI thread.
        TaskExecutor.execute(this::resetDownloadsFlag);
        gridMode = readGridMode();
        linearLayoutManager = new NoBugLinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        gridLayoutManager = new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false);
        loadFiles();
        initViews();
        if (hasMoreFiles) {
            scheduleRefresh();
        }
        WlanReceiveManager.getInstance(getApplication()).addStateListener(this);
    }

    private void resetDownloadsFlag() {
        if (cardType == TabType.DOWNLOADS) {
            AppPreferences.getInstance().setDownloadRedshot(false);
        }
    }

    @Override
    public String getPageTitle() {
        return TrackingKeys.PAGE_VIDEO_IN_CARD;
    }

    /**
     * Loads the saved map into gridModeMap and returns the stored value for this card type.
     * Without a stored value, RECENT, FAVORITE, DOWNLOADS and BLOCKBUSTER start as a list and
     * every other type starts as a grid; for example, a FAVORITE card with no entry returns false.
     */
    private boolean readGridMode() {
        gridModeMap = AppPreferences.getInstance().getCardGridt();
        String type = String.valueOf(cardType.value);
        switch (cardType) {
            case RECENT:
            case FAVORITE:
            case DOWNLOADS:
            case BLOCKBUSTER:
                return gridModeMap.get(type) == null ? false : gridModeMap.get(type);
            default:
                return gridModeMap.get(type) == null ? true : gridModeMap.get(type);
        }
    }

    /**
     * Reloads the shared task list and recomputes hasMoreFiles; for example, 12 loaded with a
     * cardSize of 20 gives true and keeps polling. RECENT cards keep the order they were given and
     * every other type is sorted.
     */
    private void loadFiles() {
        fileList = DownloadManager.getInstance().selectedTasks;
        hasMoreFiles = CollectionUtils.sizeOf(fileList) < cardSize;
        AlogLogger.debug("AMB_APP_VideoInCardActivity",
                "mSize is " + cardSize + ", loaded size " + CollectionUtils.sizeOf(fileList));
        // The sort code is read again on every load, so a code saved elsewhere is used on the next
        // refresh.
        sortMode = AppPreferences.getInstance().getVideoSort();
        if (cardType != TabType.RECENT)
            FileSorter.sort(fileList, sortMode);
        List<String> qsvPathList = new ArrayList<>();
        if (fileList != null) {
            for (DownloadTask task : fileList) {
                if (MediaHelper.isQsv(task)) {
                    qsvPathList.add(task.getPath());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only the hidden state is reported here; the other result flags were already stored
        // through earlier setResult calls on the same intent.
        if (cardHidden) {
            resultIntent.putExtra("syn_card_show_hide", true);
            setResult(330, resultIntent);
        }
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        // Reports the card type value alongside the page key.
        QosReporter.getInstance().postPlayerStart(TrackingKeys.PAGE_VIDEO_IN_CARD, TrackingKeys.PAGE_VIDEO_IN_CARD, "",
                Integer.toString(cardType.getValue()));
        super.onStart();
    }

    @Override
    protected void onPause() {
        PrefsHolder.getInstance().setS2(TrackingKeys.PAGE_VIDEO_IN_CARD);
        PrefsHolder.getInstance().setS3(TrackingKeys.PAGE_VIDEO_IN_CARD);
        QosReporter.getInstance().postTimeQos(TrackingKeys.PAGE_VIDEO_IN_CARD, "");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears pending refresh messages and delayed polls before teardown so none of them runs
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        WlanReceiveManager.getInstance(getApplication()).removeStateListener(this);
    }

    /**
     * The switch icon shows the mode that a tap leads to: the list icon while in grid mode. Only
     * grid mode gets a left padding, from home_video_in_card_grid_padding.
     */
    private void applyLayoutMode() {
        recyclerView.setLayoutManager(gridMode ? gridLayoutManager : linearLayoutManager);
        if (gridMode) {
            layoutSwitchIcon.setImageResource(R.drawable.ic_file_layout_to_list);
            recyclerView.setPadding(getResources().getDimensionPixelSize(R.dimen.home_video_in_card_grid_padding),
                    0, 0, 0);
        } else {
            layoutSwitchIcon.setImageResource(R.drawable.ic_file_layout_to_grid);
            recyclerView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Looks up every view, then applies the layout, builds the adapter and sets the card-type
     * icon. refreshEmptyState comes last because it needs the holders found at the top and the
     * hide icon found just before.
     */
    private void initViews() {
        emptyHolder = (ViewGroup) findViewById(R.id.empty_holder);
        loadingHolder = (ViewGroup) findViewById(R.id.loading_holder);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(cardTitle);
        menuView = findViewById(R.id.iv_menu);
        selectCountView = (TextView) findViewById(R.id.tv_select_count);
        selectCountView.setOnClickListener(this::onSelectSetClick);
        selectAllIcon = (ImageView) findViewById(R.id.iv_select_all);
        findViewById(R.id.iv_cancel).setOnClickListener(this::onCancelClick);
        selectAllIcon.setOnClickListener(this::onSelectAllClick);
        findViewById(R.id.iv_share).setOnClickListener(this::onShareClick);
        findViewById(R.id.iv_delete).setOnClickListener(this::onDeleteClick);
        menuView.setOnClickListener(this::onMenuClick);
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        toolbarView = findViewById(R.id.toolbar);
        multiEditBar = findViewById(R.id.multi_edit);
        recyclerView = findViewById(R.id.recycler_view);
        layoutSwitchIcon = (ImageView) findViewById(R.id.iv_layout_switch);
        applyLayoutMode();
        createAdapter();
        recyclerView.setAdapter(fileAdapter);
        fileAdapter.setItems(fileList);
        layoutSwitchIcon.setOnClickListener(this::onLayoutSwitchClick);
        hideOrDeleteIcon = (ImageView) findViewById(R.id.iv_hide_or_delete);
        // RECENT shows a delete-records icon, FAVORITE and DOWNLOADS show none, and every other
        // type shows the hide icon.
        switch (cardType) {
            case RECENT:
                hideOrDeleteIcon.setVisibility(View.VISIBLE);
                hideOrDeleteIcon.setImageResource(R.drawable.ic_delete_records);
                break;
            case FAVORITE:
            case DOWNLOADS:
                hideOrDeleteIcon.setVisibility(View.GONE);
                break;
            default:
                hideOrDeleteIcon.setVisibility(View.VISIBLE);
                hideOrDeleteIcon.setImageResource(R.drawable.ic_hide);
                break;
        }
        hideOrDeleteIcon.setOnClickListener(this::onHideOrDeleteClick);
        refreshEmptyState();
    }

    /**
     * An empty result array counts as not granted, as does any single denied entry; for example,
     * {GRANTED, DENIED} returns false.
     */
    private boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0)
            return false;

        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED)
                return false;
        }

        return true;
    }

    private void onSelectSetClick(View view) {
        // The dialog gets a copy of the checked items, and its callbacks edit the adapter's own
        // checkedItems and then refresh the count.
        SelectedFilesDialog.newInstanceWithFiles(new ArrayList<>(fileAdapter.checkedItems),
                new SelectedFilesDialog.SelectionListener() {
            @Override
            public void onRemoved(DownloadTask task) {
                fileAdapter.checkedItems.remove(task);
                // Every row is refreshed because the callback does not give the removed task's row
                // position.
                fileAdapter.notifyItemRangeChanged(0, fileAdapter.items.size());
                updateSelectedCount(fileAdapter.checkedItems.size());
            }

            @Override
            public void onCleared() {
                fileAdapter.checkedItems.clear();
                fileAdapter.notifyDataSetChanged();
                updateSelectedCount(fileAdapter.checkedItems.size());
            }
        }).show(getSupportFragmentManager(), " selectSetDialog");
    }
    private void onCancelClick(View view) {
        setMultiEditMode(false);
    }
    private void onSelectAllClick(View view) {
        toggleSelectAll();
    }

    private void onShareClick(View view) {
        // Shares the checked files through FileActions.shareFiles. With none
        // checked it only shows a toast.
        shareSelected();
    }

    private void onDeleteClick(View view) {
        // A copy is passed so later changes to checkedItems do not alter the list being deleted.
        deleteFiles(new ArrayList<>(fileAdapter.checkedItems));
    }

    private void onMenuClick(View view) {
        showSortSheet();
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * The grid flag is only passed to the FileListAdapter3 constructor, so switching modes builds
     * a new adapter, gives it the list again, and then saves the choice for this card type.
     */
    private void onLayoutSwitchClick(View view) {
        gridMode = !gridMode;
        applyLayoutMode();
        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_VIDEO_IN_CARD, "", TrackingKeys.PAGE_VIDEO_IN_CARD,
                gridMode ? TrackingKeys.CLICK_LAYOUT_GRID : TrackingKeys.CLICK_LAYOUT_LIST);
        createAdapter();
        recyclerView.setAdapter(fileAdapter);
        fileAdapter.setItems(fileList);
        refreshEmptyState();
        gridModeMap.put(String.valueOf(cardType.value), gridMode);
        AppPreferences.getInstance().setCardGridt(gridModeMap);
    }

    /**
     * RECENT cards ask before clearing the play records; every other type hides or unhides the
     * card.
     */
    private void onHideOrDeleteClick(View view) {
        switch (cardType) {
            case RECENT:
                new AmobaDialog()
                        .setMessage(getString(R.string.dialog_msg_delete_recent_records))
                        .setPositiveButton(getString(R.string.confirm_to_remove_ok), this::clearRecentRecords)
                        .setNegativeButton(getString(R.string.button_cancel), null)
                        .show(getSupportFragmentManager(), "ClearRecentPlayedRecordsDialog");
                QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_VIDEO_IN_CARD, "",
                        TrackingKeys.PAGE_VIDEO_IN_CARD, TrackingKeys.CLICK_CLEAR_RECENT);
                break;
            default:
                onHideCardClick();
        }
    }

    private void clearRecentRecords() {
        clearRecentPlayed();
    }

    /**
     * Disables the hide/delete icon and dims it to half alpha while the list is empty.
     */
    private void updateHideButton() {
        hideOrDeleteIcon.setEnabled(!CollectionUtils.isEmpty(fileList));
        hideOrDeleteIcon.setAlpha(CollectionUtils.isEmpty(fileList) ? 0.5F : 1F);
    }

    /**
     * Empties the shared list in place without giving it to the adapter again; refreshEmptyState
     * then hides the RecyclerView because the list is empty and no load is running.
     */
    private void clearRecentPlayed() {
        HomeDataUtils.resetAllRecords();
        fileList.clear();
        refreshEmptyState();
        resultIntent.putExtra("syn_recent_video", true);
        setResult(330, resultIntent);
    }

    private void onHideCardClick() {
        // The asked flag is stored before the dialog shows, so even a cancel counts as asked and
        // later taps toggle at once.
        if (!AppPreferences.getInstance().isHideCardAsked()) {
            QosReporter.getInstance().postItemShow(getPageTitle(), "", TrackingKeys.BLOCK_HIDE_CARD_DIALOG);
            AppPreferences.getInstance().markHideCardAsked();
            new AmobaDialog()
                    .setMessage(getString(R.string.dialog_msg_hide_a_card))
                    .setPositiveButton(getString(R.string.confirm_to_remove_ok), this::confirmHideCard)
                    .setNegativeButton(getString(R.string.button_cancel), null)
                    .show(getSupportFragmentManager(), "showHideDialog");
        } else {
            toggleHidden();
        }
    }

    private void confirmHideCard() {
        toggleHidden();
    }

    /**
     * Hiding stores a CardData record for this directory, title and type; unhiding deletes the
     * record by directory. The icon then shows the opposite action.
     */
    private void toggleHidden() {
        cardHidden = !cardHidden;
        hideOrDeleteIcon.setImageResource(cardHidden ? R.drawable.ic_show : R.drawable.ic_hide);
        if (cardHidden) {
            QosReporter.getInstance().postItemClick(getPageTitle(), "", getPageTitle(), TrackingKeys.CLICK_HIDE_CARD);
            FileDbManager.getInstance().saveVideoCard(new CardData(cardDirectory, cardTitle, cardType.getValue()));
        } else
            FileDbManager.getInstance().deleteVideoCard(cardDirectory);
        ToastUtil.showShortToast(this, getString(cardHidden ? R.string.toast_card_hidden : R.string.toast_card_unhidden));
    }

    /**
     * Builds the adapter for the current gridMode and wires the click, menu, long-click and check
     * listeners to this activity.
     */
    private void createAdapter() {
        fileAdapter = new FileListAdapter3(this, gridMode);
        fileAdapter.setHasMore(false);
        fileAdapter.setItemClickListener((task, position, view) -> launchFile(task, position, view));
        fileAdapter.setItemActionListener(new BaseFileAdapter.ItemActionListener() {

            @Override
            public void onMoreClick(DownloadTask task, int position, View actionButton, Drawable cachedIcon) {
                // Files whose name ends in m3u8 get the merge menu flags instead of the basic
                // ones. The last argument tells the menu whether DownloadSelector already holds
                // the task's path.
                int mask = FileMenuPopup.FLAG_MASK_ENCRYPT_BASIC;
                if (!StringUtil.isBlank(task.getFileName()) && task.getFileName().endsWith("m3u8")) {
                    mask = FileMenuPopup.FLAG_MASK_ENCRYPT_MERGE;
                }
                FileActions.showItemMenu(VideoInCardActivity.this,
                        actionButton,
                        null,
                        task,
                        position,
                        cachedIcon,
                        cardListener,
                        mask,
                        DownloadSelector.selectedTasks.containsKey(task.getPath()));
                QosReporter.getInstance().postItemShow(TrackingKeys.PAGE_VIDEO_IN_CARD, "",
                        TrackingKeys.BLOCK_FILE_MENU);
            }

            @Override
            public void onFavoriteClick(DownloadTask task, int position) {
                // The favorite tap is handled by cardListener.onItemDelete, which toggles the
                // star.
                cardListener.onItemDelete(task, position);
            }
        });
        fileAdapter.setLongClickListener((task, position) -> enterMultiSelect(task, position));
        fileAdapter.setItemCheckListener((task, position, view) -> toggleSelection(task, position, view));
    }

    /**
     * Plays from the adapter's list, except for type value 1, where the playlist is queried again
     * for the file's parent directory with the current filters and the position is looked up in
     * that list.
     */
    private void launchFile(DownloadTask task, int position, Drawable cachedIcon) {
        List<DownloadTask> videoList = fileAdapter.items;
        if (cardType.value == 1) {
            // For /sdcard/Movies/a.mp4 this gives /sdcard/Movies; a path with no slash gives an
            // empty string, because Math.max turns the -1 index into 0.
            String cardPath = task.getPath().substring(0, Math.max(0, task.getPath().lastIndexOf('/')));
            // The size filter is stored in megabytes and converted to bytes here, so 50 becomes
            // 52,428,800; a filter that is switched off passes 0.
            long vSize = AppPreferences.getInstance().isFileFilterVideoSizeOn()
                    ? AppPreferences.getInstance().getFileFilterVideoSize() * 1024 * 1024 : 0L;
            long vDuration = AppPreferences.getInstance().isFileFilterVideoDurationOn()
                    ? AppPreferences.getInstance().getFileFilterVideoDuration() : 0L;
            videoList = FileDbManager.getInstance().queryLargeFilesByName(cardPath, vSize, vDuration);
            position = MediaFileUtils.indexOfFileInList(task, videoList);
        }
        MediaLauncher.startPlayerActivity(
                this,
                videoList,
                task,
                position,
                true,
                cardType.value);
    }

    /**
     * A long press only turns on multi-edit mode; the pressed item is not checked.
     */
    private void enterMultiSelect(DownloadTask task, int position) {
        setMultiEditMode(true);
    }

    /**
     * Toggles one task's checked state, redraws only that row and updates the count. The edit tip
     * is offered on every toggle, and the select-all guide is offered once two or more files are
     * checked.
     */
    private void toggleSelection(DownloadTask task, int position, Drawable cachedIcon) {
        if (fileAdapter.checkedItems.contains(task)) {
            fileAdapter.checkedItems.remove(task);
        } else {
            fileAdapter.checkedItems.add(task);
        }
        fileAdapter.notifyItemChanged(position);
        updateSelectedCount(fileAdapter.checkedItems.size());
        showTipDialog();
        if (fileAdapter.checkedItems.size() > 1) {
            showMultiSelectGuide();
        }
    }

    private void setMultiEditMode(boolean editing) {
        multiEditBar.setVisibility(editing ? View.VISIBLE : View.GONE);
        // INVISIBLE, unlike GONE, keeps the toolbar's space in the layout while the edit bar is
        // shown.
        toolbarView.setVisibility(editing ? View.INVISIBLE : View.VISIBLE);
        fileAdapter.setSelectMode(editing);
        // Resets the count label to its unselected state; checkedItems itself is left as it is.
        updateSelectedCount(0);
        if (actionCount > 1)
            showMultiSelectGuide();
    }

    /**
     * A positive count shows the underlined blue selected text, and zero restores the plain label.
     * The select-all icon compares the real checked and item counts, so two equal sizes, including
     * 0 and 0, show the already-selected icon.
     */
    public void updateSelectedCount(int count) {
        if (count > 0) {
            selectCountView.setText(StringUtil.underlineText(getString(R.string.selected_file, count)));
            selectCountView.setTextColor(getResources().getColor(R.color.blue));
            selectCountView.setBackgroundResource(R.drawable.shape_selected_blue_border);
        } else {
            selectCountView.setTextColor(getResources().getColor(R.color.color_text));
            selectCountView.setText(R.string.select_file);
            selectCountView.setBackgroundResource(R.color.white);
        }
        selectAllIcon.setImageResource(fileAdapter.checkedItems.size() == fileAdapter.items.size()
                ? R.drawable.ic_select_all_already : R.drawable.ic_select_all_able);
    }

    /**
     * Loading holder shows while files are missing, the empty holder only when none are missing
     * and the list is empty, and the list is hidden only when empty and not loading. During a
     * batch delete, for example, both flags are true: loading holder shown, empty holder hidden,
     * loading_tip hidden, list visible.
     */
    private void refreshEmptyState() {
        boolean isEmpty = CollectionUtils.isEmpty(fileList);
        if (loading) recyclerView.setVisibility(View.VISIBLE);
        loadingHolder.setVisibility(hasMoreFiles ? View.VISIBLE : View.GONE);
        emptyHolder.setVisibility(!hasMoreFiles && isEmpty ? View.VISIBLE : View.GONE);
        updateHideButton();

        // The tip view is looked up again on each call, and its text depends on the card type.
        emptyTipView = emptyHolder.findViewById(R.id.empty_tip);
        if (isEmpty) {
            emptyTipView.setVisibility(View.VISIBLE);
            if (cardType == TabType.DOWNLOADS) {
                emptyTipView.setText(R.string.my_downloads_empty_tip);
            } else if (cardType == TabType.RECENT) {
                emptyTipView.setText(R.string.recent_played_empty_tip);
            } else {
                emptyTipView.setText(R.string.hint_download_no_data);
            }
        } else {
            emptyTipView.setVisibility(View.GONE);
        }
        findViewById(R.id.loading_tip).setVisibility(loading ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(isEmpty && !loading ? View.GONE : View.VISIBLE);
    }

    /**
     * On API levels above 28 the transfer client is started first when its service is not running,
     * and then the task's selection is toggled.
     */
    public void toggleDownloadTask(DownloadTask task) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (!AmoebaService.isRunning()) {
                AmoebaClient.getInstance().start(this, false);
            }
        }
        DownloadSelector.toggleTask(task);
    }


    /**
     * INIT starts receiving and turns transfer on, OFF or TURING_ON asks first in a dialog whose
     * OK turns transfer on, and any other state opens SendActivity at once.
     */
    public void requestSend() {
        InitStatus status = TransferState.getInstance().getStatus();
        if (status == InitStatus.INIT) {
            AmoebaApplication.getInstance().startReceiving(this);
            startTuring();
        } else if (status == InitStatus.OFF || status == InitStatus.TURING_ON) {
            // The positive button can only be recolored after show(), since AlertDialog creates
            // its buttons when it is shown.
            new android.app.AlertDialog.Builder(this)
                    .setMessage(R.string.alert_create_group_off)
                    .setPositiveButton(android.R.string.ok, this::onGroupDialogOk)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
                    .getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.color_blue));
        } else {
            startSendActivity();
        }
    }

    private void onGroupDialogOk(DialogInterface dialog, int which) {
        startTuring();
    }

    private void startSendActivity() {
        // Request code 103 is used if storage permission still has to be asked for. Nothing
        // launches without a pending path, but pendingTransfer is cleared either way.
        if (HomeHelper.ensureStoragePermission(this, 103)) {
            if (!TextUtils.isEmpty(pendingSharePath)) {
                DownloadManager.getInstance().addTask(pendingFile);
                Intent intent = new Intent(this, SendActivity.class);
                intent.putExtra("path", pendingSharePath);
                intent.putExtra("isShare", true);
                startActivity(intent);
                // Clearing the path stops later connection callbacks from opening SendActivity a
                // second time for the same file.
                pendingSharePath = "";
            }
        }
        pendingTransfer = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the flag here stops a Wi-Fi change that arrives while the activity is not
        // visible from launching SendActivity.
        pendingTransfer = false;
    }

    /**
     * Sets TURING_ON, reports update_transfer_status to the caller, configures the client and
     * tries to send at once in case a connection already exists; pollTuringState then follows the
     * state starting 10 s later.
     */
    @Override
    public void turnOnTransfer() {
        AmoebaApplication.getInstance().createNetworkAp();
        TransferState.getInstance().setStatus(InitStatus.TURING_ON);
        transferUpdated = true;
        resultIntent.putExtra("update_transfer_status", transferUpdated);
        setResult(330, resultIntent);

        AmoebaClient.getInstance().configure(true, true);

        tryShareOnWifi();
        handler.postDelayed(this::pollTuringState, 10 * 1000);
        AmoebaApplication.getInstance().createNetworkAp();
    }

    /**
     * Runs only while the status is still TURING_ON. If the inherited paused flag is false and the
     * Wi-Fi mode reads OFF, the status becomes OFF and is reported; otherwise it checks again
     * every second.
     */
    private void pollTuringState() {
        if (TransferState.getInstance().getStatus() == InitStatus.TURING_ON) {
            SystemListener.WifiState state = TransferState.getInstance().getConnectionMode();
            if (!paused && state == SystemListener.WifiState.OFF) {
                TransferState.getInstance().setStatus(InitStatus.OFF);
                tryShareOnWifi();
                transferUpdated = true;
                resultIntent.putExtra("update_transfer_status", transferUpdated);
                setResult(330, resultIntent);
            } else {
                handler.postDelayed(this::pollTuringState, 1000);
            }
        }
    }

    private void startTuring() {
        pendingTransfer = true;
        turnOnTransfer();
    }

    /**
     * Needs both a live connection and a pending send; it is called from turnOnTransfer,
     * pollTuringState and onChange.
     */
    private void tryShareOnWifi() {
        AlogLogger.debug("AMB_APP_VideoInCardActivity",
                "isWifiStateOn: " + HomeHelper.isConnected() + " - File:" + pendingSharePath);
        if (HomeHelper.isConnected() && pendingTransfer) {
            startSendActivity();
            pendingTransfer = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked: 102 re-checks the location permissions, 8000 stores a
        // picked document tree, 1024 retries encryption only if a password is now saved, and 530
        // refreshes the adapter's progress.
        switch (requestCode) {
            case 102:
                boolean granted = PermissionUtil.hasAllPermissions(this, HomeActivity.locationPermissions);
                handlePermissionResult(granted);
                break;

            case 8000:
                if (data != null && data.getData() != null) {
                    Uri treeUri = data.getData();
                    // The picked tree URI is saved against storagePath, the root chosen in
                    // requestExtSdAccess.
                    DocumentsUtils.saveTreeUri(this, storagePath, treeUri);
                }
                break;

            case 1024:
                if (!TextUtils.isEmpty(AppPreferences.getInstance().getEncryptedPassword())) {
                    encryptClickedFile();
                }
                break;

            case 530:
                if (fileAdapter != null)
                    fileAdapter.refreshProgress();
                break;
            default:
                break;
        }
    }

    @Override
    public void requestExtSdAccess() {
        // The first external root is used only if it exists; otherwise storagePath keeps its
        // earlier static value. Access is requested only when that path cannot be written.
        String[] paths = MediaFileUtils.getExternalStorageRoots(this);
        if (paths != null && paths.length > 0 && !TextUtils.isEmpty(paths[0]) &&
                new File(paths[0]).exists()) {
            storagePath =  paths[0];
        }
        if (!TextUtils.isEmpty(storagePath)
                && !DocumentsUtils.canWriteToPath(this, storagePath)) {
            DocumentsUtils.requestExtSdPermission(this, storagePath);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 102 is handled; results for any other code are ignored.
        boolean granted = allGranted(grantResults);
        switch (requestCode) {
            case 102:
                handlePermissionResult(granted);
                break;

            default:
                break;
        }
    }

    /**
     * With permission granted, sending goes on only if the location service check passes; a denial
     * shows the access dialog.
     */
    private void handlePermissionResult(boolean granted) {
        if (granted) {
            if (PermissionUtil.checkLocationService(this)) {
                requestSend();
            }
        } else {
            HomeHelper.showAccessDialog(this, false);
        }
    }

    public void encryptClickedFile() {
        // With a password saved the file is encrypted and its row removed through removeFileAt;
        // without one the password screen opens in check mode, and its 1024 result brings control
        // back here.
        if (!TextUtils.isEmpty(AppPreferences.getInstance().getEncryptedPassword())) {
            FileActions.encryptFile(this, clickedFile, clickedPosition, this::removeFileAt
            );
        } else {
            Intent intent = new Intent(this, ListPasswordActivity.class);
            intent.putExtra("isCheck", true);
            startActivityForResult(intent, 1024);
        }
    }

    /**
     * The callback's position is used as the row to remove. The range notify
     * then covers the rows that shifted up: with 10 rows and index 3 removed, 9 remain, so 6 rows
     * from index 3 are refreshed.
     */
    private void removeFileAt(DownloadTask task, int position, int count) {
        // Removes by index, so the position must still match the task's row; cardSize and fileList
        // are not changed here, unlike in deleteFile.
        fileAdapter.items.remove(position);
        fileAdapter.notifyItemRemoved(position);
        fileAdapter.notifyItemRangeChanged(position, fileAdapter.items.size() - position);
        resultIntent.putExtra("syn_file_status", true);
        setResult(330, resultIntent);
    }

    /**
     * A true result from FileActions.deleteFile is treated as a successful delete. Only then are the
     * row, the card size and the database record removed.
     */
    private void deleteFile(DownloadTask task, int position) {
        if (FileActions.deleteFile(this, task)) {
            fileAdapter.items.remove(position);
            // Lowering cardSize keeps the hasMoreFiles comparison in line with one fewer file on
            // the next load.
            cardSize--;
            // fileList is re-pointed to the adapter's list so refreshEmptyState sees the removal.
            fileList = fileAdapter.items;
            fileAdapter.notifyItemRemoved(position);
            fileAdapter.notifyItemRangeChanged(position, fileAdapter.items.size() - position);
            ToastUtil.showShortToast(this, getString(R.string.file_delete_succ));
            FileDbManager.getInstance().deleteFilesByPath(task.getPath());
            refreshEmptyState();
            resultIntent.putExtra("syn_file_status", true);
            setResult(330, resultIntent);
        } else {
            // On failure, paths that isOutsideExternalStorage flags get the SD-card message and
            // any other path gets the generic failure toast.
            if (!FileActions.isOutsideExternalStorage(this, task.getPath())) {
                ToastUtil.showShortToast(this, getString(R.string.file_delete_fail));
            } else {
                ToastUtil.showShortToast(this, getString(R.string.not_support_sd));
            }
        }
    }

    private void hideKeyboardAgain() {
        hideKeyboard();
    }

    private void refreshChangedItem(DownloadTask item, int position) {
        // The keyboard is hidden now and again after 500 ms. The second call uses a new Handler
        // rather than the activity's handler, so onDestroy does not cancel it.
        new Handler().postDelayed(() -> hideKeyboardAgain(), 500);
        hideKeyboard();
        fileAdapter.notifyItemChanged(position);
        fileList = fileAdapter.items;
        // Status 5 adds syn_file_status to the result.
        if (item.getStatus() == 5) {
            resultIntent.putExtra("syn_file_status", true);
            setResult(330, resultIntent);
        }
        // Only the name and time codes (10, 15, 11, 16) re-sort after a rename or merge; duration
        // and size orders are left as they were.
        if (sortMode == 11
                || sortMode == 16
                || sortMode == 10
                || sortMode == 15) {
            applySortMode(sortMode);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    private void showSortSheet() {
        // The sheet is built once and cached, so this initial highlight is only set on the first
        // build; later highlights come from highlightSortMode recoloring the cached view. The
        // TextView named size is the duration row, code 12.
        if (sortSheet == null) {
            sortSheet = new BottomSheetDialog(this);
            View view = View.inflate(this, R.layout.layout_home_sort, null);
            TextView size = view.findViewById(R.id.duration);
            size.setOnClickListener(v -> onSortByDuration(view, v));
            TextView modified = view.findViewById(R.id.time);
            modified.setOnClickListener(v -> onSortByTime(view, v));
            TextView name = view.findViewById(R.id.name);
            name.setOnClickListener(v -> onSortByName(view, v));
            TextView durationAsc = view.findViewById(R.id.duration_asc);
            durationAsc.setOnClickListener(v -> onSortByDurationAsc(view, v));
            TextView modifiedAsc = view.findViewById(R.id.time_asc);
            modifiedAsc.setOnClickListener(v -> onSortByTimeAsc(view, v));
            TextView nameAsc = view.findViewById(R.id.name_asc);
            nameAsc.setOnClickListener(v -> onSortByNameAsc(view, v));

            TextView sizeSort = view.findViewById(R.id.size);
            sizeSort.setOnClickListener(v -> onSortBySize(view, v));
            TextView sizeSortAsc = view.findViewById(R.id.size_asc);
            sizeSortAsc.setOnClickListener(v -> onSortBySizeAsc(view, v));

            switch (sortMode) {
                case 10:
                    name.setTextColor(getResources().getColor(R.color.color_blue));
                    break;
                case 14:
                    sizeSortAsc.setTextColor(getResources().getColor(R.color.color_blue));
                    break;
                case 13:
                    sizeSort.setTextColor(getResources().getColor(R.color.color_blue));
                    break;
                case 17:
                    durationAsc.setTextColor(getResources().getColor(R.color.color_blue));
                    break;
                case 12:
                    size.setTextColor(getResources().getColor(R.color.color_blue));
                    break;
                case 15:
                    nameAsc.setTextColor(getResources().getColor(R.color.color_blue));
                    break;
                case 16:
                    modifiedAsc.setTextColor(getResources().getColor(R.color.color_blue));
                    break;
                case 11:
                    modified.setTextColor(getResources().getColor(R.color.color_blue));
                    break;
                default:
                    break;
            }
            sortSheet.setContentView(view);
        }
        sortSheet.show();
        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_VIDEO_IN_CARD, "", TrackingKeys.PAGE_VIDEO_IN_CARD,
                TrackingKeys.CLICK_SORT_MENU);
        QosReporter.getInstance().postItemShow(TrackingKeys.PAGE_VIDEO_IN_CARD, "", TrackingKeys.BLOCK_SORT);
    }

    /**
     * Each row handler passes its fixed sort code, from 10 to 17 as listed on the sortMode field,
     * together with the sheet view and the tapped row.
     */
    private void onSortByDuration(View view, View v) {
        highlightSortMode(12, view, v);
    }
    private void onSortByTime(View view, View v) {
        highlightSortMode(11, view, v);
    }
    private void onSortByName(View view, View v) {
        highlightSortMode(10, view, v);
    }
    private void onSortByDurationAsc(View view, View v) {
        highlightSortMode(17, view, v);
    }
    private void onSortByTimeAsc(View view, View v) {
        highlightSortMode(16, view, v);
    }
    private void onSortByNameAsc(View view, View v) {
        highlightSortMode(15, view, v);
    }
    private void onSortBySize(View view, View v) {
        highlightSortMode(13, view, v);
    }
    private void onSortBySizeAsc(View view, View v) {
        highlightSortMode(14, view, v);
    }

    public void sortOnUiThread(int sortMode) {
        // Posts to the UI thread so applySortMode can be reached from highlightSortMode or from
        // any other caller.
        runOnUiThread(() -> onSortModeChosen(sortMode));
    }

    /**
     * This runs on the UI thread.
     */
    private void onSortModeChosen(int sort) {
        applySortMode(sort);
    }

    /**
     * With no adapter or no items, the sort code is neither applied nor saved. The list is sorted
     * and the adapter is notified on the UI thread.
     */
    private void applySortMode(int sort) {
        if (fileAdapter == null || CollectionUtils.isEmpty(fileAdapter.items)) {
            return;
        }
        // The chosen code is saved before sorting, so later loads in this and other screens use
        // it.
        sortMode = sort;
        AppPreferences.getInstance().setVideoSort(sortMode);
        FileSorter.sort(fileAdapter.items, sort);
        fileList = fileAdapter.items;
        // The adapter is refreshed through runOnUiThread, which runs it at once when already on
        // that thread.
        runOnUiThread(this::notifyAdapterChanged);
        String position = "";
        // Turns the code into its tracking key; a code with no case here sends an empty string.
        switch (sortMode){
            case 10:
                position = TrackingKeys.CLICK_SORT_NAME;
                break;
            case 11:
                position = TrackingKeys.CLICK_SORT_TIME;
                break;
            case 12:
                position = TrackingKeys.CLICK_SORT_DURATION;
                break;
            case 13:
                position = TrackingKeys.CLICK_SORT_SIZE;
                break;
            case 14:
                position = TrackingKeys.CLICK_SORT_SIZE_ASC;
                break;
            case 16:
                position = TrackingKeys.CLICK_SORT_TIME_ASC;
                break;
            case 15:
                position = TrackingKeys.CLICK_SORT_NAME_ASC;
                break;
            case 17:
                position = TrackingKeys.CLICK_SORT_DURATION_ASC;
                break;
        }

        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_SORT_RESULT, "", TrackingKeys.BLOCK_SORT, position);
    }

    private void notifyAdapterChanged() {
        fileAdapter.notifyDataSetChanged();
    }

    private void highlightSortMode(int sort, View view, View v) {
        // The field changes here even if applySortMode then returns early for an empty list, in
        // which case the new code is not saved.
        sortMode = sort;
        // All eight rows are reset to grey and then only the tapped view is colored blue, so
        // exactly one row stays highlighted.
        TextView size = view.findViewById(R.id.duration);
        size.setTextColor(getResources().getColor(R.color.text_color_dark_grey));
        TextView modified = view.findViewById(R.id.time);
        modified.setTextColor(getResources().getColor(R.color.text_color_dark_grey));
        TextView name = view.findViewById(R.id.name);
        name.setTextColor(getResources().getColor(R.color.text_color_dark_grey));
        TextView duration = view.findViewById(R.id.duration_asc);
        duration.setTextColor(getResources().getColor(R.color.text_color_dark_grey));
        TextView modifiedAsc = view.findViewById(R.id.time_asc);
        modifiedAsc.setTextColor(getResources().getColor(R.color.text_color_dark_grey));
        TextView nameAsc = view.findViewById(R.id.name_asc);
        nameAsc.setTextColor(getResources().getColor(R.color.text_color_dark_grey));
        TextView sizeSort = view.findViewById(R.id.size);
        sizeSort.setTextColor(getResources().getColor(R.color.text_color_dark_grey));
        TextView sizeSortAsc = view.findViewById(R.id.size_asc);
        sizeSortAsc.setTextColor(getResources().getColor(R.color.text_color_dark_grey));
        ((TextView) v).setTextColor(getResources().getColor(R.color.color_blue));
        sortOnUiThread(sortMode);
        if (sortSheet != null)
            sortSheet.dismiss();
    }

    @Override
    public void onChange() {
        // Each Wi-Fi state change retries a pending send.
        tryShareOnWifi();
    }

    private void toggleSelectAll() {
        // Counts as all-selected when the checked and item counts are equal. With 3 of 5 checked,
        // all items are added and the count shows 5; with 5 of 5, everything is cleared and the
        // count shows 0.
        boolean selectAll = fileAdapter.checkedItems.size() == fileAdapter.items.size();
        if (selectAll) {
            fileAdapter.checkedItems.clear();
        } else {
            fileAdapter.checkedItems.addAll(fileAdapter.items);
        }
        selectAllIcon.setImageResource(selectAll ? R.drawable.ic_select_all_able : R.drawable.ic_select_all_already);
        fileAdapter.notifyDataSetChanged();
        updateSelectedCount(selectAll ? 0 : fileAdapter.items.size());
        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_VIDEO_IN_CARD, "", TrackingKeys.PAGE_VIDEO_IN_CARD,
                TrackingKeys.CLICK_SELECT_ALL);
    }

    private void shareSelected() {
        // With nothing checked, only a long toast is shown.
        if (fileAdapter.checkedItems.isEmpty()) {
            ToastUtil.showLongToast(this, getString(R.string.ensure_multi_delete_noting));
        } else {
            FileActions.shareFiles(this,
                    new ArrayList<>(fileAdapter.checkedItems));
        }
    }

    private void deleteFiles(List<DownloadTask> files) {
        // Asks for confirmation first; only the confirmed list goes on to the background delete.
        FileActions.confirmDeleteFiles(this, files, list -> onDeleteConfirmed(list));
    }

    private void onDeleteConfirmed(List<DownloadTask> files) {
        deleteInBackground(files);
    }

    private void deleteInBackground(List<DownloadTask> files) {
        TaskExecutor.execute(() -> performDelete(files));
    }

    /**
     * Runs on the executor thread: the flags are set and the loading state is drawn on the UI
     * thread before the database removal. The local fileList holds the files that could not be
     * removed and hides the field of the same name.
     */
    private void performDelete(List files) {
        hasMoreFiles = true;
        loading = true;
        runOnUiThread(this::refreshEmptyStateOnUi);
        List<DownloadTask> fileList = FileActions.removeFilesFromDb(this, files);
        runOnUiThread(() -> onDeleteResult(files, fileList));
        // The shared video lists are refreshed after the UI result has been posted.
        FilesBrowser.getInstance().refreshVideoLists();
    }

    private void refreshEmptyStateOnUi() {
        refreshEmptyState();
    }

    /**
     * For example, with 5 files of which 2 cannot be removed, the unsupported notice shows, there
     * is no count toast, 3 rows are dropped and cardSize falls by 3. If every file fails, only the
     * notice shows and the method returns at once.
     */
    private void onDeleteResult(List files, List notRemovable) {
        if (files.size() == notRemovable.size() && files.size() > 0) {
            // deleted nothing
            HomeHelper.notifyUnsupportedFiles(this, notRemovable);
            return;
        }
        if (notRemovable.size() > 0) {
            HomeHelper.notifyUnsupportedFiles(this, notRemovable);
        }

        if (notRemovable.isEmpty()) {
            // The count toast only appears when every file was removed, so the number shown always
            // equals files.size().
            ToastUtil.showShortToast(this,
                    getString(R.string.file_delete_with_number, files.size() - notRemovable.size()));
        }

        for (DownloadTask file : (List<DownloadTask>) files) {
            if (!notRemovable.contains(file)) {
                fileAdapter.checkedItems.remove(file);
                fileAdapter.items.remove(file);
                cardSize--;
            }
        }

        fileAdapter.notifyDataSetChanged();
        updateSelectedCount(fileAdapter.checkedItems.size());
        // fileList may be a different list from the adapter's items, so it is cleared here to let
        // refreshEmptyState see that the list is empty.
        if (fileAdapter.items.size() == 0)
            fileList.clear();
        hasMoreFiles = false;
        loading = false;
        refreshEmptyState();
        setMultiEditMode(false);
        // Counts every requested file, including the ones that could not be removed.
        actionCount += files.size();
        if (actionCount > 1) {
            showMultiSelectGuide();
        }
    }

    private void showMultiSelectGuide() {
        // Once the first clause holds, the second one does too, so the guide shows only while its
        // preference is unset and the edit bar is visible. Setting the preference right after
        // showing keeps it to a single display.
        if (!AppPreferences.getInstance().isCardGuideAllSelect()
                && (!AppPreferences.getInstance().isCardGuideAllSelect() || actionCount > 1)
                && multiEditBar.getVisibility() == View.VISIBLE) {
            if (tipDialog == null || !tipDialog.isShowing()) {
                new SelectAllGuidePopup(this).show(getWindow().getDecorView());
                AppPreferences.getInstance().setCardGuideAllSelect(true);
                QosReporter.getInstance().postItemShow(TrackingKeys.PAGE_VIDEO_IN_CARD, "",
                        TrackingKeys.BLOCK_SELECT_ALL_GUIDE);
            }
        }
    }

    private void showTipDialog() {
        // While the preference reports the guide as unseen, each check toggle creates a new popup;
        // tapping it leads to the select-all guide.
        if (!AppPreferences.getInstance().isSelectedEditGuide()) {
            tipDialog = new SelectedGuidePopup(this, false);
            tipDialog.showWithCallback(view -> onTipClicked(view));
        }
    }

    private void onTipClicked(View v) {
        showMultiSelectGuide();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here: it leaves multi-edit mode first, and only outside that
        // mode does normal back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void handleBack() {
        if (multiEditBar.getVisibility() == View.VISIBLE) {
            setMultiEditMode(false);
        } else {
            onBackPressed();
        }
    }

    @Override
    public int getPageMode() {
        return 2;
    }

    /**
     * Carries out the file-menu actions and the favorite tap; the callback names differ from what
     * each one does. For example, onItemImageUpdated sends, onItemThumbnailLoaded shares,
     * onItemShare deletes and onItemDelete toggles the star.
     */
    ItemActionListener cardListener = new ItemActionListener() {
        @Override
        public void onItemImageUpdated(DownloadTask task, int position, Drawable drawable) {
            // Only a BitmapDrawable provides a thumbnail; any other drawable stores null.
            task.setThumbnail(drawable instanceof BitmapDrawable
                    ? ((BitmapDrawable) drawable).getBitmap() : null);
            // Stores the file as the pending send and runs the transfer-state flow in requestSend.
            pendingSharePath = task.getPath();
            pendingFile = task;
            requestSend();
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_VIDEO_IN_CARD, "", TrackingKeys.BLOCK_FILE_MENU,
                    TrackingKeys.CLICK_MENU_SEND);
        }

        @Override
        public void onItemThumbnailLoaded(DownloadTask task, int position, Drawable drawable) {
            FileActions.shareFileItem(VideoInCardActivity.this, task);
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_VIDEO_IN_CARD, "", TrackingKeys.BLOCK_FILE_MENU,
                    TrackingKeys.CLICK_MENU_SHARE);
        }

        @Override
        public void onListCleared() {

        }

        @Override
        public void onItemIconUpdated(DownloadTask task, int position, Drawable drawable) {
            // Adds or removes the task from DownloadSelector's selection.
            toggleDownloadTask(task);
        }

        @Override
        public void onItemClick(DownloadTask task, int position) {
            FileActions.openFileDetail(VideoInCardActivity.this, task);
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_VIDEO_IN_CARD, "", TrackingKeys.BLOCK_FILE_MENU,
                    TrackingKeys.CLICK_MENU_PROPERTIES);
        }

        @Override
        public void onItemLongClick(DownloadTask task, int position) {
            // Merges the m3u8 file; the result refreshes the original row position, not the
            // position the callback reports.
            FileActions.mergeM3u8WithLog(VideoInCardActivity.this, TrackingKeys.PAGE_VIDEO_IN_CARD, task, position,
                    (merged, mergedPos, count) -> onMergeResult(task, position, merged, mergedPos, count)
            );
        }

        private void onMergeResult(DownloadTask task, int position, DownloadTask merged, int mergedPos, int count) {
            refreshChangedItem(task, position);
        }

        @Override
        public void onItemOpen(DownloadTask task, int position) {
            // Renames with a warning; as with merging, the row at the original position is
            // refreshed and may be re-sorted.
            FileActions.renameFileWithWarning(VideoInCardActivity.this, TrackingKeys.PAGE_VIDEO_IN_CARD, task, position,
                    (renamed, renamedPos, count) -> onRenameResult(task, position, renamed, renamedPos, count)
            );
        }

        private void onRenameResult(DownloadTask task, int position, DownloadTask renamed, int renamedPos, int count) {
            refreshChangedItem(task, position);
        }

        @Override
        public void onItemShare(DownloadTask task, int position) {
            FileActions.confirmDeleteFile(VideoInCardActivity.this, task, position,
                    (deleted, deletedPos) -> confirmDeleteSingle(deleted, deletedPos));
            // Counted when the confirm dialog opens, before the user confirms the delete.
            actionCount++;
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_VIDEO_IN_CARD, "", TrackingKeys.BLOCK_FILE_MENU,
                    TrackingKeys.CLICK_MENU_DELETE);
        }

        private void confirmDeleteSingle(DownloadTask task, int position) {
            deleteFile(task, position);
        }

        @Override
        public void onItemDelete(DownloadTask task, int position) {
            FileActions.toggleStar(task);
            // Writes the same task back into both fileList and the adapter's items at that row,
            // and then redraws the row to show the new star state.
            fileList.set(position, task);
            fileAdapter.items.remove(position);
            fileAdapter.items.add(position, task);
            fileAdapter.notifyItemChanged(position);
            resultIntent.putExtra("syn_file_status", true);
            setResult(330, resultIntent);
            QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_VIDEO_IN_CARD, "", TrackingKeys.BLOCK_FILE_MENU,
                    TrackingKeys.CLICK_MENU_FAVORITE);
            // The toast appears for any completed task, whichever way the star was toggled.
            if (task.isCompleted()) {
                ToastUtil.showShortToast(getApplicationContext(), getString(R.string.add_to_favorite));
            }
        }

        @Override
        public void onItemCheckChanged(DownloadTask task, int position) {
            // Remembers the file before encrypting so the flow can resume after the password
            // screen.
            clickedFile = task;
            clickedPosition = position;
            encryptClickedFile();
        }


    };
}
