/*
 * Supplies a device identifier by delegating to SessionManager.getSessionDe, which creates or
 * restores the session on first use and never returns null.
 */
package com.iqiyi.amoeba.common.stats;

import java.util.ArrayList;

public class DeviceIdentity {
    private static final ArrayList<String> knownIds;
    private static volatile String cachedSecondaryId = null;
    private static volatile String cachedTertiaryId = null;
    private static volatile String cachedQuaternaryId = null;
    private static volatile String cachedQuinaryId = null;

    static {
        // The list is sized for two entries and filled once, at class load, with two fixed ID
        // strings.
        knownIds = new ArrayList<>(2);
        knownIds.add("02:00:00:00:00:00");
        knownIds.add("0");
    }

    public static String getDeviceId() {
        return SessionManager.getSessionDe();
    }
}
