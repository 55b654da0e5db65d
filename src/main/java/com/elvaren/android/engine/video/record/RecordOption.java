package com.elvaren.android.engine.video.record;

import android.graphics.Rect;

import com.elvaren.android.engine.video.common.CaptureRotation;

/**
 * One clip to record: the mp4 path, the raw audio path (null when the audio goes into the mp4),
 * the clip's rectangle in the output, the capture rotation and whether the picture is mirrored.
 */
public class RecordOption {
    public String path;
    public String audioPath;
    /**
     * Must be non-empty and lie inside the recording's output size, or
     * RecordingInfo.checkCoordinateIntegrity() fails.
     */
    public Rect outputRect;
    public CaptureRotation rotation;
    public boolean horizontalFlip;

    public RecordOption(String path, String audioPath, Rect outputRect, CaptureRotation rotation, boolean horizontalFlip) {
        this.path = path;
        this.audioPath = audioPath;
        this.outputRect = outputRect;
        this.rotation = rotation;
        this.horizontalFlip = horizontalFlip;
    }
}
