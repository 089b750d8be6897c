package org.velreren.android.pingback.filter;

import org.velreren.android.pingback.Pingback;

/**
 * Has a single abstract method, so it can be given as a lambda.
 */
public interface PingbackPredicate {

    /**
     * Whether to handle the following pingback
     */
    boolean test(Pingback pingback);
}
