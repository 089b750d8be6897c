/*
 * Draws a texture over the whole current surface. The constructor picks 2D or external sampling
 * from TextureParams, has GlUtils build a matching program and packs one quad once. Each draw
 * hands that program, the quad, the texture and its matrix to GlUtils.
 */
package com.velreren.qyrecorder.gles;

import com.velreren.qyrecorder.gl.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture full-frame onto the current surface (the encoder's input surface).
 */
public class TextureDrawer {
    private final boolean external;
    private final int program;
    private final FloatBuffer quad;

    public TextureDrawer(TextureParams params) {
        external = params.getType() == TextureParams.TextureType.TEXTURE_EXT;
        program = GlUtils.createProgram(external);
        float[] q = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};
        // The buffer is direct and in native byte order, at 4 bytes per float, so GL can read it
        // as is. Its position is reset to 0 after put so drawing starts at the first vertex.
        quad = ByteBuffer.allocateDirect(q.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(q).position(0);
    }

    public void draw(int texture, float[] texMatrix) {
        GlUtils.drawQuad(program, quad, texture, external, texMatrix);
    }
}
