/*
 * Builds the texture coordinates for a quad drawn in a given rotation. getCoords picks one of four
 * fixed tables by Rotation, with null treated as NORMAL. It copies that table, then mirrors the u
 * values, the v values, or both, by swapping 0 and 1.
 */
package com.elvaren.android.engine.base.util;

/**
 * Texture coordinates of a full-screen quad drawn as a triangle strip (bottom-left, bottom-right,
 * top-left, top-right), turned and flipped.
 */
public class TextureCoords {

    public static final float[] DEFAULT_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    public static final float[] ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    public static final float[] ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    public static final float[] ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    private TextureCoords() {
    }

    /**
     * A new array with the coordinates for the rotation, then mirrored left-right and/or
     * upside-down.
     */
    public static float[] getCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] base;
        switch (rotation == null ? Rotation.NORMAL : rotation) {
            case ROTATION_90:
                base = ROTATED_90;
                break;
            case ROTATION_180:
                base = ROTATED_180;
                break;
            case ROTATION_270:
                base = ROTATED_270;
                break;
            default:
                base = DEFAULT_COORDS;
                break;
        }

        // The copy keeps the public static tables unchanged by the flips below, so each caller
        // gets its own array to modify.
        float[] coords = base.clone();
        // Even indexes hold u and odd ones hold v. For example, flipHorizontal turns
        // DEFAULT_COORDS' first pair (0, 1) into (1, 1).
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = flip(coords[i]);
            }
            if (flipVertical) {
                coords[i + 1] = flip(coords[i + 1]);
            }
        }
        return coords;
    }

    private static float flip(float value) {
        // Every table value is 0 or 1, so swapping them mirrors the coordinate. Any other value
        // would come back as 0.
        return value == 0.0f ? 1.0f : 0.0f;
    }
}
