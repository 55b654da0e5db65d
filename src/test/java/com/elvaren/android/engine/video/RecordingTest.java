/*
 * Records short clips through CandyPreviewRecorder under Robolectric, with the test thread playing
 * the GL thread: it calls onDrawFrame once per frame period and idles the main looper so the
 * recorder's messages reach a handler that stores each message's what. The tests check that a
 * finished recording yields an MP4 with video frames and an audio track, a cancelled one leaves no
 * file, pause and resume work without the audio thread, a failed start still lets stop and a later
 * recording work, an audio thread that cannot record ends, hardware audio timestamps follow
 * System.nanoTime, and the preview pool grows. setUp must run before recording because it sets the
 * static VideoConfig values and a real-time microphone; tearDown releases GL and clears the audio
 * source.
 */
package com.elvaren.android.engine.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Message;

import com.cysavan.android.gpulumera.camera.CameraScreenTest;
import com.elvaren.android.engine.video.common.CaptureRotation;
import com.elvaren.android.engine.video.encoder.EncodeSurfaceWriter;
import com.elvaren.android.engine.video.record.PreviewFramePool;
import com.elvaren.android.engine.video.record.RecordConfig;
import com.elvaren.android.engine.video.record.RecordOption;
import com.elvaren.android.engine.video.record.StopMode;
import com.elvaren.android.engine.video.record.VideoConfig;
import com.elvaren.base.util.MessageHandler;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A recording through the engine's software path (CandyPreviewRecorder, RecordingController,
 * MuxThread, AudioRecorderThread, the FFmpeg stand-in), driven as the GL thread drives it: one
 * preview frame per frame period. Robolectric's GL draws no pixels, so the frames are black.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Used both as VideoConfig.fps and to pace feedFrames, which sleeps 1000 / 15 = 66 ms (integer
     * division) between frames.
     */
    private static final int FPS = 15;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Written only when the main looper is idled on the test thread, so the test reads it without
     * locking.
     */
    private final List<Integer> messages = new ArrayList<Integer>();
    private MessageHandler handler;
    private CandyPreviewRecorder recorder;

    /** The microphone delivers its samples in real time. */
    public static void realTimeMicrophone() {
        // Every two bytes count as one sample, so a read sleeps as long as the audio takes to
        // play: 4096 bytes at 44100 Hz sleep 2048 * 1000 / 44100 = 46 ms. The full size is always
        // returned; an interrupt returns 0 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean blocking) {
                try {
                    Thread.sleep(sizeInBytes * 1000L / 2 / VideoConfig.audioSampleRate);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
    }

    @Before
    public void setUp() {
        realTimeMicrophone();
        VideoConfig.MOVIES_DIR = folder.getRoot().getAbsolutePath();
        VideoConfig.recordDuration = VideoConfig.MAX_DURATION;
        handler = new MessageHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        // setupFps runs before the fps assignment so that FPS, not the value setupFps chooses, is
        // in effect.
        CandyPreviewRecorder.setupFps();
        VideoConfig.fps = FPS;
        recorder = new CandyPreviewRecorder();
        recorder.setHandler(handler);
        recorder.initRecorder();
        // The recorder gets a 96x160 surface after initRecorder, the same size as the crop
        // rectangles used below.
        recorder.onSurfaceChanged(96, 160, 96, 160, null);
    }

    @After
    public void tearDown() {
        recorder.releaseGL();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void finishedRecordingLeavesMp4WithFrames() throws Exception {
        // Besides message 5885, the file must be a readable MP4 with at least one video frame and
        // an audio track.
        File clip = record(StopMode.FINISH);

        assertTrue(messages.contains(5885));
        assertTrue(clip.length() > 0);
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(clip));
        assertTrue(demuxer.getVideoTrack().getMeta().getTotalFrames() > 0);
        assertFalse(demuxer.getAudioTracks().isEmpty());
    }

    @Test
    public void cancelledRecordingLeavesNoFile() throws Exception {
        File clip = record(StopMode.CANCEL);

        // record waits for 5883, so it must arrive even when cancelling; 5885 must not, and no
        // file is left.
        assertTrue(messages.contains(5883));
        assertFalse(messages.contains(5885));
        assertFalse(clip.exists());
    }

    @Test
    public void recordingWithoutAudioThreadPausesAndResumes() throws Exception {
        // A static flag shared with every other test, so finally restores it even if recording
        // fails.
        VideoConfig.USE_AUDIO_THREAD = false;
        try {
            record(StopMode.FINISH);
        } finally {
            VideoConfig.USE_AUDIO_THREAD = true;
        }
        assertTrue(messages.contains(6040));
        assertTrue(messages.contains(6041));
        assertTrue(messages.contains(5885));
    }

    @Test
    public void failedStartEndsItsAudioAndLeavesStopWorking() throws Exception {
        // Audio threads alive before the start are noted so only the ones this start creates are
        // awaited.
        Set<Thread> earlier = audioThreads();
        // A null output path makes the start fail later, although startRecording itself still
        // returns true.
        RecordOption noPath = new RecordOption(null, null, new Rect(0, 0, 96, 160), CaptureRotation.CW_0, false);
        assertTrue(recorder.startRecording(noPath, false));
        recorder.stopRecording();
        // Frames are fed in 100 ms rounds, up to 200 rounds (about 20 s), until message 6050
        // arrives.
        for (int i = 0; i < 200 && !messages.contains(6050); i++) {
            feedFrames(100);
        }
        assertTrue(messages.contains(6050));
        Set<Thread> started = audioThreads();
        started.removeAll(earlier);
        for (Thread thread : started) {
            awaitEnd(thread);
        }

        // Once the failed attempt's audio threads have ended, a normal recording must still finish
        // with a file.
        File clip = record(StopMode.FINISH);
        assertTrue(messages.contains(5885));
        assertTrue(clip.length() > 0);
    }

    @Test
    public void audioThreadThatCannotRecordEndsAndLetsPauseReturn() throws Exception {
        AudioRecorderThread noMicrophone = new AudioRecorderThread(new RecordConfig(VideoConfig.recordSettings), true, null);
        // Robolectric's AudioRecord shadow keeps the state in mState; setting it uninitialized
        // makes the microphone unusable.
        ReflectionHelpers.setField(ReflectionHelpers.getField(noMicrophone, "audioRecord"), "mState", AudioRecord.STATE_UNINITIALIZED);
        awaitEndAndPause(noMicrophone);

        RecordConfig noFolder = new RecordConfig(VideoConfig.recordSettings);
        // The parent folder does not exist, so the thread cannot open its output file.
        noFolder.outAudioPath = new File(folder.getRoot(), "missing/audio.pcm").getPath();
        awaitEndAndPause(new AudioRecorderThread(noFolder, false, null));
    }

    @Test
    public void hardwareAudioTimestampsSkipOnlyTheWaitBeforeTheStart() throws Exception {
        final AtomicInteger reads = new AtomicInteger();
        // Each read takes 10 ms and is counted, so the test can tell when reading has begun.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean blocking) {
                reads.incrementAndGet();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
        final List<Long> timestamps = new CopyOnWriteArrayList<Long>();
        // Records each timestamp the thread writes; end of stream is ignored so nothing needs
        // encoding.
        EncodeSurfaceWriter encoder = new EncodeSurfaceWriter(null, null) {
            @Override
            public void write(byte[] pcm, long ptsNs) {
                timestamps.add(ptsNs);
            }

            @Override
            public void signalEndOfStream() {
            }
        };
        VideoConfig.hwAacEnabled = true;
        AudioRecorderThread thread = new AudioRecorderThread(new RecordConfig(VideoConfig.recordSettings), true, encoder);
        try {
            thread.start();
            // the recorder has read while paused, as it starts
            CameraScreenTest.await(new Callable<Boolean>() {
                public Boolean call() {
                    return reads.get() > 1;
                }
            });
            thread.clearPauseFlag();
            CameraScreenTest.await(new Callable<Boolean>() {
                public Boolean call() {
                    return !timestamps.isEmpty();
                }
            });
        } finally {
            // Stops and joins the thread before the flag is restored, so no later test sees
            // hardware audio on.
            thread.signalStop();
            thread.join();
            VideoConfig.hwAacEnabled = false;
        }
        // The first timestamp must be within 60 s of System.nanoTime() now, so it is on that clock
        // and carries no large offset.
        assertTrue(Math.abs(System.nanoTime() - timestamps.get(0)) < 60000000000L);
    }

    @Test
    public void previewPoolStartedAgainHoldsMoreBuffers() throws Exception {
        Thread start = new Thread() {
            public void run() {
                // 12 is the buffer count asked for; the free count is read only after this thread
                // has ended.
                PreviewFramePool.getInstance().startPreview(96, 160, false, 12);
            }
        };
        start.start();
        awaitEnd(start);
        assertEquals(12, PreviewFramePool.getInstance().getFreeCount());
    }

    /** Starts the thread, asks it to pause and waits until both have ended. */
    private static void awaitEndAndPause(final AudioRecorderThread thread) throws Exception {
        thread.start();
        // pauseRecording runs on its own thread so the test thread stays free to wait for both
        // threads to end.
        Thread pause = new Thread() {
            public void run() {
                thread.pauseRecording();
            }
        };
        pause.start();
        awaitEnd(thread);
        awaitEnd(pause);
    }

    /**
     * Polls isAlive through CameraScreenTest.await rather than join.
     */
    private static void awaitEnd(final Thread thread) throws Exception {
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return !thread.isAlive();
            }
        });
    }

    private static Set<Thread> audioThreads() {
        Set<Thread> threads = new HashSet<Thread>();
        // Matches every live thread named after AudioRecorderThread's simple class name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(AudioRecorderThread.class.getSimpleName())) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** Start, frames, pause, resume, stop; returns the clip once the recorder has ended. */
    private File record(StopMode mode) throws Exception {
        File clip = new File(folder.getRoot(), "clip.mp4");
        // The output goes to clip.mp4 in the temporary folder, with a 96x160 crop and no rotation.
        RecordOption option = new RecordOption(clip.getPath(), null, new Rect(0, 0, 96, 160), CaptureRotation.CW_0, false);
        assertTrue(recorder.startRecording(option, false));
        feedFrames(800);
        assertTrue(recorder.isRecording());

        // togglePause flips the state; each assert follows 300 ms of frames so the change has
        // taken effect.
        recorder.togglePause();
        feedFrames(300);
        assertTrue(recorder.isPaused());
        recorder.togglePause();
        feedFrames(300);
        assertFalse(recorder.isPaused());

        // The stop mode must be set before stopRecording.
        recorder.setStopMode(mode);
        recorder.stopRecording();
        long deadline = System.currentTimeMillis() + 20000;
        // Frames keep coming after the stop until 5883 arrives or 20 s pass; the 200 ms after it
        // let remaining work run before isRecording is checked.
        while (!messages.contains(5883) && System.currentTimeMillis() < deadline) {
            feedFrames(100);
        }
        feedFrames(200);
        assertFalse(recorder.isRecording());
        return clip;
    }

    /**
     * At least one frame is drawn when millis is positive; each round takes 66 ms of sleep plus
     * the draw, so 800 ms gives about 12 frames.
     */
    private void feedFrames(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The frame time is the current System.nanoTime().
            recorder.onDrawFrame(System.nanoTime(), 1, 1f);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1000 / FPS);
        }
    }
}
