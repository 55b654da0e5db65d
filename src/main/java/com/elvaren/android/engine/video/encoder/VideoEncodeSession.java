package com.elvaren.android.engine.video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.elvaren.android.engine.base.ogles.EglHelper;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.base.util.TextureCoords;
import com.elvaren.android.engine.video.record.PreviewFramePool;
import com.elvaren.android.engine.video.record.StopMode;
import com.elvaren.android.engine.video.record.VideoConfig;
import com.elvaren.android.engine.video.render.gl.GlDrawer;
import com.elvaren.android.engine.video.render.gl.RawFrame;
import com.elvaren.android.engine.video.surface.WindowEglSurface;
import com.elvaren.base.util.MessageHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The hardware video encoder: an H.264 MediaCodec fed through its input Surface, which the GL
 * thread draws each frame into (an EGL window surface on the preview's context), and written to
 * the mp4 by the shared muxer of MuxerStatus.
 */
public class VideoEncodeSession {
    /**
     * Encoder and muxer settings; the codec takes H.264 frames only through the input Surface,
     * never through byte buffers.
     */
    private static final String TAG = VideoEncodeSession.class.getSimpleName();
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final long TIMEOUT_US = 10000L;

    /** One drawer for every session: its program lives on the GL thread's context. */
    private static final GlDrawer drawer = new GlDrawer();

    private MediaCodec encoder;
    private Surface inputSurface;
    private WindowEglSurface encoderSurface;
    private EglHelper eglHelper;
    private MessageHandler handler;
    private String path;
    private int trackIndex = -1;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * The texture coordinates never change and are built once; the vertex buffer is rewritten on
     * every frame with the scale.
     */
    private final FloatBuffer texCoordBuffer = toBuffer(TextureCoords.getCoords(Rotation.NORMAL, false, false));
    private final FloatBuffer vertexBuffer = toBuffer(VideoConfig.QUAD_VERTICES);

    /**
     * The path, GL helper and handler are kept before anything can fail, so stop() can log the
     * path even after a failed configure.
     */
    public void configure(String path, int width, int height, int fps, EglHelper eglHelper, MessageHandler handler) {
        this.path = path;
        this.eglHelper = eglHelper;
        this.handler = handler;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // About a quarter of a bit per pixel per frame; for example, 1280x720 at 30 fps gives
        // 1280*720*30/4 = 6,912,000 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * fps / 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // A key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec allows the input surface only between configure and start.
            inputSurface = encoder.createInputSurface();
            encoder.start();
            MuxerStatus.open(path);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "configure failed: " + path, e);
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(6050, "init failed!"));
            }
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Draws the frame (scaled about the centre) into the encoder's surface with the presentation
     * time ptsMs, then hands the frame back to the pool. Runs on the GL thread.
     */
    public void encodeFrame(RawFrame frame, int width, int height, long ptsMs, float scale) {
        if (encoder != null && inputSurface != null) {
            // Pulls out what the encoder has finished before drawing the next frame; the track
            // index starts at -1 and is whatever the drain returns.
            trackIndex = MuxerStatus.drain(encoder, bufferInfo, trackIndex, false);
            // The EGL window surface and the drawer's program are made lazily on the first frame,
            // because this runs on the GL thread that owns the preview's context.
            if (encoderSurface == null) {
                encoderSurface = new WindowEglSurface(eglHelper, inputSurface, false);
                drawer.init();
            }
            encoderSurface.makeCurrent();
            // clear() resets position and limit so the full quad is written again; each coordinate
            // is multiplied by scale, so 1 becomes 0.5 at scale 0.5, shrinking the picture about
            // the centre.
            vertexBuffer.clear();
            for (float v : VideoConfig.QUAD_VERTICES) {
                vertexBuffer.put(v * scale);
            }
            // GlDrawer reads from the buffer's current position.
            vertexBuffer.position(0);
            drawer.draw(frame.getTextureId(), vertexBuffer, texCoordBuffer, width, height, true);
            // EGL presentation time is in nanoseconds; 40 ms becomes 40,000,000 ns.
            encoderSurface.setPresentationTime(ptsMs * 1000000L);
            encoderSurface.swapBuffers();
            // Goes back to the preview's surface and the default framebuffer so later drawing on
            // this thread does not go into the encoder.
            eglHelper.makeCurrent();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        // The frame goes back to the pool even when there is no encoder, so the pool is not
        // drained by a failed session.
        PreviewFramePool.getInstance().returnFrameBuffer(frame, false);
    }

    /**
     * Ends the stream, writes what the encoder still holds and ends the video track; the file is
     * complete once MuxerStatus is no longer busy.
     */
    public void stop(StopMode mode) {
        Log.i(TAG, "stop:" + mode + " " + path);
        if (encoder == null) {
            return;
        }
        try {
            // With Surface input the end of stream is signalled this way, not with an input buffer
            // flag; the final drain passes true to write out everything up to the end.
            encoder.signalEndOfInputStream();
            trackIndex = MuxerStatus.drain(encoder, bufferInfo, trackIndex, true);
            encoder.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "stop failed", e);
        }
        encoder.release();
        encoder = null;
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }
        // Called whether or not the final drain succeeded, so MuxerStatus always learns the video
        // track is done.
        MuxerStatus.endTrack();
    }

    /**
     * A direct buffer in native byte order, 4 bytes per float, with position 0, as GL reads it
     * from native memory.
     */
    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
