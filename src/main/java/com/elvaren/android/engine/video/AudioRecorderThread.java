/*
 * Captures 16-bit mono PCM from the camcorder microphone and sends each read either to a hardware
 * AAC encoder, to FFmpeg in 2048-byte slices, or to a file that is later reread, faded around
 * pause points and both ends, and rewritten. Callers construct it (it starts paused), call start,
 * wait with waitUntilReady, then drive it with clearPauseFlag, resumeRecording, pauseRecording and
 * signalStop, which share recStatus, pauseFlag and paused with the loop in run. Audio time is
 * counted from written samples into config.timestampUs, and the loop ends once that reaches
 * maxDurationMs.
 */
package com.elvaren.android.engine.video;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.elvaren.android.engine.video.record.RecStatus;
import com.elvaren.android.engine.video.record.RecordConfig;
import com.elvaren.android.engine.video.record.VideoConfig;
import com.elvaren.android.engine.video.encoder.EncodeSurfaceWriter;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 오디오를 녹음하여 HW AAC 인코더, FFmpeg 또는 파일로 보내는 스레드
 */
public class AudioRecorderThread extends Thread {
    private static final String TAG = AudioRecorderThread.class.getSimpleName();
    private final AudioRecord audioRecord;
    private EncodeSurfaceWriter hwAacEncoder;
    private RecordConfig config;
    private int bufferSizeInBytes;
    private AtomicBoolean pauseFlag;
    private boolean paused;
    private long pauseStartTime;
    /**
     * Total milliseconds spent paused, subtracted from the hardware encoder timestamps so its
     * stream has no gaps.
     */
    private long pausedDuration;
    /**
     * Bytes written so far; paused and failed reads do not add to it, so timestamps derived from
     * it cover only written audio.
     */
    private long readBytesAcc;
    private long resumeTime;
    private ByteBuffer readBuffer;
    private int bytesRead;
    private RecStatus recStatus;
    /**
     * Sample index (readBytesAcc / 2) at each move into pause, used for the fades in file mode.
     */
    private List<Integer> pausedPositionIndexes;
    private boolean onTheFly;

    public AudioRecorderThread(RecordConfig recordConfig, boolean onTheFlyRecording, EncodeSurfaceWriter encoder) {
        setName(TAG);
        Log.i(TAG, "AudioRecorderThread():onTheFlyRecording:" + onTheFlyRecording);
        this.config = recordConfig;
        // Rounded up to a multiple of 2048 bytes so the FFmpeg slices divide each full read
        // evenly.
        this.bufferSizeInBytes = getBufferSize(recordConfig.sampleRate);
        Log.i(TAG, "mBufferSizeInBytes:" + this.bufferSizeInBytes);

        // AudioFormat.ENCODING_PCM_16BIT: each sample is 2 bytes.
        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, recordConfig.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.bufferSizeInBytes);
        this.recStatus = RecStatus.RECORDING_OFF;

        readBuffer = ByteBuffer.allocateDirect(bufferSizeInBytes).order(ByteOrder.nativeOrder());

        // pause
        pausedDuration = 0L;
        pausedPositionIndexes = new ArrayList<>();
        paused = false;

        this.onTheFly = onTheFlyRecording;
        this.hwAacEncoder = encoder;
        // The recorder starts paused, from now on. Nothing is written until clearPauseFlag or
        // resumeRecording is called.
        pauseFlag = new AtomicBoolean(true);
        // Taken now so the first resume adds the time since construction to pausedDuration.
        pauseStartTime = System.currentTimeMillis();

