package com.iqiyi.amoeba.player.config;

/**
 * Timings of the player's sleep timer: the delay before its first pass and the interval between
 * passes, in milliseconds.
 */
public class PlayerTimings {
    public static final long TIMING_DELAY_MS = 1000L;
    public static long refreshInterval = 1000L;
}
