/*
 * Callback that hands a download task and its thumbnail drawable over for a share transfer.
 */
package com.iqiyi.amoeba.filepicker.listener;

import android.graphics.drawable.Drawable;

import com.iqiyi.amoeba.common.data.DownloadTask;

/**
 * 分享任务转移
 *
 */

public interface ShareTransferListener {
    void onTransferShare(DownloadTask downloadTask, Drawable thumbnailDrawable);
}
