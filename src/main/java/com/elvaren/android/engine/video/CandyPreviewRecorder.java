package com.elvaren.android.engine.video;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Build;

import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.ogles.EglHelper;
import com.elvaren.android.engine.base.ogles.pipeline.GlPreviewPipeline;
import com.elvaren.android.engine.base.device.DeviceCapabilities;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.base.util.TextureCoords;
import com.elvaren.android.engine.video.common.CaptureRotation;
import com.elvaren.android.engine.video.record.MuxParams;
import com.elvaren.android.engine.video.record.PreviewFramePool;
import com.elvaren.android.engine.video.record.RecordConfig;
import com.elvaren.android.engine.video.record.RecordOption;
import com.elvaren.android.engine.video.record.StopMode;
import com.elvaren.android.engine.video.record.VideoConfig;
import com.elvaren.android.engine.video.render.gl.GlDrawer;
import com.elvaren.android.engine.video.render.gl.RawFrame;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Recorder that coordinates all preview and recording operations.
 */
public class CandyPreviewRecorder {

    //------------------------------------------------------------------
    // region Private Variable
    //------------------------------------------------------------------

    /** The frame drawer writing the preview texture into the pooled frames */
    private GlDrawer frameStorageWriter = new GlDrawer();

    private RecordingController candyRecorder;

    private int previewWidth;
    private int previewHeight;

    private int surfaceWidth;
    private int surfaceHeight;

