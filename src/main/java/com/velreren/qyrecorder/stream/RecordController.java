package com.velreren.qyrecorder.stream;

import com.velreren.qyrecorder.audio.BufferProcessor;
import com.velreren.qyrecorder.queue.PacketQueue;

public interface RecordController {
    boolean dispatchError(int what, int extra, int ret, String hintMessage);

    void startRecord(String url, PacketQueue videoQueue);

    int encodeFrame(byte[] frame, int start, int length, int inWidth, int inHeight, float timestamp);

    boolean setAudioVolumeOn(int volumeOn);

    int stopRecord();

    BufferProcessor getOutput();
}
