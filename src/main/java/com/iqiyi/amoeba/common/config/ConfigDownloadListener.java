package com.iqiyi.amoeba.common.config;

/**
 * Told of the progress (bytes) and the end of a ConfigDownloader run.
 */
public interface ConfigDownloadListener {

    void onDownloadProgress(long total, long downloaded);

    void onDownloadResult(boolean success, ConfigDownloader.ConfigDownloadResult result);
}
