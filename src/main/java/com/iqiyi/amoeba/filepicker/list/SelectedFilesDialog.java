/*
 * Shows the current selection of download tasks in a dialog, grouped by kind, and lets the user
 * open, remove or clear them. The task list comes from DownloadManager unless a caller supplies
 * one through newInstanceWithFiles. onViewCreated, each removal and each image-preview result call
 * startLoading, which sorts and buckets the list on TaskExecutor and hands the groups back to the
 * UI thread for FolderGroupAdapter and the total line. The files list is shared between the UI
 * thread and the loader, so sorting and removals happen inside synchronized (files) blocks.
 * Removals and clears are mirrored to DownloadManager, selectionTracker and the optional
 * SelectionListener.
 */
package com.iqiyi.amoeba.filepicker.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileChange;
import com.iqiyi.amoeba.common.data.TaskGroup;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.adapter.FolderGroupAdapter;
import com.iqiyi.amoeba.filepicker.launch.MediaLauncher;
import com.iqiyi.amoeba.filepicker.sort.DateDescComparator;
import com.iqiyi.amoeba.filepicker.sort.DirFirstCountComparator;
import com.iqiyi.amoeba.imageviewer.ImagePagerActivity;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectedFilesDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Field initializers run before this body, so files is still null here and the no-argument
     * path starts from every task DownloadManager holds; newInstanceWithFiles replaces that list
     * afterwards.
     */
    @SuppressLint("ValidFragment")
    public SelectedFilesDialog() {
        if (files == null) {
            files = DownloadManager.getInstance().getAllTasks();
        }
    }

    /**
     * Decides whether the clear button is shown and is also passed to FolderGroupAdapter; it stays
     * true when only the constructor is used.
     */
    private boolean clearVisible = true;
    public static SelectedFilesDialog newInstance(boolean clearVisible) {
        SelectedFilesDialog selectedFilesFragment = new SelectedFilesDialog();
        selectedFilesFragment.clearVisible = clearVisible;
        return selectedFilesFragment;
    }

    private List<DownloadTask> files;
    /**
     * The given list becomes the shared files list itself, so removals and the in-place sort in
     * loadAndGroup also act on the caller's list.
     */
    public static SelectedFilesDialog newInstanceWithFiles(List<DownloadTask> tasks, SelectionListener listener) {
        SelectedFilesDialog selectedFilesFragment = new SelectedFilesDialog();
        selectedFilesFragment.files = tasks;
        selectedFilesFragment.listener = listener;
        return selectedFilesFragment;
    }

    /**
     * Image task sent to ImagePagerActivity by openFile, kept until onActivityResult decides
     * whether to remove it.
     */
    DownloadTask pendingFile;
    SelectionListener listener;

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    TextView selectNumView;
    /**
     * Collects the types of tasks removed or cleared here, through markChanged with each task's
     * type.
     */
    public FileChange selectionTracker = new FileChange();
    RecyclerView recyclerView;
    FolderGroupAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature has to run before the dialog's content is set, which DialogFragment
        // does after onCreateView returns; the window background is made transparent.
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.fragment_dialog_select_set, container, false);
        selectNumView = view.findViewById(R.id.select_num);
        view.findViewById(R.id.ensure).setOnClickListener(v -> onEnsureClick(v));
        view.findViewById(R.id.clear).setOnClickListener(v -> onClearClick(v));
        view.findViewById(R.id.clear).setVisibility(clearVisible ? View.VISIBLE : View.GONE);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyler);
        // The adapter starts empty; rows arrive once the startLoading call from onViewCreated
        // finishes on the UI thread.
        adapter = new FolderGroupAdapter(getContext(), clearVisible);
        adapter.setOnItemDeleteListener((task, position, holder) -> onItemDelete(task, position, holder));
        adapter.setOnItemClickListener((task, position, holder) -> onItemClick(task, position, holder));

        LinearLayoutManager layoutManager = new NoBugLinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Confirming only reports the click and closes, because removals and clears were already
     * applied when they happened.
     */
    private void onEnsureClick(View v) {
        QosReporter.getInstance().postItemClick(pageName, pageSource, TrackingKeys.selected, TrackingKeys.selectedOk);
        dismiss();
    }

    private void onClearClick(View v) {
        clearSelection();
    }

    /**
     * Records the task's type, drops it from the shared list under its lock, removes it from
     * DownloadManager and tells the listener, then regroups through startLoading so the rows and
     * the total reflect the removal; the report is posted last.
     */
    private void onItemDelete(DownloadTask task, int pos, RecyclerView.Adapter<RecyclerView.ViewHolder> holder) {
        selectionTracker.markChanged(task.getType());
        synchronized (files) {
            files.remove(task);
        }
        DownloadManager.getInstance().removeTask(task);
        if (listener != null) {
            listener.onRemoved(task);
        }
        startLoading();
        QosReporter.getInstance().postItemClick(pageName, pageSource, TrackingKeys.selected, TrackingKeys.selectedRemove);
    }

    /**
     * Only the task is used; the position and holder are ignored.
     */
    private void onItemClick(DownloadTask task, int pos, RecyclerView.Adapter<RecyclerView.ViewHolder> holder) {
        // handle media item click
        openFile(task);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startLoading();
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        // Width is 19/20 of the screen, e.g. a 1080 px screen gives 1080 * 19 / 20 = 1026 px;
        // multiplying first keeps the integer result from losing precision. Height wraps the
        // content.
        if (getDialog() != null && context != null) {
            getDialog().getWindow().setLayout(ScreenUtil.getScreenWidth(getContext()) * 19 / 20,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Page id and title come from a BaseActivity host before the show event is posted; other
        // hosts leave both as empty strings, and every later report from this dialog reuses these
        // values.
        if (getActivity() != null && getActivity() instanceof com.iqiyi.amoeba.common.ui.BaseActivity) {
            pageSource = ((com.iqiyi.amoeba.common.ui.BaseActivity) getActivity()).getPageId();
            pageName = ((com.iqiyi.amoeba.common.ui.BaseActivity) getActivity()).getPageTitle();
        }
        QosReporter.getInstance().postItemShow(pageName, pageSource, TrackingKeys.selected);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener receives null instead of the dialog, so it must not rely on its argument.
        if (dismissListener != null) {
            dismissListener.onDismiss(null);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    DialogInterface.OnDismissListener dismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // With nothing to show the fragment is never added, so no dialog appears and onDismiss
        // never runs; otherwise it is added through a plain transaction.
        if (files == null || files.size() == 0) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commit();
    }

    String pageName = "";
    String pageSource = "";

    /**
     * Empties DownloadManager, sets DownloadSelector.dirty, shares an empty list through
     * AmoebaClient, records every task's type, empties the shared list, closes the dialog, then
     * notifies the listener and shows a toast. The types are recorded before files.clear(), which
     * would otherwise leave the loop nothing to visit.
     */
    private void clearSelection() {
        QosReporter.getInstance().postItemClick(pageName, pageSource, TrackingKeys.selected, TrackingKeys.selectedClear);
        DownloadManager.getInstance().clearTasks();
        DownloadSelector.dirty = true;
        AmoebaClient.getInstance().shareFileNearby(new ArrayList<>());
        for (DownloadTask fileBean : files) {
            selectionTracker.markChanged(fileBean.getType());
        }
        if (files != null) {
            synchronized (files) {
                files.clear();
            }
        }

        getDialog().dismiss();

        if (listener != null) {
            listener.onCleared();
        }

        ToastUtil.showShortToast(getContext(), getString(R.string.selected_clear));
    }

    /**
     * Sums file lengths below a directory recursively; e.g. a folder holding a 10-byte file and a
     * subfolder with a 5-byte file gives 15. If listFiles returns null, the exception from reading
     * its length is caught and that directory contributes the size counted so far.
     */
    private long calculateSize(File file) {
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + calculateSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Does nothing once the fragment has no activity; otherwise the regrouping runs off the UI
     * thread.
     */
    private void startLoading() {
        if (getActivity() == null) {
            return;
        }
        TaskExecutor.execute(() -> loadAndGroup());
    }

    /**
     * The activity is checked again because the fragment can be detached between scheduling and
     * running.
     */
    private void loadAndGroup() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Map<Integer, List<DownloadTask>> type2TaskMap = new HashMap<>();// 桶
        // Falls back to DownloadManager's tasks if nothing has set files yet.
        if (files == null) {
            files = DownloadManager.getInstance().getAllTasks();
        }

        List<DownloadTask> snapshot;
        // The sort runs in place on the shared list under its lock, then a copy is taken so the
        // grouping loop can run without holding the lock; comparator exceptions are printed and
        // rethrown.
        synchronized (files) {
            try {
                Collections.sort(files, new DirFirstCountComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            snapshot = new ArrayList<>(files);
        }

        // Each task is bucketed by the media type of its name, with 1 folded into 2 so both share
        // a group. A path that is a directory overrides this with bucket 100 and gets its
        // recursive size stored on the task, which updateSelectedTotal later sums.
        for (DownloadTask task : snapshot) {
            int type = MediaFileUtils.getMediaType(task.getName());
            File file = new File(task.getPath());
            if (type == 1) {
                type++;
            }
            if (file.isDirectory()) {
                long size = calculateSize(file);
                task.setSize(size);
                type = 100;// 特殊处理
            }
            List<DownloadTask> value = type2TaskMap.get(type);
            if (value == null) {
                value = new ArrayList<>();
            }
            value.add(task);
            type2TaskMap.put(type, value);
        }

        List<TaskGroup> groups = new ArrayList<>();
        List<DownloadTask> otherTasks = null;
        String[] groupNames = activity.getResources().getStringArray(R.array.array_res);
        // Buckets map to name and groupId: 100 gives the folder label and id 5, 1 or 2 give
        // groupNames[3] and id 3, 3 gives groupNames[0] and id 1, 4 gives groupNames[2] and id 2,
        // 5 gives groupNames[1] and id 0, and any other bucket gets id 4 with its items pooled
        // into otherTasks. HashMap key order is arbitrary, so the shown order comes from the sort
        // below.
        for (Integer type : type2TaskMap.keySet()) {
            TaskGroup folderGroup = new TaskGroup();
            folderGroup.type = type;
            folderGroup.items = type2TaskMap.get(type);

            switch (folderGroup.type) {
                case 100:// 特殊处理
                    folderGroup.name = activity.getResources().getString(R.string.group_by_folder);
                    folderGroup.groupId = 5L;
                    break;
                case 1:
                case 2:
                    folderGroup.name = groupNames[3];
                    folderGroup.groupId = 3L;
                    break;
                case 3:
                    folderGroup.name = groupNames[0];
                    folderGroup.groupId = 1L;
                    break;
                case 4:
                    folderGroup.name = groupNames[2];
                    folderGroup.groupId = 2L;
                    break;
                case 5:
                    folderGroup.name = groupNames[1];
                    folderGroup.groupId = 0L;
                    break;
                default:
                    folderGroup.name = groupNames[4];
                    folderGroup.groupId = 4L;
                    if (otherTasks == null) {
                        otherTasks = new ArrayList<>();
                    }
                    if (CollectionUtils.isNotEmpty(folderGroup.items)) {
                        otherTasks.addAll(folderGroup.items);
                    }
                    break;
            }

            // all remaining types are merged into a single group below
            if (folderGroup.groupId != 4) {
                groups.add(folderGroup);
            }
        }

        // A single id-4 group holds every unmatched bucket, e.g. two unmatched buckets with two
        // tasks each become one group of four items.
        if (otherTasks != null) {
            TaskGroup folderGroup = new TaskGroup();
            folderGroup.name = groupNames[4];
            folderGroup.groupId = 4L;
            folderGroup.items = otherTasks;
            groups.add(folderGroup);
        }

        try {
            Collections.sort(groups, new DateDescComparator());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // The adapter and views are only touched on the UI thread, so the finished groups are
        // handed over with runOnUiThread.
        activity.runOnUiThread(() -> updateAdapter(groups));
    }

    private void updateAdapter(List<TaskGroup> groups) {
        adapter.setFolders(groups);
        updateSelectedTotal();
    }

    /**
     * Sums getSize over the whole shared list, including directory sizes set by loadAndGroup; e.g.
     * tasks of 1000 and 2048 bytes pass a count of 2 and 3048 to formatFileSize. It stops before
     * getString when the fragment has no activity.
     */
    private void updateSelectedTotal() {
        long totalSize = 0;
        for (DownloadTask task : files) {
            totalSize += task.getSize();
        }

        if (getActivity() == null) {
            return;
        }

        String text = getString(R.string.selected_total, files.size(), MediaFileUtils.formatFileSize(totalSize));
        selectNumView.setText(text);
    }

    /**
     * Chooses by the task's stored type, not the grouping bucket: 3 opens ImagePagerActivity for a
     * result and remembers the task, while 4 and 5 look the path up in FileDbManager and play that
     * record on its own. A path with no record, and any other type, does nothing.
     */
    private void openFile(DownloadTask fileBean) {
        switch (fileBean.getType()) {
            case 3: {
                pendingFile = fileBean;

                final Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
                intent.putExtra("from", 103);
                intent.putExtra("file_path", fileBean.getPath());
                intent.putExtra("file_name", fileBean.getFileName());
                intent.putExtra("checkboxVisuable", false);
                startActivityForResult(intent, REQ_IMAGE_PREVIEW);
                break;
            }
            case 4:
            case 5: {
                DownloadTask realTask = FileDbManager.getInstance().getFile(fileBean.getPath());
                if (realTask != null) {
                    List<DownloadTask> data = new ArrayList<>();
                    data.add(realTask);
                    MediaLauncher.openVideo(getActivity(), data, realTask);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Request code that onActivityResult matches against the image preview.
     */
    static final int REQ_IMAGE_PREVIEW = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 for the remembered image is handled like onItemDelete with type 3;
        // pendingFile is then cleared so a later result cannot remove the same task again.
        if (requestCode == REQ_IMAGE_PREVIEW && resultCode == 1 && pendingFile != null) {
            selectionTracker.markChanged(3);
            synchronized (files) {
                files.remove(pendingFile);
            }
            DownloadManager.getInstance().removeTask(pendingFile);
            if (listener != null) {
                listener.onRemoved(pendingFile);
            }
            startLoading();
            pendingFile = null;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Implemented by callers to mirror the dialog's clear and single-removal actions into their
     * own state.
     */
    public interface SelectionListener {
        void onCleared();

        void onRemoved(DownloadTask downloadTask);
    }

}
