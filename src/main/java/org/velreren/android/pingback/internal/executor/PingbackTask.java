/*
 * A Runnable base that carries the pingbacks a task handles, so a rejection handler can recover
 * and save them when the task never runs. A null single pingback leaves the list null.
 */
package org.velreren.android.pingback.internal.executor;

import java.util.Collections;
import java.util.List;

import org.velreren.android.pingback.Pingback;

public abstract class PingbackTask implements Runnable {
    protected final List<Pingback> pingbacks;

    public PingbackTask(List<Pingback> pingbacks) {
        this.pingbacks = pingbacks;
    }

    public PingbackTask(Pingback pingback) {
        if (pingback != null) {
            pingbacks = Collections.singletonList(pingback);
        } else {
            pingbacks = null;
        }
    }

    public List<Pingback> getPingbacks() {
        return pingbacks;
    }
}
