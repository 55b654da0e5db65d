package com.elvaren.android.engine.video.record;

import com.elvaren.android.engine.video.render.gl.RawFrame;

/**
 * One entry of the encoding queue: a preview frame with its presentation time (ms), or the end
 * of the stream.
 */
public class FrameInfo {
    public enum FrameType {
        NORMAL, EOF, SKIP
    }

    private FrameType frameType = FrameType.NORMAL;
    private long timestamp;
    private RawFrame rawFrame;

    /**
     * End of stream wins over skip when both flags are true.
     */
    public void set(long timestamp, boolean endOfStream, boolean skip, RawFrame rawFrame) {
        this.timestamp = timestamp;
        this.frameType = endOfStream ? FrameType.EOF : skip ? FrameType.SKIP : FrameType.NORMAL;
        this.rawFrame = rawFrame;
    }

    /**
     * An end-of-stream entry has timestamp -1 and no frame.
     */
    public void markEof() {
        set(-1, true, false, null);
    }

    public FrameType getFrameType() {
        return frameType;
    }

    public RawFrame getRawFrame() {
        return rawFrame;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
