/*
 * Shows a vertical list of DownloadTask files and keeps each row's checked state in the shared
 * DownloadManager selection. Subclasses supply loadData, getDataType and showFiles. onViewCreated
 * finds the views, registers with FilesBrowser as a ScanCallback and calls loadData. Scan results
 * whose type matches getDataType come back through onScanned and reach showFiles on the UI thread.
 * Row and checkbox taps toggle membership in DownloadManager, redraw the row and notify the
 * OnFileSelectListener, while the itemActionListener field sends per-item actions to FileActions
 * and then updates rows, the empty view and FilesBrowser.
 */
package com.iqiyi.amoeba.filepicker.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.util.ItemActionListener;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.adapter.BaseFileAdapter;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.browser.ScanCallback;
import com.iqiyi.amoeba.filepicker.listener.EmptyStateListener;
import com.iqiyi.amoeba.filepicker.listener.ShareTransferListener;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.filepicker.fileops.FileSorter;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

abstract public class BaseFileListFragment extends BaseFragment implements BaseFileAdapter.ItemCheckListener, BaseFileAdapter.ItemClickListener, ScanCallback {
    RecyclerView recyclerView;
    BaseFileAdapter adapter;
    OnFileSelectListener selectListener;
    protected boolean senderMode;
    protected boolean checkboxVisible = true;
    protected boolean checkboxAllowed = true;

    /**
     * deleteFile points this at adapter.items, after which both names refer to the same list.
     */
    List<DownloadTask> files = new ArrayList<>();

