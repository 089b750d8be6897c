package com.iqiyi.amoeba.common.stats;

/**
 * Keys of the player's switch-video statistics: the user action, and the reason handed with the
 * watched progress of the video that was left.
 */
public class StatsKeys {
    public static final String SWITCH_VIDEO = "switchvideo";

    public static final String SWITCH_VIDEO_PROGRESS = "switchvideo_progress";
}
