/*
 * Keeps one process-wide pool of preview framebuffers built on a GlPreviewPipeline. startPreview
 * configures the pipeline with the frame count, then fills a FrameQueue with one RawFrame per
 * framebuffer. Callers then take frames from the queue and hand them back, and release tears down
 * the pipeline's framebuffers and clears the queue. The queue only exists after createPreviewFB
 * has run with a ready pipeline, so until then every queue method answers null, 0 or false.
 */
package com.elvaren.android.engine.video.record;

import android.util.Log;

import com.elvaren.android.engine.base.ogles.pipeline.FrameQueue;
import com.elvaren.android.engine.base.ogles.pipeline.GlPreviewPipeline;
import com.elvaren.android.engine.video.render.gl.RawFrame;
import com.elvaren.base.util.log.Logger;

public class PreviewFramePool {
    private static final String TAG = PreviewFramePool.class.getSimpleName();
    /**
     * Created eagerly at class load; the same pipeline object is reused across every startPreview
     * and release.
     */
    private static PreviewFramePool INSTANCE = new PreviewFramePool();

    private int fbCount;
    private FrameQueue<RawFrame> textureQueue;
    private GlPreviewPipeline pipeline = new GlPreviewPipeline();

    private PreviewFramePool() {
    }

    public static PreviewFramePool getInstance() {
        return INSTANCE;
    }

    /**
     * fbCount is stored before preparePreview because preparePreview passes the field, not the
     * argument, to configure. The result is always true; whether frames exist shows through
     * isInitialized or hasFreeFrames.
     */
    public boolean startPreview(int previewWidth, int previewHeight, boolean forceLandscapeMode, int fbCount) {
        this.fbCount = fbCount;
        preparePreview(previewWidth, previewHeight, forceLandscapeMode);

        createPreviewFB(fbCount);

        return true;
    }

    public int getPreviewTextureId() {
        return pipeline != null && pipeline.isReady() ? pipeline.getTextureId() : 0;
    }

    /**
     * The pipeline object is kept, so a later startPreview configures the same instance again;
     * clear is called on the queue, but the queue object stays in place.
     */
    public void release() {
        if (pipeline != null) {
            pipeline.destroyFrameBuffers();
            pipeline.release();
        }

        if (textureQueue != null)
            textureQueue.clear();
    }

    /**
     * Returns null when no queue was built or takeFrame is interrupted; the caller holds the frame
     * until it passes it back to returnFrameBuffer.
     */
    public RawFrame takeFrameBuffer() {
        RawFrame textureBuffer = null;
        if (textureQueue != null) {
            try {
                textureBuffer = textureQueue.takeFrame();
                if (VideoConfig.debugFrameBuffers)
                    Logger.debug("get fb:" + textureBuffer.toString() + " size:" + textureQueue.size());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return textureBuffer;
    }

    /**
     * toFront selects addFrameFirst instead of addFrame; an interrupted return is only logged and
     * not retried.
     */
    public void returnFrameBuffer(RawFrame rawFrame, boolean toFront) {
        if (textureQueue != null) {
            try {
                if (toFront) {
                    textureQueue.addFrameFirst(rawFrame);
                } else {
                    textureQueue.addFrame(rawFrame);
                }
                if (VideoConfig.debugFrameBuffers)
                    Logger.debug("ret fb:" + rawFrame + " size:" + textureQueue.size() + " toFront:" + toFront);
            } catch (InterruptedException e) {
                Log.e(TAG, "failed returning fb:" + rawFrame + " size:" + textureQueue.size() + " toFront:" + toFront);
                e.printStackTrace();
            }
        }
    }

    public int getFreeCount() {
        return textureQueue == null ? 0 : textureQueue.size();
    }

    public boolean isInitialized() {
        return pipeline != null && pipeline.isReady();
    }

    public boolean hasFreeFrames() {
        return textureQueue != null && textureQueue.size() > 0;
    }

    public int getPreviewWidth() {
        return pipeline == null ? 0 : pipeline.getWidth();
    }

    public int getPreviewHeight() {
        return pipeline == null ? 0 : pipeline.getHeight();
    }

    private void preparePreview(int previewWidth, int previewHeight, boolean forceLandscapeMode) {
        GlPreviewPipeline.checkGlError("preview-pre");
        if (pipeline != null) {
            pipeline.configure(previewWidth, previewHeight, forceLandscapeMode, fbCount);//preview 생성
        }
        GlPreviewPipeline.checkGlError("preview-post");
    }

    /**
     * Only runs when FBNum is non-zero and the pipeline reports ready; otherwise it only logs a
     * warning. Each call builds the queue anew, with room for FBNum frames.
     */
    public void createPreviewFB(int FBNum) {
        if (FBNum != 0 && pipeline != null && pipeline.isReady()) {
            Log.d(TAG, "FBNum:" + FBNum);
            textureQueue = new FrameQueue<>(FBNum);

            // create texture buffers
            try {
                // Frame i pairs the pipeline's framebuffer i with its texture i, and every frame
                // shares the pipeline's width and height; FBNum 3 gives frames for indices 0, 1
                // and 2.
                for (int i = 0; i < FBNum; i++) {
                    textureQueue.addFrame(new RawFrame(
                            pipeline.getFrameBufferId(i),//previewframebuffer,
                            pipeline.getTextureId(i),
                            pipeline.getWidth(),//previewframewidth
                            pipeline.getHeight()));//previewframeheight
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupted fill leaves the queue partly built, so it is raised as an
                // unchecked error instead of being returned.
                throw new RuntimeException("mTextureQueue preparation error. wrong configuration?");
            }
        } else {
            Log.w(TAG, "createPreviewFB not called");
        }
    }
}
