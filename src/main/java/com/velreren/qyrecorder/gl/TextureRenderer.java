package com.velreren.qyrecorder.gl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a 2D texture through a position matrix onto the current framebuffer.
 */
public class TextureRenderer {
    private int program;
    private FloatBuffer quad;
    private float[] matrix = GlUtils.IDENTITY.clone();
    private int width;
    private int height;

    public void init() {
        program = GlUtils.createProgram(false);
        quad = GlUtils.quad();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setMatrix(float[] matrix) {
        this.matrix = matrix.clone();
    }

    /**
     * The matrix places the quad (scale in [0] and [5], offset in [12] and [13]); the texture is
     * drawn unscaled into it.
     */
    public void draw(int texture) {
        if (width > 0 && height > 0) {
            GLES20.glViewport(0, 0, width, height);
        }
        FloatBuffer placed = GlUtils.quad();
        for (int i = 0; i < 4; i++) {
            float x = placed.get(i * 4);
            float y = placed.get(i * 4 + 1);
            placed.put(i * 4, x * matrix[0] + matrix[12]);
            placed.put(i * 4 + 1, y * matrix[5] + matrix[13]);
        }
        GlUtils.drawQuad(program, placed, texture, false, GlUtils.IDENTITY);
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
