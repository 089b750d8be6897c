package com.velreren.qyrecorder.gl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Copies an external (SurfaceTexture) texture, through its transform matrix, into a 2D texture of
 * the view size that the encoder can take.
 */
public class GLCameraFilter {
    private int program;
    private FloatBuffer quad;
    private float[] transform = GlUtils.IDENTITY.clone();
    private int inputWidth;
    private int inputHeight;
    private int viewWidth;
    private int viewHeight;
    private int outputTexture;
    private int framebuffer;

    public void init() {
        program = GlUtils.createProgram(true);
        quad = GlUtils.quad();
    }

    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    /** Size of the output texture; it is rebuilt when the size changes. */
    public void setViewSize(int width, int height) {
        if (width == viewWidth && height == viewHeight && outputTexture != 0) {
            return;
        }
        releaseTarget();
        viewWidth = width;
        viewHeight = height;
        outputTexture = GlUtils.createTexture(width, height);
        framebuffer = GlUtils.createFramebuffer(outputTexture);
    }

    public void setTransformMatrix(float[] matrix) {
        transform = matrix.clone();
    }

    public int getInputWidth() {
        return inputWidth;
    }

    public int getInputHeight() {
        return inputHeight;
    }

    /** Draws the external texture into the output texture and returns it. */
    public int drawTexture(int oesTexture) {
        int[] restore = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, restore, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GlUtils.drawQuad(program, quad, oesTexture, true, transform);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, restore[0]);
        return outputTexture;
    }

    private void releaseTarget() {
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = 0;
        }
        if (outputTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{outputTexture}, 0);
            outputTexture = 0;
        }
    }

    public void release() {
        releaseTarget();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
