/*
 * Runs one video recording session at a time as a state machine that is advanced by preview frames
 * passed to recordFrame. startRecording only sets SIGNAL_START. The next frame sets up the
 * encoder: either a hardware session or, for software encoding, a GL worker and an FFmpeg
 * MuxThread. It also starts initRecorder on its own thread and, once the start delay has passed,
 * moves to RECORDING_IN_LOOP. In that state each frame gets a zero-based timestamp with paused
 * time removed and goes to the hardware session or through frameInfoQueue to the GL worker.
 * stopRecording sets SIGNAL_END, and the next frame starts a teardown thread that returns the
 * status to RECORDING_OFF.
 */
package com.elvaren.android.engine.video;

import android.opengl.GLES20;
import android.os.Process;
import android.util.Log;

import com.elvaren.android.engine.base.device.DeviceCapabilities;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.base.util.TextureCoords;
import com.elvaren.android.engine.base.ogles.EglHelper;
import com.elvaren.android.engine.base.ogles.pipeline.FrameQueue;
import com.elvaren.android.engine.base.ogles.pipeline.GlPreviewPipeline;
import com.elvaren.android.engine.base.ogles.pipeline.GlWorker;
import com.elvaren.android.engine.video.encoder.EncodeSurfaceWriter;
import com.elvaren.android.engine.video.encoder.MuxerStatus;
import com.elvaren.android.engine.video.encoder.VideoEncodeSession;
import com.elvaren.android.engine.video.record.FrameInfo;
import com.elvaren.android.engine.video.record.MuxParams;
import com.elvaren.android.engine.video.record.PreviewFramePool;
import com.elvaren.android.engine.video.record.RecStatus;
import com.elvaren.android.engine.video.record.RecordConfig;
import com.elvaren.android.engine.video.record.StopMode;
import com.elvaren.android.engine.video.record.VideoConfig;
import com.elvaren.android.engine.video.render.gl.GlDrawer;
import com.elvaren.android.engine.video.render.gl.GlFrameRenderer;
import com.elvaren.android.engine.video.render.gl.RawFrame;
import com.elvaren.android.engine.video.jni.NativeGL;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.log.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * recStatus is written by startRecording, by the stop and teardown threads, by the init thread and
 * by recordFrameInternal. The frame path and the stop and teardown threads make their changes
 * while holding lock.
 */
public class RecordingController {
    private static final String TAG = RecordingController.class.getSimpleName();
    /**
     * The three negative markers share pauseStartTime and pauseState with real frame timestamps.
     * In the idle state both fields hold idleMarker (-3). requestPause sets pauseStartTime to -1,
     * and the next in-loop frame replaces that -1 with its own timestamp.
     */
    private final int pauseRequestMarker = -1;
    private final int resumeRequestMarker = -2;
    private final int idleMarker = -3;
    private final boolean audioEnabled = false;
    /**
     * Carries FrameInfo entries, both frames and EOF markers, from the frame thread to
     * GlEncodeWorker.glWorkBody; it is created with capacity 10.
     */
    private FrameQueue<FrameInfo> frameInfoQueue;
    private AudioRecorderThread audioThread;
    private MessageHandler handler;
    private RecordConfig config;
    /**
     * Only one stopRecording call can be in progress at a time; calls made while it is locked are
     * logged and dropped.
     */
    private ReentrantLock stopLock;
    private boolean hardwareEncoding;
    private RecStatus recStatus;
    /**
     * Set by initRecorder; when true, the in-loop branch ends the session on its own, by elapsed
     * pts or by frame count.
     */
    private boolean checkTimeElapse;
    /**
     * Defaults to FINISH in startRecording and is replaced by the mode passed to stopRecording
     * before SIGNAL_END; the teardown thread reads it.
     */
    private StopMode stopMode;
    /**
     * Delay measured from startTimeMillis before the first frame is encoded; stopRecording sets it
     * to zero so a session that is still waiting can reach the loop state and stop.
     */
    private long touchWaitMillis;
    private long startTimeMillis;
    private Object lock;
    private VideoEncodeSession hardwareEncodeSession;
    private EncodeSurfaceWriter encodeSurfaceWriter;
    /**
     * Ensures only one teardown thread starts per SIGNAL_END, even though frames keep arriving
     * while that status stays set.
     */
    private boolean processingStop;
    private GlWorker glWorker;
    private int frameSkipCounter;
    /**
     * Counts pause taps since the last in-loop frame; an odd count means the pause state flips.
     * Its monitor also guards pauseStartTime and pauseState.
     */
    private AtomicInteger toggleCount;
    /**
     * Holds idleMarker, pauseRequestMarker, or the pts at which the current pause began.
     */
    private volatile long pauseStartTime;
    /**
     * Holds idleMarker or resumeRequestMarker; it holds the resume pts only briefly, while the
     * paused span is added up.
     */
    private volatile long pauseState;
    private MuxThread encoder;
    /**
     * The thread that built the current GlEncodeWorker; glWorkPost is run only on this thread so
     * GL objects are released where they were created.
     */
    private Thread glThread;
    /**
     * Set after the EOF marker has been drained; the GL release then happens on the next frame
     * that arrives on glThread.
     */
    private volatile boolean glWorkPostPending;

