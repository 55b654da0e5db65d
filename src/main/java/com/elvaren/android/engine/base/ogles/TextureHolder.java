package com.elvaren.android.engine.base.ogles;

/**
 * A GL view that owns a GL thread and an EGL context.
 */
public interface TextureHolder {

    void onResumeGl();

    /**
     * Queues work for the thread that owns the EGL context.
     */
    void runOnGlThread(Runnable runnable);

    EglHelper getEglHelper();
}
