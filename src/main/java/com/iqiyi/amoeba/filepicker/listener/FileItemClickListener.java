package com.iqiyi.amoeba.filepicker.listener;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.filepicker.adapter.MediaListAdapter;

/**
 * 文件项点击事件监听器
 *
 */

public interface FileItemClickListener {

    /**
     * Passes the more button and thumbnail along with the task, so the receiver can use them
     * without looking them up again.
     */
    void onMoreClick(DownloadTask downloadTask, int position, View anchorView, Drawable thumbnailDrawable, MediaListAdapter mediaListAdapter);

    /**
     * The position and adapter let the receiver update that single row.
     */
    void onFavoriteClick(DownloadTask downloadTask, int position, MediaListAdapter mediaListAdapter);
}
