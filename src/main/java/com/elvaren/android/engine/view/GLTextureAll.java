/*
 * A GLTextureView that draws through a GLRenderer, showing either the camera preview or a still
 * bitmap through a CameraEngineView shader, and that also takes pictures and drives recording.
 * Most methods forward to the renderer; the view itself keeps the current bitmap, the message
 * handler, the camera helper and two flags. previewing is set from the renderer in onReady and
 * cleared in stopPreview. capturing is raised by both picture paths and cleared in onReady, in
 * onPreviewRestart, or once the GL capture's result is posted. Work that needs the GL context,
 * such as capture and renderer release, is queued with queueEvent instead of run on the caller's
 * thread.
 */
package com.elvaren.android.engine.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.base.ogles.EglHelper;
import com.elvaren.android.engine.base.ogles.GLTextureView;
import com.elvaren.android.engine.base.ogles.TextureHolder;
import com.elvaren.android.engine.camera.CameraHelper;
import com.elvaren.android.engine.egl.EglConfigChooser;
import com.elvaren.android.engine.egl.EglContextFactory;
import com.elvaren.android.engine.face.TickThread;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.engine.settings.EngineSettings;
import com.elvaren.android.engine.video.record.MuxParams;
import com.elvaren.android.engine.video.record.RecordOption;
import com.elvaren.android.engine.video.record.StopMode;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.log.Logger;

import java.util.List;

public class GLTextureAll extends GLTextureView implements TextureHolder, SurfaceCameraView.CaptureDelegate, ShaderView {
    protected MessageHandler handler;
    protected Bitmap image;
    protected GLRenderer renderer;

    private SurfaceCameraView.BitmapPredicate captureListener;
    private boolean previewing;
    private CameraHelper cameraHelper;
    /**
     * Written from the camera callbacks, the picture calls and a runnable posted to handler;
     * volatile so isCapturing sees the latest write from any of these threads.
     */
    private volatile boolean capturing;

    public GLTextureAll(Context context) {
        super(context);
        setupRenderer();
    }

    public GLTextureAll(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupRenderer();
    }

    @SuppressLint("NewApi")
    private void setupRenderer() {
        // In the layout editor no EGL setup or renderer is made, so renderer stays null; this is
        // why most methods check it, and the ones that do not will throw there.
        if (isInEditMode())
            return;

        setEGLConfigChooser(new EglConfigChooser(false));
        setEGLContextFactory(new EglContextFactory());
        setEGLContextClientVersion(2);
        createRenderer();
    }

