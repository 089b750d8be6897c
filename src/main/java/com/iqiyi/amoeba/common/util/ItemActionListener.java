/*
 * Callbacks that report user actions and loaded images for a list of download tasks. Each callback
 * carries the task and its list position; onListCleared carries neither.
 */
package com.iqiyi.amoeba.common.util;

import android.graphics.drawable.Drawable;

import com.iqiyi.amoeba.common.data.DownloadTask;

public interface ItemActionListener {
    void onListCleared();
    void onItemClick(DownloadTask task, int position);
    void onItemLongClick(DownloadTask task, int position);
    void onItemOpen(DownloadTask task, int position);
    void onItemShare(DownloadTask task, int position);
    void onItemDelete(DownloadTask task, int position);
    void onItemCheckChanged(DownloadTask task, int position);
    /**
     * Image, thumbnail and icon callbacks also pass the loaded drawable.
     */
    void onItemImageUpdated(DownloadTask task, int position, Drawable thumbnail);
    void onItemThumbnailLoaded(DownloadTask task, int position, Drawable thumbnail);

    void onItemIconUpdated(DownloadTask task, int position, Drawable icon);
}
