/*
 * Shows image entries in a grid with sticky headers and lets the user open them in a pager or
 * select them. Entries arrive on two paths that both end in updateAlbumGrid: LoadAlbumTask, which
 * reads the file database or the FilesBrowser list, and onScanned, which takes FilesBrowser scan
 * results for request code 113. updateAlbumGrid groups entries by their getQuality value, hands
 * the list to DownloadManager, sorts it and builds a StickyDateGridAdapter. Click and check
 * handlers then act on DownloadManager's task list. The scroll position is kept in the position
 * field, saved with instance state, and used to scroll the grid after each rebuild.
 */
package com.iqiyi.amoeba.filepicker.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.adapter.GenericListAdapter;
import com.iqiyi.amoeba.filepicker.adapter.StickyDateGridAdapter;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.browser.ScanCallback;
import com.iqiyi.amoeba.filepicker.listener.OnItemMoveListener;
import com.iqiyi.amoeba.filepicker.sort.CollatedNameComparator;
import com.iqiyi.amoeba.imageviewer.ImagePagerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the icon-click, item-check and header-click listener for each adapter it builds. It is
 * also a FilesBrowser observer from onViewCreated until onDestroyView.
 */
public class AlbumGridFragment extends GenericFileListFragment implements
        GenericListAdapter.IconClickListener,
        StickyDateGridAdapter.OnItemCheckListener,
        StickyDateGridAdapter.OnHeaderClickListener,
        ScanCallback {

    private GridView gridView;
    private OnItemMoveListener listener;
    private ProgressBar progressBar;
    private View emptyView = null;
    /**
     * Stored even with no adapter; updateAlbumGrid passes it to setSelectMode at the end of every
     * rebuild.
     */
    private boolean checkEnable = true;
    /**
     * First visible grid index, seeded from arguments and restored from saved state. It is updated
     * by scrolling only while a move listener is set.
     */
    private int position = 0;
    /**
     * Replaced only on the UI thread, with a copy of the latest scan result.
     */
    private List<DownloadTask> items = new ArrayList<>();

    /**
     * -1 means there is nothing to restore. It is set just before the pager opens and consumed in
     * onResume.
     */
    private int savedFirstVisible = -1;


    /**
     * Fragments are recreated through this no-argument constructor, so settings travel in the
     * arguments Bundle built by newInstance.
     */
    @SuppressLint("ValidFragment")
    public AlbumGridFragment() {
    }

    public void setMoveListener(OnItemMoveListener listener) {
        this.listener = listener;
    }

    /**
     * Keys must match the ones read in onCreate; "is_checkbox_visible" is not read anywhere in
     * this class.
     */
    public static AlbumGridFragment newInstance(boolean checkboxVisible,boolean checkEnable ,int position) {
        AlbumGridFragment fragment=new  AlbumGridFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_checkbox_visible", checkboxVisible);
        bundle.putBoolean("checkEnable", checkEnable);
        bundle.putInt("extra_position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_album_header;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            position = arguments.getInt("extra_position", 0);
            checkEnable=arguments.getBoolean("checkEnable",true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra_position", position);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            final int pos = savedInstanceState.getInt("extra_position", -1);
            // Only a positive saved value overrides; a saved 0 or the missing-key default -1 keeps
            // the value taken from arguments.
            if (pos > 0) {
                position = pos;
            }

        }
        gridView = view.findViewById(R.id.album_grid);
        progressBar=(ProgressBar)view.findViewById(R.id.pb);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (AlbumGridFragment.this.listener != null) {
                    position = firstVisibleItem;
                }

            }
        });
        emptyView = view.findViewById(R.id.empty_view);

        gridView.setOnItemClickListener(this::onAlbumItemClick);
        gridView.setOnItemLongClickListener(this::onAlbumItemLongClick);
        // Registration must be undone in onDestroyView. loadAlbums then starts the first load
        // using the current position.
        FilesBrowser.getInstance().addObserver(this);
        loadAlbums();
    }

    /**
     * In checkbox mode the grid index is looked up in DownloadManager's task list, so that list
     * must be in the same order as the adapter's entries.
     */
    private void onAlbumItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if(checkboxVisible){
            onIconClick(DownloadManager.getInstance().getDownloadTask(position),null);
            if (listener != null) {
                listener.onDataRefresh();
            }
        }else {
            // Recorded so onResume can jump back to the same place when the pager returns.
            savedFirstVisible = gridView.getFirstVisiblePosition();
            Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
            intent.putExtra("pos", position);
            intent.putExtra("photomode", false);
            intent.putExtra("checkboxVisuable", checkboxVisible);
            intent.putExtra("isCheckBoxEnabled", checkEnable);
            PrefsHolder.getInstance().setS2("");
            PrefsHolder.getInstance().setS3(getPageAlias());
            PrefsHolder.getInstance().setS4(Integer.toString(position));
            PrefsHolder.getInstance().setSubRpage(getPageTag(getActivity()));
            QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()), getPageAlias(), TrackingKeys.llyGdTupDj);
            // Request code 0 is not checked; onActivityResult reacts to the result code alone.
            startActivityForResult(intent, 0);
        }


    }

    /**
     * Returns true in every case, so the long press is consumed and the normal click does not also
     * fire.
     */
    private boolean onAlbumItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
        FragmentActivity ac = getActivity();
        if (!(ac instanceof PausableActivity)) {
            return true;
        }
        PausableActivity pa = (PausableActivity) ac;
        int hostPageMode = pa.getPageMode();
        // The select-mode change is sent only for page modes 1 and 2.
        if (ac != null && (hostPageMode == 2 || hostPageMode == 1)) {
            pa.onSelectModeChanged(true);
        }
        return true;
    }

    /**
     * load albums asynchronously
     */
    public void loadAlbums() {
        // Runs on DownloadManager.executor rather than AsyncTask's default executor.
        new LoadAlbumTask(this, position).executeOnExecutor(DownloadManager.executor);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FilesBrowser.getInstance().removeObserver(this);
    }

    /**
     * Represents that files scanning has been finished
     */
    @Override
    public void onScanned(List<DownloadTask> files, int requestCode) {
        // items is replaced and the grid redrawn only for this fragment's request code. Both are
        // posted to the UI thread because updateAlbumGrid touches views.
        Activity activity = getActivity();
        if (requestCode == getRequestCode() && activity != null) {
            // A shallow copy is taken on the callback thread, so the list posted to the UI thread
            // is a separate list object from the one passed in.
            final List<DownloadTask> copy = new ArrayList<>(files);
            activity.runOnUiThread(() -> {
                items = copy;
                refreshGrid();
            });
        }

    }
    private void refreshGrid(){
        updateAlbumGrid(items);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 101 is handled. It refreshes the current adapter, and when
        // DownloadManager reports favorites it also rebuilds the grid from DownloadManager's
        // tasks.
        switch (resultCode) {
            case 101:
                if (adapter!=null){
                    adapter.notifyDataSetChanged();
                }
                if(DownloadManager.getInstance().hasFavorite ){
                    updateAlbumGrid(DownloadManager.getInstance().getDownloadTasks());
                }

                break;
        }
    }

    @Override
    public void onResume() {
        // gridView exists here because onViewCreated has already run. Resetting to -1 stops later
        // resumes from jumping back again.
        if (savedFirstVisible != -1) {
            gridView.setSelection(savedFirstVisible);
            savedFirstVisible = -1;
        }
        super.onResume();
    }


    /**
     * show progress view
     */
    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * hide progress view
     */
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Gives each entry a 1-based group number, in order of first appearance of its getQuality
     * value. For example, values 5, 7, 5, 9 get pos 1, 2, 1, 3. The list is changed in place and
     * the same list is returned.
     */
    private List<DownloadTask> assignSelectionIndex(List<DownloadTask> currentEntries) {
        Map<Integer, Integer> positionMap = new HashMap<>();
        int index = 1;
        for (DownloadTask e : currentEntries) {

            Integer date = e.getQuality();
            if (!positionMap.containsKey(date)) {
                e.setPos(index);
                positionMap.put(date, index);
                index++;
            } else {
                e.setPos(positionMap.get(date));
            }
        }
        return currentEntries;
    }


    /**
     * Counts entries per getQuality value; values 5, 7, 5 give {5=2, 7=1}. The map is passed to
     * StickyDateGridAdapter alongside the entries.
     */
    public Map<Integer, Integer> countById(List<DownloadTask> entries) {
        Map<Integer, Integer> id_count = new HashMap<>();
        List<Integer> id_list = new ArrayList<>();
        for (DownloadTask entry : entries) {
            id_list.add(entry.getQuality());
        }
        for (Integer oi : id_list) {
            Integer i = id_count.get(oi);
            if (i == null) {
                i = 1;
            } else {
                i += 1;
            }
            id_count.put(oi, i);
        }
        return id_count;
    }

    /**
     * call back when sticky view header clicked
     */
    @Override
    public void onHeaderClick(View headerView, int headerId) {
        // Requests the same page for every header; headerId is not used.
        if (listener != null)
            listener.onShowPage(1, 0);
    }

    /**
     * pos is a group number from assignSelectionIndex, so every task in DownloadManager's list
     * with that group number is added or removed. exist is read once before the loop, so all
     * matches move in the same direction. In both branches the action depends on exist, not on
     * checked. add_flag ends up reflecting the last match, and stays true when nothing matches.
     */
    @Override
    public void onItemCheck(long pos, boolean checked) {
        boolean add_flag = true;
        List<DownloadTask> tmp = DownloadManager.getInstance().getDownloadTasks();
        boolean exist = DownloadManager.getInstance().hasPos(pos);
        for (DownloadTask t : tmp) {
            if (t.getPos() == pos) {
                if (checked) {
                    if (exist) {
                        add_flag = false;
                        DownloadManager.getInstance().removeTask(t);//deselect
                    } else {
                        add_flag = true;
                        DownloadManager.getInstance().addTask(t);//select
                    }
                } else {
                    if (exist) {
                        add_flag = false;
                        DownloadManager.getInstance().removeTask(t);//deselect both checkBox and icon
                    } else {
                        add_flag = true;
                        DownloadManager.getInstance().addTask(t);//select both checkBox and icon
                    }
                }
                // Both listeners are notified once per matched task, not once per call.
                if (listener != null)
                    listener.onDataRefresh();
                if(selectListener!=null){
                    selectListener.onFileSelectChange();
                }
            }

        }
        // Sends a select or deselect tracking event, chosen by add_flag.
        QosReporter.getInstance().postItemClick(
                "", TrackingKeys.fswjTpQbxc, TrackingKeys.fswjWjq, add_flag ? TrackingKeys.gxwjan : TrackingKeys.qxgxwjan);
    }

    @Override
    public void onIconClick(DownloadTask file, Drawable icon) {
        super.onIconClick(file, icon);
        if (listener != null) {
            listener.onDataRefresh();
        }
    }

    /**
     * update the grid view with the given files
     */
    protected synchronized void updateAlbumGrid(List files) {
        Context ctx = getContext();

        if (ctx == null) {
            return;
        }
        hideProgress();

        if (files != null && files.size() > 0) {
            // Group numbers are set before the list reaches DownloadManager and syncTaskFields, so
            // the stored tasks already carry their pos values.
            List<DownloadTask> entries = assignSelectionIndex(files);
            //update image file list
            DownloadManager.getInstance().setDownloadTasks(entries);
            DownloadManager.getInstance().syncTaskFields();
            Map<Integer, Integer> map = countById(files);
            List<DownloadTask> sortedFiles = new ArrayList<>(entries);
            // A comparator failure is printed and then rethrown, so it still fails the update.
            try {
              Collections.sort(sortedFiles, new CollatedNameComparator());
            }catch(Exception e){
                e.printStackTrace();
                throw e;
            }
            // The list object given to setDownloadTasks is reordered in place into sorted order
            // rather than being replaced.
            entries.clear();
            entries.addAll(sortedFiles);
            // A new adapter is built on every update, so each listener has to be attached again.
            adapter = new StickyDateGridAdapter(ctx, entries, map);
            gridView.setAdapter(adapter);
            adapter.setEnabled(checkboxVisible);
            ((StickyDateGridAdapter) adapter).setOnHeaderClickListener(this);
            adapter.setIconClickListener(this);
            ((StickyDateGridAdapter) adapter).setOnItemCheckListener(this);
            emptyView.setVisibility(View.GONE);
            dispatchNoData(false);
        } else {
            // Covers both a null list and an empty list.
            dispatchNoData(true);
            emptyView.setVisibility(View.VISIBLE);
        }
        // Runs for both empty and non-empty results, reapplying the scroll position and the
        // selection mode.
        scrollToPosition(gridView, position);
        setCheckEnable(checkEnable);
    }

    /**
     * Smooth-scrolls so that position sits at the top with zero offset; a null grid is ignored.
     */
    public static void scrollToPosition(final GridView gridView, final int position) {
        if (gridView != null) {
            gridView.smoothScrollToPositionFromTop(position, 0,
                    0);
        }
    }

    public GridView getGridView() {
        return gridView;
    }

    /**
     * set if checkbox is checkable
     */
    public void setCheckEnable(boolean enabled) {
        checkEnable = enabled;
        if (adapter != null) {
            adapter.setSelectMode(checkEnable);
        }
    }

    /**
     * checkboxVisible is an inherited field; it is applied now if an adapter exists and again by
     * the next updateAlbumGrid.
     */
    public void setCheckboxVisible(boolean checkboxVisible) {
        this.checkboxVisible = checkboxVisible;
        if (adapter != null) {
            adapter.setEnabled(checkboxVisible);
        }
    }

    @Override
    public String getPageName(Activity activity) {
        // Non-PausableActivity hosts and unknown page modes report an empty page name.
        if (!(activity instanceof PausableActivity)) {
            return "";
        }
        int hostPageMode = ((PausableActivity) activity).getPageMode();
        switch (hostPageMode) {
            case 0:
                return TrackingKeys.fswjTpXjzp;
            case 1:
                return TrackingKeys.yjswjTp;
            case 2:
                return TrackingKeys.tupChakan;
            default:
                return "";
        }
    }

    @Override
    public String getPageTag(Activity activity) {
        // Unlike getPageName, page mode 1 returns an empty tag here.
        if(activity==null||!(activity instanceof PausableActivity)){
            return "";
        }
        int hostPageMode = ((PausableActivity) activity).getPageMode();
        switch(hostPageMode){
            case 0:
                return TrackingKeys.fswjTpQbxc;
            case 2:
                return TrackingKeys.bdwjTpQbxc;
            default:
                return "";
        }
    }

    /**
     * The same code filters scan results in onScanned and picks the FilesBrowser list in
     * LoadAlbumTask.
     */
    protected int getRequestCode() {
        return 113;
    }

    @Override
    public boolean shouldReportPage() {
        // Returning false marks this page as one the page-level reporting does not cover.
        return false;
    }

    /**
     * async albums loading task
     */
    static class LoadAlbumTask extends AsyncTask<String, Integer, List<DownloadTask>> {
        WeakReference<AlbumGridFragment> activityRef;
        List<DownloadTask> items;
        int position;

        LoadAlbumTask(AlbumGridFragment activity, int position) {
            this.activityRef = new WeakReference<>(activity);
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            AlbumGridFragment activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showProgress();
            super.onPreExecute();
        }

        @Override
        protected List<DownloadTask> doInBackground(String... paths) {
            // When the first-scan flag is false, entries of type 3 are read from the database.
            // Otherwise the FilesBrowser list is used only if it is already loaded; if not, the
            // result is null and the progress bar stays until onScanned delivers data.
            if(!AppPreferences.getInstance().isFirstScanMedia()) {
                items = FileDbManager.getInstance().queryFilesByType(3);
            }
            else if(FilesBrowser.getInstance().imageListLoaded){
                AlbumGridFragment fragment = activityRef.get();
                if (fragment != null) {
                    items = FilesBrowser.getInstance().getListByType(fragment.getRequestCode());
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<DownloadTask> entries) {
            deliverResult(entries);
        }

        /**
         * Does nothing when the fragment is gone or the result is null.
         */
        protected void deliverResult(List<DownloadTask> entries) {
            final AlbumGridFragment activity = activityRef.get();
            if (activity == null || entries == null) {
                return;
            }
            activity.updateAlbumGrid(entries);
        }
    }
}
