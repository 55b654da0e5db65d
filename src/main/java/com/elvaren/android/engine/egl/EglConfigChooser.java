package com.elvaren.android.engine.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

/**
 * Picks an RGBA8888 EGL config for the GL view, with or without a 16-bit depth buffer. The config is
 * also recordable, so an encoder surface can share the view's context.
 */
public class EglConfigChooser {
    /**
     * EGL_RECORDABLE_ANDROID from the EGL_ANDROID_recordable extension, which EGL14 does not
     * define.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * EGL_OPENGL_ES3_BIT_KHR from EGL_KHR_create_context.
     */
    private static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;

    private final boolean withDepthBuffer;

    public EglConfigChooser(boolean withDepthBuffer) {
        this.withDepthBuffer = withDepthBuffer;
    }

    public EGLConfig chooseConfig(EGLDisplay display, int clientVersion) {
        int renderableType = clientVersion >= 3 ? EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        // A depth size of 0 puts no demand on the depth buffer.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, withDepthBuffer ? 16 : 0,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        // Only the first match is kept; EGL returns matches in its own sort order.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Both a failed call and zero matches throw, so the result is never null.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] <= 0) {
            throw new IllegalArgumentException("no EGL config for GLES " + clientVersion);
        }
        return configs[0];
    }
}
