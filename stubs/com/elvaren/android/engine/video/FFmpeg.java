// Stand-in for the maker's native FFmpeg encoder/muxer (a JNI library, not available here): encodes
// the RGBA frames it is given to H.264 with jcodec and writes the mp4, with its PCM audio, at the given path.
package com.elvaren.android.engine.video;

import com.elvaren.android.engine.video.record.VideoConfig;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * STAND-IN for the app maker's native FFmpeg encoder/muxer (a JNI library of libav*, not available
 * here). Same static API and the same contract: startMux opens the mp4 at the given path; the GL
 * side takes a free RGBA frame of the video pool (getVideoSemiFrame / VideoPoolGetBuffAddr), fills
 * it (NativeGL.glReadPixels), sets its pts in frames and hands it over (signalVideoProduced);
 * the mux thread loops on doMux, which encodes the produced frames in order, and finishMux writes
 * the file. Encoding is done by jcodec (H.264 in MP4); the audio samples given to recordSample
 * go into a PCM16 mono track. A pool "address" is a handle that NativeGL resolves to the frame's
 * buffer through bufferAt.
 */
public class FFmpeg {
    public static final Lock videoPoolLock = new ReentrantLock();

    private static final int POOL_SIZE = 4;
    private static final long ADDRESS_BASE = 0x10000L;
    private static final Long END_OF_STREAM = -1L;

    private static final Object muxLock = new Object();
    private static final LinkedBlockingQueue<Long> freeFrames = new LinkedBlockingQueue<>();
    private static final LinkedBlockingQueue<Long> producedFrames = new LinkedBlockingQueue<>();

    private static ByteBuffer[] pool = new ByteBuffer[0];
    private static int[] poolPts = new int[0];
    private static long currentFrame;
    private static int currentPts;
    private static volatile boolean alive;
    private static CountDownLatch muxEnd = new CountDownLatch(0);

    private static SeekableByteChannel channel;
    private static MP4Muxer muxer;
    private static MuxerTrack videoTrack;
    private static PCMMP4MuxerTrack audioTrack;
    private static H264Encoder encoder;
    private static Transform rgbToYuv;
    private static Picture rgbPicture;
    private static Picture yuvPicture;
    private static ByteBuffer encodeBuffer;
    private static int width;
    private static int height;
    private static int fps;
    private static long maxFrames;
    private static int lastPts;
    private static long frameNo;

    private FFmpeg() {
    }

