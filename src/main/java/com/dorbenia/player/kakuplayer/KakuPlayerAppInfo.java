/*
 * Bundle passed to Initialize; KakuPlayer swaps its handler for itself during that call.
 */
package com.dorbenia.player.kakuplayer;

public class KakuPlayerAppInfo {
	public IKakuPlayerHandler handler = null;
	public KakuPlayerSettings settings = null;
}
