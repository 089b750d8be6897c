/*
 * Shows a file picker list that starts at a root list of storage and category tabs, lets the user
 * step into directories with a breadcrumb bar, and shows cached lists of documents, zips, e-books
 * and other files. onViewCreated builds the views, registers with FilesBrowser and starts
 * LoadFilesTask, whose background step fills new category lists and posts them back to the UI
 * thread before refreshList rebinds the adapters. Later scan results arrive through onScanned and
 * are also applied on the UI thread. currentType records which view is shown, and the breadcrumb
 * adapter's item list records the navigation path. Row taps add or remove tasks in
 * DownloadManager, open files or descend into folders, and the registered listeners hear about
 * selection and empty-state changes.
 */
package com.iqiyi.amoeba.filepicker.list;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.FileUtils2;
import com.iqiyi.amoeba.common.util.ItemActionListener;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.FileMenuPopup;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.adapter.BaseFileAdapter;
import com.iqiyi.amoeba.filepicker.adapter.FileListAdapter;
import com.iqiyi.amoeba.filepicker.adapter.FileListAdapter2;
import com.iqiyi.amoeba.filepicker.adapter.StorageAdapter;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.browser.ScanCallback;
import com.iqiyi.amoeba.filepicker.model.PathEntry;
import com.iqiyi.amoeba.filepicker.model.PickerItem;
import com.iqiyi.amoeba.filepicker.listener.EmptyStateListener;
import com.iqiyi.amoeba.filepicker.listener.ShareTransferListener;
import com.iqiyi.amoeba.filepicker.fileops.DocumentsUtils;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.filepicker.launch.MediaLauncher;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements ScanCallback so FilesBrowser can deliver scan results to onScanned. The fragment
 * registers in onViewCreated and unregisters in onDestroy.
 */
