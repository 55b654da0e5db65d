package com.elvaren.android.engine.base.ogles.pipeline;

/**
 * Work done on a GL thread in three steps: glWorkPre makes the GL objects, glWorkBody does one
 * pass (or repeats while isRepeat) and returns whether more work follows, glWorkPost frees the
 * GL objects. All three run on the same GL thread.
 */
public interface GlWorker {
    /**
     * All GL objects the body uses come from glWorkPre on this same thread.
     */
    void glWorkPre();

    /**
     * A true result means more work follows, so glWorkPost must not free the objects yet.
     */
    boolean glWorkBody(boolean isRepeat);

    void glWorkPost();
}
