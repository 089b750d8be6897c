package org.velreren.android.pingback.internal.db;

import java.util.List;

import org.velreren.android.pingback.Pingback;

/**
 * Outcome of saving a batch of pingbacks to a store.
 */
public interface PingbackSaveCallback {
    void onSaved(List<Pingback> pingbacks);

    void onSaveFailed(List<Pingback> pingbacks, String errMsg);
}
