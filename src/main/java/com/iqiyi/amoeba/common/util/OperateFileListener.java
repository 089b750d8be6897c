package com.iqiyi.amoeba.common.util;

import com.iqiyi.amoeba.common.data.DownloadTask;

/**
 * Told when a file operation (rename, merge, encrypt, decrypt) is done, with the file as it is
 * now, its position in the list and a count the operation reports.
 */
public interface OperateFileListener {
    void onOperateFile(DownloadTask task, int position, int count);
}
