package com.elvaren.base.util;

import android.graphics.Typeface;

/**
 * The library's font, passed with a dimension to {@link ScreenScaler#applyFont}.
 */
public class AppFonts {

    /**
     * Shared and changeable. Views already styled keep the font they were given.
     */
    public static Typeface defaultFont = Typeface.DEFAULT;
}