    ProgressBar progressBar;
    View emptyView;
    /**
     * currentFile and currentPosition are set together by onItemCheckChanged and read by
     * encryptCurrentFile.
     */
    DownloadTask currentFile;
    int currentPosition;
    ShareTransferListener transferListener;
    protected Context context;
    protected int fileType;
    protected int pageMode;
    public EmptyStateListener noDataListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read once here. Bundle.getBoolean gives false and getInt gives 0 for a
        // missing key, so when arguments exist but lack is_checkbox_visible, the field's default
        // of true is overwritten with false.
        Bundle args = getArguments();
        if (args != null) {
            senderMode = args.getBoolean("is_sender_mode");
            checkboxVisible = args.getBoolean("is_checkbox_visible");
            fileType = args.getInt("file_type");
            pageMode = args.getInt("page_mode");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyler);
        LinearLayoutManager layoutManager = new NoBugLinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        progressBar = view.findViewById(R.id.pb);
        emptyView = view.findViewById(R.id.empty_view);
        // Registration happens before loadData and is undone only in onDestroy, so scan callbacks
        // can arrive for the whole fragment lifetime, not just while the view exists.
        FilesBrowser.getInstance().addObserver(this);
        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FilesBrowser.getInstance().removeObserver(this);
    }

    /**
     * Redraws every row so the checkboxes match the shared DownloadManager selection, then tells
     * the listener. Each step is skipped when its target is null.
     */
    public void refreshSelection() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (selectListener != null) {
            selectListener.onFileSelectChange();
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

    /**
     * Selection is allowed once the scan for the current mode has finished: the local scan in
     * sender mode, the receive scan otherwise.
     */
    protected boolean isSelectModeEnabled() {
        return senderMode ? FilesBrowser.getInstance().localScanDone : FilesBrowser.getInstance().receiveScanDone;
    }


    @Override
    public String getPageAlias() {
        FragmentActivity curAct = getActivity();
        if (curAct == null) {
            return "";
        }
        // This cast is unchecked, so the host must be a PausableActivity. Unknown page modes and a
        // null getActivity() both give the empty alias.
        switch (((PausableActivity)curAct).getPageMode()) {
            case 0:
                return TrackingKeys.fswjSbq;
            case 1:
                return TrackingKeys.fswjWjq;
            case 2:
                return TrackingKeys.yjswjWjq;
            default:
                return "";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setSelectListener(OnFileSelectListener listener) {
        selectListener = listener;
    }

    @Override
    public void onItemCheck(DownloadTask file, int pos, Drawable drawable) {
        if (DownloadManager.getInstance().containsTask(file)) {
            DownloadManager.getInstance().removeTask(file);
            logSelectEvent(false);
        } else {
            Bitmap bitmap = null;
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            }
            file.setThumbnail(bitmap);
            DownloadManager.getInstance().addTask(file);
            logSelectEvent(true);
        }
        adapter.notifyItemChanged(pos);
        notifySelectListener();
    }

    @Override
    public void onItemClick(DownloadTask file, int pos, Drawable drawable) {
        if (DownloadManager.getInstance().containsTask(file)) {
            DownloadManager.getInstance().removeTask(file);
        } else {
            Bitmap bitmap = null;
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            }
            file.setThumbnail(bitmap);
            DownloadManager.getInstance().addTask(file);
        }
        adapter.notifyItemChanged(pos);
        notifySelectListener();
    }

    @Override
    public void onScanned(final List<DownloadTask> files, int type) {
        final Activity act = getActivity();
        // Results for other data types are dropped, and so are results that arrive while getActivity() is
        // null. Matching results go to the UI thread before any view is touched.
        if (type == getDataType() && act != null) {
            act.runOnUiThread(() -> BaseFileListFragment.this.handleFiles(files));
        }
    }

    private void handleFiles(List files) {
        showFiles(files);
    }


    public void notifySelectListener() {
        if (selectListener != null) {
            selectListener.onFileSelectChange();
        }
    }

    /**
     * The activity may be null here and is passed on to getPageName and getPageTag without a
     * check.
     */
    protected void logSelectEvent(boolean selected) {
        FragmentActivity curAct = getActivity();
        QosReporter.getInstance().postItemClick(getPageName(curAct), getPageTag(curAct), getPageAlias(), selected ? TrackingKeys.fileChecked : TrackingKeys.fileUnchecked);
    }

    abstract protected void loadData();
    abstract protected int getDataType();
    abstract protected void showFiles(List<DownloadTask> files);

    public void setNoDataListener(EmptyStateListener listener) {
        this.noDataListener = listener;
    }

    public void dispatchNoData(boolean isNoData) {
        if (noDataListener != null) {
            noDataListener.onNoData(isNoData);
        }
    }

    public void setTransferListener(ShareTransferListener listener) {
        this.transferListener = listener;
    }

    /**
     * Per-item action callbacks. Each one reads getActivity() when it runs, and the ones with a
     * null check drop the action once the fragment is detached.
     */
    ItemActionListener itemActionListener = new ItemActionListener() {
        @Override
        public void onItemImageUpdated(DownloadTask file, int pos, Drawable drawable) {
            if (transferListener != null) {
                transferListener.onTransferShare(file, drawable);
            }
        }

        @Override
        public void onItemThumbnailLoaded(DownloadTask file, int pos, Drawable drawable) {
            FileActions.shareFileItem(getContext(), file);
        }

        @Override
        public void onItemIconUpdated(DownloadTask file, int pos, Drawable drawable) {
            // Toggles through DownloadSelector rather than DownloadManager directly, and neither a
            // row redraw nor a listener call follows.
            DownloadSelector.toggleTask(file);
        }

        @Override
        public void onItemClick(DownloadTask file, int pos) {
            FileActions.openFileDetail(getContext(), file);
        }

        @Override
        public void onItemLongClick(DownloadTask file, int pos) {
            FragmentActivity curAct = getActivity();
            if (curAct == null) {
                return;
            }
            FileActions.mergeM3u8WithLog((BaseActivity)curAct, getPageName(getActivity()), file, pos,
                    (file1, pos1, count) -> onMergeDone(file, pos, file1, pos1, count));
        }

        private void onMergeDone(DownloadTask file, int pos, DownloadTask file1, int pos1, int count) {
            refreshItem(file, pos, adapter);
        }

        @Override
        public void onItemOpen(DownloadTask file, int pos) {
            FragmentActivity curAct = getActivity();
            if (curAct == null) {
                return;
            }
            FileActions.renameFileWithWarning((BaseActivity)curAct, getPageName(getActivity()), file, pos,
                    (file1, pos1, count) -> onRenameDone(file, pos, file1, pos1, count));
        }

        private void onRenameDone(DownloadTask file, int pos, DownloadTask file1, int pos1, int count) {
            refreshItem(file, pos, adapter);
        }

        @Override
        public void onItemShare(DownloadTask file, int pos) {
            FragmentActivity curAct = getActivity();
            if (curAct == null) {
                return;
            }
            FileActions.confirmDeleteFile(curAct, file, pos, (file1, pos1) -> deleteFileAt(file1, pos1));
        }
        private void deleteFileAt(DownloadTask file1, int pos1) {
            deleteFile(file1, pos1);
        }

        @Override
        public void onItemDelete(DownloadTask file, int pos) {
            FileActions.toggleStar(file);
            files.set(pos, file);
            adapter.items.remove(pos);
            adapter.items.add(pos, file);
            adapter.notifyItemChanged(pos);

            // Only type 5 tasks trigger the host call and refreshByType(100). requireNonNull
            // throws if getActivity() is null here.
            if (file.getType() == 5) {
                ((PausableActivity)Objects.requireNonNull(getActivity())).onVisibilityChangedAnimated(true, false);
                FilesBrowser.getInstance().refreshByType(100);
            }
            // The favourite toast shows for every completed task, whichever way the star was
            // toggled.
            if (file.isCompleted()) {
                ToastUtil.showShortToast(context, getString(R.string.add_to_favorite));
            }
        }

        @Override
        public void onItemCheckChanged(DownloadTask file, int pos) {
            // encryptCurrentFile takes no parameters and reads the task and position from these
            // fields.
            currentFile = file;
            currentPosition = pos;
            encryptCurrentFile();
        }

        @Override
        public void onListCleared() {

        }
    };

    /**
     * Does nothing unless the host is a PausableActivity with a redirect class. With no stored
     * password, it opens that activity with isCheck true for request code 1024 and encrypts
     * nothing. With a password, it encrypts currentFile, which must already be set, and
     * afterEncrypt removes the row.
     */
    public void encryptCurrentFile() {
        if (getActivity() == null || !(getActivity() instanceof PausableActivity) || ((PausableActivity)getActivity()).getRedirectClass() == null) {
            return;
        }
        final String originFile = currentFile.getPath();
        String password = AppPreferences.getInstance().getEncryptedPassword();

        if (TextUtils.isEmpty(password)) {
            Intent intent = new Intent(getContext(), ((PausableActivity)getActivity()).getRedirectClass());
            intent.putExtra("isCheck", true);
            startActivityForResult(intent, 1024);
        } else {
            // originFile is read before encryptFile runs, so afterEncrypt sees the path as it was
            // before encryption.
            FileActions.encryptFile((BaseActivity)getActivity(), currentFile, currentPosition, (file, pos, count) -> BaseFileListFragment.this.afterEncrypt(originFile, file, pos, count));
        }
    }

    /**
     * On failure it shows not_support_sd when the path is outside external storage, or
     * file_delete_fail otherwise, and leaves the list untouched. On success it removes the row,
     * clears the database entry by path, notifies the host for type 5 and refreshes FilesBrowser.
     */
    void deleteFile(DownloadTask file, int pos) {
        FragmentActivity curAct = getActivity();
        if (curAct == null) {
            return;
        }

        boolean success = FileActions.deleteFile(curAct, file);
        if (!success) {
            if (FileActions.isOutsideExternalStorage(curAct, file.getPath())) {
                ToastUtil.showShortToast(curAct, getString(R.string.not_support_sd));
            } else {
                ToastUtil.showShortToast(curAct, getString(R.string.file_delete_fail));
            }
            return;
        }
        // Rows from pos to the end are rebound after the removal. For example, 6 items with pos 2
        // leave 5, and a range of 3 rebinds rows 2 to 4.
        adapter.items.remove(pos);
        files = adapter.items;
        adapter.notifyItemRemoved(pos);
        adapter.notifyItemRangeChanged(pos, adapter.items.size() - pos);
        ToastUtil.showShortToast(curAct, getString(R.string.file_delete_succ));
        FileDbManager.getInstance().deleteFilesByPath(file.getPath());
        if (file.getType() == 5) {
            ((PausableActivity)curAct).onVisibilityChangedAnimated(true, false);
        }
        reportFileStats(curAct, file);
        // The file has already been removed at pos, so indexOf normally gives -1 unless another
        // equal item remains. This call then mostly updates the empty-state views and
        // noDataListener.
        removeFile(file);
    }

    /**
     * Removes the file by equality, redraws the rows from its old index, then shows either the
     * list or the empty view. A null or empty adapter counts as no data.
     */
    public void removeFile(DownloadTask file) {
        boolean isNoData = (adapter == null || adapter.items == null || adapter.items.size() == 0);
        if (!isNoData) {
            // look up the position before the item leaves the list
            int pos = adapter.items.indexOf(file);
            adapter.items.remove(file);
            // The size shrank by one, so any found index passes the upper bound; for example,
            // index 4 of 5 items leaves size 4, and 4 <= 4.
            if (pos > -1 && pos <= adapter.items.size()) {
                adapter.notifyItemRemoved(pos);
                adapter.notifyItemRangeChanged(pos, adapter.items.size() - pos);
            }
            isNoData = adapter.items.size() == 0;
        }

        // recyclerView and emptyView are dereferenced without checks, so this must run after
        // onViewCreated.
        recyclerView.setVisibility(isNoData ? View.GONE : View.VISIBLE);
        dispatchNoData(isNoData);
        emptyView.setVisibility(isNoData ? View.VISIBLE : View.GONE);
    }

    /**
     * Acts only when the host is a PausableActivity in page mode 1. Type 5 refreshes FilesBrowser
     * types 100 and 110, type 4 refreshes 111, and any other type refreshes nothing.
     */
    void reportFileStats(Activity activity, DownloadTask file) {
        if (activity instanceof PausableActivity && ((PausableActivity)activity).getPageMode() == 1) {
            if (file.getType() == 5) {
                FilesBrowser.getInstance().refreshByType(100);
                FilesBrowser.getInstance().refreshByType(110);
            } else if (file.getType() == 4) {
                FilesBrowser.getInstance().refreshByType(111);
            }
        }
    }

    /**
     * The adapter comes in as a parameter; the merge and rename callbacks pass the fragment's own
     * adapter.
     */
    void refreshItem(DownloadTask file, int pos, RecyclerView.Adapter adapter) {
        FragmentActivity curAct = getActivity();
        if (curAct == null) {
            return;
        }
        adapter.notifyItemChanged(pos);
        if (file.getType() == 5) {
            ((PausableActivity)curAct).onVisibilityChangedAnimated(true, false);
        }
        reportFileStats(curAct, file);
    }

    private void afterEncrypt(String originFile, DownloadTask file, int pos1, int count) {
        // The media type is taken from the path recorded before encryption, not from the returned
        // task. getActivity() is cast without a null check, so this must run while getActivity() is non-null.
        if (MediaFileUtils.getMediaType(originFile) == 5) {
            ((PausableActivity)getActivity()).onVisibilityChangedAnimated(true, false);
        }
        // Drops the returned task from the list by equality and updates the empty view.
        removeFile(file);
    }

    public void removeItemAt(int pos) {
        if (adapter == null) {
            return;
        }
        // Must be called while getActivity() is non-null, since it is dereferenced without a check. The
        // adapter redraw is posted to the UI thread.
        FileSorter.sort(adapter.items, pos);
        getActivity().runOnUiThread(() -> BaseFileListFragment.this.refreshAdapter());
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Told whenever the shared selection may have changed.
     */
    public interface OnFileSelectListener {
        void onFileSelectChange();
    }
}
