/*
 * Shows files of one type in a four-column grid, where a tap either opens the file or toggles it
 * in the DownloadManager selection. Data arrives by two paths: loadData runs LoadFilesTask on
 * DownloadManager.executor, and onScanned accepts scan results whose data type matches
 * getDataType, processes them on TaskExecutor and posts them to the UI thread. Both paths end in
 * showFiles, which refills the shared fileList, reports its size to the AppNumsListener and builds
 * the AppAdapter on the first non-empty result. fileType and senderMode together choose the
 * data-type code (104, 105, 114 or 115), the scan flag checked by isSelectModeEnabled, and the
 * tracking keys.
 */
package com.iqiyi.amoeba.filepicker.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;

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
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.adapter.AppAdapter;
import com.iqiyi.amoeba.filepicker.adapter.image.ApkIconLoader;
import com.iqiyi.amoeba.filepicker.browser.FileScanner;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.sort.DirFirstValueDescComparator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileGridFragment extends BaseFileListFragment {


    /**
     * Kept so onDetach can cancel the load; it is assigned only in loadData.
     */
    private AsyncTask<String, Integer, List<DownloadTask>> loadTask;

    private ApkIconLoader iconLoader;

    /**
     * The list handed to the adapter. showFiles clears and refills it in place and then only calls
     * notifyDataSetChanged on an existing adapter, so it is never reassigned.
     */
    protected List<DownloadTask> fileList = new ArrayList<>();

    /**
     * Starts true, so taps act until setSelectMode(false) turns them off.
     */
    private boolean selectMode = true;

    public AppNumsListener appNumsListener = null;

    @SuppressLint("ValidFragment")
    public FileGridFragment() {

    }

    public static FileGridFragment newInstance(boolean isSenderMode, boolean isCheckboxVisible,
                                               int fileType, int pageMode) {
        FileGridFragment fragment = new FileGridFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_sender_mode", isSenderMode);
        bundle.putBoolean("is_checkbox_visible", isCheckboxVisible);
        bundle.putInt("file_type", fileType);
        bundle.putInt("page_mode", pageMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Created before super.onViewCreated because showFiles builds the adapter only when
        // iconLoader is non-null, so it must exist before any data can arrive.
        iconLoader = new ApkIconLoader(this);
        super.onViewCreated(view, savedInstanceState);
        // Four columns with vertical scrolling.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getContext(), 4);
        mGridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mGridLayoutManager);
    }


    @Override
    public void onItemClick(DownloadTask task, int position, Drawable appicon) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // With select mode off, taps are ignored entirely.
        if (selectMode) {
            // The host activity must be a PausableActivity, otherwise this cast throws
            // ClassCastException.
            int hostPageMode = ((PausableActivity) activity).getPageMode();
            // items are opened directly only on pages 1 and 2, elsewhere they are toggled in the selection
            boolean isOpen = hostPageMode == 1 || hostPageMode == 2;
            // File types 1 and 2 open the file on pages 1 and 2 and report the same click key.
            // File type 0, or any type on page 0, falls through to toggling; for example, type 2
            // on page 0 toggles.
            if (fileType == 2 && isOpen) {
                FileUtils2.openFile(activity, new File(task.getPath()));
                String pageName = getPageName(activity);
                String pageTag = getPageTag(activity);
                QosReporter.getInstance().postItemClick(pageName, pageTag,
                        PrefsHolder.getInstance().getS3(), TrackingKeys.ylwjian);
            } else if (fileType == 1 && isOpen) {
                FileUtils2.openFile(activity, new File(task.getPath()));
                String pageName = getPageName(activity);
                String pageTag = getPageTag(activity);
                QosReporter.getInstance().postItemClick(pageName, pageTag,
                        PrefsHolder.getInstance().getS3(), TrackingKeys.ylwjian);
            } else {
                if (DownloadManager.getInstance().containsTask(task)) {
                    DownloadManager.getInstance().removeTask(task);
                } else {
                    // A newly selected task keeps the icon's bitmap as its thumbnail when the icon
                    // is a BitmapDrawable, and null otherwise.
                    task.setThumbnail(appicon instanceof BitmapDrawable ? ((BitmapDrawable) appicon).getBitmap() : null);
                    DownloadManager.getInstance().addTask(task);
                }
                // Only the tapped cell is redrawn, then the select listener is told the selection
                // changed.
                adapter.notifyItemChanged(position);
                notifySelectListener();
            }
        }
    }

    @Override
    protected void loadData() {
        loadTask = new LoadFilesTask(this).executeOnExecutor(DownloadManager.executor);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    protected boolean isSelectModeEnabled() {
        boolean isMediaCategory = fileType == 1;
        if (senderMode) {
            return isMediaCategory ? FilesBrowser.getInstance().appListLoaded :
                    FilesBrowser.getInstance().localScanDone;
        } else {
            return FilesBrowser.getInstance().receiveScanDone;
        }
    }

    @Override
    public void onDetach() {
        loadTask.cancel(true);
        super.onDetach();
    }

    public void setCheckboxVisible(boolean isCheckboxVisible) {
        this.checkboxVisible = isCheckboxVisible;
        if (adapter != null) {
            adapter.setCheckable(isCheckboxVisible);
        }
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if (adapter != null) {
            adapter.setEnabled(selectMode);
        }
    }

    public interface AppNumsListener {
        void onAppNums(int apps);
    }

    public void setSelectListener(AppNumsListener appNumsListener) {
        this.appNumsListener = appNumsListener;
    }

    public void notifyAppNums(int apps) {
        // Reads the field once, so the null check and the call use the same listener even if it is
        // replaced in between.
        AppNumsListener listener = appNumsListener;
        if (listener != null) {
            listener.onAppNums(apps);
        }
    }

    public int getFileType() {
        return fileType;
    }

	@Override
	protected int getDataType() {
        // For example, a sender page with fileType 2 gets 115, the only code that processFiles and
        // LoadFilesTask treat specially, and a receiving page with fileType 1 gets 104.
        boolean isMediaCategory = fileType == 1;
		if (senderMode) {
            return isMediaCategory ? 114 : 115;
		} else {
            return isMediaCategory ? 104 : 105;
		}
	}

	@Override
	public void onScanned(List<DownloadTask> files, int dataType) {
		final Activity activity = getActivity();
		// Results for other data types, or ones arriving after the fragment has lost its activity,
		// are dropped.
		if (dataType == getDataType() && activity != null) {
            TaskExecutor.execute(() -> processFiles(dataType, files, activity));
		}
	}

    private void processFiles(int dataType, List<DownloadTask> files, Activity activity) {
        // For 115 the results are filtered and sorted, saved as database type 2 and deduplicated
        // by path; other codes are only deduplicated. Both run off the UI thread and reach
        // showFiles through runOnUiThread.
        if (dataType == 115) {
            List<DownloadTask> imageList = FileScanner.filterAndSort(files, activity.getApplicationContext());
            FileDbManager.getInstance().replaceFilesByType(2, imageList);
            List<DownloadTask> images = FileScanner.distinctByPath(imageList);
            activity.runOnUiThread(() -> displayAppFiles(images));
        } else {
            List<DownloadTask> distinct = FileScanner.distinctByPath(files);
            activity.runOnUiThread(() -> showScannedFiles(distinct));
        }
    }

    private void displayAppFiles(List<DownloadTask> files) {
        showFiles(files);
    }

    private void showScannedFiles(List<DownloadTask> files) {
        showFiles(files);
    }

    @Override
    protected void showFiles(List<DownloadTask> files) {
        if (files == null) {
            return;
        }
		fileList.clear();
		fileList.addAll(files);
		// The count is reported before the emptiness check, so the listener also hears 0 for an
		// empty result.
		notifyAppNums(fileList.size());
		hideProgress();
        // The adapter is built lazily on the first non-empty result. If iconLoader is still null,
        // the result falls into the empty branch even when files is non-empty.
        if (fileList != null && fileList.size() > 0 && iconLoader != null) {
            if (adapter == null) {
                int type = getFileType();
                adapter = new AppAdapter(getContext(), checkboxVisible,
                        iconLoader, type, pageMode);
                adapter.setItems(fileList);
                adapter.setItemCheckListener(this);
                adapter.setItemClickListener(this);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            emptyView.setVisibility(View.GONE);
            // This listener receives true when items are shown and false when the list is empty.
            if (noDataListener != null) {
                noDataListener.onNoData(true);
            }
        } else {
            // An existing adapter is cleared and kept attached rather than replaced.
            if (adapter != null) {
                adapter.clearItems();
                adapter.notifyDataSetChanged();
            }
            emptyView.setVisibility(View.VISIBLE);
            if (noDataListener != null) {
                noDataListener.onNoData(false);
            }
        }
    }

    public boolean isEmptyVisible() {
        // True when there is no empty view yet or it is visible.
        return emptyView == null || emptyView.getVisibility() == View.VISIBLE;
    }

    /**
     * Holds the fragment weakly; each step re-reads it and gives up if it has been collected.
     */
    public static class LoadFilesTask extends AsyncTask<String, Integer, List<DownloadTask>> {

        WeakReference<FileGridFragment> fragmentRef;

        LoadFilesTask(FileGridFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            FileGridFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            super.onPreExecute();
            fragment.showProgress();
        }

        @Override
        protected List<DownloadTask> doInBackground(String... params) {
            FileGridFragment fragment = fragmentRef.get();
            Activity activity = null;
            if (fragment != null) {
                activity = fragment.getActivity();
            }
            // Without a live fragment and activity the task returns null, and onPostExecute then
            // leaves the display unchanged.
            if (fragment != null && activity != null) {
                int dataType = fragment.getDataType();
                List<DownloadTask> fileList = null;
                // Once the scan is ready, the list comes from FilesBrowser for the fragment's data
                // type. For 115 it is filtered, sorted and stored as database type 2 while
                // isFirstScanMedia is true, and read back from the database after that.
                if (fragment.isSelectModeEnabled()) {
                    fileList = FilesBrowser.getInstance().getListByType(dataType);
                    if (dataType == 115) {
                        if (AppPreferences.getInstance().isFirstScanMedia()) {
                            fileList = FileScanner.filterAndSort(fileList,
                                    activity.getApplicationContext());
                            FileDbManager.getInstance().replaceFilesByType(2, fileList);
                        } else {
                            fileList = FileDbManager.getInstance().queryFilesByType(2);
                        }
                    }
                } else if (dataType == 115 && !AppPreferences.getInstance().isFirstScanMedia()) {
                    fileList = FileDbManager.getInstance().queryFilesByType(2);
                }
                List<DownloadTask> resultList = null;
                if (fileList != null) {
                    // Deduplication is given a copy, so fileList itself is left as it was, and the
                    // result is ordered by DirFirstValueDescComparator.
                    resultList = FileScanner.distinctByPath(new ArrayList<>(fileList));
                    try {
                        Collections.sort(resultList, new DirFirstValueDescComparator());
                    } catch (Exception e) {
                        e.printStackTrace();
						throw e;
                    }
                }
                return resultList;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<DownloadTask> files) {
            FileGridFragment fragment = fragmentRef.get();
            if (fragment != null && files != null) {
                fragment.showFiles(files);
            }
        }

    }

    @Override
    public String getPageName(Activity activity) {
        String pageName = "";
        if (activity == null || !(activity instanceof PausableActivity)) {
            return pageName;
        }
        // Page names exist only for file types 0 and 1, while file type 2 gets its key from
        // getPageTag instead. Either method returns an empty string for the other types or for
        // page modes outside 0 to 2.
        if (fileType == 1 || fileType == 0) {
            switch (((PausableActivity) activity).getPageMode()) {
                case 0: {
                    pageName = TrackingKeys.fswjYyYaz;
                    break;
                }
                case 1: {
                    pageName = TrackingKeys.yjswjYyYaz;
                    break;
                }
                case 2: {
                    pageName = TrackingKeys.bdwjYyYaz;
                    break;
                }
            }
        }
        return pageName;
    }

    @Override
    public String getPageTag(Activity activity) {
        String pageTag = "";
        if (activity == null || !(activity instanceof PausableActivity)) {
            return pageTag;
        }
        // So a click on a file type 1 item reports an empty tag, and one on a file type 2 item
        // reports an empty page name.
        if (fileType == 2) {
            switch (((PausableActivity) activity).getPageMode()) {
                case 0: {
                    pageTag = TrackingKeys.fswjYyWaz;
                    break;
                }
                case 1: {
                    pageTag = TrackingKeys.yjswjYyWaz;
                    break;
                }
                case 2: {
                    pageTag = TrackingKeys.bdwjYyWaz;
                    break;
                }
            }
        }
        return pageTag;
    }

    @Override
    public boolean shouldReportPage() {
        return false;
    }

}
