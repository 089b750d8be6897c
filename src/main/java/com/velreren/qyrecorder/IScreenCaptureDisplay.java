/*
 * Contract for the display that EncoderFactory builds from a MediaProjection: besides start, stop,
 * destroy and audio input, it is told when the screen locks or unlocks and can be given a
 * private-mode bitmap with its rectangle.
 */
package com.velreren.qyrecorder;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IScreenCaptureDisplay {
    int startRecord(final String url, final int bitRate, final boolean enVideo,
                    final int fps);

    int stopRecord();

    void onDestroy();

    void audioRecordSilent(final boolean forceSilence);

    void noticeLockScreenStatus(final boolean locked);

    void setPrivateModeImage(Bitmap bitmap,Rect r);

    void audioDataAvailable(final byte[] data, int offset, int length,
                            int channels, final int sampleRate, float volume);
}
