package com.elvaren.android.engine.video.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The one MediaMuxer of the hardware recording, shared by the video session and the audio
 * writer. It starts once every expected track has its format and stops once every track has
 * ended; it is busy from open until then.
 */
public class MuxerStatus {
    private static final String TAG = MuxerStatus.class.getSimpleName();

    private static MediaMuxer muxer;
    private static int expectedTracks;
    private static int addedTracks;
    private static int endedTracks;
    private static boolean started;
    private static boolean busy;

    private MuxerStatus() {
    }

    /**
     * Counting starts at one expected track, the video. The audio writer adds its own through
     * expectTrack().
     */
    static synchronized void open(String path) throws IOException {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        expectedTracks = 1;
        addedTracks = 0;
        endedTracks = 0;
        started = false;
        busy = true;
    }

    /** One more track (the audio) will be added before the muxer starts. */
    static synchronized void expectTrack() {
        // Must happen before the track count is reached, because only addTrack checks whether to
        // start.
        expectedTracks++;
    }

    /** Adds a track; the muxer starts when the last expected track is added. */
    static synchronized int addTrack(MediaFormat format) {
        // MediaMuxer accepts tracks only before it starts.
        int track = muxer.addTrack(format);
        addedTracks++;
        // With video and audio, two tracks are expected: the first addTrack leaves the muxer
        // stopped and the second starts it.
        if (addedTracks == expectedTracks) {
            muxer.start();
            started = true;
        }
        return track;
    }

    /** Writes one encoded sample; samples before the start are dropped. */
    static synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Synchronized, so the video and audio writers never call the muxer at the same time.
        if (!started) {
            Log.w(TAG, "muxer not started, sample dropped");
            return;
        }
        muxer.writeSampleData(track, data, info);
    }

    /** One track has ended; after the last one the muxer is stopped and released. */
    static synchronized void endTrack() {
        endedTracks++;
        // Extra calls after the release do nothing, because the muxer is then null.
        if (muxer != null && endedTracks >= expectedTracks) {
            try {
                // MediaMuxer.stop throws if the muxer never started. A failed stop is logged so
                // that release still runs.
                if (started) {
                    muxer.stop();
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "muxer stop failed", e);
            }
            muxer.release();
            muxer = null;
            started = false;
            // Busy clears only here, after the last track has ended.
            busy = false;
        }
    }

    public static synchronized boolean isBusy() {
        return busy;
    }

    /**
     * Writes the encoder's output to the muxer; at the end of the stream it waits (at most about a
     * second) for the last buffer. Returns the encoder's track, added once its format is known.
     */
    static int drain(MediaCodec encoder, MediaCodec.BufferInfo bufferInfo, int trackIndex, boolean endOfStream) {
        int waits = 0;
        while (true) {
            // While streaming it polls without waiting. At the end it waits 10 ms per try, for up
            // to 100 tries, about one second.
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? 10000L : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++waits > 100) {
                    return trackIndex;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added when the output format arrives, before any sample can be
                // written.
                trackIndex = addTrack(encoder.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // A codec-config buffer holds setup data, not a sample. Its size is zeroed so
                    // it is skipped but still released.
                    bufferInfo.size = 0;
                }
                // A trackIndex below 0 means the format is not known yet, so the data is dropped.
                if (bufferInfo.size > 0 && data != null && trackIndex >= 0) {
                    // Narrows the buffer to the sample bytes alone.
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    writeSampleData(trackIndex, data, bufferInfo);
                }
                // Every output buffer goes back to the codec, whether it was written or not.
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return trackIndex;
                }
            }
        }
    }
}
