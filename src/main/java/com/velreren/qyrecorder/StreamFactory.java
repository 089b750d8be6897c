/*
 * Lazily builds one shared RtmpStreamer and returns it typed as StreamParams; synchronization
 * keeps concurrent first calls from creating two.
 */
package com.velreren.qyrecorder;

import com.velreren.qyrecorder.stream.RtmpStreamer;
import com.velreren.qyrecorder.stream.StreamParams;

public class StreamFactory {
    private static RtmpStreamer SingletonObj;

    public synchronized static StreamParams getInstance() {
        if (SingletonObj == null) {
            SingletonObj = new RtmpStreamer();
        }
        return SingletonObj;
    }
}
