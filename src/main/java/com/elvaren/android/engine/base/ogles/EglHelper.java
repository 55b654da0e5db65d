/*
 * start must run first: it initialises the default display, picks a config for the client version
 * and has the factory make the context. createSurface then binds a window surface and makes it
 * current. Extra surfaces from createWindowSurface share that display, config and context. The
 * caller switches between surfaces with makeCurrent, stamps frames with setPresentationTime and
 * frees extra surfaces with destroySurface(EGLSurface), because finish frees only the window
 * surface, the context and the display.
 */
package com.elvaren.android.engine.base.ogles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import com.elvaren.android.engine.egl.EglConfigChooser;
import com.elvaren.android.engine.egl.EglContextFactory;
import com.elvaren.base.util.log.Logger;

/**
 * The EGL display, config and context of one GL thread, with its window surface; other surfaces
 * (an encoder's input) can be made on the same context.
 */
public class EglHelper {
    private final EglConfigChooser configChooser;
    private final EglContextFactory contextFactory;
    private final int clientVersion;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLConfig config;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public EglHelper(EglConfigChooser configChooser, EglContextFactory contextFactory, int clientVersion) {
        this.configChooser = configChooser;
        this.contextFactory = contextFactory;
        this.clientVersion = clientVersion;
    }

    /**
     * Opens the display and creates the context.
     */
    public void start() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor version are written into version[0] and version[1]; failure throws
        // before any config or context exists.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        config = configChooser.chooseConfig(display, clientVersion);
        context = contextFactory.createContext(display, config, clientVersion);
        // The factory may report failure either as null or as EGL_NO_CONTEXT; both throw with the
        // pending EGL error.
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("createContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * Creates the window surface on the given SurfaceTexture/Surface and makes it current.
     */
    public boolean createSurface(Object nativeWindow) {
        // Any earlier window surface is released first, so repeated calls keep only one.
        destroySurface();
        surface = createWindowSurface(nativeWindow);
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            surface = EGL14.EGL_NO_SURFACE;
            return false;
        }
        makeCurrent(surface);
        return true;
    }

    public EGLSurface createWindowSurface(Object nativeWindow) {
        // No attributes: the list holds only the terminator.
        int[] attribs = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, nativeWindow, attribs, 0);
        if (eglSurface == null) {
            Logger.e("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return eglSurface;
    }

    public int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        // The value stays 0 when the query fails.
        EGL14.eglQuerySurface(display, eglSurface, what, value, 0);
        return value[0];
    }

    public void makeCurrent(EGLSurface eglSurface) {
        // The same surface serves for both drawing and reading; failure is only logged, not
        // thrown.
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            Logger.e("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * Makes the window surface current again, e.g. after drawing into an encoder surface.
     */
    public void makeCurrent() {
        makeCurrent(surface);
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(display, eglSurface);
    }

    public boolean swap() {
        return swapBuffers(surface);
    }

    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        // The nanosecond timestamp applies to the next swap of that surface, and an encoder input
        // surface carries it with the frame.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
    }

    public void destroySurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(display, eglSurface);
    }

    /**
     * Destroys the window surface.
     */
    public void destroySurface() {
        if (surface != EGL14.EGL_NO_SURFACE) {
            // Unbinds the context along with the surface, so nothing is current afterwards until
            // makeCurrent is called.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            destroySurface(surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
    }

    /**
     * Destroys the surface and the context and lets the display go.
     */
    public void finish() {
        destroySurface();
        // Each resource is reset to its EGL_NO_ sentinel once freed, so a second finish does
        // nothing and start can build everything again.
        if (context != EGL14.EGL_NO_CONTEXT) {
            contextFactory.destroyContext(display, context);
            context = EGL14.EGL_NO_CONTEXT;
        }
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglTerminate(display);
            display = EGL14.EGL_NO_DISPLAY;
        }
    }
}
