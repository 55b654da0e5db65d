/*
 * setRenderer starts a GLThread that owns an EglHelper. Surface callbacks on the UI thread only
 * set fields under the thread's monitor and notify it; the GL thread turns them into EGL setup and
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame calls. An outside listener is told after the
 * GL thread when a surface appears or resizes, but before it when the surface is destroyed, and
 * that destroy callback blocks until EGL is released. Detaching stops and joins the thread;
 * reattaching starts a new one with the old render mode.
 */
package com.elvaren.android.engine.base.ogles;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import com.elvaren.android.engine.egl.EglConfigChooser;
import com.elvaren.android.engine.egl.EglContextFactory;
import com.elvaren.base.util.log.Logger;

import java.util.ArrayList;

/**
 * A TextureView that renders with a GLSurfaceView.Renderer on its own GL thread (EGL14). The view
 * stays the TextureView's listener itself; a listener set from outside is told of each surface
 * event after the GL thread has been.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    private EglConfigChooser configChooser;
    private EglContextFactory contextFactory;
    private int clientVersion = 2;
    private GLSurfaceView.Renderer renderer;
    private GLThread glThread;
    private SurfaceTextureListener listener;
    private boolean detached;

    public GLTextureView(Context context) {
        super(context);
        // The view registers itself through super, because its own setSurfaceTextureListener only
        // stores an outside listener.
        super.setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setSurfaceTextureListener(this);
    }

    public void setEGLConfigChooser(EglConfigChooser configChooser) {
        this.configChooser = configChooser;
    }

    public void setEGLContextFactory(EglContextFactory contextFactory) {
        this.contextFactory = contextFactory;
    }

    public void setEGLContextClientVersion(int version) {
        this.clientVersion = version;
    }

    /**
     * Starts the GL thread; the EGL settings must be made before.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        if (glThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        if (configChooser == null) {
            // Defaults fill only the settings left unset; the GL thread reads these fields each
            // time it builds an EglHelper.
            configChooser = new EglConfigChooser(true);
        }
        if (contextFactory == null) {
            contextFactory = new EglContextFactory();
        }
        this.renderer = renderer;
        glThread = new GLThread();
        // The thread starts at once but waits for a surface. setRenderMode, requestRender and
        // queueEvent dereference glThread, so they need this call first.
        glThread.start();
    }

    public void setRenderMode(int renderMode) {
        glThread.setRenderMode(renderMode);
    }

    public void requestRender() {
        glThread.requestRender();
    }

    public void queueEvent(Runnable runnable) {
        glThread.queueEvent(runnable);
    }

    /**
     * Asks for a new frame.
     */
    public void recycle() {
        requestRender();
    }

    public EglHelper getEglHelper() {
        return glThread == null ? null : glThread.eglHelper;
    }

    @Override
    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // glThread is null until setRenderer; only a surface that arrives after that call reaches
        // the GL thread.
        if (glThread != null) {
            glThread.surfaceCreated(surface, width, height);
        }
        if (listener != null) {
            listener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (glThread != null) {
            glThread.windowResized(width, height);
        }
        if (listener != null) {
            listener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The listener hears first, while the surface is still live; the GL thread call then
        // blocks until EGL is released.
        if (listener != null) {
            listener.onSurfaceTextureDestroyed(surface);
        }
        if (glThread != null) {
            glThread.surfaceDestroyed();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (listener != null) {
            listener.onSurfaceTextureUpdated(surface);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // detached starts false, so only a reattach after onDetachedFromWindow builds a fresh
        // thread; that thread builds EGL when surfaceCreated next hands it a surface.
        if (detached && renderer != null) {
            int renderMode = glThread.renderMode;
            glThread = new GLThread();
            glThread.renderMode = renderMode;
            glThread.start();
        }
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (glThread != null) {
            // Blocks until the GL thread has ended, and the thread releases its EGL objects on its
            // own way out.
            glThread.requestExitAndWait();
        }
        detached = true;
        super.onDetachedFromWindow();
    }

    /**
     * Runs queued events first, then (re)creates the EGL surface, reports size changes and draws
     * when asked (or always, in continuous mode).
     */
    private class GLThread extends Thread {
        /**
         * A FIFO of runnables; each one runs on the GL thread ahead of any surface or draw work.
         */
        private final ArrayList<Runnable> events = new ArrayList<Runnable>();
        private volatile EglHelper eglHelper;
        private SurfaceTexture surface;
        private int width;
        private int height;
        private int renderMode = RENDERMODE_CONTINUOUSLY;
        /**
         * Starts true, so the first surface gets a frame even in RENDERMODE_WHEN_DIRTY.
         */
        private boolean renderRequested = true;
        private boolean sizeChanged;
        private boolean surfaceGone;
        private boolean exit;

        GLThread() {
            super("GLTextureView");
        }

        @Override
        public void run() {
            try {
                guardedRun();
            } catch (InterruptedException e) {
                // asked to stop
            } finally {
                // Runs on every exit, including an exception from EGL setup. EGL is released on
                // the thread that owns the context, and exit plus notifyAll wake any UI thread
                // waiting in surfaceDestroyed.
                synchronized (this) {
                    releaseEgl();
                    exit = true;
                    notifyAll();
                }
            }
        }

        private void releaseEgl() {
            if (eglHelper != null) {
                eglHelper.finish();
                eglHelper = null;
            }
        }

        private void guardedRun() throws InterruptedException {
            while (true) {
                Runnable event = null;
                boolean createSurface = false;
                boolean changed = false;
                boolean draw = false;
                SurfaceTexture target = null;
                int w = 0;
                int h = 0;
                // Picks the next step under the monitor in priority order: exit, one event,
                // surface teardown, EGL setup, size change, draw; with none of these it waits for
                // a notify. Needed values are copied to locals, so the GL calls below run without
                // holding the lock.
                synchronized (this) {
                    while (true) {
                        if (exit) {
                            return;
                        }
                        if (!events.isEmpty()) {
                            // Only one event runs per pass, and events come first, so a steady
                            // stream of events holds back drawing.
                            event = events.remove(0);
                            break;
                        }
                        if (surfaceGone) {
                            // Frees EGL while the SurfaceTexture is still valid, then clears the
                            // flag and wakes surfaceDestroyed.
                            releaseEgl();
                            surface = null;
                            surfaceGone = false;
                            notifyAll();
                            continue;
                        }
                        if (surface != null && eglHelper == null) {
                            createSurface = true;
                            target = surface;
                            w = width;
                            h = height;
                            // Cleared because the setup below always calls onSurfaceChanged with
                            // the current size.
                            sizeChanged = false;
                            break;
                        }
                        if (surface != null && sizeChanged) {
                            changed = true;
                            w = width;
                            h = height;
                            sizeChanged = false;
                            break;
                        }
                        // Continuous mode draws on every pass; otherwise all requests made since
                        // the last draw yield a single frame.
                        if (surface != null && (renderRequested || renderMode == RENDERMODE_CONTINUOUSLY)) {
                            renderRequested = false;
                            draw = true;
                            break;
                        }
                        wait();
                    }
                }

                if (event != null) {
                    event.run();
                    continue;
                }
                if (createSurface) {
                    EglHelper helper = new EglHelper(configChooser, contextFactory, clientVersion);
                    helper.start();
                    // On failure the context is finished and the surface is cleared, so no retry
                    // happens until the next surfaceCreated.
                    if (!helper.createSurface(target)) {
                        Logger.e("GLTextureView: window surface not created");
                        helper.finish();
                        synchronized (this) {
                            surface = null;
                        }
                        continue;
                    }
                    eglHelper = helper;
                    // The renderer receives null GL10 and EGLConfig arguments, so it must not use
                    // them.
                    renderer.onSurfaceCreated(null, null);
                    changed = true;
                }
                if (changed) {
                    renderer.onSurfaceChanged(null, w, h);
                    draw = true;
                }
                // Draws only with a live EGL surface; the result of swap is not checked.
                if (draw && eglHelper != null) {
                    renderer.onDrawFrame(null);
                    eglHelper.swap();
                }
            }
        }

        synchronized void setRenderMode(int mode) {
            renderMode = mode;
            notifyAll();
        }

        synchronized void requestRender() {
            renderRequested = true;
            notifyAll();
        }

        synchronized void queueEvent(Runnable runnable) {
            events.add(runnable);
            notifyAll();
        }

        synchronized void surfaceCreated(SurfaceTexture surfaceTexture, int w, int h) {
            surface = surfaceTexture;
            width = w;
            height = h;
            renderRequested = true;
            notifyAll();
        }

        synchronized void windowResized(int w, int h) {
            width = w;
            height = h;
            // Acted on only while a surface is held; a resize before EGL setup is absorbed into
            // the setup's onSurfaceChanged.
            sizeChanged = true;
            notifyAll();
        }

        /**
         * Waits until the GL thread has let the surface go.
         */
        synchronized void surfaceDestroyed() {
            if (surface == null) {
                return;
            }
            surfaceGone = true;
            notifyAll();
            // wait releases the monitor so the GL thread can act. Waiting is skipped on the GL
            // thread itself, where it could never end, and it stops once the thread exits. An
            // interrupt restores the flag and returns at once.
            while (surfaceGone && !exit && Thread.currentThread() != this) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        void requestExitAndWait() {
            synchronized (this) {
                exit = true;
                notifyAll();
            }
            // join runs outside the monitor because run's finally block needs the monitor to
            // release EGL; joining from the GL thread itself would never return.
            if (Thread.currentThread() != this) {
                try {
                    join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