    /**
     * Starts in RECORDING_OFF with a queue of capacity 10; no encoder or GL object exists until
     * the first frame after startRecording.
     */
    public RecordingController(RecordConfig recordConfig, MessageHandler handler) {
        this.frameSkipCounter = 0;
        Log.v(TAG, "CandyRecorderController()");
        this.handler = handler;
        config = recordConfig;
        this.toggleCount = new AtomicInteger(0);
        frameInfoQueue = new FrameQueue<FrameInfo>(10);

        // Although it is a ReentrantLock instance, lock is only used as a monitor with
        // synchronized.
        lock = new ReentrantLock();

        recStatus = RecStatus.RECORDING_OFF;

        stopLock = new ReentrantLock();
    }

    /**
     * Values are written into the shared config; initRecorder later rejects a zero width or height
     * or a null video path. Nothing happens when config is null.
     */
    public void setOutput(String videoPath, String audioPath,
                          int outWidth, int outHeight) {
        Log.d(TAG, "setOutput:WH:" + outWidth + "/" + outHeight);
        if (config != null) {
            config.outVideoPath = videoPath;
            config.outAudioPath = audioPath;
            config.outWidth = outWidth;
            config.outHeight = outHeight;
        }
    }

    /**
     * A value of zero makes initRecorder fail, and the session then falls back to RECORDING_OFF.
     */
    public void setTotalRecordTime(long totalTime) {
        if (config != null) {
            config.totalRecordTime = totalTime;
        }
    }

