package com.iqiyi.amoeba.filepicker.browser;

import com.iqiyi.amoeba.common.data.DownloadTask;

import java.util.List;

public interface ScanCallback {

    /**
     * Delivers the scanned list together with its type code (the message FilesBrowser sends).
     */
    void onScanned(List<DownloadTask> result, int type);
}
