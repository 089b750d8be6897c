package com.iqiyi.amoeba.common;

/**
 * When the process started (cold start) and when the app last came to the foreground (warm
 * start), in System.currentTimeMillis() time; set by the application, read by the start-up stats.
 */
public class StartupTimes {
    public static long appStartTime;
    public static long foregroundTime;
}
