/*
 * Static logging helpers over android.util.Log. The error calls always write, while the debug,
 * info, warn, verbose and trace calls all pass through one debug switch that starts on. A mark
 * timer reports the elapsed milliseconds between calls to mark; init or clear starts or resets it.
 */
package com.elvaren.base.util.log;

import android.util.Log;

/**
 * The app's log: every line goes to logcat under one tag. Error lines always; the others only
 * while debug output is on ({@link #setDebug(boolean)}).
 */
public class Logger {

    private static final String TAG = "FoodCam";
    /**
     * Starts as true, so debug lines appear until setDebug(false) is called.
     */
    private static boolean debug = true;
    /**
     * Stays zero until init or clear runs, so a mark before either would report the whole time
     * since the epoch.
     */
    private static long markTime;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void init() {
        markTime = System.currentTimeMillis();
    }

    /**
     * String.valueOf turns a null message into the text "null", because Log refuses a null
     * message.
     */
    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void log(String message) {
        logTagged(TAG, message);
    }

    public static void log(String tag, String message) {
        logTagged(tag, message);
    }

    public static void logTagged(String tag, String message) {
        if (debug) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void debug(String message) {
        logTagged(TAG, message);
    }

    public static void debug(String tag, String message) {
        logTagged(tag, message);
    }

    public static void info(String message) {
        info(TAG, message);
    }

    public static void info(String tag, String message) {
        if (debug) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void warn(String message) {
        if (debug) {
            Log.w(TAG, String.valueOf(message));
        }
    }

    public static void verbose(String message) {
        if (debug) {
            Log.v(TAG, String.valueOf(message));
        }
    }

    /** Logs the calling method. */
    public static void trace() {
        if (debug) {
            // Index 0 of the stack trace is this method, so index 1 is the method that called
            // trace.
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            Log.d(TAG, caller.getClassName() + "." + caller.getMethodName());
        }
    }

    public static void trace(String message) {
        logTagged(TAG, message);
    }

    /** Logs the time since the last mark (or {@link #init()}) and sets a new mark. */
    public static void mark() {
        long now = System.currentTimeMillis();
        logTagged(TAG, "mark +" + (now - markTime) + " ms");
        // Moving the mark makes each report cover only the gap since the previous one: marks at
        // 1000 and 1250 ms log +250 ms.
        markTime = now;
    }

    public static void clear() {
        markTime = System.currentTimeMillis();
    }
}
