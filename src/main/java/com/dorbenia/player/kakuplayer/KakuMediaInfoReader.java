/*
 * Queries a media URL without creating a player. Each method passes the URL, plus a type code for
 * CanSeek and CanPlay, straight to a native function and returns its result. The reader has no
 * fields, so one instance can serve any number of URLs.
 */
package com.dorbenia.player.kakuplayer;

import android.util.Log;

import com.dorbenia.frameextractor.KakuFEPicture;

public  class KakuMediaInfoReader{

	public KakuMediaInfoReader()
	{
	}

	public KakuPlayerMediaInfo GetMediaInfo(String url) {
		Log.i("CLog", "KakuPlayerMediaInfo::GetMediaInfo:" + url);
		return native_GetMediaInfo(url);
	}

	public boolean IsQSV(String url) {
		return native_IsQSV(url);
	}

	public KakuFEPicture GetPicture(String url) {
		return native_GetPicture(url);
	}

	public boolean CanSeek(String url, int type) {
		return native_CanSeek(url, type);
	}
	public boolean CanPlay(String url, int type) {
		return native_CanPlay(url, type);
	}

	private native KakuPlayerMediaInfo native_GetMediaInfo(String url);
	private native boolean native_IsQSV(String url);
	private native KakuFEPicture native_GetPicture(String url);
	private native boolean native_CanSeek(String url, int type);
	private native boolean native_CanPlay(String url, int type);
}
