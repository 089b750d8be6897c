/*
 * Declares what a pingback queue supports: adding, removing and updating lists or single pingbacks
 * with a priority, clearing, and exposing a key.
 */
package org.velreren.android.pingback.internal.queue;

import java.util.List;

import org.velreren.android.pingback.Pingback;

public interface PingbackQueue {
    void addAll(List<Pingback> pingbacks);

    void add(Pingback pingback);

    void addWithPriority(Pingback pingback, int priority);

    void clear();

    void removeAll(List<Pingback> pingbacks);

    void removeWithPriority(Pingback pingback, int priority);

    String getKey();

    void updateAll(List<Pingback> pingbacks);

    void updateWithPriority(Pingback pingback, int priority);
}
