/*
 * Holds the type TextureDrawer reads: TEXTURE_EXT selects external-texture sampling, and any other
 * value, null included, selects plain 2D.
 */
package com.velreren.qyrecorder.gles;

/**
 * Kind of texture a TextureDrawer samples.
 */
public class TextureParams {
    public enum TextureType {
        TEXTURE_2D, TEXTURE_EXT
    }

    private final TextureType type;

    public TextureParams(TextureType type) {
        this.type = type;
    }

    public TextureType getType() {
        return type;
    }
}
