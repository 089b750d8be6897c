/*
 * Options for SetSubtitleProperty. By default: font size 28, position 0.9 and subtitles shown,
 * with colors held in long fields.
 */
package com.dorbenia.player.kakuplayer;

public class KakuPlayerSubtitleParam {

    public String font_path = "";
    public int font_size = 28;
    public float subtitle_position = 0.9f;  //0.1~1
    public long font_style = 0xffffffff;  // RGBA
    public long subtitle_color = 0xffffffff;  // RGBA
    public long border_color = 0xff;  // RGBA
    public boolean show = true;

}
