package com.iqiyi.amoeba.sdk.listener;

import com.iqiyi.amoeba.sdk.util.HttpServer.PermissionRequest;

public interface ResultListener {
    /**
     * Answers the request that was passed to DataRepository.requestTransfer.
     */
    void onResult(PermissionRequest request, boolean result);
}
