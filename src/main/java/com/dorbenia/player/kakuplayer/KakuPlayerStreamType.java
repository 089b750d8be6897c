/*
 * Int codes for stream kinds, from 0 (none) through 3 (subtitle); KakuPlayerStreamInfo.type uses
 * these values.
 */
package com.dorbenia.player.kakuplayer;

public class KakuPlayerStreamType {

    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_AUDIO = 1;/*音频流*/
    public static final int STREAM_TYPE_VIDEO = 2;/*视频流*/
    public static final int STREAM_TYPE_SUBTITLE = 3;/*字幕*/


}
