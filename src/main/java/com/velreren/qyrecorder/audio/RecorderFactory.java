package com.velreren.qyrecorder.audio;

import com.velreren.qyrecorder.encoder.TextureEncoder;

/**
 * Creates the video encoder the displays use.
 */
public class RecorderFactory {
    public static Recorder createRecorder() {
        return new TextureEncoder();
    }
}
