package com.iqiyi.amoeba.player;

import com.iqiyi.octopus.ResourceResult;

/**
 * Gets resource load results and download progress. onResourceResult has a form with the url,
 * onResourceResultWithMessage.
 */
public interface ResourceListener {

    void onResourceResult(ResourceResult resourceResult);

    void onResourceProgress(String resourceKey, long downloadSize, long totalSize, long totalLength);

    void onResourceResultWithMessage(ResourceResult resourceResult, String url);

}