    private FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(VideoConfig.QUAD_VERTICES.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    private FloatBuffer recordVertexBuffer;

    private FloatBuffer flippedTexCoordBuffer;
    private FloatBuffer previewTexCoordBuffer;
    private FloatBuffer previewVertexBuffer;
    private FloatBuffer recordTexCoordBuffer;
    private MessageHandler eventHandler;
    private EglHelper eglHelper;


    private long lastFrameTime;

    private boolean initDone;

    private int lastTextureId;
    private int notWrittenCount;
    private StopMode stopMode = StopMode.FINISH;

    // endregion Private Variable


    //------------------------------------------------------------------
    // region Constructor
    //------------------------------------------------------------------

    public CandyPreviewRecorder() {
        vertexBuffer.put(VideoConfig.QUAD_VERTICES).position(0);

        flippedTexCoordBuffer = ByteBuffer.allocateDirect(VideoConfig.QUAD_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        previewVertexBuffer = ByteBuffer.allocateDirect(TextureCoords.DEFAULT_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        previewTexCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.DEFAULT_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        recordTexCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.DEFAULT_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        recordVertexBuffer = ByteBuffer.allocateDirect(VideoConfig.QUAD_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        recordVertexBuffer.clear();
        recordVertexBuffer.put(VideoConfig.QUAD_VERTICES).position(0);


        previewVertexBuffer.clear();
        previewVertexBuffer.put(TextureCoords.DEFAULT_COORDS).position(0);
        recordTexCoordBuffer.clear();
        recordTexCoordBuffer.put(TextureCoords.DEFAULT_COORDS).position(0);


        previewTexCoordBuffer.clear();
        previewTexCoordBuffer.put(TextureCoords.getCoords(Rotation.NORMAL, false, true)).position(0);

        initTexCoords();

        lastFrameTime = -1;
        initDone = false;
        lastTextureId = 0;
        notWrittenCount = 0;

    }

    // endregion Constructor


    //------------------------------------------------------------------
    // region Public Methods
    //------------------------------------------------------------------

    private void queryMaxTextureSize() {
        // Get the maximum texture size by OpenGL system call
        int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        DeviceCapabilities.setMaxTextureSize(maxTextureSize[0]);
    }

    public static void setupFps() {
        int deviceLevel = DeviceCapabilities.getDeviceLevel();

        if (1 == deviceLevel) {
            VideoConfig.fps = 10;
        } else if (2 == deviceLevel) {
            VideoConfig.fps = 15;
        } else {
            VideoConfig.fps = 20;
        }

        // With this encoder, the device-level rates above are replaced entirely. Level 1 devices
        // get 15 fps, and others get up to 30 fps depending on duration mode and API level.
        if (VideoConfig.useMediaCodec) {
            if (VideoConfig.isMaxDuration()) {
                if (deviceLevel == 1) {
                    VideoConfig.fps = 15;
                } else {
                    // limit the frame rate by API level
                    if (DeviceCapabilities.getApiLevel() < 21) {
                        VideoConfig.fps = 15;
                    } else if (DeviceCapabilities.getApiLevel() < 23) {
                        VideoConfig.fps = 20;
                    } else {
                        VideoConfig.fps = 30;
                    }
                }
            } else {
                if (deviceLevel == 1) {
                    VideoConfig.fps = 15;
                } else {
                    VideoConfig.fps = 30;
                }
            }
        }

        // when fps from hw camera is set, use hw fps
        if (EngineConfig.cameraFps != 9999) {
            if (VideoConfig.fps != EngineConfig.cameraFps) {
                Logger.info("update to hw cam fps (" + VideoConfig.fps + "!=" + EngineConfig.cameraFps + "*)");
                VideoConfig.fps = EngineConfig.cameraFps;
            }
        }

        // set fps low if low cpu
        if (DeviceCapabilities.isLowCpuDevice() && VideoConfig.fps > 20) {
            Logger.info("low cpu device => fps 20");
            VideoConfig.fps = 20;
        }


        Logger.info("SetupFPS: devLevel:" + deviceLevel + " MedeaEnc:" + VideoConfig.useMediaCodec + " FPS:" + VideoConfig.fps);
    }

    /**
     * Creates the recorder if it does not exist yet and initializes the frame drawer.
     */
    public void initRecorder() {
        // The recorder is created once and reused until releaseGL. It takes the event handler
        // that is set at creation time, so setHandler must be called first.
        if (candyRecorder == null) {
            queryMaxTextureSize();
            RecordConfig recordConfig = new RecordConfig(VideoConfig.recordSettings);
            candyRecorder = new RecordingController(recordConfig, this.eventHandler);
        }
        // The drawer is re-initialised on every call, even when the recorder already exists.
        if (frameStorageWriter != null) frameStorageWriter.init();
    }

    public boolean onSurfaceChanged(int wSurface, int hSurface, int wCandy, int hCandy, EglHelper eglHelper) {
        Logger.info("Morgan memory w" + wCandy + " h:" + hCandy + " / " + wSurface + " / " + hSurface);
        surfaceWidth = wSurface;
        surfaceHeight = hSurface;

        // The frame pool is sized to the surface, not to the preview size. This call also sets
        // initDone to true, so the skip check below depends only on whether the preview size is
        // unchanged.
        ensureTexStorage(wSurface, hSurface);

        boolean valid;

        // Skip init if same
        if (previewWidth == wCandy && previewHeight == hCandy && initDone) {
            Logger.info("Morgan memory: onSurfaceChanged() size is the same => stop init from surface change");
            valid = false;
        } else {
            // This event is sent only when the preview size actually changes.
            if (eventHandler != null) eventHandler.sendEmptyMessage(6030);

            previewWidth = wCandy;
            previewHeight = hCandy;
            this.eglHelper = eglHelper;

            valid = true;
        }

        return valid;
    }

    /**
     * Passes the rendered preview frame to the recorder.
     */
    public synchronized void onDrawFrame(long cameraTimestamp, int recordTexId, float nsPerFrame) {
        // Frames that arrive before the pool exists, or after stopRendering, are dropped.
        if (!initDone) {
            Logger.warn("onDrawFrame() initDone false");
            return;
        }

        // logging stays on while fewer than 10 frames in a row were not written
        VideoConfig.previewLogging = notWrittenCount < 10;
        captureFrame(recordTexId, nsPerFrame);
    }

    /**
     * Start recording captured frames.
     */
    public boolean startRecording(RecordOption option, boolean useMediaCodec) {
        if (candyRecorder == null) {
            Logger.e("mCandyRecorder is null");
            return false;
        }

        // A second start is refused, so the texture coordinates and output settings of a running
        // recording are never replaced.
        if (candyRecorder.isRecording()) {
            Logger.warn("Recording is already started. ignore startRecording()");
            return false;
        }

        // Applies orientation to the source texture.
        final Rotation encoderRot = convertRotation(option.rotation);
        final boolean bIsPortraitRot = Rotation.isPortrait(encoderRot);

        Logger.info("Rotation:" + encoderRot + " horzFlip:" + option.horizontalFlip);
        // encoding texture input source
        float[] vertCoords;
        // Portrait rotations flip vertically and apply the caller's horizontal flip directly.
        // Landscape rotations apply the flip on the other axis, inverted, because the image is
        // turned a quarter.
        if (bIsPortraitRot) {
            vertCoords = TextureCoords.getCoords(encoderRot, option.horizontalFlip, true);
        } else {
            vertCoords = TextureCoords.getCoords(encoderRot, false, !option.horizontalFlip);
        }

        // Calculate texture coordinate for recorder on "center-crop-effect".
        Logger.info("startRecording:RenderPreview WH:" + previewWidth + "/" + previewHeight + " encoderOutWH:" + option.outputRect.width() + "/" + option.outputRect.height());
        float fEncoderAspectWH = bIsPortraitRot
                ? (float) option.outputRect.width() / (float) option.outputRect.height()
                : (float) option.outputRect.height() / (float) option.outputRect.width();
        float fPreviewAspectWH = (float) previewWidth / (float) previewHeight;

        // If result "center-crop-effect" is pretty much different,
        //    add crop parts to the texture coordinates before going to recorder.
        if (Math.abs(fPreviewAspectWH - fEncoderAspectWH) > 0.01) {
            // This is half the relative difference between preview height and width, as a fraction
            // of the height. For example, a 720x1280 preview gives (1280 - 720) / 1280 / 2 =
            // 0.21875 per edge. A preview wider than it is tall gives a negative value.
            float fCropPercent = (float) (previewHeight - previewWidth) / (float) previewHeight / 2f;
            Logger.debug("mPreviewSrcVertex:crop:isPortrait:" + bIsPortraitRot + "dy:" + fCropPercent);

            // crop parts average vertically
            if (bIsPortraitRot) {
                if (option.rotation == CaptureRotation.CW_0) {
                    vertCoords[1] += fCropPercent;
                    vertCoords[3] += fCropPercent;
                    vertCoords[5] -= fCropPercent;
                    vertCoords[7] -= fCropPercent;
                } else {
                    vertCoords[1] -= fCropPercent;
                    vertCoords[3] -= fCropPercent;
                    vertCoords[5] += fCropPercent;
                    vertCoords[7] += fCropPercent;
                }
            } else {
                vertCoords[1] += fCropPercent;
                vertCoords[3] -= fCropPercent;
                vertCoords[5] += fCropPercent;
                vertCoords[7] -= fCropPercent;
            }
        }

        // This overwrites the record texture coordinates that every later captureFrame call draws
        // with, so the crop is fixed for the whole recording.
        recordTexCoordBuffer.clear();
        recordTexCoordBuffer.put(vertCoords).position(0);

        // Update encoding configurations
        candyRecorder.setOutput(option.path, option.audioPath, option.outputRect.width(), option.outputRect.height());

        // CMD start recording
        candyRecorder.startRecording(VideoConfig.START_DELAY_MS, useMediaCodec);

        return true;
    }

    /**
     * Sets how the recording ends when it is stopped.
     *
     * @param stopMode stop mode
     */
    public void setStopMode(StopMode stopMode) {
        if (candyRecorder != null) {
            this.stopMode = stopMode;
        }
    }

    /**
     * Sets the event handler passed to the recorder.
     *
     * @param eventHandler event handler
     */
    public void setHandler(MessageHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Releases the frame pool and marks the initialization as not done.
     */
    public void stopRendering() {
        PreviewFramePool.getInstance().release();

        initDone = false;
    }


    /**
     * Releases the recorder and the GL resources.
     */
    public void releaseGL() {
        Logger.warn("memory: releaseGL()");

        // The pool is released before the recorder, and the handler is cleared so that no events
        // are sent after release.
        stopRendering();
        this.eventHandler = null;

        if (candyRecorder != null) {
            candyRecorder.release();
            candyRecorder = null;
        }

        GlPreviewPipeline.checkGlError("releaseGL");
    }

    /**
     * Returns whether texture initialization is completed.
     *
     * @return whether texture initialization is completed
     */
    public boolean isInitDone() {
        return initDone;
    }

    /**
     * Returns whether recording is started.
     *
     * @return whether recording is started
     */
    public boolean isRecording() {
        // This returns false when no recorder exists.
        return candyRecorder != null ? candyRecorder.isRecording() : false;
    }

    /**
     * Calculates the preview frame size.
     *
     * @param rotation capture orientation
     * @param longSide whether the wider long side is used
     * @return the preview frame size
     */
    public static MuxParams calcPreviewSize(CaptureRotation rotation, boolean longSide) {
        // For 90 and 270 degree rotations the size is returned as long by short, and otherwise as
        // short by long.
        final boolean isRotSideCam = rotation == CaptureRotation.CW_90 || rotation == CaptureRotation.CW_270;  // sideways
        int shortSide = 360;    // encoder short
        int longSideLength = 640;    // long (wide)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            shortSide = 360;
            longSideLength = longSide ? 640 : 480;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && DeviceCapabilities.getDeviceLevel() > 2) {
            // HIGH CAPABILITY
            shortSide = 720;
            longSideLength = longSide ? 1280 : 960;
        } else if (VideoConfig.useMediaCodec && DeviceCapabilities.useReducedEncoderSize() && !isRotSideCam) {
            shortSide = 360;
            longSideLength = longSide ? 640 : 480;
        } else if (longSide) {
            shortSide = 480;
            longSideLength = 852;
        } else {
            shortSide = 480;
            longSideLength = 640;
        }

        MuxParams sz;
        if (isRotSideCam) {
            sz = new MuxParams(longSideLength, shortSide);
        } else {
            sz = new MuxParams(shortSide, longSideLength);
        }
        return sz;
    }


    /**
     * Round up grid/collage size to the macroblock size.
     * @param v value to be rounded
     * @param alignment value must be multiples of this parameter.
     * @return aligned value
     */
    static int alignUp(int v, int alignment) {
        // For example, alignUp(723, 8) gives 728, and values that are already multiples of the
        // alignment are returned unchanged. The alignment must not be 0.
        int remain = v % alignment;
        if (remain != 0) {
            v = v + (alignment - remain);
        }

        return v;
    }

    /**
     * Creates rectangle parameters for each grid individually.
     * @param dstOutWH [in/out] output width and height of entire collage
     * @param cols the number of columns of the grid
     * @param rows the number of rows of the grid
     * @param inOutRatio input OutWidth/Height ratio
     * @param rotation the rotation amount of the texture
     * @return Rect array in one dimension
     */
    public static Rect[] createCollageRects(
            MuxParams dstOutWH,
            final int cols,
            final int rows,
            final float inOutRatio,
            CaptureRotation rotation) {


        final MuxParams out = new MuxParams();      // entire size out
        out.width = dstOutWH.width;
        out.height = dstOutWH.height;


        boolean isSquareOut = dstOutWH.width == dstOutWH.height;
        final MuxParams cellWH = new MuxParams();         // one cell
        final float ratio;
        if (CaptureRotation.isPortrait(rotation))
            ratio = inOutRatio;
        else
            ratio = 1.0f / inOutRatio;
        // Tall or single-column grids, and square grids in portrait, are sized from the height.
        // All others are sized from the width, after forcing the output to landscape. Both
        // dstOutWH and the logged copy are swapped, so the caller's size changes orientation.
        if (cols <= rows && (cols != rows || CaptureRotation.isPortrait(rotation))) {
            // Cell heights align to 8 for square output and 4 otherwise, and widths always align
            // to 8. For example, 720x1280 with 1 column, 2 rows and ratio 0.5625 gives a cell
            // height of 640, a width of round(360) = 360, and a total of 360x1280.
            cellWH.height = alignUp(dstOutWH.height / rows, isSquareOut ? 8 : 4);
            cellWH.width = alignUp(Math.round(cellWH.height * ratio), 8);// adjust width to macroblock
        } else {
            if (dstOutWH.width < dstOutWH.height) {
                out.swap();
                dstOutWH.swap();
            }
            cellWH.width = alignUp(dstOutWH.width / cols, 8);
            cellWH.height = alignUp(Math.round(cellWH.width * (1f / ratio)), isSquareOut ? 8 : 4);
        }

        // dstOutWH is overwritten with the aligned total, which can be larger than what the caller
        // asked for.
        dstOutWH.width = cellWH.width * cols;
        dstOutWH.height = cellWH.height * rows;


        Logger.debug("Coll:inputOutWH:" + out.width + "/" + out.height + " col:" + cols + " " + rows + " rot:" + CaptureRotation.isPortrait(rotation) + " colWH:" + cellWH.width + "/" + cellWH.height + " outWH:" + dstOutWH.width + "/" + dstOutWH.height);

        final Rect[] rects = new Rect[rows * cols];

        final int gridWidth = cellWH.getWidth();
        final int gridHeight = cellWH.getHeight();

        int index;
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j) {
                // Rects are stored row by row, left to right, and each one covers exactly one cell
                // with no gaps.
                index = i * cols + j;

                rects[index] = new Rect(
                        (0 + j) * gridWidth,
                        (0 + i) * gridHeight,
                        (1 + j) * gridWidth,
                        (1 + i) * gridHeight
                );
            }
        }
        return rects;
    }


    /**
     * Returns actual size of preview.
     *
     * @return actual preview size
     */
    public MuxParams getPreviewSize() {
        return new MuxParams(previewWidth, previewHeight);
    }

    /**
     * Returns actual size of encoded video.
     *
     * @return actual size of video, or 0x0 when there is no recorder
     */
    public MuxParams getRecordSize() {
        return candyRecorder == null ? new MuxParams(0, 0) : candyRecorder.getVideoSize();
    }
    // endregion Public Methods


    //------------------------------------------------------------------
    // region Private Methods
    //------------------------------------------------------------------

    private synchronized void captureFrame(final int textureId, float nsPerFrame) {
        final long loopBegin = System.currentTimeMillis();

        long fAfterCaptureRender = System.currentTimeMillis();

        // A texture id of -1 means there is nothing to capture this frame.
        if (textureId == -1) return;

        try {
            // A frame is stored only when the pool has a free slot. Otherwise recordFrame is still
            // called, with a null frame.
            boolean previewStoreCond = PreviewFramePool.getInstance().getFreeCount() != 0;
            if (VideoConfig.previewLogging)
                Logger.verbose("Record previewStoreCond(" + previewStoreCond + ")");

            RawFrame connectorFrame = null;
            if (previewStoreCond) {
                connectorFrame = PreviewFramePool.getInstance().takeFrameBuffer();
                connectorFrame.bind();

                // The preview texture is drawn into the pooled frame at the pool's own size, using
                // the record coordinates set by startRecording.
                frameStorageWriter.draw(
                        textureId,
                        recordVertexBuffer,
                        recordTexCoordBuffer,
                        PreviewFramePool.getInstance().getPreviewWidth(), PreviewFramePool.getInstance().getPreviewHeight(),
                        true
                );

                connectorFrame.unbind();
            }

            // This stores the texture id of the last frame handed to the recorder.
            lastTextureId = textureId;

            // pass the frame to the recorder
            RecordingController.FrameWriteResult recRet = candyRecorder.recordFrame(
                    eglHelper,
                    connectorFrame,
                    loopBegin,
                    nsPerFrame
            );
            if (VideoConfig.previewLogging) Logger.info("recRet:" + recRet);

            // A rejected frame goes back to the pool, so the slot can be reused. For any other
            // result, this method does not return the frame to the pool.
            if (connectorFrame != null) {
                if (recRet == RecordingController.FrameWriteResult.NOT_WRITTEN) {
                    ++notWrittenCount;
                    PreviewFramePool.getInstance().returnFrameBuffer(
                            connectorFrame,
                            true
                    );
                } else if (recRet == RecordingController.FrameWriteResult.WRITTEN_AND_ENCODED) {
                    notWrittenCount = 0;
                }
            }

            final long finishTime = System.currentTimeMillis();
            final long prof = finishTime - fAfterCaptureRender;
            if (VideoConfig.previewLogging)
                Logger.verbose("onDrawFrameCapture()-Prof " + prof);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("error!");
        }

        // The flush runs even after a caught exception, but not after the early return for texture
        // id -1.
        GLES20.glFlush();
    }


    public void ensureTexStorage(int wCandy, int hCandy) {
        // The pool always holds 10 frames. It is rebuilt only when the requested size differs, and
        // the old frames are released first.
        if (!PreviewFramePool.getInstance().isInitialized()) {
            Logger.info(" TexFrameStorage first make inW:" + wCandy + " inH:" + hCandy + " texNum:10");

            PreviewFramePool.getInstance().startPreview(
                    wCandy,
                    hCandy,
                    false,
                    10
            );
        } else if (PreviewFramePool.getInstance().getPreviewWidth() != wCandy
                || PreviewFramePool.getInstance().getPreviewHeight() != hCandy) {
            Logger.info(" TexFrameStorage remake new inW:" + wCandy + " inH:" + hCandy + " / before width :" + PreviewFramePool.getInstance().getPreviewWidth() + " height : " + PreviewFramePool.getInstance().getPreviewHeight());
            PreviewFramePool.getInstance().release();
            PreviewFramePool.getInstance().startPreview(
                    wCandy,
                    hCandy,
                    false,
                    10
            );
        }
        initDone = true;
    }

    Rotation convertRotation(CaptureRotation captureRotation) {
        // Any value that is not CW_0, CW_90 or CW_180 maps to ROTATION_270, including null.
        return captureRotation == CaptureRotation.CW_0 ? Rotation.NORMAL :
                        captureRotation == CaptureRotation.CW_90 ? Rotation.ROTATION_90 :
                                captureRotation == CaptureRotation.CW_180 ? Rotation.ROTATION_180 :
                                        Rotation.ROTATION_270;
    }

    private void initTexCoords() {

        float[] texCoords = {
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f
        };

        float textureRotationDegree = 0;
        Matrix texConfigMatrix = new Matrix();
        // The rotation is 0 degrees, so the mapped points stay as listed: a vertically flipped
        // unit quad.
        texConfigMatrix.postRotate(textureRotationDegree, 0.5f, 0.5f);

        texConfigMatrix.mapPoints(texCoords);
        // This replaces the buffer that the constructor allocated just before.
        flippedTexCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        flippedTexCoordBuffer.put(texCoords).position(0);
    }

    // endregion Private Methods

    /**
     * Stops recording captured frames.
     */
    public boolean stopRecording()
    {
        // This also requires an existing recorder.
        candyRecorder.stopRecording(stopMode);
        return true;
    }

    /**
     * Pauses a running recording, or resumes a paused one, from the next recorded frame on.
     */
    public void togglePause() {
        if (candyRecorder != null) {
            candyRecorder.markPauseToggle();
        }
    }

    /**
     * Whether the recording is paused once the toggles asked for so far are applied.
     */
    public boolean isPaused() {
        return candyRecorder != null && candyRecorder.computeFuturePaused(true);
    }

}