    protected void createRenderer() {
        renderer = new GLRenderer(null, this);
        setRenderer(renderer);
        // Draws only when asked, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public enum ScaleType {CENTER_INSIDE, CENTER_CROP}

    public void setPreviewMode(GLRenderer.PreviewMode mode) {
        if (renderer != null) {
            renderer.setPreviewMode(mode);
        }
    }

    @Override
    public void setShader(CameraEngineView filter) {
        if (filter == null) {
            Logger.e("setShader error : shader is null");
            return;
        }
        if (renderer != null) {
            renderer.setShader(filter);
        }
    }

    @Override
    public CameraEngineView getShader() {
        return renderer == null ? null : renderer.getShader();
    }

    /**
     * Resends the kept bitmap with the same arguments setImage uses, unless it is missing or
     * already recycled.
     */
    public void reapplyImage() {
        if (image != null && !image.isRecycled() && renderer != null) {
            renderer.setImage(image, false, null);
        }
    }

    public void setImage(Bitmap bitmap) {
        this.image = bitmap;
        if (renderer != null) {
            renderer.setImage(bitmap, false, null);
        }

    }

    @Override
    public void setImageWithShader(Bitmap bitmap, CameraEngineView filter) {
        if (filter == null) {
            Logger.e("setImageAllParam error : filter is null");
            return;
        }
        this.image = bitmap;
        if (renderer != null) {
            // No handler, rotation or flips are passed, unlike setImageFull.
            renderer.setImageWithParams(bitmap, false, null, filter, null, false, false);
        }


    }

    /**
     * Passes null as the filter, so unlike setImageWithShader and setImageFull it takes no shader
     * and has no null-filter check.
     */
    public void setImageWithParams(Bitmap bitmap, MessageHandler messageHandler, Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.image = bitmap;
        if (renderer != null) {
            renderer.setImageWithParams(bitmap, false, messageHandler, null, rotation, flipHorizontal, flipVertical);
        }

    }

    @Override
    public void setImageFull(Bitmap bitmap, MessageHandler messageHandler, CameraEngineView filter, Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        if (filter == null) {
            Logger.e("setImageAllParam error : filter is null");
            return;
        }
        this.image = bitmap;
        if (renderer != null) {
            renderer.setImageWithParams(bitmap, false, messageHandler, filter, rotation, flipHorizontal, flipVertical);
        }

    }

    public boolean isRunning() {

        return renderer != null ? renderer.isRunning() : false;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Changing the scale type discards the image: the renderer's copy is cleared and the bitmap
     * recycled, so the caller must set a new one; setScaleTypeOnly keeps it.
     */
    public void setScaleType(ScaleType type) {
        if (renderer != null) {
            renderer.setScaleType(type);
            renderer.clearImage();
        }
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
    }

    public void setScaleTypeOnly(ScaleType type) {
        if (renderer != null) {
            renderer.setScaleType(type);
        }
    }

    public void setRotation(Rotation rotation) {
        if (renderer != null) {
            renderer.setRotation(rotation);
        }
    }

    /**
     * Same clearing as setScaleType without touching the scale type; afterwards getImage returns
     * null.
     */
    @Override
    public void init() {
        if (renderer != null) {
            renderer.clearImage();
        }
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
    }

    @Override
    public MessageHandler getHandler() {
        return handler;
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;

        if (renderer != null) {
            renderer.setHandler(handler);
        }
    }

    /**
     * An already recycled bitmap is left referenced, so getImage can still return it after this.
     */
    public void recycleImage() {
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }
    }

    @Override
    public void recycle() {
        super.recycle();
    }

    /**
     * The bitmap is recycled on the caller's thread, while renderer.release is queued so it runs
     * on the GL thread. The handler then receives message 5863 and is detached from both the view
     * and the renderer.
     */
    @Override
    public void destroy() {
        recycleImage();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    renderer.release();
                }
            }
        });

        if (handler != null) {
            handler.sendEmptyMessage(5863);
        }

        setHandler(null);
    }

    /**
     * This and the three size accessors below have no null check on renderer, so they need a view
     * built outside the layout editor.
     */
    public Rotation getImageRotation() {
        return renderer.getRotation();
    }

    public void setFinalWidth(int finalWidth) {
        renderer.setFinalWidth(finalWidth);
    }

    public void setFinalHeight(int finalHeight) {
        renderer.setFinalHeight(finalHeight);
    }

    public int getFinalWidth() {
        return renderer.getFinalWidth();
    }

    public int getFinalHeight() {
        return renderer.getFinalHeight();
    }

    public void setFps(TickThread tickThread) {
        if (renderer != null) {
            renderer.setFps(tickThread);
        }
    }

    /**
     * previewing takes the renderer's answer, and the camera's frame-rate range is turned into
     * EngineConfig.cameraFps.
     */
    @Override
    public void onReady() {
        capturing = false;
        previewing = renderer.onPreviewStarted();
        initFocusMode();
        if (cameraHelper != null) {
            try {
                int[] fps = new int[2];
                cameraHelper.getCamera().getParameters().getPreviewFpsRange(fps);
                Logger.debug("startPreviewTry:camFPS:" + fps[0] + "~" + fps[1]);
                // Ranges are in thousandths of a frame per second, so a range of 15000 to 30000
                // first gives 30.
                EngineConfig.cameraFps = fps[1] / 1000;

                // fix fps
                boolean noFixedFps = (fps[1] - fps[0]) / 1000 < 10;
                // A value is kept, capped to 30, only when the range is under 10 fps wide and its
                // top is above 30: 55000 to 60000 gives 30, while 15000 to 30000 (15 wide) and
                // 30000 to 30000 (top not above 30) both give 9999.
                if (noFixedFps && EngineConfig.cameraFps > 30)
                    EngineConfig.cameraFps = 30;
                else
                    EngineConfig.cameraFps = 9999;
            } catch (RuntimeException e) {
                //ignore Exception
                e.printStackTrace();
            }

            // Runs even if reading the frame rate failed, since that catch only prints the error.
            cameraHelper.onPreviewReady();
        }
        Logger.e("onStartPreviewFinished");
    }

    /**
     * Switches to continuous-picture focus only when the camera lists it; camera errors are
     * swallowed, so the current focus mode stays in place.
     */
    public void initFocusMode() {
        if (cameraHelper != null && cameraHelper.getCamera() != null) {
            try {
                boolean supportFocusModeCP;
                {
                    final List<String> focusModes = cameraHelper.getCamera().getParameters().getSupportedFocusModes();
                    supportFocusModeCP = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    if (supportFocusModeCP) {
                        Camera.Parameters param = cameraHelper.getCamera().getParameters();
                        param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        Logger.info("Rovan", "initializeFocusMode FOCUS_MODE_CONTINUOUS_PICTURE");
                        cameraHelper.getCamera().setParameters(param);
                    }
                }
            } catch (RuntimeException e) {
                // we should ignore above errors
            }
        }
    }

    /**
     * Holds the same lock as stopPreview, so a restart and a stop do not interleave their flag and
     * renderer changes.
     */
    @Override
    public void onPreviewRestart() {
        synchronized (this) {
            capturing = false;
            if (renderer != null) {
                renderer.resumePreview();
            }
            initFocusMode();
            if (cameraHelper != null) {
                cameraHelper.onPreviewReady();
            }
        }
    }

    /**
     * set face detection listener
     *
     * @param listener The listener instance.
     */
    public void setOnFaceDetectionListener(GLRenderer.FaceDetectionListener listener) {

        if (renderer != null) {
            renderer.setFaceDetectionListener(listener);
        }
    }

    /**
     * Any exception from the camera is swallowed, so the caller cannot tell whether the callback
     * was set.
     */
    public void setPreviewCallback(Camera.PreviewCallback cb) {
        try {
            if (cameraHelper != null && cameraHelper.getCamera() != null)
                cameraHelper.getCamera().setPreviewCallback(cb);
        } catch (Exception e) {

        }
    }


    @Override
    public void onPreviewStop() {
        stopPreview(true);
    }

    /**
     * Face detection is stopped only when EngineSettings enables it, the preview runs and the
     * camera can detect at least one face; a null cameraHelper raises an exception that is caught
     * and logged.
     */
    public void stopPreview(boolean isOnPause) {
        synchronized (this) {
            previewing = false;
            if (EngineSettings.useFaceDetection) {
                try {
                    if (cameraHelper.isPreviewRunning()) {
                        Camera camera = cameraHelper.getCamera();
                        if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
                            camera.setFaceDetectionListener(null);
                            camera.stopFaceDetection();
                        }
                    }
                } catch (Exception e) {
                    Logger.e("onStopPreview() facedetection stop error : " + e.getLocalizedMessage());
                }
            }
            // Only the pause path, which onPreviewStop uses, marks the renderer's stop reason as
            // CANCEL.
            if (isOnPause && renderer != null) {
                renderer.setStopReason(StopMode.CANCEL);
            }
        }
    }

    public boolean isPreviewStarted() {
        return previewing;
    }

    /**
     * The helper is shared with the renderer, and renderer is not null-checked here.
     */
    @Override
    public void setCameraHelper(CameraHelper helper) {
        this.cameraHelper = helper;
        renderer.setCameraHelper(helper);
    }

    /**
     * The preview is stopped first, ignoring errors, then the camera takes the picture; capturing
     * stays true until onReady or onPreviewRestart runs.
     */
    @Override
    public void takePicture(SurfaceCameraView.BitmapPredicate listener, boolean needRotate, Camera.PictureCallback pc) {

        this.captureListener = listener;
        capturing = true;
        Logger.info("Rovan", "takePicture " + listener + needRotate);
        try {
            cameraHelper.stopPreview();
        } catch (Exception e) {

        }

        cameraHelper.takePicture(pc, needRotate);
    }

    @Override
    public void takePictureWithOptions(SurfaceCameraView.BitmapPredicate listener, boolean flip, int magnification, boolean rotate, boolean flipLater) {

        takePictureAsync(listener, flip, magnification, rotate, flipLater);
    }

    /**
     * Takes the picture from the GL frame instead of the camera: renderer.capture runs on the GL
     * thread, and its callback hands both bitmaps to onPictureReady.
     */
    public void takePictureAsync(final SurfaceCameraView.BitmapPredicate listener, final boolean flip, final int magnification, final boolean rotate, final boolean flipLater) {
        this.captureListener = listener;
        capturing = true;
        queueEvent(new Runnable() {
            public void run() {
                renderer.capture(flip, magnification, rotate, flipLater, new GLRenderer.FrameCallback() {
                    @Override
                    public void onFrame(Bitmap small, Bitmap big) {
                        onPictureReady(small, big);
                    }
                });
            }
        });
    }

    /**
     * handler must be set, since the result is posted to it; capturing is cleared on the handler's
     * thread just before captureListener gets the small and big bitmaps.
     */
    void onPictureReady(final Bitmap small, final Bitmap big) {
        handler.post(new Runnable() {
            public void run() {
                capturing = false;
                captureListener.compare(small, big);
            }
        });
    }

    public boolean isPreviewing() {
        return renderer.isPreviewing();
    }

    /**
     * A picture is being taken: from the take until the GL frame is handed on, or until the preview
     * runs again after the camera's JPEG.
     */
    public boolean isCapturing() {
        return capturing;
    }

    /**
     * A still image is shown instead of the camera frames.
     */
    public boolean isCapturedImage() {
        return renderer != null && renderer.hasImage();
    }

    public boolean isFrontCamera() {
        return renderer.isFrontCamera();
    }

    public boolean startRecording(RecordOption option, boolean useMediaCodec) {
        return renderer.startRecording(option, useMediaCodec);
    }

    public void stopRecordingPreview() {
        renderer.stopRecordingPreview();
    }

    public MuxParams getPreviewSize() {
        return renderer.getPreviewSize();
    }

    public MuxParams getOutputSize() {
        return renderer.getOutputSize();
    }

    public boolean isRecording() {
        return renderer != null ? renderer.isRecording() : false;
    }

    /**
     * set stop reason to GLRenderer
     *
     * @param type : StopType
     * @see com.elvaren.android.engine.video.record.StopMode
     */
    public void setStopReason(StopMode type) {
        if (renderer != null) {
            renderer.setStopReason(type);
        }
    }

    /**
     * The reason is set before stopping, so the renderer already has it when the stop runs.
     */
    public void stopRecording(StopMode mode) {
        setStopReason(mode);
        stopRecordingPreview();
    }

    public void togglePause() {
        renderer.togglePause();
    }

    public boolean isPaused() {
        return renderer != null && renderer.isPaused();
    }

    public boolean isPreviewReady() {
        return renderer != null && renderer.isPreviewReady();
    }

    public void setDisablePreview(boolean disable) {
        if (renderer != null) {
            renderer.setDisablePreview(disable);
        }
    }

    public void setMaxScreenSizeRatio(float ratio) {
        if (renderer != null) {
            renderer.setMaxScreenSizeRatio(ratio);
        }
    }

    public void resetRenderer() {
        if (renderer != null) {
            renderer.reset();
        }
    }

    public void setPreviewScaleRatio(float r) {
        if (renderer != null) {
            renderer.setPreviewScaleRatio(r);
        }
    }

    /**
     * Calls the base recycle directly, the same as this class's recycle, which only forwards to
     * it.
     */
    @Override
    public void onResumeGl() {
        super.recycle();
    }

    /**
     * Hands the runnable to queueEvent so it runs on the GL thread.
     */
    @Override
    public void runOnGlThread(Runnable runnable) {
        super.queueEvent(runnable);
    }

    @Override
    public EglHelper getEglHelper() {
        return super.getEglHelper();
    }
}
