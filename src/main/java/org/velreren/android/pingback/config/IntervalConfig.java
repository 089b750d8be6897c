/*
 * Forwards a start-up delay to PingbackSettings, whose setter ignores values of zero or less.
 */
package org.velreren.android.pingback.config;

import org.velreren.android.pingback.internal.PingbackSettings;

public class IntervalConfig {

    public static void setInitDelay(long initDelay) {
        PingbackSettings.setInitDelay(initDelay);
    }
}
