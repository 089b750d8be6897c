package com.iqiyi.amoeba.player.download;

import android.content.Context;

/**
 * Names a player instance, so its notification and picture-in-picture requests can be told apart.
 */
public class AppTagUtils {

    public static String getPlayerTag(Context context) {
        return "player_tag_" + Integer.toHexString(System.identityHashCode(context));
    }
}
