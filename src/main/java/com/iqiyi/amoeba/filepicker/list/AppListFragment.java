/*
 * Shows the type-4 files recorded in the file database as a list, and lets the user play each
 * entry, select it, or open its menu. loadData starts LoadAppsTask, which queries the database off
 * the UI thread and hands its result to showFiles on the UI thread. showFiles then displays the
 * list stored in folderFileMap for currentFolderPath rather than the list it was given. Checkbox
 * visibility and select mode are pushed into whichever adapter fields exist, and getPageName maps
 * the host activity's page mode to a tracking key.
 */
package com.iqiyi.amoeba.filepicker.list;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.widget.FileMenuPopup;
import com.iqiyi.amoeba.filepicker.adapter.AudioAdapter;
import com.iqiyi.amoeba.filepicker.adapter.BaseFileAdapter;
import com.iqiyi.amoeba.filepicker.launch.MediaLauncher;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppListFragment extends GroupListFragment {
    /**
     * Holds the fragment only weakly, so a running query does not keep a destroyed fragment alive;
     * each callback re-reads the reference and stops if it is gone.
     */
    static class LoadAppsTask extends AsyncTask<String, Integer, List<DownloadTask>> {

        WeakReference<AppListFragment> fragmentRef;

        /**
         * Set from senderMode by loadData: true queries all type-4 files, false only those in the
         * default directory.
         */
        boolean loadAllApps;

        LoadAppsTask(AppListFragment fragment, boolean scanAll) {
            fragmentRef = new WeakReference<>(fragment);
            loadAllApps = scanAll;
        }

        @Override
        protected void onPreExecute() {
            AppListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            super.onPreExecute();
            fragment.showProgress();
        }

        @Override
        protected List<DownloadTask> doInBackground(String... params) {
            AppListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            List<DownloadTask> fileList = null;
            // The database is queried only once the first media scan has finished or select mode
            // is enabled. Otherwise fileList stays null, handleFiles still receives that null, and
            // onPostExecute shows nothing.
            if (!AppPreferences.getInstance().isFirstScanMedia() || fragment.isSelectModeEnabled()) {
                if (loadAllApps) {
                    fileList = FileDbManager.getInstance().queryFilesByType(4);
                } else {
                    fileList = FileDbManager.getInstance().queryFilesInDefaultDir(4);
                }
            }
            // handleFiles runs here on the background thread, before the result is posted back.
            fragment.handleFiles(fileList);
            return fileList;
        }

        @Override
        protected void onPostExecute(List<DownloadTask> files) {
            AppListFragment fragment = fragmentRef.get();
            if (fragment != null && files != null) {
                fragment.showFiles(files);
            }
        }
    }

    /**
     * The file type argument is fixed at 4, while the other flags come from the caller.
     */
    public static AppListFragment newInstance(boolean isSenderMode, boolean isCheckboxVisible,
                                              int pageMode) {
        AppListFragment fragment = new AppListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_sender_mode", isSenderMode);
        bundle.putBoolean("is_checkbox_visible", isCheckboxVisible);
        bundle.putInt("file_type", 4);
        bundle.putInt("page_mode", pageMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void loadData() {
        showProgress();
        LoadAppsTask task = new LoadAppsTask(this, senderMode);
        task.executeOnExecutor(DownloadManager.executor);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected int getDataType() {
        // Sender and receiver pages use different data-type codes, 111 and 102.
        if (senderMode) {
            return 111;
        } else {
            return 102;
        }
    }

    @Override
    public synchronized void showFiles(List<DownloadTask> files) {
        if (files == null) {
            return;
        }
        hideProgress();
        // only view mode 2 is rendered here, other modes are handled by setViewMode
        if (viewMode != 2) {
            setViewMode(viewMode);
            return;
        }

        List<DownloadTask> filelist = folderFileMap == null ? null :
                folderFileMap.get(currentFolderPath);
        filelist = folderFileMap == null ? null : folderFileMap.get(currentFolderPath);
        // A non-empty folder gets a fresh AudioAdapter over a copy of its list on every call, so
        // listeners and checkbox state are rebuilt from the current fields.
        if (filelist != null && filelist.size() > 0) {
            this.files = new ArrayList<>();
            this.files.addAll(filelist);
            if (viewMode == 2) {
                adapter = new AudioAdapter(getContext(), checkboxVisible, pageMode);
                adapter.setItems(this.files);
                adapter.setItemClickListener(this::playItem);
                adapter.setItemCheckListener(this);
                adapter.setItemActionListener(new BaseFileAdapter.ItemActionListener() {
                    @Override
                    public void onMoreClick(DownloadTask item, int position, View anchor, Drawable icon) {
                        // The menu is told whether this item is already selected by looking its
                        // path up in DownloadSelector.selectedTasks.
                        FileActions.showItemMenu(getActivity(), anchor, null,item, position, icon, itemActionListener, FileMenuPopup.FLAG_MASK_ENCRYPT_BASIC, DownloadSelector.selectedTasks.containsKey(item.getPath()));
                        QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()), PrefsHolder.getInstance().getS3(), TrackingKeys.llyGdSsd);
                    }

                    @Override
                    public void onFavoriteClick(DownloadTask item, int position) {

                    }
                });
                recyclerView.setAdapter(adapter);
                emptyView.setVisibility(View.GONE);
                dispatchNoData(false);
            }
        } else {
            // An existing adapter is emptied rather than dropped, so it stays attached to the
            // recycler view while the empty view is shown.
            if (viewMode == 2 && adapter != null) {
                this.files = new ArrayList<>();
                adapter.setItems(this.files);
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            dispatchNoData(true);
        }
    }

    private void playItem(DownloadTask item, int position, Drawable icon) {
        // The item argument is ignored; the player receives the adapter's whole item list and the
        // entry at position.
        MediaLauncher.startPlayer(this, adapter.items, adapter.items.get(position), position, false);
        QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()), PrefsHolder.getInstance().getS3(), TrackingKeys.llyGdYinpDj);
    }

    public void setCheckboxVisible(boolean isCheckboxVisible) {
        this.checkboxVisible = isCheckboxVisible;
        if (adapter != null) {
            adapter.setCheckable(isCheckboxVisible);
        }
        if (fileAdapter != null) {
            fileAdapter.setShowCheckbox(isCheckboxVisible);
        }
        if (folderAdapter != null) {
            folderAdapter.setCheckboxVisible(isCheckboxVisible);
        }
        // Hiding checkboxes also clears select-all. The box is visible only in view mode 2 with
        // checkboxes shown, so view mode 1 with checkboxes on still gives GONE.
        if (selectAllBox != null) {
            if (!checkboxVisible) {
                selectAllBox.setChecked(false);
            }
            selectAllBox.setVisibility(viewMode != 2 || !checkboxVisible ? View.GONE : View.VISIBLE);
        }
    }

    public void setSelectMode(boolean selectMode) {
        // Select mode is stored in checkboxAllowed, and each existing adapter is enabled or
        // disabled to match.
        this.checkboxAllowed = selectMode;
        if (adapter != null) {
            adapter.setEnabled(selectMode);
        }
        if (fileAdapter != null) {
            fileAdapter.setEnabled(selectMode);
        }
        if (folderAdapter != null) {
            folderAdapter.setSelectable(selectMode);
        }
    }

    public void refreshAdapter() {
        loadData();
    }

    public boolean updateView() {
        // True when there is no empty view yet or it is showing, so a fragment whose view is not
        // built counts as empty.
        return emptyView == null || emptyView.getVisibility() == View.VISIBLE;
    }

    /**
     * Page modes outside 0 to 2 give an empty name.
     */
    @Override
    public String getPageName(Activity activity) {
        // A null activity also fails the instanceof test and gets an empty name.
        if (!(activity instanceof PausableActivity)) {
            return "";
        }
        String pageNames = "";
        switch (((PausableActivity) activity).getPageMode()) {
            case 0: {
                pageNames = TrackingKeys.fswjYp;
                break;
            }
            case 1: {
                pageNames = TrackingKeys.yjswjYp;
                break;
            }
            case 2: {
                pageNames = TrackingKeys.bdwjYp;
                break;
            }
        }
        return pageNames;
    }

    @Override
    public boolean shouldReportPage() {
        return false;
    }

}
