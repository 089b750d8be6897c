package org.velreren.android.pingback.internal;

import org.velreren.android.pingback.condition.Availability;

public class PingbackGate {
    /**
     * Null by default, so isEnabled returns true until a checker is present.
     */
    private static Availability checker;

    /**
     * True when no checker is set or the checker reports availability.
     */
    public static boolean isEnabled() {
        return checker == null || checker.isAvailable();
    }

}
