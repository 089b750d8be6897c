/*
 * Argument to PrepareMovie, with an empty filename and a start_time of -1 by default.
 */
package com.dorbenia.player.kakuplayer;

public class KakuPlayerMovieParams {
    public String filename = "";
    public int start_time = -1;
}
