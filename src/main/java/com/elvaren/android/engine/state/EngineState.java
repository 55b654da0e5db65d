package com.elvaren.android.engine.state;

/**
 * Process-wide flags of what the engine has loaded.
 */
public class EngineState {
    /**
     * Static, so the flags hold for the whole process, not for one engine.
     */
    public static boolean isImagePreloaded = false;
    public static boolean isTexturePreloaded = false;
}
