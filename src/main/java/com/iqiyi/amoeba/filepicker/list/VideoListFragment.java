/*
 * Lists videos for the folder chosen by currentFolderPath, loading them on
 * DownloadManager.executor through FileLoadTask. loadData starts the task. doInBackground picks a
 * source from the first-scan flag, forceReload, initialLoad and sender mode, passes the result to
 * handleFiles, and onPostExecute calls showFiles on the UI thread. showFiles only fills the list
 * when viewMode is 2: it takes items from folderFileMap, sorts them by the saved order, and then
 * builds FileListAdapter4, patches changed rows or replaces the items. updateView then regenerates
 * the thumbnail for targetPath and scrolls to it.
 */
package com.iqiyi.amoeba.filepicker.list;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.VideoThumbnailUtil;
import com.iqiyi.amoeba.common.widget.FileMenuPopup;
import com.iqiyi.amoeba.filepicker.adapter.BaseFileAdapter;
import com.iqiyi.amoeba.filepicker.adapter.FileListAdapter4;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.launch.MediaLauncher;
import com.iqiyi.amoeba.filepicker.fileops.FileSorter;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.filepicker.sort.DirFirstCountComparator;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoListFragment extends GroupListFragment {

    /**
     * Path whose thumbnail updateView regenerates on the next showFiles; deliverFiles clears it
     * after each delivered list.
     */
    public String targetPath;
    /**
     * While true, progress is not shown and a result of unchanged size may patch rows in place;
     * showFiles resets it after showing a non-empty list.
     */
    public boolean forceReload = false;
    /**
     * True only until the first background load has run; together with forceReload it selects the
     * first-load sources.
     */
    boolean initialLoad = true;

    /**
     * Packs the flags into the arguments with file_type fixed at 4.
     */
    public static VideoListFragment newInstance(boolean isSenderMode, boolean checkboxVisuable,
            int mode) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_sender_mode", isSenderMode);
        args.putBoolean("is_checkbox_visible", checkboxVisuable);
        args.putInt("file_type", 4);
        args.putInt("page_mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIfNeeded();
    }

    /**
     * Progress is shown here and again in FileLoadTask.onPreExecute, both only when forceReload is
     * off.
     */
    @Override
    protected void loadData() {
        if (!forceReload) {
            showProgress();
        }
        new FileLoadTask(this, senderMode).executeOnExecutor(DownloadManager.executor);
    }

    /**
     * Shows or hides checkboxes on each adapter that exists; hiding also unchecks selectAllBox,
     * which is visible only in viewMode 2 while checkboxes are shown.
     */
    public void setSelectMode(boolean visible) {
        checkboxVisible = visible;
        if (adapter != null) {
            adapter.setCheckable(visible);
        }
        if (fileAdapter != null) {
            fileAdapter.setShowCheckbox(visible);
        }
        if (folderAdapter != null) {
            folderAdapter.setCheckboxVisible(visible);
        }
        if (selectAllBox != null) {
            if (!visible) {
                selectAllBox.setChecked(false);
            }
            selectAllBox.setVisibility(viewMode == 2 && checkboxVisible ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * Stores checkboxAllowed and passes it to setEnabled or setSelectable on the existing
     * adapters; whether boxes are displayed is left to setSelectMode.
     */
    public void setCheckboxVisible(boolean is) {
        checkboxAllowed = is;
        if (adapter != null) {
            adapter.setEnabled(checkboxAllowed);
        }
        if (fileAdapter != null) {
            fileAdapter.setEnabled(checkboxAllowed);
        }
        if (folderAdapter != null) {
            folderAdapter.setSelectable(checkboxAllowed);
        }
    }

    /**
     * The flag is set before loading so that loadData and the task skip the progress view and
     * showFiles may update rows in place.
     */
    public void setForceReload(boolean reload) {
        forceReload = reload;
        loadData();
    }

    /**
     * Holds the fragment through a WeakReference, so each step ends early once the fragment is no
     * longer reachable.
     */
    static class FileLoadTask extends AsyncTask<String, Void, List<DownloadTask>> {
        WeakReference<VideoListFragment> fragmentRef;
        boolean senderMode;
        long startTime;

        FileLoadTask(VideoListFragment fragment, boolean isSenderMode) {
            this.fragmentRef = new WeakReference<>(fragment);
            senderMode = isSenderMode;
        }

        /**
         * Returns before recording startTime when the fragment is gone.
         */
        @Override
        protected void onPreExecute() {
            VideoListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            super.onPreExecute();

            if (!fragment.forceReload) {
                fragment.showProgress();
            }
            startTime = System.currentTimeMillis();
        }

        @Override
        protected List<DownloadTask> doInBackground(String... paths) {
            VideoListFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return null;
            }
            List<DownloadTask> files = null;
            // On the first media scan without forceReload, files stays null and nothing is shown.
            // A forced first load takes FilesBrowser.homeVideos in sender mode and
            // queryFilesInDefaultDir(5) otherwise. Every other load uses queryFilesByType(5) in
            // sender mode and queryFilesInDefaultDir(5) otherwise.
            if (AppPreferences.getInstance().isFirstScanMedia() && !fragment.forceReload) {
                // 首次全盘扫描
                files = null;
            } else {
                if (fragment.forceReload && fragment.initialLoad) {
                    if (senderMode) {
                        files = FilesBrowser.getInstance().homeVideos;
                    } else {
                        files = FileDbManager.getInstance().queryFilesInDefaultDir(5);
                    }
                } else {
                    if (senderMode) {
                        files = FileDbManager.getInstance().queryFilesByType(5);
                    } else {
                        files = FileDbManager.getInstance().queryFilesInDefaultDir(5);
                    }
                }

            }

            // Receiver-mode results are sorted on a new list so the list returned by the query
            // keeps its order; comparator exceptions are printed and rethrown.
            if (files != null && !senderMode) {
                try {
                    files = new ArrayList<>(files);
                    Collections.sort(files, new DirFirstCountComparator());
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }

            // Cleared after the first run whatever the source, so later forced loads read
            // FileDbManager.
            fragment.initialLoad = false;

            // Checked again because the queries may finish after the fragment is detached;
            // handleFiles runs on this background thread and receives null on a first scan.
            if (!fragment.isAdded()) {
                return null;
            }
            fragment.handleFiles(files);
            return files;
        }

        @Override
        protected void onPostExecute(List<DownloadTask> files) {
            deliverFiles(files);
        }

        /**
         * A null list leaves the screen and targetPath untouched; otherwise the list is shown and
         * targetPath cleared, so its thumbnail is regenerated only once.
         */
        protected void deliverFiles(List<DownloadTask> files) {
            VideoListFragment fragment = fragmentRef.get();
            if (fragment == null || files == null) {
                return;
            }

            fragment.showFiles(files);

            fragment.targetPath = "";
        }
    }

    @Override
    protected int getDataType() {
        return senderMode ? 110 : 101;
    }

    @Override
    public void showFiles(List<DownloadTask> origin) {
        if (origin == null) {
            return;
        }

        hideProgress();
        // In other view modes the list is not filled here: setViewMode is applied again with the
        // current mode and the method returns before updateView.
        if (viewMode != 2) {
            setViewMode(viewMode);
            return;
        }

        // Only the entry for currentFolderPath is shown; a missing map or key counts as empty.
        List<DownloadTask> newList = folderFileMap != null && folderFileMap.get(currentFolderPath) != null ? folderFileMap
                .get(currentFolderPath) : null;
        if (newList == null || newList.size() <= 0) {
            // An empty folder gives an existing adapter an empty item list, hides the list, shows
            // emptyView and reports no data; forceReload stays set in this case.
            if (viewMode == 2) {
                if (adapter != null) {
                    files = new ArrayList<>();
                    adapter.setItems(files);
                    recyclerView.setAdapter(adapter);
                }
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                dispatchNoData(true);
            }
        } else {
            if (viewMode == 2) {
                // The sort acts on the map's own list before it is copied, so folderFileMap keeps
                // the sorted order.
                FileSorter.sort(newList, AppPreferences.getInstance().getOrderLastType());

                // reset items
                if (adapter == null) {
                    // The first non-empty result creates the adapter over a fresh copy, so later
                    // changes to files do not touch folderFileMap.
                    if (folderFileMap != null && folderFileMap.get(currentFolderPath) != null) {
                        files = new ArrayList<>();
                        files.addAll(newList);

                        adapter = new FileListAdapter4(getContext(), checkboxVisible, pageMode);
                        adapter.setItems(files);
                        adapter.setItemClickListener((task, position, iconView) -> onVideoItemClick(
                                task, position, iconView));
                        adapter.setItemCheckListener(VideoListFragment.this);
                        // More opens the item menu with the basic encrypt flags and whether the
                        // path is already in DownloadSelector.selectedTasks; favorite is forwarded
                        // to itemActionListener.onItemDelete. Both post a tracking click.
                        adapter.setItemActionListener(new BaseFileAdapter.ItemActionListener() {
                            @Override
                            public void onMoreClick(DownloadTask task, int pos, View anchor,
                                    Drawable icon) {
                                FileActions.showItemMenu(getActivity(), anchor, null, task, pos, icon,
                                        itemActionListener, FileMenuPopup.FLAG_MASK_ENCRYPT_BASIC,
                                        DownloadSelector.selectedTasks.containsKey(task.getPath()));
                                QosReporter.getInstance().postItemClick(
                                      getPageName(getActivity()), getPageTag(getActivity()),
                                      PrefsHolder.getInstance().getS3(),
                                      TrackingKeys.llyGdSsd);
                            }

                            @Override
                            public void onFavoriteClick(DownloadTask task, int pos) {
                                AlogLogger.debug("AMB_UI_VideoFragment",
                                        "onVideoFavoriteChange");
                                itemActionListener.onItemDelete(task, pos);
                              QosReporter.getInstance().postItemClick(getPageName(getActivity()),
                                      getPageTag(getActivity()),
                                      PrefsHolder.getInstance().getS3(),
                                      TrackingKeys.llyGdWodexh);
                            }
                        });
                        recyclerView.setAdapter(adapter);
                    }
                } else {
                    // When a forced reload returns the same number of items, only rows with a
                    // changed status are updated. files must be the adapter's own copy, and the
                    // equal sizes guarantee that refreshList can index newList for every i in files.
                    if (forceReload && files == adapter.items && CollectionUtils.size(files) == CollectionUtils
                            .size(newList)) {
                        refreshList(newList);
                        recyclerView.setAdapter(adapter);
                    } else {
                        files = new ArrayList<>();
                        files.addAll(newList);
                        adapter.setItems(files);
                        recyclerView.setAdapter(adapter);
                    }
                }
                forceReload = false;
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

                dispatchNoData(false);
            }
        }

        // A non-negative index from updateView scrolls the list to the video whose thumbnail was
        // regenerated.
        int index = updateView();
        if (index != -1) {
            recyclerView.scrollToPosition(index);
        }
    }

    private void onVideoItemClick(DownloadTask task, int pos, Drawable icon) {
        // The player gets the whole adapter list and the clicked position; needsRefresh is set
        // afterwards, and onResume calls refreshIfNeeded when the fragment returns.
        MediaLauncher.startPlayer(this, adapter.items, adapter.items.get(pos), pos, true);
        QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()),
                PrefsHolder.getInstance().getS3(),
                TrackingKeys.llyGdShipDj);
        needsRefresh = true;
    }

    /**
     * Example: files [a with status 0, b with status 1] and newList [a with status 2, c with
     * status 1] update row 0 only, because the paths at row 1 differ; files is then refilled with
     * newList's items.
     */
    private void refreshList(List<DownloadTask> newList) {
        int size = CollectionUtils.size(files);
        for (int i = 0; i < size; i++) {
            if (StringUtil.isEqual(files.get(i).getPath(), newList.get(i).getPath())) {
                if (files.get(i).getStatus() != newList.get(i).getStatus()) {
                    ((FileListAdapter4) adapter).updateItem(i, newList.get(i));
                }
            }
        }
        files.clear();
        files.addAll(newList);
    }

    // Regenerates the thumbnail of the target video; returns its position or -1.
    private int updateView() {
        // The first item whose path equals targetPath gets a new thumbnail, is added to
        // DownloadManager, is redrawn and the select listener is notified; an empty targetPath or
        // no match yields -1.
        if (!TextUtils.isEmpty(targetPath)) {
            if (files != null) {
                for (int i = 0; i < files.size(); i++) {
                    if (targetPath.equals(files.get(i).getPath())) {
                        AlogLogger.debug("AMB_UI_VideoFragment",
                                "will set thumbnail");
                        files.get(i)
                                .setThumbnail(VideoThumbnailUtil.createVideoThumbnail(files.get(i).getPath()));
                        DownloadManager.getInstance().addTask(files.get(i));
                        adapter.notifyItemChanged(i);
                        notifySelectListener();
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * A missing emptyView is treated the same as a visible one.
     */
    public boolean refreshAdapter() {
        return emptyView == null || emptyView.getVisibility() == View.VISIBLE;
    }

    @Override
    public String getPageName(Activity activity) {
        // Page modes 0, 1 and 2 map to tracking keys. Anything else, or a non-PausableActivity
        // host, gives an empty name.
        if (activity != null && activity instanceof PausableActivity) {
            switch (((PausableActivity) activity).getPageMode()) {
                case 0:
                    return TrackingKeys.fswjSp;
                case 1:
                    return TrackingKeys.yjswjSp;
                case 2:
                    return TrackingKeys.bdwjSp;
                default:
                    break;
            }
        }

        return "";
    }

    @Override
    public boolean shouldReportPage() {
        return false;
    }
}
