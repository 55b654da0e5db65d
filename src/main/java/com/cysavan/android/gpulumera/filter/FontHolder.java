package com.cysavan.android.gpulumera.filter;

import android.content.Context;
import android.graphics.Typeface;

import com.elvaren.base.util.AppFonts;

/**
 * The typefaces the app's texts use, prepared once at start (StorageRemoteConfigActivity.onCreate):
 * typeface for labels and dialogs, defaultTypeface for the plain texts drawn on views.
 */
public class FontHolder {

    public static Typeface typeface = Typeface.DEFAULT;
    public static Typeface defaultTypeface = Typeface.DEFAULT;

    public static void init(Context context) {
        // Falls back to the system default when no app font is loaded. defaultTypeface is always
        // the system default.
        typeface = AppFonts.defaultFont != null ? AppFonts.defaultFont : Typeface.DEFAULT;
        defaultTypeface = Typeface.DEFAULT;
    }
}
