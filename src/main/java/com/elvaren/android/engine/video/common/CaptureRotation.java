package com.elvaren.android.engine.video.common;

/**
 * Clockwise turn of the device while recording, in quarter turns.
 */
public enum CaptureRotation {
    /**
     * Listed in angle order: ordinal() times 90 gives the degrees, e.g. CW_270 → 270.
     */
    CW_0, CW_90, CW_180, CW_270;

    /**
     * True for the upright turns (0 and 180), where the frame keeps its width and height.
     */
    public static boolean isPortrait(CaptureRotation rotation) {
        // Null is neither portrait nor sideways.
        return rotation == CW_0 || rotation == CW_180;
    }

    /**
     * True for the quarter turns (90 and 270).
     */
    public static boolean isSideways(CaptureRotation rotation) {
        return rotation == CW_90 || rotation == CW_270;
    }
}
