package com.elvaren.android.engine.settings;

/**
 * Engine switches the app sets.
 */
public class EngineSettings {
    /** Start the camera's face detection with the preview. */
    public static boolean useFaceDetection = false;
}
