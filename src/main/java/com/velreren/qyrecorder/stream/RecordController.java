/*
 * Contract for a recorder: start recording to a URL with a video packet queue, pass frames in to
 * encode, switch audio, stop, report errors and expose its output.
 */
package com.velreren.qyrecorder.stream;

import com.velreren.qyrecorder.audio.BufferProcessor;
import com.velreren.qyrecorder.queue.PacketQueue;

public interface RecordController {
    boolean dispatchError(int what, int extra, int ret, String hintMessage);

    void startRecord(String url, PacketQueue videoQueue);

    int encodeFrame(byte[] buffer, int size, int source, int timestamp, int flags, float volume);

    boolean setAudioVolumeOn(int volumeOn);

    int stopRecord();

    BufferProcessor getOutput();
}
