/*
 * Forwards each SurfaceTexture frame-available event to native code along with the id given at
 * construction. The synchronized signalNewFrame makes events on the same listener run one at a
 * time.
 */
package com.dorbenia.player.kakuplayer;

import android.graphics.SurfaceTexture;

public  class KakuFrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
	private final long m_id;

	public KakuFrameAvailableListener(long id) {
		m_id = id;
	}

	synchronized private void signalNewFrame(SurfaceTexture surfaceTexture)
	{
		_onFrameAvailable(surfaceTexture, m_id);
	}

	@Override
	public void onFrameAvailable(final SurfaceTexture surfaceTexture)
	{
		signalNewFrame(surfaceTexture);
	}
	native void _onFrameAvailable(SurfaceTexture surfaceTexture, long id);
}
