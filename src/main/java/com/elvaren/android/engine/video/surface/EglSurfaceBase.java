package com.elvaren.android.engine.video.surface;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;

import com.elvaren.android.engine.base.ogles.EglHelper;

/**
 * Common base class for EGL surfaces.
 */
@TargetApi(17)
public class EglSurfaceBase {
    protected static final String TAG = EglSurfaceBase.class.getSimpleName();

    // EglHelper object we're associated with.
    protected EglHelper eglHelper;

    /**
     * EGL_NO_SURFACE marks that no surface exists. createSurface relies on it to reject a second
     * creation.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int cachedWidth = -1;
    private int cachedHeight = -1;

    /**
     * Creates a new EglSurfaceBase, associated with the given EglHelper.
     */
    protected EglSurfaceBase(EglHelper eglHelper) {
        this.eglHelper = eglHelper;
    }

    /**
     * Only one EGL surface per object; call destroy before creating another.
     */
    public void createSurface(Object surface) {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        // The cached sizes start at -1, which makes the getters below query EGL.
        eglSurface = eglHelper.createWindowSurface(surface);
    }

    /**
     * Returns the surface's width, in pixels.
     */
    public int getWidth() {
        return (cachedWidth < 0) ? eglHelper.querySurface(eglSurface, EGL14.EGL_WIDTH) : cachedWidth;
    }

    /**
     * Returns the surface's height, in pixels.
     */
    public int getHeight() {
        return (cachedHeight < 0) ? eglHelper.querySurface(eglSurface, EGL14.EGL_HEIGHT) : cachedHeight;
    }

    /**
     * Release the EGL surface.
     */
    public void destroy() {
        // Resetting to EGL_NO_SURFACE and -1 lets createSurface be called again after destroy.
        eglHelper.destroySurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        cachedWidth = -1;
        cachedHeight = -1;
    }

    /**
     * Makes our EGL context and surface current.
     */
    public void makeCurrent() {
        eglHelper.makeCurrent(eglSurface);
    }

    /**
     * Swaps the buffers of the surface.
     *
     * @return false on failure
     */
    public boolean swapBuffers() {
        boolean result;
        result = eglHelper.swapBuffers(eglSurface);
        if (!result) {
            Log.d(TAG, "WARNING: swapBuffers() failed");
        }
        return result;
    }

    /**
     * Sends the presentation time stamp to EGL.  Time is expressed in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        eglHelper.setPresentationTime(eglSurface, nsecs);
    }

    public EglHelper getEglHelper() {
        return eglHelper;
    }
}
