package com.dorbenia.player.kakuplayer;

/**
 * Command ids. Only 0 is defined, for the cache timeout, which SetCacheTimeout also sets through
 * its own native call.
 */
public class KakuPlayerCmd {

    // 设置缓存过期时间
    // in: 缓存过期时间
    // out: 无
    public static final int PLAYER_CMD_SETCACHE_TIMEOUT = 0;

}
