/*
 * Shows the downloads whose status is 2, 3, 4, 5, 8 or 9 and keeps that list in step with
 * DownloadManager events. onViewCreated registers the fragment as a listener, builds the list and
 * its adapter, and then hands startPendingTasks to TaskExecutor to start every status-2 task.
 * Manager updates are posted to the UI thread and dispatched by status in onTaskStatusChanged,
 * which updates a row, removes it, or shows a toast. Removals that arrive before the startup loop
 * has finished are queued in pendingRemovals and applied once it ends.
 */
package com.iqiyi.amoeba.download;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.download.manager.DownloadAdapter;
import com.iqiyi.amoeba.download.manager.DownloadListener;
import com.iqiyi.amoeba.download.manager.DownloadManager;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载列表界面
 *
 */
public class DownloadingFragment extends BaseFragment implements DownloadListener {

    private RecyclerView recyclerView;
    private View emptyView;
    private View loadingView;

    /**
     * Filled once by loadTasks and passed to DownloadAdapter.
     */
    private List<FileEntry> tasks = new ArrayList<>();
    private DownloadAdapter taskAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_down_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and removed in onDestroy(). Keep the two paired, or updates keep arriving for a
        // fragment whose views are gone.
        DownloadManager.getInstance().addListener(this);

        recyclerView = getView().findViewById(R.id.recyler);
        emptyView = getView().findViewById(R.id.empty_view);
        loadingView = getView().findViewById(R.id.loading_holder);
        loadTasks();
        // loadTasks must run first because it creates taskAdapter, whose list startPendingTasks
        // reads. That method sleeps between starts and posts back with runOnUiThread, which is why
        // it goes through TaskExecutor.
        TaskExecutor.execute(this::startPendingTasks);
    }

    private void loadTasks() {
        // Keeps only entries with the listed statuses. A null result gives an empty list, which is
        // still saved and shown.
        List<FileEntry> all = DownloadManager.getAllDownloads();
        if (all != null) {
            for (FileEntry task : all) {
                if (task.status == 3
                    || task.status == 2
                    || task.status == 4
                    || task.status == 5
                    || task.status == 8
                    || task.status == 9) {
                    tasks.add(task);
                }
            }
        }

        // Writes the filtered list through FileDbManager before it is displayed.
        FileDbManager.getInstance().saveDownloadFiles(tasks);
        taskAdapter = new DownloadAdapter(getActivity(), tasks);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(taskAdapter);

        // Turning off change animations stops rows from cross-fading on every updateItem call.
        if (recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // With nothing to show, the host DownloadTaskActivity is switched to page 1 of its pager.
        if ((taskAdapter.tasks == null || taskAdapter.tasks.size() == 0)
            && getActivity() != null && getActivity() instanceof DownloadTaskActivity) {
            ((DownloadTaskActivity) getActivity()).viewPager.setCurrentItem(1);
        }
        updateVisibility();
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onUpdate(final FileEntry task) {
        // Updates that arrive once getActivity() is gone or finishing are dropped. The rest are posted with
        // runOnUiThread because they touch the views and the adapter.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        getActivity().runOnUiThread(() -> updateTask(task));
    }

    private void updateTask(FileEntry task) {
        // The fragment may have left its activity while this update was posted.
        if (getActivity() == null) {
            return;
        }
        onTaskStatusChanged(task);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DownloadManager.getInstance().removeListener(this);
    }

    /**
     * Stays false until the startup loop has walked the whole list. removeTask holds removals back
     * until then, so the list is not shrunk while that loop is still iterating it.
     */
    private boolean tasksStarted;

    /**
     * Holds tasks removed before tasksStarted is set; only applyPendingRemovals reads and clears
     * it.
     */
    private final List<FileEntry> pendingRemovals = new ArrayList<>();

    private void startPendingTasks() {
        // The whole adapter list is handed to the manager before any task is started.
        DownloadManager.getInstance().setBatch(taskAdapter.tasks);
        int downloadingCount = 0;
        // Starts each status-2 task and marks it status 3 in memory and in the database. A task
        // whose start throws is logged and still counted, and the loop goes on.
        for (FileEntry task : taskAdapter.tasks) {
            if (task.status == 2) {
                try {
                    DownloadManager.getInstance().startDownload(task);
                    task.status = 3;
                    FileDbManager.getInstance().saveDownloadFile(task);
                    // 前三个任务错开启动
                    if (downloadingCount < 3) {
                        // Only the first three starts are followed by a 500 ms pause. With five
                        // pending tasks, it sleeps after tasks one to three (1.5 s in all) and
                        // starts four and five back to back.
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    AlogLogger.error("AMB_DOWN_DownloadingFragment", "DownloadingFragment error: " + e.getMessage());
                }
                ++downloadingCount;
            }
        }
        // Set only after the loop, so removals that arrive during the loop are queued. If the
        // activity is gone by then, the queue is not applied here.
        tasksStarted = true;
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::applyPendingRemovals);
        }
    }

    private void applyPendingRemovals() {
        // Iterates a snapshot and empties the queue first. tasksStarted is now true, so removeTask
        // removes each task directly instead of queuing it again.
        List<FileEntry> pending = new ArrayList<>(pendingRemovals);
        pendingRemovals.clear();
        for (FileEntry task : pending) {
            removeTask(task);
        }
        updateVisibility();
    }

    /*
     * 下载任务的状态改变这时的回调
     */
    public synchronized void onTaskStatusChanged(FileEntry task) {
        // Synchronized on the fragment. Statuses 8, 3, 4 and 5 refresh the row in place, all but 3
        // with a toast; statuses 6 and 7 remove the row; any other status is ignored.
        switch (task.getStatus()) {
            case 8: {
                taskAdapter.updateItem(task);
                Toast.makeText(getActivity(), getString(R.string.download_error), Toast.LENGTH_SHORT).show();
                // Status 8 also drops the manager's resolved name for the task's folder.
                DownloadManager.resolvedNames.remove(task.getFolder());
                break;
            }
            case 3: {
                taskAdapter.updateItem(task);
                break;
            }
            case 6: {
                removeTask(task);
                Toast.makeText(getActivity(), getString(R.string.download_cancel), Toast.LENGTH_SHORT).show();
                break;
            }
            case 4: {
                taskAdapter.updateItem(task);
                Toast.makeText(getActivity(), getString(R.string.download_pause), Toast.LENGTH_SHORT).show();
                break;
            }
            case 5: {
                taskAdapter.updateItem(task);
                Toast.makeText(getActivity(), getString(R.string.download_wait), Toast.LENGTH_SHORT).show();
                break;
            }
            case 7: {
                removeTask(task);
                // Status 7 also refreshes the host activity's red dot from the stored preference.
                if (getActivity() instanceof DownloadTaskActivity) {
                    ((DownloadTaskActivity) getActivity()).updateRedDot(AppPreferences.getInstance().isDownloadRedshot());
                }
                break;
            }
            default: break;
        }
    }

    private void removeTask(FileEntry task) {
        // Visibility is refreshed here and again after a real removal, so the empty view matches
        // the list on both paths.
        updateVisibility();
        if (!tasksStarted) {
            pendingRemovals.add(task);
            return;
        }
        // A task the adapter does not hold, such as one already removed, is ignored.
        int i = taskAdapter.indexOf(task);
        if (i < 0) {
            return;
        }

        taskAdapter.tasks.remove(i);
        taskAdapter.notifyItemRemoved(i);
        updateVisibility();
        // For status 6, the entry with the same path is taken out of the manager's cache list
        // under the task title, the folder's resolved name is set to null, and the list is stored
        // again with putCache. When there is no cache list for the title, nothing more is done.
        if (task.getStatus() == 6) {
            // 删除缓存
            List<FileEntry> cache = DownloadManager.getInstance().cache.get(task.getTitle());
            if (cache == null) return;
            for (int index = 0; index < cache.size(); ++index) {
                if (task.path.equals(cache.get(index).path)) {
                    cache.remove(index);
                    DownloadManager.getInstance().resolvedNames.put(task.getFolder(), null);
                    break;
                }
            }
            DownloadManager.getInstance().putCache(task.getTitle(), cache);
        }
    }

    private void updateVisibility() {
        // Either the list or the empty view is shown, never both.
        boolean empty = taskAdapter.tasks == null
                || taskAdapter.tasks.size() == 0;
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

}
