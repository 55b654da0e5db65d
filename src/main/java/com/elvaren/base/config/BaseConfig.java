package com.elvaren.base.config;

import android.graphics.Point;

/** Screen sizes measured once at start and shared as statics (the app's config classes extend it). */
public class BaseConfig {

    /** The app's usable screen size in pixels; null until measured. */
    public static Point screenSize;
    /** Height of the top part of the bottom bar. */
    public static int bottomTopHeight = 0;
    /** Height of the bottom bar. */
    public static int bottomHeight = 0;
    /** Size of the eraser. */
    public static int eraserSize = 0;
}
