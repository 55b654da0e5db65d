/*
 * Manages one android.hardware.Camera for the engine. It opens and releases the camera, starts and
 * stops preview into a SurfaceTexture, takes JPEG pictures, and reads or writes focus, flash and
 * zoom. cameraInfo holds the facing and sensor orientation of cameraId and is filled by
 * setCameraId or open, so isFront and getOrientation work before the camera opens. Every parameter
 * getter and setter does nothing, or returns null or 0, while no camera is held.
 */
package com.elvaren.android.engine.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.elvaren.base.util.log.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Holds one android.hardware.Camera: open/release (open runs on the controller's open thread),
 * preview into a SurfaceTexture, still capture, and the parameters the screens read and set.
 */
public class CameraHelper {
    /**
     * These fields are volatile so the unsynchronized getters see writes made by the synchronized
     * methods on other threads.
     */
    private volatile Camera camera;
    private volatile boolean opened;
    private volatile boolean previewRunning;
    private int cameraId;
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    /** Takes the camera's facing too, so isFront() answers before the camera is opened. */
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
        // This is skipped when the id is not below the camera count. cameraInfo then keeps the
        // facing and orientation of the earlier id.
        if (cameraId < getCameraCount()) {
            Camera.getCameraInfo(cameraId, cameraInfo);
        }
    }

    public int getCameraId() {
        return cameraId;
    }

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public synchronized void open(int id) {
        // Opening the id that is already open does nothing. A different id releases the current
        // camera first, because only one camera is held.
        if (camera != null) {
            if (id == cameraId) {
                return;
            }
            release();
        }
        // If Camera.open throws, camera stays null and cameraId keeps its old value, but
        // cameraInfo already describes id.
        Camera.getCameraInfo(id, cameraInfo);
        camera = Camera.open(id);
        cameraId = id;
        opened = true;
    }

    public boolean isOpened() {
        return opened && camera != null;
    }

    public synchronized void release() {
        // opened is cleared before the camera is released, so isOpened returns false while release
        // is running.
        opened = false;
        if (camera != null) {
            // stopPreview also clears previewRunning before the camera is freed.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public Camera.Parameters getParameters() {
        return camera == null ? null : camera.getParameters();
    }

    /**
     * Sends the camera frames to the given texture and starts the preview.
     */
    public synchronized void startPreview(SurfaceTexture surfaceTexture) throws IOException {
        if (camera == null) {
            return;
        }
        // The texture must be set before startPreview. previewRunning is not set here; it waits
        // for onPreviewReady.
        camera.setPreviewTexture(surfaceTexture);
        camera.startPreview();
    }

    public synchronized void stopPreview() {
        previewRunning = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Called by the preview owner once the preview is up.
     */
    public void onPreviewReady() {
        // This is true only if a camera is still held when the owner reports that the preview is
        // ready.
        previewRunning = camera != null;
        Logger.e("camera preview ready " + cameraId + " " + previewRunning);
    }

    public boolean isPreviewRunning() {
        return previewRunning;
    }

    /**
     * Takes the camera's JPEG; with needRotate the JPEG is turned by the sensor orientation.
     */
    public void takePicture(Camera.PictureCallback callback, boolean needRotate) {
        if (camera == null) {
            return;
        }
        // The rotation parameter is set to the sensor orientation, for example 90, and stays on
        // the camera for later captures until it is set again.
        if (needRotate) {
            Camera.Parameters params = camera.getParameters();
            params.setRotation(cameraInfo.orientation);
            camera.setParameters(params);
        }
        camera.takePicture(null, null, callback);
    }

    public boolean isFront() {
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public int getFacing() {
        return cameraInfo.facing;
    }

    public int getOrientation() {
        return cameraInfo.orientation;
    }

    public List<Camera.Size> getPreviewSizes() {
        Camera.Parameters params = getParameters();
        return params == null ? null : params.getSupportedPreviewSizes();
    }

    public List<Camera.Size> getPictureSizes() {
        Camera.Parameters params = getParameters();
        return params == null ? null : params.getSupportedPictureSizes();
    }

    public List<String> getFocusModes() {
        Camera.Parameters params = getParameters();
        return params == null ? null : params.getSupportedFocusModes();
    }

    public void setFocusMode(String mode) {
        Camera.Parameters params = getParameters();
        if (params != null) {
            params.setFocusMode(mode);
            // Reading the parameters, changing them and writing them back keeps every other
            // setting as it was.
            camera.setParameters(params);
        }
    }

    public List<String> getFlashModes() {
        Camera.Parameters params = getParameters();
        return params == null ? null : params.getSupportedFlashModes();
    }

    public void setFlashMode(String mode) {
        Camera.Parameters params = getParameters();
        if (params != null) {
            params.setFlashMode(mode);
            camera.setParameters(params);
        }
    }

    public boolean isZoomSupported() {
        Camera.Parameters params = getParameters();
        return params != null && params.isZoomSupported();
    }

    public int getMaxZoom() {
        Camera.Parameters params = getParameters();
        return params == null ? 0 : params.getMaxZoom();
    }

    public void setZoom(int zoom) {
        Camera.Parameters params = getParameters();
        if (params != null && params.isZoomSupported()) {
            // Values above the limit are clamped; for example, 50 with a max of 30 sets 30.
            params.setZoom(Math.min(zoom, params.getMaxZoom()));
            camera.setParameters(params);
        }
    }
}
