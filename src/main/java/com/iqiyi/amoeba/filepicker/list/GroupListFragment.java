/*
 * Groups scanned download tasks by date and by parent folder and shows them in one RecyclerView in
 * three modes: 0 lists date groups, 1 lists folders, and 2 lists one opened folder. onScanned
 * hands the list to a background task, which rebuilds the group maps and lists under a lock and
 * then posts setViewMode to the UI thread. Tabs, the back arrow and folder clicks switch modes
 * through setViewMode, which builds a new adapter for modes 0 and 1. Selection lives in
 * DownloadManager, and the select-all box is kept in step with it after each change. Row menu
 * actions are routed through FileOperationListener.
 */
package com.iqiyi.amoeba.filepicker.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.TaskGroup;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.ItemActionListener;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.FileMenuPopup;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.adapter.FolderListAdapter;
import com.iqiyi.amoeba.filepicker.adapter.GroupListAdapter;
import com.iqiyi.amoeba.filepicker.adapter.MediaListAdapter;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.listener.FileItemClickListener;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.filepicker.launch.MediaLauncher;
import com.iqiyi.amoeba.filepicker.sort.SizeDescComparator;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The fragment shares recyclerView, adapter, files, emptyView and the selection listener with its
 * base class, and adds the two groupings and the mode switch on top of them.
 */
public class GroupListFragment extends BaseFileListFragment {

    /**
     * Holds the tab bar, which is shown in modes 0 and 1 and hidden in mode 2.
     */
    View switchView;

    TextView dateTab;

    TextView fileTab;

    View backView;

    TextView folderNameView;

    CheckBox selectAllBox;

    /**
     * Date groups in the order set by SizeDescComparator. Each rebuild creates a new list, and
     * fileAdapter.items is pointed at that same list in mode 0.
     */
    List<TaskGroup> dateGroups;

    /**
     * Folder groups, where path is the last path segment and name is the full parent directory.
     */
    List<TaskGroup> folderGroups;

    GroupListAdapter fileAdapter;

    FolderListAdapter folderAdapter;

    /**
     * 0 shows date groups, 1 shows the folder list and 2 shows an opened folder. It is read from
     * the background thread in handleFiles to decide whether to post a redraw.
     */
    public int viewMode = 0;

    /**
     * Serializes handleFiles, so two scans that finish close together cannot clear and fill the
     * maps at the same time.
     */
    private Object lock = new Object();

    /**
     * Keyed by the formatted date string. A task whose date formatting throws goes under the
     * empty-string key.
     */
    Map<String, List<DownloadTask>> dateFileMap;
    /**
     * Keyed by the parent directory, which is the path up to its last '/'.
     */
    Map<String, List<DownloadTask>> folderFileMap;

    /**
     * Set by onMediaClick so that notifyAllChanged can redraw the adapter the player was launched
     * from once the user comes back.
     */
    MediaListAdapter lastViewHolder;
    DownloadTask lastFile;
    /**
     * Full directory path of the folder opened in mode 2, set from the folder list's click
     * handler.
     */
    String currentFolderPath;
    /**
     * Set when a player is launched and cleared by refreshIfNeeded, so the redraw happens only
     * once per launch.
     */
    boolean needsRefresh;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header holds the tabs, the back arrow, the folder name and the select-all box, all
        // of which setViewMode shows and hides.
        getView().findViewById(R.id.header).setVisibility(View.VISIBLE);
        switchView = getView().findViewById(R.id.swicth);
        backView = getView().findViewById(R.id.back);
        dateTab = getView().findViewById(R.id.by_date);
        fileTab = getView().findViewById(R.id.by_file);
        folderNameView = getView().findViewById(R.id.folder_name);
        selectAllBox = getView().findViewById(R.id.cb_select);

