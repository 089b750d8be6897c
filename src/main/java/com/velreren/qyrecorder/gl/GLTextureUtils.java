package com.velreren.qyrecorder.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * Textures fed by a SurfaceTexture (screen capture).
 */
public class GLTextureUtils {
    public static int createOesTexture() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        GlUtils.setParams(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        return tex[0];
    }
}
