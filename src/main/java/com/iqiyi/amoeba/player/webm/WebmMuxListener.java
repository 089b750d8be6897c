/*
 * Callback contract through which WebmMuxer relays its muxer's progress, completion and error
 * events.
 */
package com.iqiyi.amoeba.player.webm;

public interface WebmMuxListener {
   public void onProgress(int progress, int time);
   public void onComplete();
   public void onError(int err);
}
