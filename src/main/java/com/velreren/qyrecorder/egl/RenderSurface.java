package com.velreren.qyrecorder.egl;

import android.opengl.EGLSurface;

/**
 * An off-screen surface of the EGL context that the display renders into.
 */
public class RenderSurface {
    private final EglCore eglCore;
    private EGLSurface surface;

    public RenderSurface(EglCore eglCore, int width, int height) {
        this.eglCore = eglCore;
        this.surface = eglCore.createOffscreenSurface(width, height);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(surface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(surface);
    }

    public void release() {
        if (surface != null) {
            eglCore.releaseSurface(surface);
            surface = null;
        }
    }
}
