/*
 * Contract for a display that streams pushed audio to a URL and is given a bitmap with a placement
 * rectangle through setRadioModeImage, with onDestroy added to the start/stop lifecycle.
 */
package com.velreren.qyrecorder;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IRadioDisplay {
    int startRecord(final String url, final int bitRate, final boolean enVideo,
                    final int fps);
    int stopRecord();
    void onDestroy();

    void audioRecordSilent(final boolean forceSilence);

    void audioDataAvailable(final byte[] data, int offset, int length,
                            int channels, final int sampleRate, float volume);
    void setRadioModeImage(Bitmap bitmap,Rect r);
}
