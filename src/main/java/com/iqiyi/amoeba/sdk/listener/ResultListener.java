/*
 * Callback handed to DataRepository.requestTransfer, receiving the HTTP session with a boolean
 * outcome.
 */
package com.iqiyi.amoeba.sdk.listener;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

public interface ResultListener {
    void onResult(IHTTPSession request, boolean result);
}