        dateTab.setOnClickListener(v -> onDateTabClick(v));
        fileTab.setOnClickListener(v -> onFileTabClick(v));
        backView.setOnClickListener(v -> onBackClick(v));
        selectAllBox.setOnClickListener(v -> onSelectAllClick(v));
        // Clears any checked-change listener, so calls to setChecked from notifySelectListener and
        // setViewMode only update the box. Only a click runs toggleSelectAll.
        selectAllBox.setOnCheckedChangeListener(null);

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // Keeps up to 600 off-screen rows bound instead of recycling them. This trades memory for
        // smoother scrolling through long date groups.
        recyclerView.setItemViewCacheSize(600);
        // Gives this list a pool of its own instead of sharing one with other lists.
        RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
        recyclerView.setRecycledViewPool(pool);
    }

    private void onDateTabClick(View v) {
        setViewMode(0);
    }

    private void onFileTabClick(View v) {
        setViewMode(1);
    }

    /**
     * Back leaves the opened folder and returns to the folder list, mode 1, not to the date view.
     */
    private void onBackClick(View v) {
        setViewMode(1);
    }

    private void onSelectAllClick(View v) {
        toggleSelectAll();
    }

    @Override
    public void onScanned(List<DownloadTask> files, int type) {
        Activity activity = getActivity();
        if (type == getDataType() && activity != null) {
            TaskExecutor.execute(() -> parseInBackground(files, activity));
        }
    }

    /**
     * Runs on the TaskExecutor thread. handleFiles may already have posted updateView before
     * refreshList is queued here.
     */
    private void parseInBackground(List files, Activity activity) {
        handleFiles(files);
        activity.runOnUiThread(() -> refreshList(files));
    }

    private void refreshList(List files) {
        showFiles(files);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list;
    }

    /**
     * Rebuilds both groupings from a scan result. Example: "/a/x.mp4" and "/a/y.ts" (4 MB) both
     * land in folder "/a", but only x.mp4 gets a date group unless the data type is 101.
     */
    void handleFiles(List<DownloadTask> fs) {
        synchronized (lock) {
            // A null list or a fragment that is no longer attached leaves all existing groups as
            // they were.
            if (fs == null || !isAdded()) {
                return;
            }
            // The list is copied first, so later changes the caller makes to the scan list cannot
            // affect this loop.
            List<DownloadTask> copy = new ArrayList<>(fs);
            long start = System.currentTimeMillis();
            List<DownloadTask> files;
            // The maps and folderGroups are cleared and reused. dateGroups is replaced, so the list
            // that fileAdapter.items holds only changes when the view is redrawn on the UI thread.
            if (null == dateFileMap) {
                dateFileMap = new HashMap<>();
            } else {
                dateFileMap.clear();
            }

            if (null == folderFileMap) {
                folderFileMap = new HashMap<>();
            } else {
                folderFileMap.clear();
            }

            if (null == folderGroups) {
                folderGroups = new ArrayList<>();
            } else {
                folderGroups.clear();
            }

            if (null == dateGroups) {
                dateGroups = new ArrayList<>();
            } else {
                dateGroups = new ArrayList<>();
            }

            for (DownloadTask task : copy) {
                // Files ending in .amoeba_encrypt are left out of both groupings.
                if (task.getPath().endsWith(".amoeba_encrypt")) {
                    continue;
                }
                // The folder key is everything before the last '/', so "/sdcard/Movies/a.mp4" goes
                // under "/sdcard/Movies".
                String folder = task.getPath().substring(0, task.getPath().lastIndexOf("/"));
                files = folderFileMap.get(folder);
                if (files == null) {
                    files = new ArrayList<>();
                }
                files.add(task);
                folderFileMap.put(folder, files);
                String dateStr = "";
                try {
                    // The date key is task.order formatted with the pattern from text_time_format,
                    // so tasks whose order falls on the same formatted value share a group.
                    dateStr = MediaFileUtils.formatDate(task.order, getString(R.string.text_time_format));
                    // A .ts file smaller than 10 MiB (10485760 bytes) stays out of the date view
                    // unless the data type is 101. A 4 MB .ts is skipped here, while a 12 MB one
                    // is kept. Either way it is already in its folder group.
                    if (!(task.getPath().toLowerCase().endsWith(".ts") && task.getSize() < 10 * 1024 * 1024 && getDataType() != 101)) {
                    } else {
                        continue;
                    }
                } catch (Exception e) {
                }
                files = dateFileMap.get(dateStr);
                if (files == null) {
                    files = new ArrayList<>();
                }
                files.add(task);
                dateFileMap.put(dateStr, files);
            }
            for (String key : dateFileMap.keySet()) {
                TaskGroup dateGroup = new TaskGroup();
                dateGroup.path = key;
                dateGroup.items = dateFileMap.get(key);
                if (dateGroup.items != null && dateGroup.items.size() > 0) {
                    // The group time is the order of the first item added, so it depends on the
                    // order of the scan list.
                    dateGroup.time = dateGroup.items.get(0).order;
                }
                dateGroups.add(dateGroup);
                // a date group shows at most 300 items
                if (dateGroup.items.size() > 300) {
                    dateGroup.items = dateGroup.items.subList(0, 300);
                }
            }
            try {
                // If the comparator throws, the error is logged and rethrown. The synchronized
                // block releases the lock, and no redraw is posted.
                Collections.sort(dateGroups, new SizeDescComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            for (String key : folderFileMap.keySet()) {
                TaskGroup group = new TaskGroup();
                // Folder groups reverse the date-group usage: path is the short name shown in the
                // list, and name is the full key used by removeFile to match a folder.
                group.path = new File(key).getName();
                group.name = key;
                group.items = folderFileMap.get(key);
                folderGroups.add(group);
            }
            long end = System.currentTimeMillis();
            AlogLogger.debug("AMB_UI_BaseGroupListFragment", " parseDataTime" + (end - start));
            // The date and open-folder views are redrawn from here. The folder list rebuilds its
            // adapter when the user switches tabs.
            Activity activity = getActivity();
            // In mode 1 no redraw is posted, so the folder list keeps its old adapter until the
            // mode is set again.
            if (viewMode != 1 && activity != null) {
                activity.runOnUiThread(() -> updateView());
            }
        }
    }

    private void updateView() {
        setViewMode(viewMode);
    }

    @SuppressLint("ResourceAsColor")
    public void setViewMode(int viewMode) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        this.viewMode = viewMode;
        backView.setVisibility(viewMode == 2 ? View.VISIBLE : View.GONE);
        switchView.setVisibility(viewMode != 2 ? View.VISIBLE : View.GONE);
        dateTab.setVisibility(viewMode != 2 ? View.VISIBLE : View.GONE);
        fileTab.setVisibility(viewMode != 2 ? View.VISIBLE : View.GONE);
        folderNameView.setVisibility(viewMode == 2 ? View.VISIBLE : View.GONE);
        // The select-all box appears only inside an opened folder, and only when checkboxes are
        // enabled.
        selectAllBox.setVisibility(viewMode == 2 && checkboxVisible ? View.VISIBLE : View.GONE);
        dateTab.setTextColor(viewMode == 0 ? getResources().getColor(R.color.blue_standard) : getResources().getColor(R.color.black));
        fileTab.setTextColor(viewMode == 1 ? getResources().getColor(R.color.blue_standard) : getResources().getColor(R.color.black));
        if (viewMode == 0) {
            // A new adapter is made on every call, so each redraw also sets the click, check,
            // group and menu listeners again.
            fileAdapter = new GroupListAdapter(context, checkboxVisible);
            fileAdapter.setOnMediaClickListener((file, position, holder) -> onMediaClick(activity, file, position, holder));
            fileAdapter.setOnMediaCheckListener((file, groupPath, position, holder) -> onItemSelect(file, groupPath, position, holder));
            fileAdapter.setOnGroupCheckListener((group, position, holder) -> onGroupSelect(group, position, holder));
            fileAdapter.setActionListener(new FileItemClickListener() {
                @Override
                public void onMoreClick(DownloadTask item, int position, View itemView, Drawable snapshot, MediaListAdapter holder) {
                    FileActions.showItemMenu(getActivity(), itemView, null, item, position, snapshot,
                            new FileOperationListener(item, position, itemView, snapshot, holder), FileMenuPopup.FLAG_MASK_ENCRYPT_BASIC,
                            DownloadSelector.selectedTasks.containsKey(item.getPath()));
                    QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()),
                            PrefsHolder.getInstance().getS3(), TrackingKeys.MORE_MENU_CLICK);
                }

                @Override
                public void onFavoriteClick(DownloadTask item, int position, MediaListAdapter holder) {
                    AlogLogger.debug("AMB_UI_BaseGroupListFragment", "onVideoFavoriteChange");
                    GroupListFragment.this.toggleFavorite(item, position, holder);
                    QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()),
                            PrefsHolder.getInstance().getS3(), TrackingKeys.FAVORITE_CLICK);
                }
            });
            // The adapter shares the dateGroups list, so removeFile's in-place edits show up here
            // once the adapter is notified.
            fileAdapter.items = dateGroups;
            recyclerView.setAdapter(fileAdapter);
            boolean isEmpty = dateGroups == null || dateGroups.size() == 0;
            recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            dispatchNoData(!isEmpty);
        } else if (viewMode == 2) {
            // files holds the opened folder's items, set by the folder click handler below. The
            // box is checked only if every item in the base adapter is already selected.
            showFiles(files);
            selectAllBox.setChecked(refreshAdapter());
        } else {
            folderAdapter = new FolderListAdapter(getActivity(), pageMode, checkboxVisible);
            folderAdapter.setData(folderGroups);
            folderAdapter.setOnItemClickListener(new FolderListAdapter.FolderItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Opening a folder copies its items into files and its full path into
                    // currentFolderPath, shows the short name in the header, then switches to mode
                    // 2.
                    GroupListFragment.this.files = folderAdapter.items.get(position).items;
                    GroupListFragment.this.currentFolderPath = folderAdapter.items.get(position).name;
                    folderNameView.setText(folderAdapter.items.get(position).path);
                    setViewMode(2);
                }
            });
            boolean isEmpty = folderGroups == null || folderGroups.size() == 0;
            recyclerView.setAdapter(folderAdapter);
            recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            dispatchNoData(!isEmpty);
        }
        // Runs after every mode change so the activity's action button matches the new view.
        if (getActivity() != null && getActivity() instanceof PausableActivity) {
            ((PausableActivity)getActivity()).updateActionButton();
        }

    }

    /**
     * Starts the player with the whole row list of the adapter that was clicked, and passes
     * whether the item's type is 5. It then records that adapter so the rows can be redrawn after
     * returning.
     */
    private void onMediaClick(Activity activity, DownloadTask file, int position, RecyclerView.Adapter holder) {
        MediaListAdapter vh = (MediaListAdapter) holder;
        MediaLauncher.startPlayer(this, vh.items, file, position, file.getType() == 5);
        QosReporter.getInstance().postItemClick(getPageName(activity), getPageTag(activity),
                PrefsHolder.getInstance().getS3(), file.getType() == 5 ? TrackingKeys.VIDEO_ITEM_CLICK : TrackingKeys.FILE_ITEM_CLICK);
        lastViewHolder = vh;
        lastFile = file;
        needsRefresh = true;
    }

    /**
     * Toggles one item's selection. It finds the item's date group by matching path to groupPath
     * and compares the group's checked state before and after. Example: a group of 3 with 2
     * selected becomes fully checked when the third is selected, so only then is the group row
     * redrawn as well.
     */
    private void onItemSelect(DownloadTask item, String groupPath, int position, RecyclerView.Adapter holder) {
        int index = -1;
        for (int i = 0; i < fileAdapter.items.size(); i++) {
            if (groupPath.equals(fileAdapter.items.get(i).path)) {
                index = i;
                break;
            }
        }
        TaskGroup group = null;
        if (index > -1) {
            group = fileAdapter.items.get(index);
        }
        final boolean selected = fileAdapter.isGroupChecked(group);
        if (DownloadManager.getInstance().containsTask(item)) {
            DownloadManager.getInstance().removeTask(item);
            logSelectEvent(false);
        } else {
            DownloadManager.getInstance().addTask(item);
            logSelectEvent(true);
        }
        holder.notifyItemChanged(position);
        notifySelectListener();
        boolean newSelected = fileAdapter.isGroupChecked(group);
        if (index > -1 && newSelected != selected) {
            fileAdapter.notifyItemChanged(index);
        }
    }

    /**
     * A group that is not fully checked has every item added. A fully checked group has every item
     * removed. A group with null items is ignored.
     */
    private void onGroupSelect(TaskGroup group, int position, RecyclerView.Adapter holder) {
        if (group.items == null) {
            return;
        }
        if (!fileAdapter.isGroupChecked(group)) {
            for (DownloadTask item : group.items) {
                DownloadManager.getInstance().addTask(item);
            }
        } else {
            for (DownloadTask item : group.items) {
                DownloadManager.getInstance().removeTask(item);
            }
        }
        notifySelectListener();
        fileAdapter.notifyItemChanged(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Encryption resumes on request 1024 only once an encrypted password is stored.
        if (requestCode == 1024 && !TextUtils.isEmpty(AppPreferences.getInstance().getEncryptedPassword())) {
            encryptCurrentFile();
        }
    }

    /**
     * Does nothing here. Data reaches this fragment through onScanned.
     */
    @Override
    protected void loadData() {
    }

    /**
     * On Android versions above P (API 28), starts the client first if the service is not running,
     * then toggles the task in DownloadSelector.
     */
    public void toggleShareZone(DownloadTask item) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (!AmoebaService.isRunning()) {
                AmoebaClient.getInstance().start(getContext(), false);
            }
        }
        DownloadSelector.toggleTask(item);
    }

    @Override
    protected void showFiles(List<DownloadTask> fs) {
    }

    /**
     * Toggles the star on the item, writes it back into the row adapter's list at position and
     * redraws that row. For type 5 it also animates the activity and asks FilesBrowser to refresh
     * type 100. The toast appears only for completed items.
     */
    public void toggleFavorite(DownloadTask item, int position, MediaListAdapter holder) {
        FileActions.toggleStar(item);
        holder.items.set(position, item);
        holder.notifyItemChanged(position);
        if (item.getType() == 5) {
            ((PausableActivity)Objects.requireNonNull(getActivity())).onVisibilityChangedAnimated(true, false);
            FilesBrowser.getInstance().refreshByType(100);
        }
        if (item.isCompleted()) {
            ToastUtil.showShortToast(getContext(), getString(R.string.add_to_favorite));
        }
    }

    /**
     * If deletion fails, the toast depends on whether the path is outside external storage. After
     * a successful delete, the database rows for the path are removed, the item is dropped from
     * the groups and stats are reported.
     */
    void onFileDelete(DownloadTask item, int position, MediaListAdapter holder) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!FileActions.deleteFile(activity, item)) {
            if (FileActions.isOutsideExternalStorage(activity, item.getPath())) {
                ToastUtil.showShortToast(activity, getString(R.string.not_support_sd));
            } else {
                ToastUtil.showShortToast(activity, getString(R.string.file_delete_fail));
            }
            return;
        }
        ToastUtil.showShortToast(activity, getString(R.string.file_delete_succ));
        FileDbManager.getInstance().deleteFilesByPath(item.getPath());
        if (item.getType() == 5) {
            ((PausableActivity)activity).onVisibilityChangedAnimated(true, false);
        }
        removeFile(item);
        reportFileStats(activity, item);
    }

    /**
     * Notifies all three adapters, since any of them may be on screen when the selection changes
     * elsewhere.
     */
    @Override
    public void refreshSelection() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }
        if (folderAdapter != null) {
            folderAdapter.notifyDataSetChanged();
        }
        if (selectListener != null) {
            selectListener.onFileSelectChange();
        }
    }

    @Override
    public void removeFile(DownloadTask file) {
        String folder = file.getPath().substring(0, file.getPath().lastIndexOf("/"));
        for (int i = 0; i < dateGroups.size(); i++) {
            for (int j = 0; j < dateGroups.get(i).items.size(); j++) {
                if (file.getPath().equals(dateGroups.get(i).items.get(j).getPath())) {
                    dateGroups.get(i).items.remove(j);
                    if (dateGroups.get(i).items.size() == 0) {
                        dateGroups.remove(i);
                        fileAdapter.notifyItemRemoved(i);
                        fileAdapter.notifyItemRangeChanged(i, fileAdapter.items.size() - i);
                    } else {
                        fileAdapter.notifyItemChanged(i);
                    }
                    break;
                }
            }
        }
        for (int i = 0; i < folderGroups.size(); i++) {
            // Folder groups are matched by their full directory path, so only the folder that held
            // the file is searched.
            if (folder.equals(folderGroups.get(i).name)) {
                for (int j = 0; j < folderGroups.get(i).items.size(); j++) {
                    if (file.getPath().equals(folderGroups.get(i).items.get(j).getPath())) {
                        folderGroups.get(i).items.remove(j);
                        if (folderGroups.get(i).items.size() == 0) {
                            folderGroups.remove(i);
                            if (folderAdapter != null) {
                                folderAdapter.notifyItemRemoved(i);
                                folderAdapter.notifyItemRangeChanged(i, folderAdapter.items.size() - i);
                            }
                        } else {
                            if (folderAdapter != null) {
                                folderAdapter.notifyItemChanged(i);
                            }
                        }
                        break;
                    }
                }
            }
        }
        // The base list is updated only when it is on screen (mode 2) or when no folders remain.
        if (viewMode == 2 || folderGroups.size() == 0) {
            super.removeFile(file);
        }
    }

    /**
     * Reads whether every shown item is selected and then flips the whole list. Example: 5 items
     * with 3 selected gives false, so all 5 are added and the box becomes checked. Selected items
     * are removed by path, and a tracking event is sent for each added item.
     */
    public void toggleSelectAll() {
        boolean allSelected = refreshAdapter();
        if (adapter != null && adapter.items != null) {
            for (DownloadTask item : adapter.items) {
                if (allSelected) {
                    DownloadManager.getInstance().removeTaskByPath(item.getPath());
                } else {
                    DownloadManager.getInstance().addTask(item);
                    QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()),
                            PrefsHolder.getInstance().getS3(), TrackingKeys.SELECT_ALL_CLICK);
                }
            }
            adapter.notifyDataSetChanged();
        }
        selectAllBox.setChecked(!allSelected);
        notifySelectListener();
    }

    /**
     * Returns true only if the base adapter has a list and every path in it is held by
     * DownloadManager. An empty list returns true, and a missing adapter or list returns false.
     */
    private boolean refreshAdapter() {
        if (adapter != null && adapter.items != null) {
            for (DownloadTask item : adapter.items) {
                if (!DownloadManager.getInstance().containsPath(item.getPath())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs after every selection change, so the select-all box follows item and group clicks too.
     */
    @Override
    public void notifySelectListener() {
        super.notifySelectListener();
        selectAllBox.setChecked(refreshAdapter());
    }

    @Override
    void refreshItem(DownloadTask item, int position, RecyclerView.Adapter holder) {
        // After the base refresh, if the last order type stored in preferences is 16, 11 or 10,
        // the row is also removed through removeItemAt.
        super.refreshItem(item, position, holder);
        int type = AppPreferences.getInstance().getOrderLastType();
        if (type == 16 || type == 11 || type == 10 || type == 10) {
            removeItemAt(type);
        }
    }

    /**
     * Called after the user returns from the player. It redraws at most once per launch, because
     * onMediaClick is what sets the flag.
     */
    void refreshIfNeeded() {
        if (needsRefresh) {
            notifyAllChanged();
            needsRefresh = false;
        }
    }

    /**
     * In mode 0 this redraws only the adapter last used to start the player. In mode 2 it redraws
     * the base adapter, and in mode 1 it does nothing.
     */
    public void notifyAllChanged() {
        if (viewMode == 0) {
            if (lastViewHolder != null) {
                lastViewHolder.notifyItemRangeChanged(0, lastViewHolder.items.size());
                return;
            }
        }
        if (viewMode == 2) {
            if (adapter != null) {
                adapter.notifyItemRangeChanged(0, adapter.items.size());
            }
        }
    }

    @Override
    protected int getDataType() {
        return 0;
    }

    /**
     * Created each time a row's menu opens, capturing the row adapter as holder so that callbacks
     * can redraw or update the row that opened the menu.
     */
    public class FileOperationListener implements ItemActionListener {

        DownloadTask file;
        int position;
        View itemView;
        Drawable icon;
        MediaListAdapter holder;

        public FileOperationListener(DownloadTask file, int position, View itemView,
                                     Drawable icon, MediaListAdapter holder) {
            this.file = file;
            this.position = position;
            this.itemView = itemView;
            this.icon = icon;
            this.holder = holder;
        }

        @Override
        public void onListCleared() {

        }

        @Override
        public void onItemImageUpdated(DownloadTask file, int position, Drawable icon) {
            // Passes the file and drawable to transferListener when one is set, and does nothing
            // otherwise.
            if (transferListener != null) {
                transferListener.onTransferShare(file, icon);
            }
        }

        @Override
        public void onItemThumbnailLoaded(DownloadTask file, int position, Drawable icon) {
            FileActions.shareFileItem(getContext(), file);
        }

        @Override
        public void onItemIconUpdated(DownloadTask item, int position, Drawable icon) {
            // Toggles the item through toggleShareZone, which may start the client first on newer
            // Android versions.
            toggleShareZone(item);
        }

        @Override
        public void onItemClick(DownloadTask file, int position) {
            FileActions.openFileDetail(getContext(), file);
        }

        @Override
        public void onItemLongClick(DownloadTask file, int position) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Runs the m3u8 merge flow from FileActions. When it finishes, the row is refreshed
            // through onMergeDone.
            FileActions.mergeM3u8WithLog((BaseActivity)activity, getPageName(getActivity()), file, position,
                    (selected, selectedPosition, code) -> onMergeDone(file, position, selected, selectedPosition, code));
        }

        private void onMergeDone(DownloadTask file, int position, DownloadTask item1, int position1, int result) {
            // The merge result and its arguments are ignored. The row is refreshed with the
            // position captured when the menu opened.
            refreshItem(file, position, holder);
        }

        @Override
        public void onItemOpen(DownloadTask file, int position) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Runs the rename flow with its warning. When it finishes, the row is refreshed the
            // same way as after a merge.
            FileActions.renameFileWithWarning((BaseActivity)activity, getPageName(getActivity()), file, position,
                    (selected, selectedPosition, code) -> onRenameDone(file, position, selected, selectedPosition, code));
        }

        private void onRenameDone(DownloadTask file, int position, DownloadTask item1, int position1, int result) {
            refreshItem(file, position, holder);
        }

        @Override
        public void onItemShare(DownloadTask file, int position) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Shows the delete confirmation. Once confirmed, onFileDelete removes the file and
            // updates the groups.
            FileActions.confirmDeleteFile(activity, file, position,
                    (task, taskPosition) -> onAfterAction(task, taskPosition));
        }

        private void onAfterAction(DownloadTask item, int position) {
            onFileDelete(item, position, holder);
        }

        @Override
        public void onItemDelete(DownloadTask file, int position) {
            // Mirrors toggleFavorite. Video items (type 5) also trigger a rescan of type 100.
            FileActions.toggleStar(file);
            holder.items.set(position, file);
            holder.notifyItemChanged(position);
            if (file.getType() == 5) {
                ((PausableActivity) Objects.requireNonNull(getActivity())).onVisibilityChangedAnimated(true, false);
                FilesBrowser.getInstance().refreshByType(100);
            }
            if (file.isCompleted()) {
                ToastUtil.showShortToast(getContext(), getString(R.string.add_to_favorite));
            }
        }

        @Override
        public void onItemCheckChanged(DownloadTask item, int position) {
            // Stores the item and position in the base fields before calling encryptCurrentFile.
            // onActivityResult calls the same method on request 1024 after these fields have been
            // set here.
            currentFile = item;
            currentPosition = position;
            encryptCurrentFile();
        }
    }
}
