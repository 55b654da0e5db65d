package com.elvaren.android.engine.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

import com.elvaren.base.util.log.Logger;

/**
 * Creates and destroys the GL view's EGL context for the client version the view asks for.
 */
public class EglContextFactory {

    public EGLContext createContext(EGLDisplay display, EGLConfig config, int clientVersion) {
        int[] attribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE};
        // The context is not shared. The client version must fit the config's renderable type.
        return EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, attribs, 0);
    }

    public void destroyContext(EGLDisplay display, EGLContext context) {
        // A failure is only logged with its EGL error code, not thrown.
        if (!EGL14.eglDestroyContext(display, context)) {
            Logger.e("eglDestroyContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }
}
