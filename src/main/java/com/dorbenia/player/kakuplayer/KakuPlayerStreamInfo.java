/*
 * Per-stream description from GetStreamInfo. One flat class holds both video fields (fps, size,
 * angle) and audio fields (channels, samplerate).
 */
package com.dorbenia.player.kakuplayer;

public class KakuPlayerStreamInfo {
    /**
     * No initializer, so an unfilled object reads 0, which equals STREAM_TYPE_NONE.
     */
    public int type;         /*取值参考KakuPlayerStreamType*/
    public float fps = 0;		/*单位fps*/
    public int width = 0;	/*宽*/
    public int height = 0;	    /*高*/
    public int angle = 0;

    public int channels = 0;	    /*chanel*/
    public int samplerate = 0;	/*采样率*/

    public String title = "";
    public String info = "";
    public String language = "";  //语言
    public String codec_name = "";//当前流所使用的解码器名称

}
