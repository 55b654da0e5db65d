/*
 * Runs an FFmpeg mux session on its own thread. The constructor opens it with FFmpeg.startMux and
 * turns the error code into an exception: 1 becomes FileNotFoundException, any other non-zero code
 * a generic Exception, both rethrown unchecked so no throws clause is needed. run calls
 * FFmpeg.doMux while it returns a positive status and signalStop is false, then calls finishMux
 * only if built with isFinalize; waitForFinish joins the thread.
 */
package com.elvaren.android.engine.video;

import android.util.Log;

import com.elvaren.android.engine.video.record.MuxParams;
import com.elvaren.android.engine.video.record.VideoConfig;

import java.io.FileNotFoundException;

public class MuxThread extends Thread {
    private final String TAG = MuxThread.class.getSimpleName();
    private boolean finalizeOnEnd;
    private boolean signalStop;

    public MuxThread(String muxerPath, MuxParams params, long recordTimeSec, int fps, MuxThread.MuxType muxType, boolean isFinalize) {
        try {
            this.finalizeOnEnd = isFinalize;
            int errorCode = FFmpeg.startMux(muxerPath, recordTimeSec, fps, params.getBitRate(), params.getFrameRate(), params.getWidth(), params.getHeight(), muxType.getValue());
            if (errorCode != 0) {
                if (errorCode == 1) {
                    throw new FileNotFoundException("fail to open file");
                } else {
                    throw new Exception("fail init c encoder");
                }
            } else {
                setName("FFmpegMuxThread");
                signalStop = false;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void run() {
        int status;
        do {
            status = FFmpeg.doMux();
        } while (status > 0 && !signalStop);

        Log.d(TAG, "run() deMux loop end:status:" + status + " mSignalStop:" + signalStop);
        if (finalizeOnEnd) {
            FFmpeg.finishMux();
        }
    }

    public void waitForFinish() {
        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 체크 예외를 선언 없이 그대로 다시 던짐
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked, so any Throwable passes through as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t) and is never
        // returned.
        throw (T) thrown;
    }

    public enum MuxType {
        VIDEO_ONLY(0),
        AUDIO_VIDEO(1),
        AUDIO_ONLY(2),
        STREAM_COPY(3);

        private final int value;

        MuxType(int value) {
            this.value = value;
        }

        /**
         * This integer is what the constructor passes to FFmpeg.startMux as the mux type.
         */
        public int getValue() {
            return this.value;
        }
    }
}
