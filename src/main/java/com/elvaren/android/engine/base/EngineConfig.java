package com.elvaren.android.engine.base;

import com.elvaren.base.config.BaseConfig;

/**
 * Engine-wide settings, read and written as statics by the engine and the app (AppState extends
 * this class).
 */
public class EngineConfig extends BaseConfig {
    /** The one preferences file the engine's filter catalogue and the app read and write. */
    public static String PREFS_NAME = "pictail_pref";

    /** Non-zero: CameraController checks the camera state (and polls until it is open). */
    public static int CHECK_CAMERA_STATE = 1;

    /** Upper preview frame rate of the camera; 9999 when the camera has a fixed rate. */
    public static int cameraFps = 30;

    /** 0 until GpuInfo.initConfig has set the sizes from the GPU. */
    public static int gpuConfig = 0;

    /** Longest side of an image opened in the editor; 0 = the editor's own default. */
    public static int maxImageSize = 0;
    /** Longest side of a camera picture size. */
    public static int maxPicSize = 4096;
    /** Longest side the preview chain can draw. */
    public static int maxPreviewSize = 4096;
    /** Longest side of a captured picture before it is resized. */
    public static int maxPictureSize = 4096;
    /** Longest side a captured picture is resized to. */
    public static int maxResizeSize = 2048;
    /**
     * Starts equal to maxResizeSize. Like every field here it is a plain, non-final static, so any
     * code may overwrite it, with no locking.
     */
    public static int resizeSize = 2048;
}
