package com.elvaren.android.engine.video.record;

/**
 * A frame size of the recording path (preview or output).
 */
public class MuxParams {
    public int width;
    public int height;

    public MuxParams() {
    }

    public MuxParams(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
