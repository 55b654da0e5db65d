/*
 * Encodes PCM16 audio to AAC with MediaCodec and passes the output to the muxer shared through
 * MuxerStatus. The constructor starts the encoder and raises the muxer's expected track count, so
 * the muxer waits for this track's format before it starts. write() pushes PCM in buffer-sized
 * chunks and drains after each one. signalEndOfStream() queues the end flag, drains the rest,
 * releases the encoder and ends the track. After a failed setup, every call does nothing.
 */
package com.elvaren.android.engine.video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.elvaren.android.engine.video.record.VideoConfig;
import com.elvaren.base.util.MessageHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The hardware AAC audio writer of a hardware recording: PCM16 mono in, AAC out into the shared
 * muxer of MuxerStatus, as the second track next to the video of the session whose input Surface
 * it is made with.
 */
public class EncodeSurfaceWriter {
    private static final String TAG = EncodeSurfaceWriter.class.getSimpleName();
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * 10 ms is the wait for a free input buffer.
     */
    private static final long TIMEOUT_US = 10000L;

    private final Surface videoSurface;
    private final MessageHandler handler;
    private MediaCodec encoder;
    private int trackIndex = -1;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public EncodeSurfaceWriter(Surface videoSurface, MessageHandler handler) {
        this.videoSurface = videoSurface;
        this.handler = handler;
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, VideoConfig.audioSampleRate, VideoConfig.audioChannelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            // Reached only after the encoder has started, so a failed setup never makes the muxer
            // wait for an audio track.
            MuxerStatus.expectTrack();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "AAC encoder failed for the session of " + videoSurface, e);
            encoder = null;
            if (handler != null) {
                // Reports the failure to the handler. With encoder null, write and
                // signalEndOfStream then return at once.
                handler.sendMessage(handler.obtainMessage(6050, "init failed!"));
            }
        }
    }

    /**
     * Encodes PCM16 samples with their presentation time in nanoseconds.
     */
    public void write(byte[] pcm, long ptsNs) {
        if (encoder == null) {
            return;
        }
        int offset = 0;
        // An empty array queues nothing. A long array is split to fit the codec's input buffers.
        while (offset < pcm.length) {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                // With no input buffer free, draining output lets the codec free one before the
                // retry.
                trackIndex = MuxerStatus.drain(encoder, bufferInfo, trackIndex, false);
                continue;
            }
            ByteBuffer input = encoder.getInputBuffer(index);
            input.clear();
            int size = Math.min(input.remaining(), pcm.length - offset);
            input.put(pcm, offset, size);
            // The codec wants microseconds: 1,500,000 ns becomes 1500 µs.
            encoder.queueInputBuffer(index, 0, size, ptsNs / 1000L, 0);
            offset += size;
            trackIndex = MuxerStatus.drain(encoder, bufferInfo, trackIndex, false);
        }
    }

    /**
     * Ends the audio stream, writes what the encoder still holds and ends the audio track.
     */
    public void signalEndOfStream() {
        if (encoder == null) {
            return;
        }
        // If no buffer frees within the timeout, the end flag and the final drain are skipped. The
        // encoder is still released and the track still ended, so the muxer can stop.
        int index = encoder.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            encoder.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            trackIndex = MuxerStatus.drain(encoder, bufferInfo, trackIndex, true);
        }
        encoder.stop();
        encoder.release();
        encoder = null;
        MuxerStatus.endTrack();
    }
}
