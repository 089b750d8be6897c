package org.velreren.net.client;

import org.velreren.network.Request;

/**
 * Interface for when a request has finished processing.
 */
public interface RequestFinishedListener {

    public void onRequestFinished(Request<?> request);
}
