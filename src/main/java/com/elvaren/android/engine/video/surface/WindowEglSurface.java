package com.elvaren.android.engine.video.surface;

import android.view.Surface;

import com.elvaren.android.engine.base.ogles.EglHelper;

/**
 * EGL window surface.
 */
public class WindowEglSurface extends EglSurfaceBase {
    private Surface surface;
    private boolean releaseSurfaceOnRelease;

    /**
     * Associates an EGL surface with the native window surface.
     * <p>
     * Set releaseSurface to true if you want the Surface to be released when release() is
     * called.
     */
    public WindowEglSurface(EglHelper eglHelper, Surface surface, boolean releaseSurface) {
        // The EGL surface is created in the constructor, so a WindowEglSurface is usable as soon
        // as it exists.
        super(eglHelper);
        createSurface(surface);
        this.surface = surface;
        releaseSurfaceOnRelease = releaseSurface;
    }

    /**
     * Releases any resources associated with the EGL surface (and, if configured to do so,
     * with the Surface as well).
     */
    public void release() {
        destroy();
        if (surface != null) {
            if (releaseSurfaceOnRelease)
                surface.release();
            surface = null;
        }
    }
}
