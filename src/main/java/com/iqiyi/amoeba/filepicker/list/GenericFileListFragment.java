/*
 * Reads the same creation arguments as the file list fragment and, when a row icon is clicked,
 * toggles the DownloadTask in the shared DownloadManager selection. Each toggle redraws the whole
 * list, notifies the OnFileSelectListener and posts a tracking event. onResume redraws and
 * notifies again, and usesAllTab, which subclasses may override, picks the tab key for tracking.
 */
package com.iqiyi.amoeba.filepicker.list;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.filepicker.adapter.GenericListAdapter;
import com.iqiyi.amoeba.filepicker.listener.EmptyStateListener;

public abstract class GenericFileListFragment<T> extends BaseFragment implements GenericListAdapter.IconClickListener {
    protected boolean senderMode;
    protected boolean checkboxVisible = true;
    protected GenericListAdapter<T> adapter;
    protected int fileType;
    protected int pageMode = 0;
    protected GenericFileListFragment.OnFileSelectListener selectListener;
    public EmptyStateListener noDataListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            senderMode = args.getBoolean("is_sender_mode");
            checkboxVisible = args.getBoolean("is_checkbox_visible");
            fileType = args.getInt("file_type");
            pageMode = args.getInt("page_mode");
        }
    }

    @Override
    public void onIconClick(DownloadTask file, Drawable drawable) {
        int havingChecked = 0;
        if (DownloadManager.getInstance().containsTask(file)) {
            DownloadManager.getInstance().removeTask(file);
            havingChecked = 0;
        } else {
            Bitmap bitmap = null;
            if (drawable != null && drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            }
            if (file != null && bitmap != null) {
                file.setThumbnail(bitmap);
            }
            DownloadManager.getInstance().addTask(file);
            havingChecked = 1;
        }
        adapter.notifyDataSetChanged();
        notifySelectListener();
        // The tab key comes from usesAllTab, not from the host page mode as in getPageAlias.
        QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()), usesAllTab() ? TrackingKeys.fswjSbq : TrackingKeys.fswjWjq, havingChecked == 1 ? TrackingKeys.fileChecked : TrackingKeys.fileUnchecked);
    }

    @Override
    public void onResume() {
        // The list is redrawn and the listener told before super.onResume(), because the shared selection
        // may have changed elsewhere.
        refreshSelection();
        super.onResume();
    }

    /**
     * Unlike the base fragment's version, the listener is told only when an adapter exists.
     */
    public void refreshSelection() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (selectListener != null) {
                selectListener.onFileSelectChange();
            }
        }
    }

    public void setSelectListener(OnFileSelectListener listener) {
        selectListener = listener;
    }

    /**
     * The default true selects fswjSbq in onIconClick; an override returning false selects
     * fswjWjq.
     */
    protected boolean usesAllTab() {
        return true;
    }

    public void notifySelectListener() {
        if (selectListener != null) {
            selectListener.onFileSelectChange();
        }
    }

    public void setNoDataListener(EmptyStateListener listener) {
        this.noDataListener = listener;
    }

    public void dispatchNoData(boolean isNoData) {
        if (noDataListener != null) {
            noDataListener.onNoData(isNoData);
        }
    }

    @Override
    public String getPageAlias() {
        FragmentActivity curAct = getActivity();
        if (curAct == null) {
            return "";
        }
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

    public interface OnFileSelectListener {
        void onFileSelectChange();
    }
}
