/*
 * Lists image folders in a RecyclerView and lets the user tick whole folders in or out of the
 * DownloadManager selection. When the view is created, the fragment registers with FilesBrowser as
 * a scan observer and starts a FolderLoadTask. That task fills the task list and groups it into
 * folders off the UI thread, then shows them in onPostExecute. Later scans arrive through
 * onScanned, which replaces the image list and rebuilds the folders on the UI thread when the scan
 * tag matches getRequestCode. Both paths write the shared folders field, and clicks and check
 * changes read it by adapter position.
 */
package com.iqiyi.amoeba.filepicker.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.adapter.FolderListAdapter2;
import com.iqiyi.amoeba.filepicker.adapter.FolderListAdapter2.OnFolderCheckListener;
import com.iqiyi.amoeba.filepicker.adapter.FolderListAdapter2.OnFolderItemClickListener;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.browser.ScanCallback;
import com.iqiyi.amoeba.filepicker.listener.EmptyStateListener;
import com.iqiyi.amoeba.filepicker.listener.OnItemMoveListener;
import com.iqiyi.amoeba.filepicker.model.ImageFolder;
import com.iqiyi.amoeba.filepicker.group.FileGroupBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the image folders and lets the user select their files.
 */
public class AlbumFolderFragment extends BaseFragment implements
    OnFolderItemClickListener,
    OnFolderCheckListener, ScanCallback {
  /**
   * Static, so one value is shared by every instance; onCheckChanged flips it on each call.
   */
  private static boolean selectAll = false;
  public final String tag = "AMB_FILE_" + AlbumFolderFragment.class.getSimpleName();
  public EmptyStateListener emptyListener;
  ProgressBar progressBar;
  private RecyclerView recyclerView;
  private View emptyView = null;
  private List<ImageFolder> folders = null;
  private FolderListAdapter2 adapter;
  /**
   * onScanned replaces this list as a whole and never changes it in place, so updateFolderList
   * reads it once and one snapshot feeds both the manager and the grouping.
   */
  private volatile List<DownloadTask> images = new ArrayList<>();
  private OnItemMoveListener callback;
  private boolean showThumbnails = true;
  private boolean showSize = true;
  private FileSelectionListener selectionListener;

  @SuppressLint("ValidFragment")
  public AlbumFolderFragment() {
  }

  public static AlbumFolderFragment newInstance() {
    return new AlbumFolderFragment();
  }

  public void setMoveListener(OnItemMoveListener callback) {
    this.callback = callback;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    recyclerView = view.findViewById(R.id.rv_main_imageFolders);
    progressBar = view.findViewById(R.id.pb);
    emptyView = view.findViewById(R.id.empty_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    FilesBrowser.getInstance().addObserver(this);
    loadFolders();
  }

  @Override
  public String getPageTag(Activity context) {
    // Page modes 0 and 2 map to page tags. Any other mode, or an activity that is not a
    // PausableActivity, yields an empty string.
    if (context != null && context instanceof PausableActivity) {
      int hostPageMode = ((PausableActivity) context).getPageMode();
      if (hostPageMode == 0) {
        return TrackingKeys.fswjTpQbxc;
      } else if (hostPageMode == 2) {
        return TrackingKeys.bdwjTpQbxc;
      }
    }
    return "";
  }

  public void loadFolders() {
    FolderLoadTask task = new FolderLoadTask(getContext(), this);
    // Runs on DownloadManager's executor; the result comes back through onPostExecute on the UI
    // thread.
    task.executeOnExecutor(DownloadManager.executor);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_image_folders;
  }

  @Override
  public void onDestroyView() {
    clearAdapter();
    // Added again in onViewCreated when a new view is made.
    FilesBrowser.getInstance().removeObserver(this);
    super.onDestroyView();
  }

  @Override
  public void onScanned(List<DownloadTask> tasks, int tag) {
    // The copy is stored even when the tag does not match, but a redraw happens only for a
    // matching tag with an attached activity.
    images = new ArrayList<>(tasks);
    Activity activity = getActivity();
    if (tag == getRequestCode() && activity != null) {
      // updateFolderList touches views, so it is posted to the UI thread.
      activity.runOnUiThread(() -> AlbumFolderFragment.this.updateFolderList());
    }
  }

  private void updateFolderList() {
    try {
      List<DownloadTask> current = images;
      DownloadManager.getInstance().setDownloadTasks(current);
      folders = FileGroupBuilder.buildGroups(getContext(), current);
      showFolders(current);
    } catch (NullPointerException e) {
      // Any NullPointerException from the rebuild is printed and swallowed; steps already done,
      // such as setting the manager's tasks, are not undone.
      e.printStackTrace();
    }
  }

  /**
   * The list argument only decides emptiness; the adapter is built from folders.
   */
  protected synchronized void showFolders(List list) {
    hideProgress();
    // A null or empty list shows the empty view and reports no data; any earlier adapter stays
    // attached.
    if (list == null || list.size() <= 0) {
      emptyView.setVisibility(View.VISIBLE);
      notifyNoData(true);
      return;
    }
    // A new adapter is built on every call, using the current showSize and showThumbnails values.
    adapter = new FolderListAdapter2(getContext(), folders, showSize, showThumbnails);
    recyclerView.setAdapter(adapter);
    adapter.setItemClickListener(this);
    adapter.setCheckListener(this);
    emptyView.setVisibility(View.GONE);
    notifyNoData(false);
  }

  public void clearAdapter() {
    if (adapter != null) {
      adapter.release();
    }
  }

  public void showProgress() {
    if (progressBar != null) {
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  public void hideProgress() {
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onItemClick(View view, int position) {
    if (folders == null || folders.size() == 0) {
      return;
    }
    // The position indexes folders directly, so the adapter's order must match this list.
    Integer folderId = folders.get(position).getId();
    Map<Integer, Integer> map = DownloadManager.getInstance().getCountMap();
    try {
      // Unboxing throws NullPointerException when the folder id is missing from the count map. It
      // is caught and no page is shown, but the click is still reported below.
      int count = map.get(folderId);
      if (callback != null) {
        callback.onShowPage(3, count);
      }
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
    QosReporter.getInstance().postItemClick("", TrackingKeys.fswjTpQbxc, TrackingKeys.fswjWjq, TrackingKeys.llyGdTupBiaotiDj);
  }

  protected int getRequestCode() {
    // Compared with the scan tag in onScanned and passed to FilesBrowser.getListByType; a subclass
    // can override it to load another list.
    return 113;
  }

  @Override
  public void onCheckChanged(View view, int position) {
    ImageFolder folder = folders.get(position);
    // full stays true only if every path of the folder is already selected; a folder with no paths
    // counts as full.
    boolean full = true;
    for (String name : folder.getPaths()) {
      if (!DownloadManager.getInstance().containsPath(name)) {
        full = false;
        break;
      }
    }
    int folderId = folder.getId();
    List<DownloadTask> all = DownloadManager.getInstance().getDownloadTasks();
    boolean change = false;
    // A task belongs to the folder when getQuality equals the folder id. Example: with 3 paths and
    // 2 selected, full is false, every matching task is added and change becomes true; with all 3
    // selected they are removed and change is false. This holds whether selectAll is set or not,
    // and change stays false when no task matches.
    for (DownloadTask task : all) {
      if (task.getQuality() == folderId) {
        if (selectAll) {
          if (full) {
            DownloadManager.getInstance().removeTask(task);
          } else {
            DownloadManager.getInstance().addTask(task);
          }
          change = !full;
        } else {
          if (full) {
            DownloadManager.getInstance().removeTask(task);
          } else {
            DownloadManager.getInstance().addTask(task);
          }
          // True when the folder's tasks were added. It picks which tracking key is
          // posted below.
          change = !full;
        }
      }
    }
    selectAll = !selectAll;
    // The host and the selection listener are told only after all adds and removes are done.
    if (callback != null) {
      callback.onDataRefresh();
    }
    if (selectionListener != null) {
      selectionListener.onFileSelectionChange();
    }
    QosReporter.getInstance().postItemClick("", TrackingKeys.fswjTpQbxc, TrackingKeys.fswjWjq,
        change ? TrackingKeys.gxwjan : TrackingKeys.qxgxwjan);
  }

  @Override
  public String getPageName(Activity context) {
    return null;
  }

  @Override
  public boolean shouldReportPage() {
    return false;
  }

  public void setSelectionListener(FileSelectionListener listener) {
    this.selectionListener = listener;
  }

  public void setEmptyListener(EmptyStateListener listener) {
    this.emptyListener = listener;
  }

  /**
   * Forwards emptiness to the host listener, if one is set.
   */
  public void notifyNoData(boolean noData) {
    if (emptyListener != null) {
      emptyListener.onNoData(noData);
    }
  }

  public void setShowThumbnails(boolean showThumbnails) {
    this.showThumbnails = showThumbnails;
    // The adapter's setCheckEnabled gets the new value now, and a later showFolders builds its
    // adapter with it too.
    if (adapter != null) {
      adapter.setCheckEnabled(showThumbnails);
    }
  }

  public void setShowSize(boolean showSize) {
    this.showSize = showSize;
    // The adapter's setCheckVisible gets the new value now, and a later showFolders builds its
    // adapter with it too.
    if (adapter != null) {
      adapter.setCheckVisible(showSize);
    }
  }

  public interface FileSelectionListener {
    void onFileSelectionChange();
  }

  /**
   * Loads image tasks off the UI thread. Weak references let the fragment and context be collected
   * while a load runs, and each step stops early when the fragment is gone.
   */
  static class FolderLoadTask extends AsyncTask<String, Void, List<DownloadTask>> {
    List<DownloadTask> images = null;
    List<ImageFolder> folders = null;
    WeakReference<AlbumFolderFragment> fragmentRef;
    private WeakReference<Context> contextRef;

    FolderLoadTask(Context context, AlbumFolderFragment fragment) {
      contextRef = new WeakReference<Context>(context);
      fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected void onPreExecute() {
      AlbumFolderFragment fragment = fragmentRef.get();
      if (fragment == null) {
        return;
      }
      fragment.showProgress();
      super.onPreExecute();
    }

    protected List<DownloadTask> loadInBackground(String... namePatterns) {
      AlbumFolderFragment fragment = fragmentRef.get();
      if (fragment == null) {
        return null;
      }
      // After the first media scan, images come from the database query for type 3. Before it,
      // they come from FilesBrowser only if its image list is already loaded. Otherwise images
      // stays null, null is returned, and the progress bar keeps showing until onScanned calls
      // showFolders.
      if (!AppPreferences.getInstance().isFirstScanMedia()) {
        images = FileDbManager.getInstance().queryFilesByType(3);
      } else if (FilesBrowser.getInstance().imageListLoaded) {
        images = FilesBrowser.getInstance().getListByType(fragment.getRequestCode());
      }
      if (images != null) {
        // Sets the manager's tasks and writes the grouped folders straight into the fragment, so
        // showFolders can build its adapter from them.
        DownloadManager.getInstance().setDownloadTasks(images);
        folders = FileGroupBuilder.buildGroups(contextRef.get(), images);
        fragment.folders = folders;
      }
      return images;
    }

    @Override
    protected List<DownloadTask> doInBackground(String... strings) {
      return loadInBackground(strings);
    }

    protected void onLoaded(List<DownloadTask> result) {
      AlbumFolderFragment fragment = fragmentRef.get();
      // A null result or a collected fragment skips display.
      if (fragment == null || result == null) {
        return;
      }
      fragment.showFolders(result);
    }

    @Override
    protected void onPostExecute(List<DownloadTask> cancoders) {
      onLoaded(cancoders);
    }
  }
}
