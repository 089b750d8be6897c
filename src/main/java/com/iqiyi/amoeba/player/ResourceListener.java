package com.iqiyi.amoeba.player;

import com.iqiyi.octopus.ResourceResult;

/**
 * Gets resource load results and download progress. onResult has two forms: one with the url and
 * one without.
 */
public interface ResourceListener {

    void onResult(ResourceResult resourceResult);

    void onProgress(String resourceKey, long downloadSize, long totalSize, long rateKbps);

    void onResult(ResourceResult resourceResult, String url);

}
