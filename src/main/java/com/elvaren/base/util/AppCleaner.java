package com.elvaren.base.util;

/** Frees memory once screens have released their views and bitmaps. */
public class AppCleaner {

    public static void clean() {
        // This is only a request: the VM may collect later or not at all.
        System.gc();
    }
}
