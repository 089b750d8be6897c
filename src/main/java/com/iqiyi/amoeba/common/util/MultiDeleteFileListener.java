package com.iqiyi.amoeba.common.util;

import com.iqiyi.amoeba.common.data.DownloadTask;

import java.util.List;

/**
 * Told when the user confirmed the deletion of several files.
 */
public interface MultiDeleteFileListener {
    void onMultiDeleteFile(List<DownloadTask> tasks);
}
