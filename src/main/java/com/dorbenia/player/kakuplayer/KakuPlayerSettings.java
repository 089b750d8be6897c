/*
 * Sent to native Initialize through KakuPlayerAppInfo.settings; every field defaults to false or
 * 0.
 */
package com.dorbenia.player.kakuplayer;

public class KakuPlayerSettings {
    public boolean mute = false;
    public int scale = 0;
    public int codec_type = 0;
    public int codec_flag1 = 0;
    public int codec_flag2 = 0;

}
