/*
 * Stand-in for the picture type of the native frame-extractor SDK (libkaku_media_player), which
 * no package registry serves: one decoded frame as ARGB pixels.
 */
package com.dorbenia.frameextractor;

public class KakuFEPicture {
    public int width;
    public int height;
    public int[] pixels;
}
