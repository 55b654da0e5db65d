package com.elvaren.android.engine.base.util;

/**
 * Clockwise rotation of an image in quarter turns.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    /**
     * Rotation for an angle in degrees; any multiple of 90 is accepted, negative ones too (-90 is
     * ROTATION_270). Angles that are not a multiple of 90 give NORMAL.
     */
    public static Rotation fromAngle(int angle) {
        // The double modulo maps negative angles into 0..359. For example, -90 % 360 = -90, plus
        // 360 = 270, and 270 % 360 = 270.
        switch (((angle % 360) + 360) % 360) {
            case 90: return ROTATION_90;
            case 180: return ROTATION_180;
            case 270: return ROTATION_270;
            default: return NORMAL;
        }
    }

    /**
     * True for the upright turns, NORMAL and ROTATION_180, where width and height keep their
     * places.
     */
    public static boolean isPortrait(Rotation rotation) {
        // For 90 and 270, the image's width and height swap places.
        return rotation == NORMAL || rotation == ROTATION_180;
    }
}
