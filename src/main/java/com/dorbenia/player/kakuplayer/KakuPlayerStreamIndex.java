/*
 * Result of GetCurrentStreamIndex: one index per stream kind, each 0 by default.
 */
package com.dorbenia.player.kakuplayer;

public class KakuPlayerStreamIndex {
    public int video_index = 0;	//视频流索引
    public int audio_index = 0;	//音频流索引
    public int subtitle_index = 0;//字幕流索引

}
