package com.elvaren.android.engine.video.record;

/**
 * A frame size of the recording path (preview or output), with the bit rate and frame rate a
 * muxer is opened with (0: the encoder's own choice).
 */
public class MuxParams {
    public int width;
    public int height;
    public int bitRate;
    public int frameRate;

    public MuxParams() {
    }

    /**
     * bitRate and frameRate stay 0 here, which leaves both to the encoder.
     */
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

    public int getBitRate() {
        return bitRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /**
     * Exchanges width and height.
     */
    public void swap() {
        int w = width;
        width = height;
        height = w;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
