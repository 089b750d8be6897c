package com.velreren.qyrecorder.audio;

/**
 * Takes one block of captured PCM audio and passes it on (to the encoder or the mixer).
 */
public interface BufferProcessor {
    /**
     * @return a non-negative value when the block was taken
     */
    int process(byte[] buffer, int size, int timestamp, int flags);
}
