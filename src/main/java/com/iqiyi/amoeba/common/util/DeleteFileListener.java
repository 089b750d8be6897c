package com.iqiyi.amoeba.common.util;

import com.iqiyi.amoeba.common.data.DownloadTask;

/**
 * Told when the user confirmed the deletion of one file.
 */
public interface DeleteFileListener {
    void onDeleteFile(DownloadTask task, int position);
}
