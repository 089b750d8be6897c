/*
 * Media description returned by KakuMediaInfoReader.GetMediaInfo. It covers duration, size, which
 * tracks are present, bit rate, frame geometry, a VR flag and the qsv fields.
 */
package com.dorbenia.player.kakuplayer;

public class KakuPlayerMediaInfo {

    public KakuPlayerMediaInfo() {}

    public int type = 0;/**<流媒体情况 */
    public long duration= 0;/**<多媒体信息 */
    public long size= 0;/**<多媒体信息 */
    public boolean has_video = false;/**<是否包含视频 */
    public boolean has_audio = false;/**<是否包含音频 */
    public boolean has_subtitle = false;/**<是否包含字幕 */
    public int bit_rate = 0;/**<码率 */
    /**
     * width, height and angle have no initializer, so they read 0 like the other numeric defaults.
     */
    public int width;/**<宽,单位：像素 */
    public int height;/**<高,单位：像素 */
    public int angle;/**<视频角度0,90,180,270 */
    public boolean is_vr = false;
    public boolean is_qsv = false;
    public boolean has_qsv_audio = false;
    public int qsv_start_time = 0;
    public int qsv_end_time = 0;
    public String qsv_title = "";
}
