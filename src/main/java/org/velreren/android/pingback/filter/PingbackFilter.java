package org.velreren.android.pingback.filter;

import org.velreren.android.pingback.Pingback;

/**
 * Interface for pingback filtering.
 */
public interface PingbackFilter {

    /**
     * Whether the filter matches this pingback
     * @param pingback the pingback instance
     * @return true if the pingback matches
     */
    boolean matches(Pingback pingback);
}
