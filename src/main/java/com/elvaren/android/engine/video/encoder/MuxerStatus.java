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
        expectedTracks++;
    }

    /** Adds a track; the muxer starts when the last expected track is added. */
    static synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        addedTracks++;
        if (addedTracks == expectedTracks) {
            muxer.start();
            started = true;
        }
        return track;
    }

    /** Writes one encoded sample; samples before the start are dropped. */
    static synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!started) {
            Log.w(TAG, "muxer not started, sample dropped");
            return;
        }
        muxer.writeSampleData(track, data, info);
    }

    /** One track has ended; after the last one the muxer is stopped and released. */
    static synchronized void endTrack() {
        endedTracks++;
        if (muxer != null && endedTracks >= expectedTracks) {
            try {
                if (started) {
                    muxer.stop();
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "muxer stop failed", e);
            }
            muxer.release();
            muxer = null;
            started = false;
            busy = false;
        }
    }

    public static synchronized boolean isBusy() {
        return busy;
    }
}
