package com.velreren.qyrecorder.gles;

/**
 * Texture coordinates of a frame handed to the encoder: drawn as they are.
 */
public class FrameSource {
    public static final float[] TEX_MATRIX = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
}
