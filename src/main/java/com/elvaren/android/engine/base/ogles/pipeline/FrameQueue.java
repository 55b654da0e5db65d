package com.elvaren.android.engine.base.ogles.pipeline;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A bounded blocking queue of frames passed between the GL thread and the encoder: adding blocks
 * while it is full, taking blocks while it is empty.
 */
public class FrameQueue<E> {
    private final LinkedBlockingDeque<E> deque;

    public FrameQueue(int capacity) {
        // capacity must be positive. A full queue blocks the producer, so a slow consumer slows
        // the GL thread and memory does not grow.
        deque = new LinkedBlockingDeque<>(capacity);
    }

    /** Adds at the end, waiting for room. */
    public void addFrame(E frame) throws InterruptedException {
        deque.putLast(frame);
    }

    /** Adds at the head, so it is the next one taken, waiting for room. */
    public void addFrameFirst(E frame) throws InterruptedException {
        // Also blocks when full, even though the frame goes to the head.
        deque.putFirst(frame);
    }

    /** Takes the head, waiting for a frame. */
    public E takeFrame() throws InterruptedException {
        return deque.takeFirst();
    }

    public int size() {
        return deque.size();
    }

    public void clear() {
        // Drops waiting frames. Anything they hold is not released here.
        deque.clear();
    }
}
