package org.velreren.android.pingback.internal.sender;

import java.util.List;

import org.velreren.android.pingback.Pingback;

/**
 * Outcome of one send: the pingbacks that reached the collector, or the ones that did not.
 */
public interface PingbackSendCallback {
    void onSuccess(List<Pingback> pingbacks);

    void onFailure(List<Pingback> pingbacks, Exception e);
}
