package com.velreren.qyrecorder.encoder;

/**
 * Callback that receives a new bitrate, in bits per second, to apply.
 */
public interface BitrateListener {
	public void onBitrateChanged(int bitsPerSecond);
}
