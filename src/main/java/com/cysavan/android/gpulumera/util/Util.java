package com.cysavan.android.gpulumera.util;

import android.hardware.Camera;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device checks for the capture path, and the gallery's month label.
 */
public class Util {

    /**
     * The Sol Prime phone, whose back camera needs the option-based capture path.
     */
    public static boolean isSolPrimeDevice() {
        // Model, device and product are joined, so the two words may come from different fields.
        // Upper-casing with Locale.US keeps the match from depending on the device language, where
        // "i" may not become "I".
        String name = (Build.MODEL + " " + Build.DEVICE + " " + Build.PRODUCT).toUpperCase(Locale.US);
        return name.contains("SOL") && name.contains("PRIME");
    }

    /**
     * A front camera mounted upside down: its sensor is turned 90 degrees where front sensors are
     * normally turned 270.
     */
    public static boolean isFrontCameraFlipModel() {
        // A device without a front camera gets -1, which never equals 90, so it is not a flip
        // model.
        return cameraOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT) == 90;
    }

    /**
     * A back camera mounted upside down: its sensor is turned 270 degrees where back sensors are
     * normally turned 90.
     */
    public static boolean isBackCameraFlipModel() {
        return cameraOrientation(Camera.CameraInfo.CAMERA_FACING_BACK) == 270;
    }

    /**
     * "yyyy.MM" of a time in seconds since the epoch (MediaStore's DATE_MODIFIED).
     */
    public static String paserTimeToYM(long seconds) {
        // MediaStore gives seconds and Date wants milliseconds, hence the factor of 1000. The
        // month follows the device's default time zone. A new formatter is made on each call
        // because SimpleDateFormat instances are not thread-safe.
        return new SimpleDateFormat("yyyy.MM", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /** Sensor orientation of the first camera with the given facing; -1 when there is none. */
    private static int cameraOrientation(int facing) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // One CameraInfo is reused, and getCameraInfo fills it in place.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                // The first camera with this facing wins. Later ones are not looked at.
                if (info.facing == facing) {
                    return info.orientation;
                }
            }
        } catch (RuntimeException e) {
            // no camera service
        }
        return -1;
    }
}