public class FileBrowserFragment extends BaseFragment
    implements ScanCallback
{

    /**
     * Starts at the root list (currentType 1) with four empty category lists. Later code clears
     * and refills these lists in place and never replaces them.
     */
    public FileBrowserFragment()
    {
        emptyView = null;
        multiSelectEnabled = true;
        currentType = 1;
        ebookFiles = new ArrayList();
        documentFiles = new ArrayList();
        zipFiles = new ArrayList();
        otherFiles = new ArrayList();
        initFolder = false;
        // Callbacks handed to FileActions.showItemMenu for the per-row menu. Go by each body, not
        // the name: onItemLongClick merges m3u8, onItemOpen renames, onItemShare asks to confirm a
        // delete, and onItemThumbnailLoaded shares.
        itemActionListener = new ItemActionListener() {

            @Override
            public void onItemImageUpdated(DownloadTask downloadTask, int i, Drawable drawable)
            {
                // transferListener is only set through setTransferListener, so it may still be
                // null here.
                if (transferListener != null)
                {
                    transferListener.onTransferShare(downloadTask, drawable);
                }
            }

            @Override
            public void onItemThumbnailLoaded(DownloadTask downloadTask, int i, Drawable drawable)
            {
                FileActions.shareFileItem(getContext(), downloadTask);
            }

            @Override
            public void onItemIconUpdated(DownloadTask downloadTask, int i, Drawable drawable)
            {
                // Adds or removes the task in DownloadSelector's selection, which onMoreClick
                // reads to mark the menu as selected.
                DownloadSelector.toggleTask(downloadTask);
            }

            @Override
            public void onItemClick(DownloadTask downloadTask, int i)
            {
                FileUtils2.openFile(getContext(), new File(downloadTask.getPath()));
            }

            @Override
            public void onItemLongClick(DownloadTask downloadTask, int i)
            {
                // The completion lambda ignores the merged task and position and refreshes the row
                // that was originally tapped.
                FileActions.mergeM3u8((BaseActivity)getActivity(), downloadTask, i,
                        (mergedTask, mergedPosition, result) -> refreshItem(downloadTask, i));
            }

            @Override
            public void onItemOpen(DownloadTask downloadTask, int i)
            {
                // After the rename, refreshItem rebinds the row and, on page mode 1, asks
                // FilesBrowser to rescan the matching category.
                FileActions.renameFileWithCallback((BaseActivity)getActivity(), downloadTask, i,
                        (renamedTask, renamedPosition, result) -> refreshItem(downloadTask, i), null);
            }

            @Override
            public void onItemShare(DownloadTask downloadTask, int i)
            {
                // The actual delete runs only after confirmation, through deleteFile with the
                // confirmed task and position.
                FileActions.confirmDeleteFile(getActivity(), downloadTask, i,
                        (deletedTask, deletedPosition) -> deleteFile(deletedTask, deletedPosition));
            }

            // This callback and the two below it do nothing in this fragment.
            @Override
            public void onListCleared()
            {
            }

            @Override
            public void onItemDelete(DownloadTask downloadTask, int i)
            {
            }

            @Override
            public void onItemCheckChanged(DownloadTask downloadTask, int i)
            {
            }
        };
    }

    /**
     * senderMode is stored as "is_sender_mode", pageMode as "page_mode" and initFolder as
     * "init_folder", which onCreate reads back.
     */
    public static FileBrowserFragment newInstance(boolean senderMode, int pageMode, boolean initFolder)
    {
        FileBrowserFragment fragment = new FileBrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_sender_mode", senderMode);
        bundle.putInt("page_mode", pageMode);
        bundle.putBoolean("init_folder", initFolder);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The saved-state bundle is only passed to super; the parameter is then reused to hold the
        // arguments from newInstance.
        bundle = getArguments();
        // Without arguments, the fields keep their defaults: senderMode false, pageMode 0 and
        // initFolder as set by the constructor.
        if (bundle != null)
        {
            senderMode = bundle.getBoolean("is_sender_mode");
            pageMode = bundle.getInt("page_mode");
            initFolder = bundle.getBoolean("init_folder");
        }
        // Only the first external root is considered. sdCardPath stays null unless that root is
        // non-empty, exists and reports a non-zero length, and every later use checks it with
        // TextUtils.isEmpty first.
        String roots[] = MediaFileUtils.getExternalStorageRoots(getActivity());
        if (roots != null && roots.length > 0 && !TextUtils.isEmpty(roots[0]) && (new File(roots[0])).exists() && (new File(roots[0])).length() > 0L)
        {
            sdCardPath = roots[0];
        }
    }

    /**
     * getPageMode values 0, 1 and 2 select the sender, receiver and browser tracking pages. Any
     * other value, or an activity that is not a PausableActivity, gives an empty name.
     */
    @Override
    public String getPageName(Activity activity)
    {
        if (activity == null || !(activity instanceof PausableActivity)) {
            return "";
        }
        switch (((PausableActivity)activity).getPageMode())
        {
        default:
            return "";
        case 0:
            return TrackingKeys.RPAGE_SENDER;
        case 1:
            return TrackingKeys.RPAGE_RECEIVER;
        case 2:
            return TrackingKeys.RPAGE_BROWSER;
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_storage;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle)
    {
        // The order matters: initViews creates the views that notifyNoData, showProgress and the
        // loader touch. Registering before the load starts lets scan results that arrive during
        // loading reach onScanned.
        super.onViewCreated(view, bundle);
        initViews();
        // Reports "no data" up front because the fragment opens on the root list.
        notifyNoData(true);
        FilesBrowser.getInstance().addObserver(this);
        showProgress();
        startLoading();
    }

    private void loadFiles()
    {
        // Sender mode waits for the local scan and receiver mode for the receive scan.
        boolean scanDone;
        if (senderMode)
        {
            // Runs inside LoadFilesTask.doInBackground, so nothing here may touch views directly.
            // showProgress below posts to the UI thread.
            scanDone = FilesBrowser.getInstance().localScanDone;
        } else
        {
            scanDone = FilesBrowser.getInstance().receiveScanDone;
        }
        showProgress();
        // Fills new lists here, off the UI thread; the adapter goes on binding the shared lists
        // until replaceCachedLists swaps these in on the UI thread.
        List<DownloadTask> ebooks = new ArrayList<>();
        List<DownloadTask> zips = new ArrayList<>();
        List<DownloadTask> documents = new ArrayList<>();
        List<DownloadTask> others = new ArrayList<>();
        // Chooses one of three sources. When isFirstScanMedia is false, sender mode reads
        // FileDbManager (type 12 into e-books, type 11 into zips, key "extra_doc" into documents)
        // and receiver mode reads FilesBrowser's received lists. Otherwise, once the matching scan
        // is done, both modes read FilesBrowser's in-memory lists. If neither holds, all four
        // lists stay empty, and the swap below then empties the cached lists.
        if (!AppPreferences.getInstance().isFirstScanMedia())
        {
            // target and source are reassigned for each category in turn; the raw List types let
            // database results and FilesBrowser lists share one variable.
            List target = ebooks;
            List source;
            if (senderMode)
            {
                source = FileDbManager.getInstance().queryFilesByType(12);
            } else
            {
                source = FilesBrowser.getInstance().ebooks;
            }
            target.addAll(source);
            target = zips;
            if (senderMode)
            {
                source = FileDbManager.getInstance().queryFilesByType(11);
            } else
            {
                source = FilesBrowser.getInstance().receivedZipFiles;
            }
            target.addAll(source);
            target = documents;
            if (senderMode)
            {
                source = FileDbManager.getInstance().queryFilesByKey("extra_doc");
            } else
            {
                source = FilesBrowser.getInstance().receivedExtraDocs;
            }
            target.addAll(source);
            // In both modes, the "other" list always comes from the received files.
            others.addAll(FilesBrowser.getInstance().receivedOtherFiles);
        } else
        if (scanDone)
        {
            List source;
            if (senderMode)
            {
                // In this branch, sender mode fills the e-book list from FilesBrowser.docFiles,
                // zips from zipFiles and documents from extraDocs.
                source = FilesBrowser.getInstance().docFiles;
            } else
            {
                source = FilesBrowser.getInstance().ebooks;
            }
            ebooks.addAll(source);
            if (senderMode)
            {
                source = FilesBrowser.getInstance().zipFiles;
            } else
            {
                source = FilesBrowser.getInstance().receivedZipFiles;
            }
            zips.addAll(source);
            if (senderMode)
            {
                source = FilesBrowser.getInstance().extraDocs;
            } else
            {
                source = FilesBrowser.getInstance().receivedExtraDocs;
            }
            documents.addAll(source);
            others.addAll(FilesBrowser.getInstance().receivedOtherFiles);
        }
        // If the fragment has lost its activity, the new lists are dropped and the cached ones
        // keep their old contents.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> replaceCachedLists(ebooks, zips, documents, others));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // needsRefresh is only set after opening the image viewer and nothing clears it, so every
        // resume after that rebinds the whole list.
        if (needsRefresh && fileListAdapter != null)
        {
            fileListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops FilesBrowser from calling onScanned on a destroyed fragment.
        FilesBrowser.getInstance().removeObserver(this);
    }

    private void initViews()
    {
        final Activity activity = getActivity();
        // Returns before any view field is set if there is no activity or view. Most later methods
        // dereference these fields without checking.
        if (activity == null || getView() == null) {
            return;
        }
        progressBar = (ProgressBar)getView().findViewById(R.id.pb);
        tabsView = (RecyclerView)getView().findViewById(R.id.rv_directory_tabs);
        listView = (RecyclerView)getView().findViewById(R.id.rv_list);
        divider = getView().findViewById(R.id.divider);
        emptyView = getView().findViewById(R.id.empty_view);
        // The file list scrolls vertically. The breadcrumb bar set up below scrolls horizontally.
        listView.setLayoutManager(new NoBugLinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false));
        // The adapter gets the sending role when the activity's page mode is 0.
        fileListAdapter = new FileListAdapter(activity, pageMode, ((PausableActivity)activity).getPageMode() == 0);
        // A row tap goes to onItemClick (open or descend), and the toggle control goes to
        // toggleSelection (add or remove from DownloadManager).
        fileListAdapter.setActionListener(new FileListAdapter.FileItemListener() {

            @Override
            public void onItemClick(View view, int i)
            {
                FileBrowserFragment.this.onItemClick(i);
            }

            @Override
            public void onItemToggle(int i)
            {
                toggleSelection(i);
            }
        }
);
        fileListAdapter.setItemActionListener(new BaseFileAdapter.ItemActionListener() {

            @Override
            public void onMoreClick(DownloadTask downloadTask, int i, View view, Drawable drawable)
            {
                // The menu mask is basic unless the file name ends with "m3u8". For example,
                // "clip.m3u8" gets FLAG_MASK_MERGE, while "a.txt" or a blank name keeps
                // FLAG_MASK_BASIC.
                int basicMask = FileMenuPopup.FLAG_MASK_BASIC;
                int menuMask = basicMask;
                if (!StringUtil.isBlank(downloadTask.getFileName()))
                {
                    menuMask = basicMask;
                    if (downloadTask.getFileName().endsWith("m3u8")) {
                        menuMask = FileMenuPopup.FLAG_MASK_MERGE;
                    }
                }
                // The last argument tells the menu whether the row's path is already in
                // DownloadSelector's selection.
                FileActions.showItemMenu(activity, view, null, downloadTask, i, drawable, itemActionListener, menuMask, DownloadSelector.selectedTasks.containsKey(downloadTask.getPath()));
                QosReporter.getInstance().postItemClick(getPageName(getActivity()), "", PrefsHolder.getInstance().getS3(), TrackingKeys.RSEAT_ITEM_MENU);
            }

            @Override
            public void onFavoriteClick(DownloadTask downloadTask, int i)
            {
            }
        }
);
        // The list first shows the root tabs from getRootTabs; choosing one calls showTab with
        // that PathEntry.
        rootAdapter = new StorageAdapter(activity, getRootTabs());
        listView.setAdapter(rootAdapter);
        rootAdapter.setItemClickListener((view, i) -> onTabClick(view, i));
        LinearLayoutManager linearlayoutmanager = new LinearLayoutManager(getContext());
        linearlayoutmanager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tabsView.setLayoutManager(linearlayoutmanager);
        // The breadcrumb adapter starts empty and is not attached to tabsView until showTab or
        // updateBreadcrumbs runs.
        breadcrumbAdapter = new FileListAdapter2(activity, new ArrayList());
        breadcrumbAdapter.setOnItemClickListener((view, i) -> onBreadcrumbClick(view, i));
        // With initFolder set, the fragment skips the root list and opens the app folder tab right
        // away.
        if (initFolder) {
            showTab(buildFolderTab());
        }
    }

    private void onTabClick(View view, int i)
    {
        // The position indexes the root adapter's current items, which refreshList replaces when
        // tab counts change.
        showTab(rootAdapter.getItems().get(i));
    }

    private void onBreadcrumbClick(View view, int i)
    {
        onCrumbNavigate(breadcrumbAdapter.items.get(i));
    }

    private void startLoading()
    {
        (new LoadFilesTask(this)).executeOnExecutor(DownloadManager.executor, new String[0]);
    }

    /**
     * Lists one directory level synchronously on the calling thread and gives the adapter a new
     * list of DownloadTask entries. If listFiles returns null (not a directory or unreadable), the
     * adapter keeps its previous items but the empty view is shown.
     */
    private void loadDirectory(File file)
    {
        File children[] = file.listFiles();
        List list = null;
        if (children != null)
        {
            list = new ArrayList();
            int count = children.length;
            for (int i = 0; i < count; i++)
            {
                File child = children[i];
                // Hidden entries appear only when FilesBrowser.showHidden is on. The exists check
                // drops entries that vanished between listing and reading.
                if ((!child.isHidden() || FilesBrowser.showHidden) && child.exists())
                {
                    DownloadTask downloadtask = new DownloadTask();
                    downloadtask.setName(child.getName());
                    downloadtask.setPath(child.getPath());
                    downloadtask.setSize(child.length());
                    // checked is used as the directory flag. onItemClick, filterByType and
                    // filterDocAndZip all read it that way.
                    downloadtask.checked = child.isDirectory();
                    // order carries the last-modified time, in milliseconds, of each entry.
                    downloadtask.order = child.lastModified();
                    list.add(downloadtask);
                }
            }

            fileListAdapter.setItems(list);
        }
        setEmptyState(list == null || list.size() == 0);
    }

    /**
     * Rebuilds the whole crumb trail from a path: a root crumb, one storage crumb, and then one
     * crumb for each path segment deeper than the storage root. The result replaces
     * breadcrumbAdapter entirely.
     */
    public void updateBreadcrumbs(PickerItem item)
    {
        String path = item.path;
        String names[] = MediaFileUtils.splitPathNames(path);
        String paths[] = MediaFileUtils.splitPathPrefixes(path);
        List<PickerItem> crumbs = new ArrayList<>();
        // Checked after the path split but before any crumb is built, so a detached fragment
        // leaves the bar unchanged.
        if (getContext() == null)
        {
            return;
        }
        crumbs.add(new PickerItem(getContext().getString(R.string.file_picker_file), "root", 1));
        // Picks the second crumb. Paths under appFolder in folder view get the folder crumb (type
        // 6). Paths not on the external SD card get the local storage crumb (type 2). Paths on the
        // SD card get a crumb named after sdCardPath's last segment, but only if it is known.
        if (currentType == 6 && item.path.startsWith(appFolder))
        {
            crumbs.add(new PickerItem(getContext().getString(R.string.file_picker_folder), appFolder, 6));
        } else if (!DocumentsUtils.isOnExtSdCard(new File(item.path), getActivity()))
        {
            crumbs.add(new PickerItem(getContext().getString(R.string.file_picker_local_storage), externalStorageRoot, 2));
        } else if (!TextUtils.isEmpty(sdCardPath))
        {
            crumbs.add(new PickerItem(new File(sdCardPath).getName(), sdCardPath, 2));
        }
        // Only path segments below the storage root become crumbs of their own
        int rootIndex = -1;
        for (int i = 0; i < names.length; i++)
        {
            if (currentType == 6)
            {
                if (paths[i].equals(appFolder))
                {
                    names[i] = getContext().getString(R.string.file_picker_folder);
                    rootIndex = i;
                }
            } else
            {
                if (paths[i].equals(externalStorageRoot))
                {
                    names[i] = getContext().getString(R.string.file_picker_local_storage);
                    rootIndex = i;
                }
                if (!TextUtils.isEmpty(sdCardPath) && paths[i].equals(sdCardPath))
                {
                    names[i] = new File(sdCardPath).getName();
                    rootIndex = i;
                }
            }
            // rootIndex marks the segment that equals the storage root, and only later segments
            // are added. For example, if the prefix at index 3 equals externalStorageRoot, indexes
            // 4 and up become crumbs. If no prefix matches, no path crumbs are added.
            if (i > rootIndex && rootIndex > -1)
            {
                PickerItem crumb = new PickerItem(names[i], paths[i], currentType);
                // Overwrites the caller's item, so after the loop it holds the title and path of
                // the deepest crumb added.
                item.title = names[i];
                item.path = paths[i];
                crumbs.add(crumb);
            }
        }
        // A new adapter is built each time, so the click listener must be attached again, and code
        // that held the old breadcrumbAdapter must read the field again.
        breadcrumbAdapter = new FileListAdapter2(getActivity(), crumbs);
        breadcrumbAdapter.setOnItemClickListener((view, position) -> onPathCrumbClick(view, position));
        tabsView.setAdapter(breadcrumbAdapter);
        // Scrolls so the deepest crumb is visible.
        tabsView.scrollToPosition(breadcrumbAdapter.items.size() - 1);
    }

    private void onPathCrumbClick(View view, int i)
    {
        onCrumbNavigate(breadcrumbAdapter.items.get(i));
    }

    /**
     * Opens a root tab. It resets the crumbs to the root crumb plus one crumb for the tab, then
     * either lists a directory (kinds 2 and 6) or binds a cached category list (kinds 3, 4, 5 and
     * 7). Any other kind leaves the adapter's items as they were but still sets currentType.
     */
    private void showTab(PathEntry pathEntry)
    {
        if (getContext() == null)
        {
            return;
        }
        tabsView.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        // Clears the list in place: the adapter attached to tabsView is the same object, so the
        // reset shows without replacing it.
        breadcrumbAdapter.items.clear();
        // Path "root" with type 1 is the crumb that onCrumbNavigate treats as a return to the root
        // list.
        breadcrumbAdapter.items.add(new PickerItem(getContext().getString(R.string.file_picker_file), "root", 1));
        switch (pathEntry.kind)
        {
        case 2:
            // currentPath must be set before listing so that reloadCurrentDirectory can list the
            // same directory again later.
            currentPath = pathEntry.extra;
            loadDirectory(new File(pathEntry.extra));
            breadcrumbAdapter.items.add(new PickerItem(pathEntry.getTitle(), pathEntry.extra, 2));
            break;

        case 3:
            fileListAdapter.setItems(documentFiles);
            breadcrumbAdapter.items.add(new PickerItem(getContext().getString(R.string.file_picker_documents), "", 3));
            break;

        case 4:
            fileListAdapter.setItems(zipFiles);
            breadcrumbAdapter.items.add(new PickerItem(getContext().getString(R.string.file_picker_zip), "", 4));
            break;

        case 5:
            fileListAdapter.setItems(ebookFiles);
            breadcrumbAdapter.items.add(new PickerItem(getContext().getString(R.string.file_picker_e_book), "", 5));
            break;

        case 6:
            currentPath = pathEntry.extra;
            loadDirectory(new File(pathEntry.extra));
            breadcrumbAdapter.items.add(new PickerItem(pathEntry.getTitle(), pathEntry.extra, 6));
            break;

        case 7:
            fileListAdapter.setItems(otherFiles);
            breadcrumbAdapter.items.add(new PickerItem(getContext().getString(R.string.file_picker_other), "", 7));
            break;

        default:
            break;
        }
        // Set after the switch. loadDirectory's own setEmptyState call therefore reported with the
        // previous type, and the call two lines down reports again with the new one.
        currentType = pathEntry.kind;
        listView.setAdapter(fileListAdapter);
        setEmptyState(fileListAdapter.items == null || fileListAdapter.items.size() == 0);
        tabsView.setAdapter(breadcrumbAdapter);
        tabsView.scrollToPosition(breadcrumbAdapter.items.size() - 1);
        // Clears the spinner left by onViewCreated or by a load.
        hideProgress();
    }

    /**
     * Handles a crumb by its type. Type 1 returns to the root list and hides the bar. Types 2 and
     * 6 list the crumb's directory and rebuild the trail from its path. Types 3, 4, 5 and 7 reopen
     * that category.
     */
    private void onCrumbNavigate(PickerItem item)
    {
        switch (item.type)
        {
        case 1:
            currentType = 1;
            breadcrumbAdapter.items.clear();
            listView.setAdapter(rootAdapter);
            tabsView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            // The list is made visible, but notifyNoData still reports true because currentType is
            // now 1.
            setEmptyState(false);
            break;

        case 2:
        case 6:
            currentType = item.type;
            currentPath = item.path;
            // The directory is listed before updateBreadcrumbs, which replaces breadcrumbAdapter
            // and cuts the trail back to this crumb's path.
            loadDirectory(new File(item.path));
            updateBreadcrumbs(item);
            listView.setAdapter(fileListAdapter);
            tabsView.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            break;

        case 3:
        case 4:
        case 5:
        case 7:
            showCategory(item.type);
            divider.setVisibility(View.VISIBLE);
            break;

        default:
            break;
        }
    }

    /**
     * Rebuilds the category view the same way showTab does for kinds 3, 4, 5 and 7. Any other type
     * leaves the adapter's items unchanged but still sets currentType.
     */
    private void showCategory(int type)
    {
        if (getContext() == null)
        {
            return;
        }
        tabsView.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        breadcrumbAdapter.items.clear();
        breadcrumbAdapter.items.add(new PickerItem(getContext().getString(R.string.file_picker_file), "root", 1));
        switch (type)
        {
        case 3:
            fileListAdapter.setItems(documentFiles);
            breadcrumbAdapter.items.add(new PickerItem(getContext().getString(R.string.file_picker_documents), "", 3));
            break;

        case 4:
            fileListAdapter.setItems(zipFiles);
            breadcrumbAdapter.items.add(new PickerItem(getContext().getString(R.string.file_picker_zip), "", 4));
            break;

        case 5:
            fileListAdapter.setItems(ebookFiles);
            breadcrumbAdapter.items.add(new PickerItem(getContext().getString(R.string.file_picker_e_book), "", 5));
            break;

        case 7:
            fileListAdapter.setItems(otherFiles);
            breadcrumbAdapter.items.add(new PickerItem(getContext().getString(R.string.file_picker_other), "", 7));
            break;

        default:
            break;
        }
        currentType = type;
        listView.setAdapter(fileListAdapter);
        setEmptyState(fileListAdapter.items == null || fileListAdapter.items.size() == 0);
        tabsView.setAdapter(breadcrumbAdapter);
        tabsView.scrollToPosition(breadcrumbAdapter.items.size() - 1);
        hideProgress();
    }

    // Codes 106-109 carry results for the receiving side, 116-118 for the sending side
    @Override
    public void onScanned(List<DownloadTask> list, int code)
    {
        // Each pair of codes updates one shared list. The list is replaced only when the code
        // matches the mode. For example, with senderMode true, code 106 changes nothing but still
        // schedules a refresh, while 116 replaces ebookFiles. Unknown codes only refresh.
        switch (code)
        {
        default:
            refreshListLater();
            return;

        case 106:
        case 116:
            if (!senderMode && code == 106 || senderMode && code == 116)
            {
                ebookFiles.clear();
                ebookFiles.addAll(list);
            }
            refreshListLater();
            return;

        case 107:
        case 117:
            if (!senderMode && code == 107 || senderMode && code == 117)
            {
                zipFiles.clear();
                zipFiles.addAll(list);
            }
            refreshListLater();
            return;

        case 108:
        case 118:
            if (!senderMode && code == 108 || senderMode && code == 118)
            {
                documentFiles.clear();
                documentFiles.addAll(list);
            }
            refreshListLater();
            return;

        case 109:
            break;
        }
        // Code 109 replaces otherFiles in receiver mode only; sender mode never shows an "other"
        // tab.
        if (!senderMode)
        {
            otherFiles.clear();
            otherFiles.addAll(list);
        }
        refreshListLater();
    }

    public void setTransferListener(ShareTransferListener sharetransferlistener)
    {
        transferListener = sharetransferlistener;
    }

    /**
     * checked marks a directory. A directory already added to DownloadManager is removed on tap
     * when multi-select is enabled, and otherwise nothing happens. An unselected directory is
     * opened in place. Files go to openFile. A tracking event is posted in every case.
     */
    private void onItemClick(int i)
    {
        DownloadTask downloadtask = fileListAdapter.items.get(i);
        if (downloadtask.checked)
        {
            if (DownloadManager.getInstance().containsTask(downloadtask))
            {
                if (multiSelectEnabled)
                {
                    DownloadManager.getInstance().removeTask(downloadtask);
                    fileListAdapter.notifyItemChanged(i);
                    notifySelectionChanged();
                }
            } else
            {
                currentPath = downloadtask.getPath();
                loadDirectory(new File(downloadtask.getPath()));
                // Descending appends a crumb with the current type instead of rebuilding the
                // trail, so isAtRoot can step back one level by taking the second-to-last crumb.
                breadcrumbAdapter.items.add(new PickerItem(downloadtask.getName(), downloadtask.getPath(), currentType));
                breadcrumbAdapter.notifyDataSetChanged();
                tabsView.scrollToPosition(breadcrumbAdapter.items.size() - 1);
            }
        } else
        {
            openFile(downloadtask);
        }
        QosReporter.getInstance().postItemClick(getPageName(getActivity()), "", PrefsHolder.getInstance().getS3(), TrackingKeys.RSEAT_ITEM_CLICK);
    }

    private void openFile(DownloadTask downloadTask)
    {
        // Dispatches on MediaFileUtils.getFileType. Type 2 opens the image viewer with every
        // non-directory type 2 entry in the current list. Types 3 and 4 go to openVideo with only
        // the non-directory type 3 and 4 entries. Types 1 and 5 to 8 go to FileUtils2.openFile, and other
        // types do nothing.
        switch (MediaFileUtils.getFileType(downloadTask.getPath()))
        {
        case 1:
        case 5:
        case 6:
        case 7:
        case 8:
            FileUtils2.openFile(getActivity(), new File(downloadTask.getPath()));
            return;

        case 2:
            // The viewer gets only the file entries of image type 2 from the current list, and the
            // sender flag comes from pageMode 0.
            MediaLauncher.openImageViewer(getActivity(), filterByType(fileListAdapter.items, 2), downloadTask, pageMode == 0, multiSelectEnabled);
            PrefsHolder.getInstance().setS2(getPageName(getActivity()));
            PrefsHolder.getInstance().setS3(getPageAlias());
            PrefsHolder.getInstance().setSubRpage("");
            // S4 records the task's index in DownloadManager.visibleTasks; indexOf gives -1 when
            // the task is not there.
            PrefsHolder.getInstance().setS4(Integer.toString(DownloadManager.getInstance().visibleTasks.indexOf(downloadTask)));
            QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()), getPageAlias(), TrackingKeys.RSEAT_OPEN_IMAGE);
            // Makes the next onResume rebind the list.
            needsRefresh = true;
            return;

        case 3:
        case 4:
            // A static flag, shared by all instances; nothing in this class clears it.
            openedFile = true;
            MediaLauncher.openVideo(getActivity(), filterDocAndZip(fileListAdapter.items), downloadTask);
            break;

        default:
            return;
        }
    }

    /**
     * added records whether the task was added (1) or removed (0), which selects the SELECT or
     * UNSELECT tracking event.
     */
    public void toggleSelection(int i)
    {
        DownloadTask downloadtask = fileListAdapter.items.get(i);
        int added;
        if (DownloadManager.getInstance().containsTask(downloadtask))
        {
            DownloadManager.getInstance().removeTask(downloadtask);
            added = 0;
        } else
        {
            DownloadManager.getInstance().addTask(downloadtask);
            added = 1;
        }
        // Rebinds only this row so its check state follows DownloadManager, then tells the
        // selection listener.
        fileListAdapter.notifyItemChanged(i);
        notifySelectionChanged();
        // The block reported here comes from senderMode rather than from the activity's page mode.
        QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()), senderMode ? TrackingKeys.RPAGE_SENDER : TrackingKeys.RPAGE_RECEIVER, added != 0 ? TrackingKeys.RSEAT_SELECT : TrackingKeys.RSEAT_UNSELECT);
    }

    public void setSelectionListener(FileSelectionListener fileselectionlistener)
    {
        selectionListener = fileselectionlistener;
    }

    private void notifySelectionChanged()
    {
        if (selectionListener != null) {
            selectionListener.onFileSelectionChange();
        }
    }

    public void setNoDataListener(EmptyStateListener emptystatelistener)
    {
        noDataListener = emptystatelistener;
    }

    /**
     * Builds the root tabs. Sender mode gets local storage and, if known, the SD card, each as
     * kind 2 with a used/total subtitle. Receiver mode gets the app folder tab instead. Then come
     * documents, zip and e-book tabs with their counts, plus an "other" tab in receiver mode. For
     * example, with 3 cached documents the documents tab shows "3".
     */
    public List<PathEntry> getRootTabs()
    {
        if (getContext() == null)
        {
            // A detached fragment gets an empty list, so the root adapter shows no tabs.
            return new ArrayList();
        }
        ArrayList arraylist = new ArrayList();
        if (senderMode)
        {
            arraylist.add(new PathEntry(getContext().getString(R.string.file_picker_local_storage), formatStorageUsage(externalStorageRoot), 2, externalStorageRoot));
            if (!TextUtils.isEmpty(sdCardPath))
            {
                File file = new File(sdCardPath);
                arraylist.add(new PathEntry(file.getName(), formatStorageUsage(sdCardPath), 2, sdCardPath));
            }
        } else
        {
            arraylist.add(buildFolderTab());
        }
        // The counts are read from the cached lists at call time, which is why refreshList calls
        // this again after the lists change.
        arraylist.add(new PathEntry(getContext().getString(R.string.file_picker_documents), (new StringBuilder()).append(documentFiles.size()).toString(), 3));
        arraylist.add(new PathEntry(getContext().getString(R.string.file_picker_zip), (new StringBuilder()).append(zipFiles.size()).toString(), 4));
        arraylist.add(new PathEntry(getContext().getString(R.string.file_picker_e_book), (new StringBuilder()).append(ebookFiles.size()).toString(), 5));
        if (!senderMode)
        {
            arraylist.add(new PathEntry(getContext().getString(R.string.file_picker_other), (new StringBuilder()).append(otherFiles.size()).toString(), 7));
        }
        return arraylist;
    }

    /**
     * Builds the app folder tab (kind 6) with a subtitle counting only the direct subdirectories
     * of appFolder. For example, a folder with 2 subfolders and 5 files shows "2". A missing
     * folder or a null listing gives "0".
     */
    private PathEntry buildFolderTab()
    {
        String folder;
        int dirCount;
        folder = appFolder;
        dirCount = 0;
        Object obj = new File(folder);
        if (!((File) (obj)).isDirectory()) {
            dirCount = 0;
        } else {
            File children[] = ((File) (obj)).listFiles();
            int count = children == null ? 0 : children.length;
            for (int i = 0; i < count; i++)
            {
                obj = children[i];
                if (((File) (obj)).isDirectory()) {
                    dirCount++;
                }
            }

        }
        obj = new PathEntry(getContext().getString(R.string.file_picker_folder), (new StringBuilder()).append(dirCount).toString(), 6, folder);
        return ((PathEntry) (obj));
    }

    /**
     * Returns a new list of the non-directory entries whose file type is 3 or 4, in their original
     * order. The input list is not changed.
     */
    private List filterDocAndZip(List list)
    {
        ArrayList arraylist = new ArrayList();
        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            DownloadTask downloadtask = (DownloadTask)iterator.next();
            if (downloadtask.checked) {
                continue;
            }
            if (MediaFileUtils.getFileType(downloadtask.getPath()) == 4 || MediaFileUtils.getFileType(downloadtask.getPath()) == 3)
            {
                arraylist.add(downloadtask);
            }
        }

        return arraylist;
    }

    /**
     * Keeps non-directory entries whose file type equals type.
     */
    private List filterByType(List list, int type)
    {
        ArrayList arraylist = new ArrayList();
        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            DownloadTask downloadtask = (DownloadTask)iterator.next();
            if (!downloadtask.checked && MediaFileUtils.getFileType(downloadtask.getPath()) == type) {
                arraylist.add(downloadtask);
            }
        }

        return arraylist;
    }

    /**
     * Builds a used/total string, where used is total space minus free space. For example, with 64
     * GB total and 20 GB free, it joins the formatted sizes of 44 GB and 64 GB with "/".
     */
    private String formatStorageUsage(String path)
    {
        File file = new File(path);
        return (new StringBuilder()).append(MediaFileUtils.formatFileSize(file.getTotalSpace() - file.getFreeSpace())).append("/").append(MediaFileUtils.formatFileSize(file.getTotalSpace())).toString();
    }

    /**
     * Shows either the empty view or the list, never both. The no-data report is true when the
     * list is empty or the root list is shown. For example, a non-empty directory (type 2) reports
     * false.
     */
    private void setEmptyState(boolean empty)
    {
        this.emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        this.listView.setVisibility(!empty ? View.VISIBLE : View.GONE);
        boolean noData = empty;
        if (!empty) {
            noData = currentType == 1;
        }
        notifyNoData(noData);
    }

    /**
     * Starts a new load. When a storage directory is shown, it also lists the deepest crumb again
     * after a fixed 500 ms, whether or not the load has finished. new Handler() binds to the
     * calling thread's Looper, so this must be called from a thread that has one.
     */
    public void refresh()
    {
        startLoading();
        if (currentType == 2 && breadcrumbAdapter != null && breadcrumbAdapter.items != null && breadcrumbAdapter.items.size() > 0) {
            (new Handler()).postDelayed(() -> selectLastCrumb(), 500L);
        }
    }

    private void selectLastCrumb()
    {
        // Repeats the checks from refresh because the user may have navigated away during the
        // delay.
        if (currentType == 2 && breadcrumbAdapter != null && breadcrumbAdapter.items != null && breadcrumbAdapter.items.size() > 0) {
            onCrumbNavigate(breadcrumbAdapter.items.get(breadcrumbAdapter.items.size() - 1));
        }
    }

    public void setSelectMode(boolean enabled)
    {
        // Before initViews has created the adapter, this call has no effect.
        if (fileListAdapter != null) {
            fileListAdapter.setSelectMode(enabled);
        }
    }

    public void setMultiSelectEnabled(boolean enabled)
    {
        // The field is stored even if the adapter is not yet created. onItemClick and openFile
        // read it directly.
        multiSelectEnabled = enabled;
        if (fileListAdapter != null) {
            fileListAdapter.setEnabled(multiSelectEnabled);
        }
    }

    /**
     * Lists the directory again only for types 2 and 6, using currentPath. Category views are just
     * rebound. The selection listener is notified either way.
     */
    public void reloadCurrentDirectory()
    {
        if (fileListAdapter != null)
        {
            if (currentType == 2 || currentType == 6) {
                loadDirectory(new File(currentPath));
            }
            fileListAdapter.notifyDataSetChanged();
            notifySelectionChanged();
        }
    }

    /**
     * Can be called from the loader's background thread, so the visibility change is posted to the
     * UI thread. It is dropped if the bar is not yet found or the activity is gone.
     */
    public void showProgress()
    {
        if (progressBar == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        } else {
           activity.runOnUiThread(() -> makeProgressVisible());
            return;
        }
    }

    private void makeProgressVisible()
    {
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    /**
     * Same threading as showProgress. Calls from showTab, refreshList and onPostExecute all go
     * through this path.
     */
    public void hideProgress()
    {
        if (progressBar == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        } else {
           activity.runOnUiThread(() -> makeProgressGone());
            return;
        }
    }

    private void makeProgressGone()
    {
        progressBar.setVisibility(ProgressBar.GONE);
    }

    /**
     * onScanned may be called off the UI thread, so the rebind is posted. It is dropped if the
     * fragment is detached.
     */
    private void refreshListLater()
    {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(this::refreshList);
        }
    }

    /**
     * Must run on the UI thread after initViews, since it dereferences both adapters. Category
     * views get their cached list again. Directory views (2 and 6) keep their items. The root tabs
     * are always rebuilt so their counts follow the lists.
     */
    public void refreshList()
    {
        switch (currentType)
        {
        default:
            break;

        case 5:
            fileListAdapter.setItems(ebookFiles);
            break;

        case 3:
            fileListAdapter.setItems(documentFiles);
            break;

        case 4:
            fileListAdapter.setItems(zipFiles);
            break;

        case 7:
            fileListAdapter.setItems(otherFiles);
            break;
        }
        rootAdapter.setItems(getRootTabs());
        if (currentType == 1)
        {
            // At the root, only the listener is told; the empty view and list visibility are left
            // unchanged.
            notifyNoData(true);
        } else
        {
            boolean empty;
            if (fileListAdapter.items == null || fileListAdapter.items.size() == 0) {
                empty = true;
            } else {
                empty = false;
            }
            setEmptyState(empty);
        }
        hideProgress();
    }

    /**
     * Clears in place so that adapters bound to these lists see the change.
     */
    private void clearCachedLists()
    {
        ebookFiles.clear();
        documentFiles.clear();
        otherFiles.clear();
        zipFiles.clear();
    }

    /**
     * Runs on the UI thread. Clears first, so a repeated load replaces the lists instead of
     * appending duplicates.
     */
    private void replaceCachedLists(List<DownloadTask> ebooks, List<DownloadTask> zips, List<DownloadTask> documents, List<DownloadTask> others)
    {
        clearCachedLists();
        ebookFiles.addAll(ebooks);
        zipFiles.addAll(zips);
        documentFiles.addAll(documents);
        otherFiles.addAll(others);
    }

    /**
     * Returns true at the root list or with a single crumb, where back belongs to the caller.
     * Otherwise it moves to the second-to-last crumb and returns false. With crumbs [root,
     * storage, Download], it goes to the storage crumb.
     */
    public boolean isAtRoot()
    {
        // Back stays with the caller at the root list or with one crumb. For a category view, the
        // crumbs are [root, category], so back goes to the root crumb and restores the root list.
        if (currentType == 1) {
            return true;
        }
        // The folder branch and the general branch below run the same steps.
        if (currentType == 6)
        {
            if (breadcrumbAdapter.items.size() == 1) {
                return true;
            } else {
                onCrumbNavigate(breadcrumbAdapter.items.get(breadcrumbAdapter.items.size() - 2));
                return false;
            }
        }

            if (breadcrumbAdapter.items.size() == 1) {
                return true;
            } else {
                onCrumbNavigate(breadcrumbAdapter.items.get(breadcrumbAdapter.items.size() - 2));
                return false;
            }
    }

    /**
     * The listener always receives true at the root list, whatever argument is passed.
     */
    private void notifyNoData(boolean noData)
    {
        if (noDataListener != null) {
            noDataListener.onNoData(noData || currentType == 1);
        }
    }

    /**
     * Also true before the views exist (emptyView null) and whenever the root list is shown.
     */
    public boolean isEmpty()
    {
        return emptyView == null || emptyView.getVisibility() == View.VISIBLE || currentType == 1;
    }

    @Override
    public String getPageAlias()
    {
        Activity activity = getActivity();
        if (activity == null) {
            return "";
        }
        // Page modes 0, 1 and 2 map to the sender, receiver and browser blocks; any other mode
        // gives an empty alias.
        switch (((PausableActivity)activity).getPageMode())
        {
        case 0:
            return TrackingKeys.BLOCK_SENDER;

        case 1:
            return TrackingKeys.BLOCK_RECEIVER;

        case 2:
            return TrackingKeys.BLOCK_BROWSER;
        }
        return "";
    }

    @Override
    public boolean shouldReportPage()
    {
        // Returning false keeps the base fragment from reporting this page itself. The fragment
        // posts its own item click events instead.
        return false;
    }

    /**
     * Steps in order: delete on disk, drop the row from the adapter's list, delete the database
     * records for the path, then rebind the rows that shifted up. For example, deleting index 1 of
     * 5 leaves 4 items and rebinds range (1, 3). Finally it shows a toast and asks for a rescan.
     */
    private void deleteFile(DownloadTask downloadTask, int i)
    {
        FileActions.deleteFile(getActivity(), downloadTask);
        fileListAdapter.items.remove(i);
        fileListAdapter.notifyItemRemoved(i);
        FileDbManager.getInstance().deleteFilesByPath(downloadTask.getPath());
        fileListAdapter.notifyItemRangeChanged(i, fileListAdapter.items.size() - i);
        ToastUtil.showShortToast(getActivity(), getString(R.string.file_delete_succ));
        notifyMediaChanged(downloadTask);
    }

    /**
     * Rebinds one row after a rename or merge and asks for a rescan of its category.
     */
    private void refreshItem(DownloadTask downloadTask, int i)
    {
        fileListAdapter.notifyItemChanged(i);
        notifyMediaChanged(downloadTask);
    }

    /**
     * Only page mode 1 triggers rescans. A save path of "extra_doc" requests code 118. Task type
     * 12 requests 116, and type 11 requests 117. A single task can trigger both the 118 request
     * and one of the others.
     */
    private void notifyMediaChanged(DownloadTask downloadTask)
    {
        if (pageMode == 1)
        {
            if ("extra_doc".equals(downloadTask.getSavePath())) {
                FilesBrowser.getInstance().refreshByType(118);
            }
            if (downloadTask.getType() == 12) {
                FilesBrowser.getInstance().refreshByType(116);
            } else if (downloadTask.getType() == 11) {
                FilesBrowser.getInstance().refreshByType(117);
            }
        }
    }

    /**
     * Read once when the class is loaded; the breadcrumb and root tab code compare paths against
     * it.
     */
    private static final String externalStorageRoot = Environment.getExternalStorageDirectory().getPath();
    /**
     * Set in the static block from StoragePaths.getRootDir() with "folder" appended.
     */
    private static final String appFolder;
    public static boolean openedFile;
    private EmptyStateListener noDataListener;
    public ProgressBar progressBar;
    private RecyclerView listView;
    private RecyclerView tabsView;
    private View emptyView;
    /**
     * Created in initViews. Shows directory listings and category lists, and its items list is
     * indexed by row position in every click handler.
     */
    private FileListAdapter fileListAdapter;
    /**
     * Holds the crumb trail. updateBreadcrumbs replaces the whole adapter, while showTab,
     * showCategory and onItemClick edit its items in place.
     */
    private FileListAdapter2 breadcrumbAdapter;
    /**
     * Shows the root tabs while currentType is 1.
     */
    private StorageAdapter rootAdapter;
    private boolean multiSelectEnabled = true;
    private FileSelectionListener selectionListener;
    private int pageMode;
    private String sdCardPath;
    private View divider;
    private boolean needsRefresh;
    /**
     * The directory listed for types 2 and 6; reloadCurrentDirectory lists it again.
     */
    private String currentPath;
    /**
     * View codes: 1 root list, 2 storage directory, 3 documents, 4 zips, 5 e-books, 6 app folder,
     * 7 other files.
     */
    private int currentType;
    /**
     * These four lists are filled by replaceCachedLists and onScanned and bound to the file
     * adapter by showTab, showCategory and refreshList.
     */
    public List<DownloadTask> ebookFiles;
    public List<DownloadTask> documentFiles;
    public List<DownloadTask> zipFiles;
    public List<DownloadTask> otherFiles;
    ShareTransferListener transferListener;
    boolean initFolder;
    private boolean senderMode;
    ItemActionListener itemActionListener;

    static
    {
        appFolder = StoragePaths.getRootDir() + "folder";
        openedFile = false;
    }

    /**
     * Holds the fragment weakly so a pending load does not keep a destroyed fragment alive. Each
     * stage returns early when the fragment is gone or detached.
     */
    static class LoadFilesTask extends AsyncTask<String, Void, List<DownloadTask>> {
        WeakReference<FileBrowserFragment> fragmentRef;

        LoadFilesTask(FileBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            FileBrowserFragment fragment = this.fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
                }
                else
                {
            super.onPreExecute();
            fragment.showProgress();
                }
        }

        @Override
        public List<DownloadTask> doInBackground(String... voids) {
            // Returns null in every case: loadFiles posts its own results to the UI thread, and
            // onPostExecute then rebinds the views from the cached lists.
            FileBrowserFragment fragment = this.fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return null;
            }
            fragment.loadFiles();
            return null;
        }

        @Override
        public void onPostExecute(List<DownloadTask> files) {
            FileBrowserFragment fragment = this.fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            // Runs on the UI thread after loadFiles has posted its list swap, then rebinds the
            // lists and root tab counts.
            fragment.hideProgress();
            fragment.refreshList();
        }
    }

    /**
     * Called through notifySelectionChanged after each add or remove in DownloadManager and after
     * reloadCurrentDirectory.
     */
    public interface FileSelectionListener {
        void onFileSelectionChange();
    }



}
