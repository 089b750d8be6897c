/*
 * Holds process-wide tuning values for sending pingbacks: session intervals, start-up delay, batch
 * and query sizes, a threshold, cache limits and a sweep interval. Only the init delay and the two
 * session intervals can be changed. Their setters ignore values of zero or less and keep the
 * previous value.
 */
package org.velreren.android.pingback.internal;

public final class PingbackSettings {

    /**
     * 15 minutes in milliseconds: 15 * 60000 = 900000.
     */
    private static long sessionHotInterval = 15 * 60000L;
    /**
     * 12 hours in milliseconds: 12 * 60 * 60000 = 43200000.
     */
    private static long sessionTotalInterval = 12 * 60 * 60000L;
    private static long initDelay = 0;
    private static int batchSize = 20;
    private static int queryLimit = 2 * 60;
    private static int threshold = 20;
    /**
     * 500 KB in bytes: 500 * 1024 = 512000.
     */
    private static int maxCacheSize = toBytes(500);
    /**
     * 7 days in milliseconds: 7 * 24 * 60 * 60000 = 604800000.
     */
    private static long maxCacheAge = 7 * 24 * 60 * 60000L;
    private static long sweepInterval = 5 * 60000L;

    public static void setInitDelay(long initDelay) {
        // Zero or negative values are ignored and the previous delay is kept.
        if (initDelay > 0) {
            PingbackSettings.initDelay = initDelay;
        }
    }

    public static long getSessionHotInterval() {
        return sessionHotInterval;
    }

    /**
     * Takes minutes and stores milliseconds, so 30 becomes 1800000. The long literal makes the
     * product long, so large minute counts do not overflow int.
     */
    public static void setSessionHotInterval(int minutes) {
        if (minutes > 0) {
            PingbackSettings.sessionHotInterval = minutes * 60000L;
        }
    }

    public static long getSessionTotalInterval() {
        return sessionTotalInterval;
    }

    public static void setSessionTotalInterval(int minutes) {
        if (minutes > 0) {
            PingbackSettings.sessionTotalInterval = minutes * 60000L;
        }
    }

    public static long getInitDelay() {
        return initDelay;
    }

    public static int getBatchSize() {
        return batchSize;
    }

    public static int getQueryLimit() {
        return queryLimit;
    }

    public static int getThreshold() {
        return threshold;
    }

    public static int getMaxCacheSize() {
        return maxCacheSize;
    }

    public static long getMaxCacheAge() {
        return maxCacheAge;
    }

    public static long getSweepInterval() {
        return sweepInterval;
    }

    private static int toBytes(int kb) {
        return kb * 1024;
    }
}
