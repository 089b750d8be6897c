package com.velreren.qyrecorder.audio;

/**
 * Video encoder fed with textures by a display: started with the output URL, given each new
 * frame, stopped when the display stops.
 */
public interface Recorder {
    /** Starts the encoder thread and the stream to mediaUri. */
    int start(String mediaUri);

    /** A new frame is ready in the given texture. */
    void newframeAvailable(int texture);

    boolean isRunning();

    void stopRecording();
}