        // The HW AAC max-duration setup needs an encoder; a missing one fails here, before the
        // thread starts.
        if (VideoConfig.hwAacEnabled && VideoConfig.isMaxDuration()) {
            if (this.hwAacEncoder == null) {
                throw new RuntimeException("mHWAACEncoder is null");
            }
        }
    }

    @Override
    public void run() {
        Log.v(TAG, "run() - 0:threadId:" + Process.myTid());
        if (audioRecord == null) {
            Log.e(TAG, "mAudioRecord is null");
        } else {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            this.recStatus = RecStatus.INIT_CALLED;
            int audioFailCnt = 0;
            Log.v(TAG, "run() - 1 : mAudioRecord != null");

            // A busy microphone or rejected parameters leave AudioRecord.STATE_UNINITIALIZED, so
            // nothing is started or read and the thread goes on to its end.
            boolean initialized = audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED;
            if (initialized) {
                this.audioRecord.startRecording();
            }
            Log.v(TAG, "run() - 2 : this.mAudioRecord.getState() != 0");
            // Set even when the recorder did not initialize, so waitUntilReady returns and the
            // loop is simply skipped.
            recStatus = RecStatus.INIT_CALLED_HW_READY;
            this.readBytesAcc = 0L;
            this.config.timestampUs = 0L;

            OutputStream outputStream = null;
            WritableByteChannel writableByteChannel = null;
            if (!this.onTheFly) {
                try {
                    outputStream = new BufferedOutputStream(new FileOutputStream(this.config.outAudioPath));
                    writableByteChannel = Channels.newChannel(outputStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // SIGNAL_END releases callers blocked in pauseRecording or resumeRecording;
                    // the thread returns before the end-of-stream and FFmpeg steps below.
                    this.recStatus = RecStatus.SIGNAL_END;
                    if (initialized) {
                        this.audioRecord.stop();
                    }
                    this.audioRecord.release();
                    return;
                }
            }
            this.recStatus = RecStatus.RECORDING_IN_LOOP;
            // The loop ends on signalStop or when the timestamp derived from the samples reaches
            // maxDurationMs.
            while (initialized && this.recStatus != RecStatus.SIGNAL_END && !isDurationReached()) {
                updateTimestamp();
                Log.d(TAG, "00:mAudioRecord.read:mBufferSizeInBytes:" + this.bufferSizeInBytes + " ++++ ");
                this.bytesRead = this.audioRecord.read(this.readBuffer, this.bufferSizeInBytes);
                Log.d(TAG, "01:mAudioRecord.read:mBufferSizeInBytes: ---- ");
                // While paused, reads keep draining the recorder but the data is dropped and
                // readBytesAcc stays put, so the timestamp stops advancing.
                if (this.pauseFlag.get()) {
                    if (!this.paused) {
                        this.paused = true;
                        // 2 bytes per sample, so 8192 bytes written gives index 4096.
                        int index = (int)(this.readBytesAcc / 2L);
                        this.pausedPositionIndexes.add(index);
                        Log.d(TAG, "audioPause:mPausedPositionIndexs.add:" + this.readBytesAcc + " stopDelay:" + (System.currentTimeMillis() - this.pauseStartTime));
                    }
                } else {
                    if (this.paused) {
                        this.paused = false;
                        this.resumeTime = System.currentTimeMillis();
                        // Example: paused at 1000 ms and resumed at 2500 ms adds 1500 ms.
                        this.pausedDuration += this.resumeTime - this.pauseStartTime;
                    }

                    if (this.bytesRead > 0) {
                        try {
                            if (this.onTheFly) {
                                int begin;
                                if (VideoConfig.hwAacEnabled) {
                                    byte[] subBuf = new byte[this.bytesRead];
                                    ((ByteBuffer) ((Buffer) this.readBuffer).position(0).limit(this.bytesRead)).get(subBuf);
                                    // pausedDuration is in milliseconds; multiplying by 1,000,000
                                    // gives nanoseconds, so 1500 ms paused shifts the timestamp
                                    // back 1.5 s.
                                    this.hwAacEncoder.write(subBuf, System.nanoTime() - this.pausedDuration * 1000L * 1000L);
                                } else {
                                    // Each slice is 2048 bytes, 1024 samples; a 4096-byte read
                                    // gives two slices. Integer division drops any tail shorter
                                    // than 2048 bytes.
                                    for (begin = 0; begin < this.bytesRead / 2048; ++begin) {
                                        ShortBuffer subBuf = ((ByteBuffer) ((Buffer) this.readBuffer).position(begin * 2048).limit((begin + 1) * 2048)).asShortBuffer();
                                        FFmpeg.recordSample(subBuf);
                                    }
                                }
                            } else {
                                writableByteChannel.write((ByteBuffer) ((Buffer) this.readBuffer).position(0).limit(this.bytesRead));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Log.v(TAG, "03:mmReadBytesAcc:" + this.readBytesAcc);
                        this.readBytesAcc += this.bytesRead;
                    } else {
                        // Zero or negative reads back off 33 ms for the first 99 failures and 1 s
                        // after that, logging every 1000th; the loop keeps retrying until
                        // signalStop.
                        ++audioFailCnt;
                        if (audioFailCnt % 1000 == 0) {
                            Log.e(TAG, "read size 0 state:" + this.audioRecord.getState());
                        }

                        if (audioFailCnt < 100) {
                            sleepMs(33);
                        } else {
                            Log.e(TAG, "audioFailCnt: " + audioFailCnt + " seems audio is broken... giving up... (sleep 1sec)");
                            sleepMs(1000);
                        }
                    }
                }
            }

            Log.i(TAG, "run() 4 - thread exit : \ncond1:" + (this.recStatus != RecStatus.RECORDING_OFF) + " mRecStatus" + this.recStatus + " \ncond3:" + (this.config.timestampUs < 1000L * this.config.maxDurationMs) + " " + this.config.timestampUs + "<" + 1000L * this.config.maxDurationMs + "\ncond4:" + (audioFailCnt > 100) + " audioFailCnt:" + audioFailCnt + "\n");
            // Skipped only in the HW AAC max-duration setup, the same condition under which the
            // constructor requires an encoder.
            if (!VideoConfig.hwAacEnabled || !VideoConfig.isMaxDuration()) {
                ShortBuffer fakeSample = ShortBuffer.allocate(1);
                fakeSample.put((short) -1);
                FFmpeg.recordSample(fakeSample);
            }
            this.recStatus = RecStatus.SIGNAL_END;
            if (!this.onTheFly) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // File mode: the whole capture is read back as little-endian 16-bit samples so the
                // fades can be applied in memory before rewriting.
                ByteBuffer buffer = this.readFileToBuffer(this.config.outAudioPath, (int)this.readBytesAcc);

                ((Buffer) buffer).position(0);
                ShortBuffer shortBuffer = buffer.asShortBuffer();
                int i;
                int size;
                // For each pause point but the last, the fade length is 6144 if the gap to the
                // next pause point exceeds 6144 samples, otherwise a quarter of the gap: a
                // 4000-sample gap gives 1000, an 8000-sample gap gives 6144.
                for (i = 0; i < this.pausedPositionIndexes.size() - 1; ++i) {
                    size = this.pausedPositionIndexes.get(i);
                    boolean lastPosition = i == this.pausedPositionIndexes.size() - 1;
                    int offEnd = lastPosition ? shortBuffer.limit() : this.pausedPositionIndexes.get(i + 1);
                    size = offEnd - size;
                    if (size > 6144) {
                        size = 6144;
                    } else {
                        size /= 4;
                    }
                    this.applyFade(this.pausedPositionIndexes.get(i), size, shortBuffer, true);
                }

                // Peak -1 with length 6144 zeroes samples 0 to 3071 and ramps 3072 to 6143 up from
                // silence; the next call mirrors this, zeroing the last 3072 samples and ramping
                // the 3072 before them down.
                this.applyFade(-1, 6144, shortBuffer, true);
                this.applyFade(shortBuffer.limit() - 1, 6144, shortBuffer, true);
                ((Buffer) buffer).position(0);
                this.saveByteBufferToPath(buffer, this.config.outAudioPath);
            }

            if (VideoConfig.hwAacEnabled && hwAacEncoder != null) {
                hwAacEncoder.signalEndOfStream();
            }

            Log.i(TAG, "mAudioRecord.stop() & release() ++++ ");
            // AudioRecord.stop throws IllegalStateException on a recorder that never initialized,
            // so only release runs in that case.
            if (initialized) {
                this.audioRecord.stop();
            }
            this.audioRecord.release();
            Log.i(TAG, "mAudioRecord.stop() & release() ---- ");
        }
    }

    /**
     * Timestamp in microseconds is written samples times config.sampleDurationUs, e.g. 2000 bytes
     * at 20 µs per sample gives 20000. An unchanged value, as after a paused or failed read, is
     * skipped with a warning unless the stored timestamp is still 0.
     */
    private void updateTimestamp() {
        long currentTimeStamp = (long)(this.readBytesAcc / 2L * this.config.sampleDurationUs);
        boolean coldStart = this.config.timestampUs == 0L;
        boolean duplicate = this.config.timestampUs == currentTimeStamp;
        if (coldStart || !duplicate) {
            this.config.timestampUs = currentTimeStamp;
        } else {
            Log.w(TAG, "updateTimestamp() **duplicate(skip cond):" + duplicate + " coldStart(run cond):" + coldStart);
        }

    }

    private boolean isDurationReached() {
        return this.config.timestampUs >= 1000L * this.config.maxDurationMs;
    }

    /**
     * Rounds AudioRecord's minimum buffer size up to the next multiple of 2048: 3528 becomes 4096,
     * 4096 stays 4096.
     */
    private static int getBufferSize(int sampleRate) {
        int bytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.i(TAG, "getDeviceAudioSampleSizeInBytes:bytes:" + bytes);
        int nChunks = bytes / 2048;
        int newSize = bytes;
        if (bytes % 2048 != 0) {
            newSize = (nChunks + 1) * 2048;
        }

        return newSize;
    }

    /**
     * Polls every 10 ms on the calling thread until recStatus has a value at least that of
     * INIT_CALLED_HW_READY, so it must follow start.
     */
    public void waitUntilReady() {
        while(this.recStatus.getValue() < RecStatus.INIT_CALLED_HW_READY.getValue()) {
            this.sleepMs(10);
        }
    }

    /**
     * Unlike resumeRecording, returns at once without waiting for the loop to see the change.
     */
    public void clearPauseFlag() {
        pauseFlag.set(false);
    }

    /**
     * The start time is taken before the flag is raised, so the pause measured on resume includes
     * the wait. Blocks, polling every 25 ms, until the loop has marked itself paused, which can
     * take one blocking read, or the thread is ending.
     */
    public void pauseRecording() {
        Log.d(TAG, "recordPause()");
        pauseStartTime = System.currentTimeMillis();
        pauseFlag.set(true);

        while(!paused && recStatus != RecStatus.SIGNAL_END) {
            Log.d(TAG, "recordPause():wait audio thread mIsStop");
            sleepMs(25);
        }
    }

    /**
     * Blocks, polling every 25 ms, until the loop has left the paused state or the thread is
     * ending.
     */
    public void resumeRecording() {
        Log.d(TAG, "recordResume()");
        pauseFlag.set(false);

        while(paused && recStatus != RecStatus.SIGNAL_END) {
            Log.d(TAG, "recordPause():wait audio thread alive");
            sleepMs(25);
        }
    }

    /**
     * Raising pauseFlag as well stops writes at once, even if the loop has already passed its
     * status check for this round.
     */
    public void signalStop() {
        Log.i(TAG, "audioThread:signalStop()");
        this.recStatus = RecStatus.SIGNAL_END;
        pauseFlag.set(true);
    }

    /**
     * With removeSamplesAfterPeak, the fadeLength/2 samples on each side of the peak are zeroed
     * and the next fadeLength/2 outward are scaled by 0/half up to (half-1)/half; otherwise the
     * gain is i/fadeLength over the full length. Indexes outside 0 to limit-1 are skipped. Example
     * with fadeLength 8 and peak 10: samples 7 to 14 become 0, and 15 to 18 and 6 down to 3 are
     * scaled by 0/4, 1/4, 2/4, 3/4.
     */
    private void applyFade(int peak, int fadeLength, ShortBuffer samples, boolean removeSamplesAfterPeak) {
        int limit = samples.limit();
        int fadeLeft;
        int fadeRight;
        int iii;
        int multiplier;
        int sample;
        int i;
        if (removeSamplesAfterPeak) {
            fadeLeft = 0;
            fadeRight = 0;

            for(iii = 0; iii < fadeLength / 2; ++iii) {
                if (peak + 1 + iii < limit) {
                    samples.put(peak + 1 + iii, (short)0);
                    ++fadeLeft;
                }

                if (peak - iii >= 0) {
                    samples.put(peak - iii, (short)0);
                    ++fadeRight;
                }
            }

            for(i = fadeLength / 2; i < fadeLength; ++i) {
                multiplier = i - fadeLength / 2;
                if (peak + 1 + i < limit) {
                    sample = peak + 1 + i;
                    samples.put(sample, (short)(samples.get(sample) * multiplier / (fadeLength / 2)));
                    ++fadeLeft;
                }

                if (peak - i >= 0) {
                    sample = peak - i;
                    samples.put(sample, (short)(samples.get(sample) * multiplier / (fadeLength / 2)));
                    ++fadeRight;
                }
            }
        } else {
            fadeRight = 0;
            fadeLeft = 0;

            for(i = 0; i < fadeLength; ++i) {
                if (peak + 1 + i < limit) {
                    sample = peak + 1 + i;
                    samples.put(sample, (short)(samples.get(sample) * i / fadeLength));
                    ++fadeLeft;
                }

                if (peak - i >= 0) {
                    sample = peak - i;
                    samples.put(sample, (short)(samples.get(sample) * i / fadeLength));
                    ++fadeRight;
                }
            }
        }

        Log.d(TAG, "audioFade:peakLeft:" + peak + " fadeLeft:" + fadeRight + " fadeRight:" + fadeLeft);
    }

    /**
     * Overwrites the file at path with the buffer from its position to its limit; failures are
     * printed, not thrown.
     */
    private void saveByteBufferToPath(ByteBuffer buffer, String path) {
        Log.i(TAG, "saveByteBufferToPath:" + path);

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(path);
            FileChannel channel = fileOutputStream.getChannel();
            int bytesWritten = channel.write(buffer);
            channel.close();
            Log.i(TAG, "saveByteBufferToPath:written" + bytesWritten);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads up to size bytes with one channel read and flips, so the limit is the count actually
     * read; returns null on IOException.
     */
    private ByteBuffer readFileToBuffer(String path, int size) {
        ByteBuffer buffer = null;

        try {
            buffer = ByteBuffer.allocate(size);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            FileInputStream fileInputStream = new FileInputStream(path);
            fileInputStream.getChannel().read(buffer);
            ((Buffer) buffer).flip();
        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
        }

        return buffer;
    }

    private void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