    /**
     * Opens the mp4 and the encoder. recordTimeSec limits the length (-1: no limit); frames come
     * at fps (frameRate when that is set); muxType 0 is video only, else an audio track is added.
     *
     * @return 0 ok, 1 the file cannot be opened, 2 the encoder cannot be set up
     */
    public static int startMux(String path, long recordTimeSec, int fps, int bitRate, int frameRate, int width, int height, int muxType) {
        synchronized (muxLock) {
            if (alive) {
                return 2;
            }
            FFmpeg.fps = frameRate > 0 ? frameRate : fps;
            if (width <= 0 || height <= 0 || FFmpeg.fps <= 0) {
                return 2;
            }
            try {
                channel = NIOUtils.writableChannel(new File(path));
            } catch (IOException e) {
                return 1;
            }
            try {
                muxer = MP4Muxer.createMP4MuxerToChannel(channel);
                FFmpeg.width = width;
                FFmpeg.height = height;
                int codedWidth = (FFmpeg.width + 15) & ~15;
                int codedHeight = (FFmpeg.height + 15) & ~15;
                videoTrack = muxer.addVideoTrack(Codec.H264,
                        VideoCodecMeta.createSimpleVideoCodecMeta(new Size(FFmpeg.width, FFmpeg.height), ColorSpace.YUV420J));
                audioTrack = muxType == 0 ? null
                        : muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(VideoConfig.audioSampleRate));
                encoder = H264Encoder.createH264Encoder();
                rgbToYuv = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J);
                rgbPicture = Picture.create(codedWidth, codedHeight, ColorSpace.RGB);
                yuvPicture = Picture.createCropped(codedWidth, codedHeight, ColorSpace.YUV420J,
                        new Rect(0, 0, FFmpeg.width, FFmpeg.height));
                encodeBuffer = ByteBuffer.allocate(encoder.estimateBufferSize(yuvPicture));
            } catch (IOException | RuntimeException e) {
                NIOUtils.closeQuietly(channel);
                return 2;
            }
            maxFrames = recordTimeSec < 0 ? Long.MAX_VALUE : recordTimeSec * FFmpeg.fps;
            lastPts = -1;
            frameNo = 0;
            pool = new ByteBuffer[POOL_SIZE];
            poolPts = new int[POOL_SIZE];
            freeFrames.clear();
            producedFrames.clear();
            for (int i = 0; i < POOL_SIZE; i++) {
                pool[i] = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
                freeFrames.add((long) (i + 1));
            }
            currentFrame = 0;
            muxEnd = new CountDownLatch(1);
            alive = true;
            return 0;
        }
    }

    /**
     * Encodes the next produced frame, waiting a little for one.
     *
     * @return >0 to be called again, 0 when the end of the video stream was reached
     */
    public static int doMux() {
        Long frame;
        try {
            frame = producedFrames.poll(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            frame = END_OF_STREAM;
        }
        if (frame == null) {
            return alive ? 1 : 0;
        }
        if (frame.equals(END_OF_STREAM)) {
            muxEnd.countDown();
            return 0;
        }
        int index = (int) (frame - 1);
        int pts = poolPts[index];
        if (pts > lastPts && pts < maxFrames) {
            encodeFrame(pool[index], pts);
            lastPts = pts;
        }
        freeFrames.add(frame);
        return 1;
    }

    /** Writes the mp4 and closes it; the pool is closed from here on. */
    public static void finishMux() {
        synchronized (muxLock) {
            if (!alive) {
                return;
            }
            alive = false;
            try {
                muxer.finish();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                NIOUtils.closeQuietly(channel);
            }
            muxer = null;
            videoTrack = null;
            audioTrack = null;
            freeFrames.clear();
            muxEnd.countDown();
        }
    }

    /** Waits until the mux thread has taken the end of the video stream. */
    public static void waitMuxEnd() {
        try {
            muxEnd.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * PCM16 mono samples for the audio track; a single -1 sample marks the end of the audio.
     */
    public static void recordSample(ShortBuffer samples) {
        synchronized (muxLock) {
            if (!alive || audioTrack == null) {
                return;
            }
            if (samples.limit() == 1 && samples.get(0) == -1) {
                return;
            }
            ByteBuffer bytes = ByteBuffer.allocate(samples.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(samples.duplicate());
            try {
                audioTrack.addSamples(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes a free frame of the pool for the caller to fill.
     *
     * @return its handle, 0 when none is free, -1 when the mux is closed
     */
    public static long getVideoSemiFrame() {
        if (!alive) {
            return -1;
        }
        Long frame = freeFrames.poll();
        if (frame == null) {
            return 0;
        }
        currentFrame = frame;
        return frame;
    }

    public static int isMuxAlive() {
        return alive ? 1 : 0;
    }

    /** The address of the RGBA buffer (width x height x 4) of a frame handle. */
    public static long VideoPoolGetBuffAddr(long frame) {
        return ADDRESS_BASE + frame - 1;
    }

    /** The pts (in frames) of the frame taken last; -1 marks the end of the video stream. */
    public static void setVideoPoolPts(int pts) {
        currentPts = pts;
    }

    /** Hands the frame taken last (or the end of the stream) to the mux thread. */
    public static void signalVideoProduced() {
        if (currentPts == -1) {
            producedFrames.add(END_OF_STREAM);
        } else if (currentFrame > 0) {
            poolPts[(int) (currentFrame - 1)] = currentPts;
            producedFrames.add(currentFrame);
        }
        currentFrame = 0;
    }

    /** The buffer behind a pool address (used by the NativeGL stand-in), or null. */
    public static ByteBuffer bufferAt(long address) {
        int index = (int) (address - ADDRESS_BASE);
        ByteBuffer[] frames = pool;
        return index >= 0 && index < frames.length ? frames[index] : null;
    }

    /** RGBA rows from glReadPixels start at the bottom: they are turned upright here. */
    private static void encodeFrame(ByteBuffer rgba, int pts) {
        synchronized (muxLock) {
            if (!alive) {
                return;
            }
            byte[] rgb = rgbPicture.getPlaneData(0);
            int stride = rgbPicture.getWidth() * 3;
            for (int y = 0; y < height; y++) {
                int src = (height - 1 - y) * width * 4;
                int dst = y * stride;
                for (int x = 0; x < width; x++) {
                    rgb[dst++] = (byte) ((rgba.get(src) & 0xff) - 128);
                    rgb[dst++] = (byte) ((rgba.get(src + 1) & 0xff) - 128);
                    rgb[dst++] = (byte) ((rgba.get(src + 2) & 0xff) - 128);
                    src += 4;
                }
            }
            rgbToYuv.transform(rgbPicture, yuvPicture);
            encodeBuffer.clear();
            VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(yuvPicture, encodeBuffer);
            try {
                videoTrack.addFrame(Packet.createPacket(encoded.getData(), pts, fps, 1, frameNo++,
                        encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
