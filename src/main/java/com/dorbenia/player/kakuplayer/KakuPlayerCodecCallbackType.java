/*
 * Int codes marked as callback ids for decoder kinds; the values jump from 1 to 8.
 */
package com.dorbenia.player.kakuplayer;

public class KakuPlayerCodecCallbackType { //callback id
    public static final int PDT_Unknown = 0;
    public static final int PDT_Software = 1;
    public static final int PDT_MediacodecEgl = 8;
}
