/*
 * Arguments to the static library initialization in KakuBaseMediaPlayer. By default: platform 0,
 * no console output and an empty log path.
 */
package com.dorbenia.player.kakuplayer;

public class KakuPlayerInitParams
{
	public int platform = 0;
	public boolean print_in_console = false;
	public String log_path_file="";
}