    /**
     * @param startDelayMs delay in ms, measured from this call, before frames are recorded
     * @param isHwEncoding       true to encode through the hardware session, false for software FFmpeg encoding
     */
    public void startRecording(int startDelayMs, boolean isHwEncoding) {
        // wait until a pending stop has finished
        while (this.recStatus == RecStatus.SIGNAL_END) {
            Log.d(TAG, "startRecording():RecStatus.SIGNAL_END => wait RECORDING_OFF");
            try {
                // Polls once per frame interval, using integer division: at 30 fps, 1000 / 30
                // gives 33 ms.
                Thread.sleep(1000 / VideoConfig.fps);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A new session starts only from OFF; a start request in any other state, pending or
        // running, is logged and ignored.
        if (this.recStatus == RecStatus.RECORDING_OFF) {
            Log.i(TAG, "startRecording():recStatus RECORDING_OFF => SIGNAL_START");
            this.recStatus = RecStatus.SIGNAL_START;

            this.touchWaitMillis = startDelayMs;
            // Baseline for the start delay that the INIT_DONE_AND_TIMER_NOT_SET branch checks.
            this.startTimeMillis = System.currentTimeMillis();
            this.hardwareEncoding = isHwEncoding;
            this.stopMode = StopMode.FINISH;
            this.processingStop = false;
        } else {
            Log.w(TAG, "startRecording():Launch failed encoder already running = " + this.recStatus);
        }
    }

    /**
     * Called once per preview frame. Each call advances the state machine and returns whether this
     * frame was handed to an encoder or counted.
     */
    public FrameWriteResult recordFrame(EglHelper eglCtx, RawFrame fb,
                                        long firstPts, float scale) {
        return recordFrameInternal(eglCtx, fb, firstPts, scale);
    }

    /**
     * The pause takes effect on the next in-loop frame, which stores its pts as the pause start.
     * recordFrameInternal calls this while it already holds the toggleCount monitor, which is
     * allowed because monitors are reentrant.
     */
    public void requestPause() {
        synchronized (this.toggleCount) {
            this.pauseStartTime = pauseRequestMarker;
        }
    }


    /**
     * Applied on the next in-loop frame, which adds the paused span to config.pausedTotal.
     */
    public void requestResume() {
        synchronized (this.toggleCount) {
            this.pauseState = resumeRequestMarker;
        }
    }


    /**
     * Returns at once; the actual stop runs on a new thread that waits for the loop state, sets
     * SIGNAL_END and feeds a null frame.
     */
    public void stopRecording(final StopMode stopMode) {
        Logger.log(TAG, "stopRecording():stopMode:" + stopMode
                + " " + stopLock.isLocked()
                + " " + stopLock.isHeldByCurrentThread());
        // The stop goes ahead only when no other thread holds stopLock; otherwise the call falls
        // to the "lock is taken" log.
        if (stopLock.isLocked() == false && stopLock.isHeldByCurrentThread() == false) {
            stopLock.tryLock();
            // The range check uses getValue ordering: everything from SIGNAL_START to
            // RECORDING_IN_LOOP can be stopped, while OFF and SIGNAL_END are ignored.
            if (RecStatus.SIGNAL_START.getValue()
                    <= this.recStatus.getValue()
                    && this.recStatus.getValue()
                    <= RecStatus.RECORDING_IN_LOOP.getValue()) {
                Logger.log(TAG, "stopRecording():1a");
                Thread t = new Thread() {

                    @Override
                    public void run() {
                        Logger.log(TAG, "stopRecording():b");
                        // With the delay cleared, a session still waiting to start enters
                        // RECORDING_IN_LOOP on its next frame instead of keeping this thread
                        // waiting.
                        touchWaitMillis = 0;

                        // The stop waits for the loop state so init and encoder start have
                        // completed before teardown; this needs frames to keep arriving, or the
                        // loop never exits. A failed init puts the status back to OFF: then there
                        // is nothing to stop.
                        while (recStatus.getValue() != RecStatus.RECORDING_IN_LOOP.getValue()
                                && recStatus != RecStatus.RECORDING_OFF) {
                            try {
                                Logger.log(TAG, "wait video running for proper stop:recStatus:" + recStatus);
                                Thread.sleep(1000 / VideoConfig.fps);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        Logger.log(TAG, "stopRecording():2");
                        // Taken under lock so it cannot interleave with a frame; SIGNAL_END is
                        // skipped when a failed init has already set OFF.
                        synchronized (lock) {
                            if (recStatus != RecStatus.RECORDING_OFF) {
                                RecordingController.this.stopMode = stopMode;
                                recStatus = RecStatus.SIGNAL_END;
                            }
                        }
                        Logger.log(TAG, "stopRecording():3");
                        // Feeds a null frame so the SIGNAL_END branch runs now instead of on the
                        // next preview frame; that branch uses neither eglCtx nor fb.
                        RecordingController.this.recordFrameAtNormalScale(null, null, 0);
                        Logger.log(TAG, "stopRecording():4");
                        // The unlock is posted to the handler and happens there only if the
                        // handler's thread is the one holding stopLock.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.log(TAG, "stopRecording():5 " + stopLock.isHeldByCurrentThread());
                                try {
                                    if (stopLock.isHeldByCurrentThread()) {
                                        stopLock.unlock();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                };
                t.start();
            } else {
                // Nothing to stop, so stopLock is released right away on the calling thread.
                Logger.log(TAG, "stopRecording():ignored due to recStatus:" + this.recStatus);
                try {
                    if (stopLock.isHeldByCurrentThread()) {
                        stopLock.unlock();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Logger.log(TAG, "stopRecording():lock is taken");
        }
    }

    /**
     * Signals the audio thread only when USE_AUDIO_THREAD is set, then drops it. The frame queue
     * is cleared and set to null, and initRecorder and the GL worker both use that queue.
     */
    public void release() {
        Log.i(TAG, "release()");
        if (this.audioThread != null) {
            if (VideoConfig.USE_AUDIO_THREAD == true)
                this.audioThread.signalStop();
        }
        this.audioThread = null;
        this.frameInfoQueue.clear();
        this.frameInfoQueue = null;
    }

    /**
     * True for values strictly between OFF and SIGNAL_END, so start pending, init and loop count
     * as recording, but stopping does not.
     */
    public boolean isRecording() {
        int recStatusNum = this.recStatus.getValue();
        return RecStatus.RECORDING_OFF.getValue() < recStatusNum &&
                recStatusNum < RecStatus.SIGNAL_END.getValue();
    }

    /**
     * Number of in-loop frames counted this session, null frames included; it is reset when the
     * start delay ends.
     */
    public int getEncodeCount() {
        return this.config.encodeCount;
    }

    public MuxParams getVideoSize() {
        return new MuxParams(this.config.outWidth, this.config.outHeight);
    }

    /**
     * Records a tap; the next in-loop frame reads and zeroes the count. Two taps before one frame
     * leave the parity even, so they cancel out.
     */
    public void markPauseToggle() {
        this.toggleCount.incrementAndGet();
    }

    /**
     * actualPaused needs a real pause start (> 0) and no pending resume. Example: paused, one
     * pending tap, currentlyPaused true gives a return of false. When currentlyPaused is false,
     * any pending taps are ignored and actualPaused is returned as is.
     */
    public boolean computeFuturePaused(boolean currentlyPaused) {
        synchronized (this.toggleCount) {
            boolean actualPaused = this.pauseStartTime > 0 &&
                    this.pauseState == this.idleMarker;
            boolean hasPendingToggle = this.toggleCount.get() % 2 == 1;
            boolean futurePaused = actualPaused;
            if (currentlyPaused && hasPendingToggle) {
                futurePaused = !actualPaused;
            }
            Log.d(TAG, "actualPaused:" + actualPaused
                    + " willChange:" + hasPendingToggle
                    + " => futureIsPaused:" + futurePaused);
            return futurePaused;
        }
    }

    /**
     * Runs on the thread started by the SIGNAL_START branch. It validates config, resets the
     * per-session counters, and builds the MuxThread for software encoding. On success it sets
     * INIT_DONE_AND_TIMER_NOT_SET; it returns false on missing data or on any exception, and the
     * caller then returns the status to OFF.
     */
    private boolean initRecorder() {

        Log.i(TAG, "outW=" + this.config.outWidth +
                " outH=" + this.config.outHeight +
                " totalRecTime=" + this.config.totalRecordTime +

                " mOutVideoPath=" + this.config.outVideoPath +
                " mOutAudioPath=" + this.config.outAudioPath);
        try {
            // A zero width, height or total time, or a null video path, fails init before any
            // state is reset.
            if ((this.config.outWidth == 0) ||
                    (this.config.outHeight == 0) ||
                    (this.config.outVideoPath == null) ||
                    (this.config.totalRecordTime == 0)
                    ) {
                Log.w(TAG, "initRecorder(): rCtx data not fullfilled");
                return false;
            }


            // Clears leftover EOF copies from the previous session's sendEndOfStream.
            this.frameInfoQueue.clear();
            // -1 makes the first in-loop frame set the zero base for pts.
            this.config.firstTimestamp = -1;
            this.config.pausedTotal = 0;
            this.config.encodeCount = 0;

            // Both fields at idleMarker means not paused, with no request pending.
            this.pauseStartTime = idleMarker;
            this.pauseState = idleMarker;

            this.encodeSurfaceWriter = null;

            if (this.hardwareEncoding == false) {
                // In max-duration mode the duration argument is -1 and the mux type is
                // AUDIO_VIDEO. Otherwise recordDuration is given in whole seconds, for example
                // 10000 ms / 1000 = 10, and the mux is VIDEO_ONLY.
                this.encoder = new MuxThread(
                        this.config.outVideoPath,
                        new MuxParams(this.config.outWidth, this.config.outHeight),
                        (VideoConfig.isMaxDuration())
                                ? -1
                                : VideoConfig.recordDuration / 1000,
                        VideoConfig.fps,
                        (VideoConfig.isMaxDuration())
                                ? MuxThread.MuxType.AUDIO_VIDEO
                                : MuxThread.MuxType.VIDEO_ONLY, true
                );
            }


            Log.i(TAG, "Init done. mRecStatus = RecStatus.INIT_DONE_AND_TIMER_NOT_SET");
            this.recStatus = RecStatus.INIT_DONE_AND_TIMER_NOT_SET;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // If the encoder is supported, the session stops itself only outside max-duration mode; if
        // it is not supported, the session always stops itself by time or frame count.
        this.checkTimeElapse = (DeviceCapabilities.isEncoderSupported() == true)
                ? (VideoConfig.isMaxDuration() == false)
                : true;
        Log.d(TAG, "mCondCheckTimeElapse:" + this.checkTimeElapse);
        return true;
    }

    /**
     * Queues the frame and then runs one glWorkBody pass on the calling thread, so each call
     * normally takes the entry it just added. If the add is interrupted, the frame is dropped
     * after a log line.
     */
    private void enqueueFrameInfoForEncoding(RawFrame previewFrame, long presentationTs) {
        Log.i(TAG, "enqueueFrameInfoForEncoding");

        FrameInfo syncInfo;
        try {
            syncInfo = new FrameInfo();
            syncInfo.set(presentationTs, false, false, previewFrame);

            Log.v(TAG, "mInfoEncodingBridge.offerLast2(info); ++++");
            this.frameInfoQueue.addFrame(syncInfo);
            this.glWorker.glWorkBody(false);

        } catch (InterruptedException e) {
            Log.i(TAG, "InterruptedException");
        }

    }

    /**
     * Started only once the start delay has passed, from the INIT_DONE_AND_TIMER_NOT_SET branch.
     */
    private void startSwEncoding() {
        Log.i(TAG, "startSWFFmpegEncoding()");

        this.encoder.start();
    }

    // queue EOF markers and let the GL worker drain them
    private void sendEndOfStream() {
        try {
            FrameInfo frameInfo = new FrameInfo();
            frameInfo.markEof();
            Log.i(TAG, "mInfoEncodingBridge.put(EOF)");

            // The same EOF FrameInfo is queued PIPELINE_DEPTH times.
            int framePipeline = VideoConfig.PIPELINE_DEPTH;
            for (int index = 0; index < framePipeline; index++) {
                this.frameInfoQueue.addFrame(frameInfo);
            }

            // A single non-repeating pass returns false once it takes an EOF entry, and true would
            // mean no EOF was taken. Extra copies stay in the queue until initRecorder clears it.
            final boolean continueProcess = this.glWorker.glWorkBody(false);
            if (continueProcess == true) {
                throw new RuntimeException("EOF processing result should stop repeat!");
            }
            // glWorkPost frees GL objects, so it runs with the next frame on the GL thread.
            this.glWorkPostPending = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hardware encoding stops the session with the given mode. Software encoding sends EOF, then
     * waits for the FFmpeg mux and then for MuxThread, in that order. The audio thread is told to
     * stop only on CANCEL or in max-duration mode; in every case it is joined.
     */
    private void stopAvThreads(StopMode stopMode) {
        Log.i(TAG, "SIGNAL_END:thread:stopAVThreads():stopMode:" + stopMode + " 1a ++++");
        if (this.hardwareEncoding == true) {
            this.hardwareEncodeSession.stop(stopMode);
        } else {
            Log.v(TAG, "SIGNAL_END:thread:swEnd:1aa");
            sendEndOfStream();
            Log.v(TAG, "SIGNAL_END:thread:swEnd:1ab");
            FFmpeg.waitMuxEnd();
            Log.v(TAG, "SIGNAL_END:thread:swEnd:1ac");
            this.encoder.waitForFinish();
            Log.v(TAG, "SIGNAL_END:thread:swEnd:1ad");
        }

        Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1b");
        if (this.audioThread != null) {
            if (stopMode == StopMode.CANCEL || VideoConfig.isMaxDuration() == true) {
                audioThread.signalStop();
            }
            Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1c");
            try {
                this.audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1d ----");

    }


    /**
     * Used by the stop path to feed a null frame; for software encoding, scale only reaches the
     * hardware session.
     */
    private FrameWriteResult recordFrameAtNormalScale(EglHelper eglCtx, RawFrame fb, long firstPts) {
        return recordFrameInternal(eglCtx, fb, firstPts, 1.0f);
    }

    /**
     * Runs entirely under lock. Start, init, delay and loop handling can all happen within one
     * call: the frame that ends the delay falls through into the loop branch and is encoded.
     */
    private FrameWriteResult recordFrameInternal(final EglHelper eglCtx, RawFrame fb, long firstPts, float scale) {
        synchronized (lock) {
            long presentationTs;

            FrameWriteResult writeResult = FrameWriteResult.NOT_WRITTEN;

            if (this.recStatus == RecStatus.RECORDING_OFF) {
                // Logs only on calls 0, 100, 200 and so on, since the counter is checked modulo
                // 100.
                if ((this.frameSkipCounter++ % 100) == 0) {
                    Log.d(TAG, "_recordFrame:RECORDING_OFF skip processing");
                }
                // The deferred GL release runs only on the thread whose context created those
                // objects.
                if (this.glWorkPostPending && Thread.currentThread() == this.glThread) {
                    this.glWorkPostPending = false;
                    this.glWorker.glWorkPost();
                }
            } else {
                Log.d(TAG, "_recordFrame():mRecStatus:" + this.recStatus);
                //--- Status ----
                if (this.recStatus == RecStatus.SIGNAL_START) {
                    // Set at once so frames arriving during the asynchronous init skip this
                    // branch.
                    this.recStatus = RecStatus.INIT_CALLED;
                    Log.i(TAG, "1a - init");

                    if (this.handler != null) {
                        // Sends message 5890 to the handler.
                        this.handler.sendEmptyMessage(5890);
                    }

                    File outputFolder = new File(VideoConfig.MOVIES_DIR);
                    if (!outputFolder.exists()) {
                        // mkdir creates only the last folder level.
                        outputFolder.mkdir();
                    }

                    //Allocate codec context
                    if (this.hardwareEncoding == true) {
                        // The hardware session is configured with this frame's eglCtx, so the
                        // first frame after startRecording must carry a context.
                        this.hardwareEncodeSession = new VideoEncodeSession();
                        this.hardwareEncodeSession.configure(
                                this.config.outVideoPath,
                                this.config.outWidth,
                                this.config.outHeight,
                                VideoConfig.fps,
                                eglCtx,
                                this.handler
                        );

                        // The surface writer exists only in max-duration mode and is handed to the
                        // audio thread; otherwise encodeSurfaceWriter stays null.
                        if (VideoConfig.isMaxDuration() == true) {
                            this.encodeSurfaceWriter = new EncodeSurfaceWriter(
                                    this.hardwareEncodeSession.getInputSurface(),
                                    this.handler
                            );
                        }
                    }

                    //--- Audio Launch
                    if (VideoConfig.USE_AUDIO_THREAD == true) {
                        this.audioThread = new AudioRecorderThread(this.config, VideoConfig.isMaxDuration(), this.encodeSurfaceWriter);
                        this.audioThread.start();
                    }
                    Thread ta = new Thread() {
                        @Override
                        public void run() {
                            Log.i(TAG, "thread:initRecorder");
                            boolean isInited = initRecorder();
                            if (isInited == false) {
                                if (handler != null) {
                                    handler.sendMessage(handler.obtainMessage(6050, "init failed!"));
                                }
                                // The audio thread and the hardware session started above end
                                // as a cancelled recording's do.
                                if (audioThread != null) {
                                    // Waits for the audio thread to be ready before stopping it.
                                    audioThread.waitUntilReady();
                                    audioThread.signalStop();
                                }
                                if (hardwareEncoding == true) {
                                    hardwareEncodeSession.stop(StopMode.CANCEL);
                                }
                                // With OFF set, stopRecording's wait loop ends and a later
                                // startRecording is accepted.
                                recStatus = RecStatus.RECORDING_OFF;
                            }
                        }
                    };
                    // initRecorder runs asynchronously; until it sets
                    // INIT_DONE_AND_TIMER_NOT_SET, later frames fall through both branches and
                    // return NOT_WRITTEN.
                    ta.start();


                    // For software encoding, GL objects left from the last session are released
                    // first. This thread is then recorded as the GL thread, and a new worker is
                    // built and prepared in its current context.
                    if (hardwareEncoding == false) {
                        if (this.glWorkPostPending) {
                            this.glWorkPostPending = false;
                            this.glWorker.glWorkPost();
                        }
                        this.glThread = Thread.currentThread();
                        this.glWorker = new GlEncodeWorker(0);
                        this.glWorker.glWorkPre();
                    }

                    // Clears the global frame counters for the new session.
                    VideoConfig.droppedFrameCount = 0;
                    VideoConfig.frameCountA = 0;
                    VideoConfig.frameCountB = 0;


                } else if (this.recStatus == RecStatus.INIT_DONE_AND_TIMER_NOT_SET) {
                    // ignore frames until the touch wait time has elapsed
                    long touchWaitTime = System.currentTimeMillis() - this.startTimeMillis;
                    Log.d(TAG, "touchWaitTime:" + touchWaitTime);
                    // Example: with startDelayMs 3000 and 1200 ms elapsed, the frame returns
                    // NOT_WRITTEN.
                    if (touchWaitTime < this.touchWaitMillis) {
                        Log.i(TAG, "1b - touch and wait");
                        return writeResult;
                    } else {
                        // The count starts from zero when real recording begins, so the
                        // frame-count stop check measures only encoded frames.
                        resetEncodeCount();

                        if (VideoConfig.USE_AUDIO_THREAD == true) {
                            Log.i(TAG, "1c - set timer wait audio HW");
                            // Blocks the frame thread, still holding lock, until the audio
                            // recorder is ready.
                            this.audioThread.waitUntilReady();
                            Log.i(TAG, "1d - run audio : audioThread" + this.audioThread);
                            this.audioThread.clearPauseFlag();
                        }

                        if (this.hardwareEncoding == false) {
                            startSwEncoding();
                        }

                        this.recStatus = RecStatus.INIT_DONE_AND_TIMER_SET;
                        Log.i(TAG, "1e - RecStatus.INIT_DONE_AND_TIMER_SET");
                    }
                    // Set on both paths, so the rest of this call runs the loop branch; messages
                    // 5891, 6030 and 5880 are then sent to the handler.
                    this.recStatus = RecStatus.RECORDING_IN_LOOP;
                    if (handler != null) {
                        handler.sendEmptyMessage(5891);
                        handler.sendEmptyMessage(6030);
                        handler.sendEmptyMessage(5880);
                    }
                }

                if (this.recStatus == RecStatus.RECORDING_IN_LOOP) {
                    this.recStatus = RecStatus.RECORDING_IN_LOOP;

                    Log.i(TAG, "2 - rCtx.encodeCnt:" + this.config.encodeCount);


                    if (this.config.firstTimestamp < 0) {
                        //for the zero base pts
                        Log.d(TAG, "update firstTime:" + this.config.firstTimestamp + " => " + firstPts);
                        // Example: with a first firstPts of 5000, a later frame at 5033 gets pts
                        // 33 when there has been no pause.
                        this.config.firstTimestamp = firstPts;
                    }

                    synchronized (this.toggleCount) {

                        // Taps are consumed here; an odd count flips the state, and an even one
                        // leaves it as is.
                        int numToggles = this.toggleCount.getAndSet(0);
                        if (numToggles % 2 == 1) {

                            boolean wasIdle = this.pauseStartTime == idleMarker &&
                                    this.pauseState == idleMarker;
                            boolean wasPaused = this.pauseStartTime > 0 &&
                                    this.pauseState == idleMarker;
                            if (wasIdle) {
                                this.requestPause();
                            } else if (wasPaused) {
                                this.requestResume();
                            } else {
                                // Thrown when a pause or resume request from an earlier frame is
                                // still pending while a flip is asked for.
                                throw new RuntimeException("exception!");
                            }

                        }

                        if (this.pauseStartTime == pauseRequestMarker) {
                            // The pause starts at this frame's pts; this frame is then dropped by
                            // the check below, and message 6040 follows.
                            this.pauseStartTime = firstPts;
                            if (VideoConfig.USE_AUDIO_THREAD == true) {
                                this.audioThread.pauseRecording();
                            }


                            if (handler != null) {
                                handler.sendEmptyMessage(6040);
                            }
                        }

                        if (this.pauseState == resumeRequestMarker) {
                            if (VideoConfig.USE_AUDIO_THREAD == true) {
                                this.audioThread.resumeRecording();
                            }

                            //pause check
                            this.pauseState = firstPts;
                            // Example: a pause at 8000 and a resume at 11000 add 3000 to
                            // pausedTotal; message 6041 follows.
                            this.config.pausedTotal += (this.pauseState - this.pauseStartTime);
                            Log.d(TAG, "Paused time:" + this.config.pausedTotal);

                            this.pauseState = idleMarker;
                            this.pauseStartTime = idleMarker;


                            if (handler != null) {
                                handler.sendEmptyMessage(6041);
                            }

                        }

                        // Any pause start other than idle means the frame is not encoded and the
                        // counters do not advance.
                        if (this.pauseStartTime != idleMarker) {//pause
                            Log.d(TAG, "Video Paused...");
                            writeResult = FrameWriteResult.NOT_WRITTEN;
                            return writeResult;
                        }
                    }

                    //RECORDING_IN_LOOP
                    presentationTs = firstPts - this.config.pausedTotal - this.config.firstTimestamp;
                    if (checkTimeElapse == true) {
                        // Both in milliseconds.
                        if (presentationTs > VideoConfig.recordDuration) {
                            // Example: with recordDuration 10000 and pts 10033, the status becomes
                            // SIGNAL_END, yet this frame can still be encoded below. Teardown
                            // starts on the next call.
                            Log.i(TAG, "auto SIGNAL_END by recTime end:" + presentationTs);
                            recStatus = RecStatus.SIGNAL_END;
                        }
                    }

                    // Stops once the record duration in seconds times FPS frames are counted, e.g.
                    // 10 s at 30 fps gives 300 frames.
                    if (checkTimeElapse == true
                            && this.config.encodeCount >= VideoConfig.recordDuration / 1000 * VideoConfig.fps) {
                        Log.i(TAG, "auto SIGNAL_END by frameNum:" + this.config.encodeCount);
                        recStatus = RecStatus.SIGNAL_END;
                    } else {
                        // A null fb is counted as dropped but still reported as
                        // WRITTEN_AND_ENCODED and counted.
                        if (fb == null) {
                            Log.w(TAG, "fb is null (exceed totalFrame = FPS*REC_TIME_SEC)");
                            ++VideoConfig.droppedFrameCount;
                            writeResult = FrameWriteResult.WRITTEN_AND_ENCODED;
                        } else {
                            Log.i(TAG, "encode queueing pts:" + presentationTs);
                            if (this.hardwareEncoding) {
                                this.hardwareEncodeSession.encodeFrame(
                                        fb,
                                        this.config.outWidth,
                                        this.config.outHeight,
                                        presentationTs,
                                        scale
                                );
                            } else {
                                enqueueFrameInfoForEncoding(fb, presentationTs);
                            }
                            writeResult = FrameWriteResult.WRITTEN_AND_ENCODED;
                        }
                        // The count also advances for null frames, which moves the frame-count
                        // stop closer.
                        incrementEncodeCount();
                        Log.d(TAG, "done - encodeCnt:++getEncodeCnt():" + this.getEncodeCount());
                    }
                } else if (this.recStatus == RecStatus.SIGNAL_END) {
                    // Frames arriving while teardown runs are ignored.
                    if (this.processingStop) {
                        Log.i(TAG, "SIGNAL_END:mIsProcessingStop:true => ignore");
                    } else {
                        Log.i(TAG, "SIGNAL_END ++++ :mStopMode:" + stopMode);
                        this.processingStop = true;

                        // Teardown joins encoder and audio threads, so it runs off the frame
                        // thread; messages 5881 and 5882 are sent first.
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                Log.i(TAG, "SIGNAL_END:thread 0 ++++");
                                if (handler != null) {
                                    handler.sendEmptyMessage(5881);
                                    handler.sendEmptyMessage(5882);
                                }

                                stopAvThreads(stopMode);

                                if (stopMode == StopMode.CANCEL) {
                                    // a cancelled clip is thrown away
                                    new File(config.outVideoPath).delete();
                                    if (handler != null) {
                                        handler.sendEmptyMessage(5883);
                                    }
                                } else {
                                    if (hardwareEncoding == true) {
                                        // After a hardware FINISH, MuxerStatus is polled every 50
                                        // ms until the muxer is idle; messages 5883 and 5885
                                        // follow.
                                        while (MuxerStatus.isBusy()) {
                                            Log.d(TAG, "wait muxer ended...");
                                            try {
                                                Thread.sleep(50);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    if (handler != null) {
                                        handler.sendEmptyMessage(5883);
                                        handler.sendEmptyMessage(5885);
                                    }
                                }


                                Log.i(TAG, "SIGNAL_END:thread 3");
                                // The state goes back to OFF under lock, after all threads are
                                // joined, so a waiting startRecording can begin a new session.
                                synchronized (lock) {
                                    recStatus = RecStatus.RECORDING_OFF;
                                    processingStop = false;
                                }
                                Log.i(TAG, "SIGNAL_END:thread 4 ----");
                            }
                        };
                        t.start();

                        Log.v(TAG, "SIGNAL_END ---");
                    }
                }
            }
            return writeResult;
        }
    }

    private void resetEncodeCount() {
        this.config.encodeCount = 0;
    }

    private void incrementEncodeCount() {
        this.config.encodeCount++;
    }

    /**
     * NOT_WRITTEN covers skipped, waiting, paused, initialising and stopping calls.
     * WRITTEN_AND_ENCODED means the frame was handed to an encoder or counted as dropped.
     */
    public enum FrameWriteResult {
        NOT_WRITTEN,
        WRITTEN_AND_ENCODED
    }


    /**
     * Software-encoding GL stage: draws each queued preview texture into an offscreen target at
     * output size, reads the RGBA pixels into an FFmpeg video pool buffer and sets its pts in
     * frame units. It is built and prepared on glThread.
     */
    private class GlEncodeWorker implements GlWorker {
        GlFrameRenderer glFrameRenderer;
        GlPreviewPipeline pipeline;
        GlDrawer glDrawer;
        FloatBuffer vertexBuffer, texCoordBuffer;
        String tag = GlEncodeWorker.class.getSimpleName();
        /**
         * Used only in log messages.
         */
        int base;
        boolean stopped;


        public GlEncodeWorker(int base) {
            this.base = base;
            this.stopped = false;
        }

        @Override
        public void glWorkPre() {

            Log.d(tag, "glWorkPre:base:" + base + "threadId:" + Process.myTid() + " ++++");

            GlPreviewPipeline.checkGlError("pre");

            this.pipeline = new GlPreviewPipeline();
            this.glDrawer = new GlDrawer();
            this.glFrameRenderer = new GlFrameRenderer();

            Log.d(tag, "glWorkPre:01");

            this.glFrameRenderer.create();
            this.glDrawer.init();
            this.glFrameRenderer.setSize(config.outWidth, config.outHeight);

            Log.d(tag, "glWorkPre:02");

            this.pipeline.configure(config.outWidth, config.outHeight, false, VideoConfig.PIPELINE_DEPTH);
            GlPreviewPipeline.checkGlError("post");

            Log.d(tag, "glWorkPre:03");

            // Set up the vertex buffer
            vertexBuffer = ByteBuffer.allocateDirect(VideoConfig.QUAD_VERTICES.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Set up the texcoord buffer
            texCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.DEFAULT_COORDS.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            Log.d(tag, "glWorkPre:04");

            vertexBuffer.clear();
            vertexBuffer.put(VideoConfig.QUAD_VERTICES).position(0);

            texCoordBuffer.clear();
            texCoordBuffer.put(TextureCoords.getCoords(Rotation.NORMAL, false, false)).position(0);
            Log.d(tag, "glWorkPre:05");

            GlPreviewPipeline.checkGlError("vertex");

            Log.d(tag, "glWorkPre:base:" + this.base + " ----");
        }

        @Override
        public boolean glWorkBody(boolean isRepeat) {

            boolean eofReceived = false;
            boolean interrupted = false;
            try {
                while (true) {

                    FrameInfo info = frameInfoQueue.takeFrame();
                    FrameInfo.FrameType type = info.getFrameType();
                    // Any type other than NORMAL ends the pass, but only EOF also signals the
                    // FFmpeg pool.
                    boolean isEof = type != FrameInfo.FrameType.NORMAL;
                    if (type == FrameInfo.FrameType.NORMAL) {
                        Log.i(tag, this.base + ":Normal Frame");
                        /* 1.set gl content drawn */
                        long t1 = System.currentTimeMillis();
                        // The frame texture is drawn into pipeline slot 0, and that slot is then
                        // rendered into the renderer's target that is read back.
                        this.pipeline.selectFrame(0);
                        this.glDrawer.draw(info.getRawFrame().getTextureId(), vertexBuffer, texCoordBuffer, pipeline.getProjMatrix(), this.pipeline.getTexMatrix(), true);

                        /* 2.read pixel from opengl frame buffer */
                        glFrameRenderer.beginFrame();
                        // render
                        glFrameRenderer.drawTexture(
                                this.pipeline.getTextureId(0),
                                false
                        );

                        // Holds the FFmpeg pool lock while getting a buffer and writing into it;
                        // an interrupt here ends the pass the same way EOF does.
                        FFmpeg.videoPoolLock.lockInterruptibly();
                        long addr = FFmpeg.getVideoSemiFrame();
                        Log.d(tag, "encodeCnt:" + getEncodeCount() + " semiFrame:" + addr);
                        // Address 0 or -1, or a mux that is no longer alive, means no pixels are
                        // written; the frame is still returned to the pool.
                        if (addr == 0) {
                            Log.e(tag, "null addr");
                        } else if (addr == -1) {
                            Log.e(tag, "encoder closed");
                        } else if (FFmpeg.isMuxAlive() == 0) {
                            Log.i(tag, "muxVideoPool is released (skip processing)");
                        } else {
                            addr = FFmpeg.VideoPoolGetBuffAddr(addr);
                            Log.d(tag, "working " + glFrameRenderer.getWidth() + " " + glFrameRenderer.getHeight() + " addr:" + addr);
                            // Reads the renderer's full width and height as RGBA bytes directly
                            // into the native pool buffer.
                            NativeGL.glReadPixels(0, 0, glFrameRenderer.getWidth(), glFrameRenderer.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, addr);

                            /* set pts */
                            int pts = (int) (Math.round((info.getTimestamp() * VideoConfig.fps / 1000.0f)));
                            FFmpeg.setVideoPoolPts(pts);
                            Log.d(tag, "setPts(C) ts:" + info.getTimestamp() + " fps:" + VideoConfig.fps + " pts:" + pts);
                            FFmpeg.signalVideoProduced();
                        }
                        FFmpeg.videoPoolLock.unlock();

                        RawFrame rawFrame = info.getRawFrame();
                        // The preview buffer goes back to the pool after the read, whether or not
                        // pixels were written.
                        PreviewFramePool.getInstance().returnFrameBuffer(rawFrame, false);

                        glFrameRenderer.endFrame();
                        long t2 = System.currentTimeMillis();
                        Log.v(tag, this.base + "::glReadPixel:" + (t2 - t1));
                    } else if (type == FrameInfo.FrameType.EOF) {
                        Log.i(tag, this.base + ":EoF Frame");
                        Log.i(tag, this.base + ":video got EOF - Send");
                        // pts -1 tells the FFmpeg side the stream has ended.
                        FFmpeg.setVideoPoolPts(-1);
                        FFmpeg.signalVideoProduced();
                        Log.i(tag, this.base + ":audioThread fished");
                    }

                    // EOF is checked before isRepeat, so a single pass that takes an EOF still
                    // reports it by returning false.
                    if (isEof == true) {
                        eofReceived = true;
                        break;
                    }
                    if (isRepeat == false) {
                        break;
                    }
                    if (this.stopped == true) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                Log.i(tag, this.base + ":interrupt");
                // An interrupt is treated like EOF, so the pass returns false.
                eofReceived = true;
                interrupted = true;
            }
            if (isRepeat) {
                Log.i(tag, this.base + ":end EOF interrupt:" + interrupted);
            } else {
                Log.v(tag, "non repeat glWorkBody end");
            }
            return !eofReceived;
        }

        @Override
        public void glWorkPost() {
            this.pipeline.release();
            this.glFrameRenderer.release();
            this.glDrawer.release();
        }
    }


}
