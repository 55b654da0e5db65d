package com.elvaren.android.engine.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.util.GpuInfo;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.base.util.TextureCoords;
import com.elvaren.android.engine.camera.CameraHelper;
import com.elvaren.android.engine.face.TickThread;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.engine.filter.ExternalTextureFilter;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.gl.GlCanvas;
import com.elvaren.android.engine.settings.EngineSettings;
import com.elvaren.android.engine.video.CandyPreviewRecorder;
import com.elvaren.android.engine.video.record.MuxParams;
import com.elvaren.android.engine.video.record.RecordOption;
import com.elvaren.android.engine.video.record.StopMode;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The camera view's renderer. Each frame goes in two stages: the camera's OES texture (through
 * ExternalTextureFilter, turned, mirrored and cropped to the view) or a still image is drawn into
 * the frame canvas; the shader (the filter chain) then draws the frame canvas to the view. A
 * capture draws the chain again into a canvas of the asked size and reads it back. In VIDEO mode
 * the chain draws into the record canvas, which is shown and handed to the recorder.
 */
public class GLRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    public enum PreviewMode {STILL_IMAGE, VIDEO}

    public interface FaceDetectionListener extends Camera.FaceDetectionListener {
    }

    public interface FrameCallback {
        void onFrame(Bitmap small, Bitmap big);
    }

    /**
     * Bottom-left, bottom-right, top-left, top-right, the order a triangle strip needs for a
     * full-screen quad.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    // texture coordinates of an FBO's texture the right way up
    private static final float[] FBO_COORDS = TextureCoords.getCoords(Rotation.NORMAL, false, true);

    private final GLTextureAll view;
    private CameraEngineView shader;
    private boolean shaderDirty;
    private CameraHelper cameraHelper;
    private MessageHandler handler;
    private TickThread fps;
    private FaceDetectionListener faceDetectionListener;

    private PreviewMode previewMode = PreviewMode.STILL_IMAGE;
    private GLTextureAll.ScaleType scaleType = GLTextureAll.ScaleType.CENTER_CROP;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private int finalWidth;
    private int finalHeight;
    private float maxScreenSizeRatio = 1f;
    private float previewScaleRatio = 1f;
    /**
     * Written from other threads and read on the GL thread.
     */
    private volatile boolean disablePreview;
    private volatile boolean previewRequested;
    private volatile boolean previewing;
    private volatile boolean running;

    // camera frame description, read when the preview starts
    private int previewWidth;
    private int previewHeight;
    private int cameraOrientation;
    private boolean frontCamera;
    private boolean geometryDirty = true;

    // GL objects, GL thread only
    private int viewWidth;
    private int viewHeight;
    private int oesTexture = -1;
    private volatile SurfaceTexture surfaceTexture;
    private ExternalTextureFilter cameraFilter;
    private Filter imageFilter;
    private GlCanvas frameCanvas;
    private GlCanvas recordCanvas;
    private final CandyPreviewRecorder recorder = new CandyPreviewRecorder();
    private boolean frameReady;
    private boolean firstFramePending;
    private final float[] stMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final FloatBuffer quadBuffer = toBuffer(QUAD);
    private final FloatBuffer fboCoordBuffer = toBuffer(FBO_COORDS);
    private final FloatBuffer imageCoordBuffer = toBuffer(TextureCoords.DEFAULT_COORDS);
    private final FloatBuffer imageVertexBuffer = toBuffer(QUAD);

    // still image shown instead of the camera
    private int imageTexture = -1;
    private int imageWidth;
    private int imageHeight;
    private volatile boolean imageLoaded;

    public GLRenderer(CameraEngineView initShader, GLTextureAll view) {
        this.shader = initShader;
        this.view = view;
        Matrix.setIdentityM(stMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    // ------------------------------------------------------------------ GL thread

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GpuInfo.detect();
        // A gpuConfig of 0 means it has not been set yet.
        if (EngineConfig.gpuConfig == 0) {
            GpuInfo.initConfig();
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        oesTexture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        // External OES textures allow only linear or nearest filtering and clamp-to-edge wrapping.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The camera writes into this texture; updateTexImage has to run on this context's thread.
        surfaceTexture = new SurfaceTexture(oesTexture);
        surfaceTexture.setOnFrameAvailableListener(this);

        cameraFilter = new ExternalTextureFilter(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        cameraFilter.init();
        imageFilter = new Filter();
        imageFilter.init();
        frameCanvas = new GlCanvas();
        recordCanvas = new GlCanvas();
        // The new canvas holds no frame yet, so stage 2 draws only black until stage 1 has run.
        frameReady = false;
        recorder.initRecorder();
        // The shader's GL objects belonged to the previous context and are rebuilt on the next
        // draw.
        if (shader != null) {
            shaderDirty = true;
        }
        if (imageLoaded) {
            // the old context's texture is gone with it
            imageLoaded = false;
            imageTexture = -1;
        }
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        running = true;
        // A preview asked for before the surface existed starts here.
        if (previewRequested) {
            startCameraPreview();
        }
        if (handler != null) {
            handler.sendEmptyMessage(5858);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        frameCanvas.setSize(width, height);
        recordCanvas.setSize(width, height);
        // The view size is passed as both the preview size and the record size.
        recorder.onSurfaceChanged(width, height, width, height, view.getEglHelper());
        // A shader still waiting for init gets its size in onDrawFrame, right after init.
        if (shader != null && !shaderDirty) {
            shader.setOutputSize(width, height);
        }
        geometryDirty = true;
        if (handler != null) {
            handler.sendEmptyMessage(5859);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing is drawn until onSurfaceChanged has given a size.
        if (frameCanvas == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        if (shaderDirty) {
            if (shader != null) {
                shader.init();
                shader.setOutputSize(viewWidth, viewHeight);
            }
            shaderDirty = false;
        }

        // stage 1: the camera frame or the still image into the frame canvas
        if (imageLoaded) {
            if (geometryDirty) {
                updateImageGeometry();
            }
            frameCanvas.bind();
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            imageFilter.draw(imageTexture, imageVertexBuffer, imageCoordBuffer);
            frameReady = true;
        } else if (previewing && !disablePreview && surfaceTexture != null) {
            // updateTexImage latches the newest camera frame; the transform matrix belongs to that
            // frame, so it is read afterwards.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(stMatrix);
            if (geometryDirty) {
                updateCameraGeometry();
            }
            frameCanvas.bind();
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            cameraFilter.draw(oesTexture, mvpMatrix, stMatrix, 1f);
            frameReady = true;
            // the first camera frame after a preview start: the activity takes its cover away (807)
            if (firstFramePending && handler != null) {
                firstFramePending = false;
                handler.sendEmptyMessage(807);
            }
        }

        // stage 2: the chain to the view
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The chain draws into the record canvas, which is then copied to the view and handed to
        // the recorder, so the recorded frame is the one shown; the SurfaceTexture timestamp is in
        // nanoseconds.
        if (frameReady && previewMode == PreviewMode.VIDEO) {
            recordCanvas.bind();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            drawChain(frameCanvas.getTextureId(), recordCanvas.getFramebufferId(), quadBuffer, fboCoordBuffer);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            imageFilter.draw(recordCanvas.getTextureId(), quadBuffer, fboCoordBuffer);
            recorder.onDrawFrame(surfaceTexture.getTimestamp(), recordCanvas.getTextureId(), 1f);
        } else if (frameReady) {
            drawChain(frameCanvas.getTextureId(), 0, quadBuffer, fboCoordBuffer);
        }
        if (fps != null) {
            fps.incrementTick();
        }
    }

    /**
     * Without a shader the texture is copied into fbo unchanged.
     */
    private void drawChain(int texture, int fbo, FloatBuffer vertices, FloatBuffer coords) {
        if (shader != null) {
            shader.draw(texture, fbo, vertices, coords);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
            imageFilter.draw(texture, vertices, coords);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Each new camera frame asks the view for one draw.
        view.requestRender();
    }

    /**
     * The camera image turned by the sensor orientation (and mirrored for the front camera), then
     * scaled so it fills the view (CENTER_CROP) or fits in it (CENTER_INSIDE).
     */
    private void updateCameraGeometry() {
        geometryDirty = false;
        Matrix.setIdentityM(mvpMatrix, 0);
        // Without a known preview size the camera image is drawn untransformed.
        if (previewWidth == 0 || previewHeight == 0) {
            return;
        }
        // At 90 or 270 degrees the sensor's width and height swap on screen.
        boolean sideways = cameraOrientation % 180 != 0;
        float imageAspect = sideways ? (float) previewHeight / previewWidth : (float) previewWidth / previewHeight;
        float viewAspect = (float) viewWidth / viewHeight;
        float sx = 1f;
        float sy = 1f;
        boolean crop = scaleType == GLTextureAll.ScaleType.CENTER_CROP;
        // For example, a 1280x720 preview at 90 degrees has aspect 0.5625 and a 1080x2160 view has
        // 0.5. CENTER_CROP widens x by 0.5625 / 0.5 = 1.125 so the image overflows the sides;
        // CENTER_INSIDE shrinks y to 0.5 / 0.5625 = 0.889 instead.
        if ((imageAspect > viewAspect) == crop) {
            sx = imageAspect / viewAspect;
        } else {
            sy = viewAspect / imageAspect;
        }
        sx *= previewScaleRatio;
        sy *= previewScaleRatio;
        // The matrix is scale times rotation, so vertices are turned first and then scaled along
        // the view's axes; a negative x mirrors the front camera on screen.
        Matrix.scaleM(mvpMatrix, 0, frontCamera ? -sx : sx, sy, 1f);
        // A negative angle turns clockwise by the sensor orientation.
        Matrix.rotateM(mvpMatrix, 0, -cameraOrientation, 0f, 0f, 1f);
    }

    private void updateImageGeometry() {
        geometryDirty = false;
        // A turned image swaps width and height before fitting.
        boolean sideways = !Rotation.isPortrait(rotation);
        float w = sideways ? imageHeight : imageWidth;
        float h = sideways ? imageWidth : imageHeight;
        // For example, a 1000x500 image in a 1000x1000 view: CENTER_CROP takes scale 2, giving sx
        // = 2 and sy = 1 (overflowing the sides); CENTER_INSIDE takes scale 1, giving sx = 1 and
        // sy = 0.5.
        float scale = scaleType == GLTextureAll.ScaleType.CENTER_CROP
                ? Math.max(viewWidth / w, viewHeight / h) : Math.min(viewWidth / w, viewHeight / h);
        float sx = w * scale / viewWidth;
        float sy = h * scale / viewHeight;
        float[] vertices = {-sx, -sy, sx, -sy, -sx, sy, sx, sy};
        imageVertexBuffer.clear();
        imageVertexBuffer.put(vertices).position(0);
        imageCoordBuffer.clear();
        imageCoordBuffer.put(TextureCoords.getCoords(rotation, flipHorizontal, flipVertical)).position(0);
    }

    /**
     * Reads the current frame through the chain twice: at the final size (the view's when none is
     * set) and at that size times magnification. rotate turns the pictures by the renderer's
     * rotation; flip mirrors them unless flipLater leaves that to the caller.
     */
    public void capture(boolean flip, int magnification, boolean rotate, boolean flipLater, FrameCallback callback) {
        // The callback always runs, with two nulls when there is no frame to read.
        if (!frameReady || frameCanvas == null) {
            callback.onFrame(null, null);
            return;
        }
        Rotation turn = rotate ? rotation : Rotation.NORMAL;
        boolean mirror = flip && !flipLater;
        // A final size of 0 means the view's size.
        int width = finalWidth > 0 ? finalWidth : viewWidth;
        int height = finalHeight > 0 ? finalHeight : viewHeight;
        if (!Rotation.isPortrait(turn)) {
            int w = width;
            width = height;
            height = w;
        }
        int times = Math.max(1, magnification);
        // Magnification drops until the larger side fits maxPictureSize, but never below 1. With
        // width 1080, a maximum of 4096 and magnification 4: 4320 is too big, so 3 gives 3240.
        while (times > 1 && Math.max(width, height) * times > EngineConfig.maxPictureSize) {
            times--;
        }
        Bitmap small = readFrame(width, height, turn, mirror);
        Bitmap big = readFrame(width * times, height * times, turn, mirror);
        // readFrame changed the chain's output size; the view's size is restored before the next
        // preview draw.
        if (shader != null) {
            shader.setOutputSize(viewWidth, viewHeight);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        callback.onFrame(small, big);
    }

    private Bitmap readFrame(int width, int height, Rotation turn, boolean mirror) {
        GlCanvas out = new GlCanvas(width, height);
        // glReadPixels starts at the bottom row, so the picture is drawn upside down
        FloatBuffer coords = toBuffer(TextureCoords.getCoords(turn, mirror, false));
        if (shader != null) {
            // The chain draws at the size of the target it is reading from.
            shader.setOutputSize(width, height);
        }
        out.bind();
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawChain(frameCanvas.getTextureId(), out.getFramebufferId(), quadBuffer, coords);
        // out is bound again so glReadPixels reads from it, whatever the chain left bound.
        out.bind();
        // 4 bytes per RGBA pixel; 1080x1920 needs 8,294,400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // The pixels are already in memory, so the GL target can go before the bitmap is built.
        out.release();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads from the buffer's position; ARGB_8888 keeps its bytes in R,
        // G, B, A order, matching GL_RGBA.
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    // ------------------------------------------------------------------ camera

    public void setCameraHelper(CameraHelper helper) {
        this.cameraHelper = helper;
    }

    /**
     * Starts the camera preview into the renderer's texture (at once, or when the GL surface is
     * made). Returns whether it runs now.
     */
    public boolean onPreviewStarted() {
        // Set first, so onSurfaceCreated can start the preview if the surface is not there yet.
        previewRequested = true;
        if (disablePreview) {
            return false;
        }
        return startCameraPreview();
    }

    public void resumePreview() {
        onPreviewStarted();
    }

    /**
     * Called from both the caller's thread and the GL thread; the volatile texture is read once so
     * the check and the use see the same object.
     */
    private synchronized boolean startCameraPreview() {
        SurfaceTexture target = surfaceTexture;
        if (cameraHelper == null || cameraHelper.getCamera() == null || target == null) {
            return false;
        }
        try {
            // The preview size and orientation are read before starting, so the next frame's
            // geometry matches them.
            Camera.Size size = cameraHelper.getCamera().getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            cameraOrientation = cameraHelper.getOrientation();
            frontCamera = cameraHelper.isFront();
            geometryDirty = true;
            cameraHelper.startPreview(target);
            startFaceDetection();
            previewing = true;
            // The first camera frame after this sends 807.
            firstFramePending = true;
            view.requestRender();
            return true;
        } catch (Exception e) {
            Logger.e("start preview error : " + e.getLocalizedMessage());
            return false;
        }
    }

    private void startFaceDetection() {
        if (EngineSettings.useFaceDetection && faceDetectionListener != null) {
            Camera camera = cameraHelper.getCamera();
            // Only cameras that report at least one detectable face get the listener.
            if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
                camera.setFaceDetectionListener(faceDetectionListener);
                camera.startFaceDetection();
            }
        }
    }

    public void setFaceDetectionListener(FaceDetectionListener listener) {
        this.faceDetectionListener = listener;
    }

    public boolean isPreviewing() {
        return previewing && cameraHelper != null && cameraHelper.isPreviewRunning();
    }

    public boolean isFrontCamera() {
        return cameraHelper != null && cameraHelper.isFront();
    }

    public void setDisablePreview(boolean disable) {
        this.disablePreview = disable;
    }

    public void setPreviewMode(PreviewMode mode) {
        this.previewMode = mode;
    }

    public void setMaxScreenSizeRatio(float ratio) {
        this.maxScreenSizeRatio = ratio;
        geometryDirty = true;
    }

    public void setPreviewScaleRatio(float ratio) {
        this.previewScaleRatio = ratio;
        geometryDirty = true;
    }

    /**
     * The geometry is worked out again on the next frame.
     */
    public void reset() {
        geometryDirty = true;
        view.requestRender();
    }

    public boolean isRunning() {
        return running;
    }

    public void setFps(TickThread tickThread) {
        // The old tick thread is stopped before it is replaced.
        if (fps != null) {
            fps.stop();
        }
        this.fps = tickThread;
        if (tickThread != null) {
            tickThread.start();
        }
    }

    // ------------------------------------------------------------------ shader and image

    public void setShader(final CameraEngineView newShader) {
        // Runs on the GL thread, because destroying the old shader needs its context; setting the
        // same shader again only marks it for init.
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (shader != null && shader != newShader) {
                    shader.destroy();
                    if (handler != null) {
                        handler.sendEmptyMessage(5863);
                    }
                }
                shader = newShader;
                shaderDirty = true;
                view.requestRender();
            }
        });
    }

    public CameraEngineView getShader() {
        return shader;
    }

    public void setImage(Bitmap bitmap, boolean isRefresh, MessageHandler messageHandler) {
        setImageWithParams(bitmap, isRefresh, messageHandler, null, null, false, false);
    }

    /**
     * Shows the bitmap instead of the camera, drawn through the shader (a new one when given),
     * turned and flipped as asked. messageHandler gets 806 once the image is on the GL side.
     */
    public void setImageWithParams(final Bitmap bitmap, boolean isRefresh, final MessageHandler messageHandler,
                                   final CameraEngineView newShader, final Rotation newRotation,
                                   final boolean flipH, final boolean flipV) {
        if (bitmap == null) {
            return;
        }
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                // A bitmap recycled after this was queued is skipped.
                if (bitmap.isRecycled()) {
                    return;
                }
                deleteImageTexture();
                Bitmap upload = bitmap;
                // An odd width is padded by one column before upload; for example, 1001 becomes
                // 1002. imageWidth keeps the bitmap's own width for the geometry.
                if (bitmap.getWidth() % 2 == 1) {
                    upload = Bitmap.createBitmap(bitmap.getWidth() + 1, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    new Canvas(upload).drawBitmap(bitmap, 0, 0, null);
                }
                imageTexture = ImageNativeLibrary.glTexImage2D(upload, -1);
                if (upload != bitmap) {
                    upload.recycle();
                }
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
                // Rotation and flips change only when a rotation is given.
                if (newRotation != null) {
                    rotation = newRotation;
                    flipHorizontal = flipH;
                    flipVertical = flipV;
                }
                if (newShader != null && newShader != shader) {
                    if (shader != null) {
                        shader.destroy();
                    }
                    shader = newShader;
                    shaderDirty = true;
                }
                geometryDirty = true;
                // From the next frame on, stage 1 draws the image instead of the camera.
                imageLoaded = true;
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(806);
                }
                view.requestRender();
            }
        });
    }

    /**
     * Drops the still image; the camera frames are shown again.
     */
    public void clearImage() {
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Clearing imageLoaded sends the next frame back to the camera branch.
                deleteImageTexture();
                geometryDirty = true;
                view.requestRender();
            }
        });
    }

    public boolean hasImage() {
        return imageLoaded;
    }

    private void deleteImageTexture() {
        imageLoaded = false;
        if (imageTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{imageTexture}, 0);
            imageTexture = -1;
        }
    }

    public void setScaleType(GLTextureAll.ScaleType type) {
        this.scaleType = type;
        geometryDirty = true;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
        geometryDirty = true;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public void setFinalWidth(int finalWidth) {
        this.finalWidth = finalWidth;
    }

    public void setFinalHeight(int finalHeight) {
        this.finalHeight = finalHeight;
    }

    public int getFinalWidth() {
        return finalWidth;
    }

    public int getFinalHeight() {
        return finalHeight;
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;
        recorder.setHandler(handler);
    }

    // ------------------------------------------------------------------ recording

    /**
     * Records the frames the chain draws in VIDEO mode; useMediaCodec asks for the hardware encoder.
     */
    public boolean startRecording(RecordOption option, boolean useMediaCodec) {
        return recorder.startRecording(option, useMediaCodec);
    }

    public void setStopReason(StopMode mode) {
        recorder.setStopMode(mode);
    }

    public void stopRecordingPreview() {
        if (recorder.isRecording()) {
            recorder.stopRecording();
        }
    }

    public boolean isRecording() {
        return recorder.isRecording();
    }

    public void togglePause() {
        recorder.togglePause();
    }

    public boolean isPaused() {
        return recorder.isPaused();
    }

    /**
     * The recorder's frame storage is set up (from the first GL surface on).
     */
    public boolean isPreviewReady() {
        return recorder.isInitDone();
    }

    public MuxParams getPreviewSize() {
        return recorder.getPreviewSize();
    }

    public MuxParams getOutputSize() {
        return recorder.getRecordSize();
    }

    // ------------------------------------------------------------------ release

    /**
     * Frees the GL objects; runs on the GL thread.
     */
    public void release() {
        // Cleared first, so no preview restarts on this renderer.
        running = false;
        previewing = false;
        previewRequested = false;
        if (fps != null) {
            fps.stop();
        }
        deleteImageTexture();
        if (surfaceTexture != null) {
            // The listener is removed before release, so late camera frames request no more draws.
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (oesTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{oesTexture}, 0);
            oesTexture = -1;
        }
        if (frameCanvas != null) {
            frameCanvas.release();
        }
        if (cameraFilter != null) {
            cameraFilter.destroy();
        }
        if (imageFilter != null) {
            imageFilter.destroy();
        }
        if (shader != null) {
            shader.destroy();
        }
        recorder.releaseGL();
        handler = null;
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
