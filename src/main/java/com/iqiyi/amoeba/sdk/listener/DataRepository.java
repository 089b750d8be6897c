/*
 * Implemented by the app to supply device and peer cards, name lookups, permission checks,
 * transfer approval, and file or thumbnail streams keyed by card id. requestTransfer reports its
 * decision for the HTTP session through the ResultListener.
 */
package com.iqiyi.amoeba.sdk.listener;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.sdk.card.ImageCard;
import com.iqiyi.amoeba.sdk.card.MessageCard;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;

import java.io.InputStream;
import java.util.List;

/**
 * Data source supplied by the app and handed over through AmoebaClient.setMediaProvider.
 */
public interface DataRepository {
    List<MessageCard> listDevices();

    List<ImageCard> listPeersOf(long uid);

    List<String> resolveNames(String[] fileNames);

    boolean hasPermissions(String[] playlistIds);

    void requestTransfer(IHTTPSession transfer, ResultListener callback, String clientId);

    DownloadTask getResource(long cardId);

    InputStream openFileStream(long cardId);

    InputStream openThumbnailStream(long cardId);
}
