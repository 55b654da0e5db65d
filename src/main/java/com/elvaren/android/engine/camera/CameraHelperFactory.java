package com.elvaren.android.engine.camera;

import android.content.Context;

/**
 * Gives the camera helper the engine works with (android.hardware.Camera).
 */
public class CameraHelperFactory {

    /**
     * context is not used; each call gives a new, unopened helper.
     */
    public static CameraHelper create(Context context) {
        return new CameraHelper();
    }
}
