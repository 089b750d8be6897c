/*
 * Declares a single start() callback with no arguments or result.
 */
package org.velreren.android.pingback;

public interface PingbackListener {
    void start();
}
