package com.elvaren.android.engine.video.record;

/**
 * The state of one recorder: output paths and size, the audio format and the running counters
 * and timestamps the recording threads share.
 */
public class RecordConfig {
    public String outVideoPath;
    public String outAudioPath;

    public int outWidth;
    public int outHeight;
    public int encodeCount;
    public int sampleRate;

    /** Length of the recording in ms; 0 means not set. */
    public long totalRecordTime;
    /**
     * firstTimestamp, pausedTotal, timestampUs and positionUs start at 0 in both constructors.
     */
    public long firstTimestamp;
    public long pausedTotal;
    public long timestampUs;
    public long positionUs;
    /** The audio stops once it holds this many ms. */
    public long maxDurationMs;
    /** Duration of one audio sample in microseconds. */
    public double sampleDurationUs;

    /**
     * The global settings: the audio sample rate of VideoConfig.
     */
    public RecordConfig() {
        sampleRate = VideoConfig.audioSampleRate;
        // Duration of one sample: at 44100 Hz, 1000000 / 44100 is about 22.68 us.
        sampleDurationUs = 1000000.0 / sampleRate;
    }

    /**
     * A recorder's config from the global settings; the length is the record duration set at
     * this time.
     */
    public RecordConfig(RecordConfig settings) {
        // Only the audio format is copied; paths, sizes and counters start empty or 0.
        sampleRate = settings.sampleRate;
        sampleDurationUs = settings.sampleDurationUs;
        // recordDuration is read once here, so a later change to it does not affect this recorder.
        totalRecordTime = VideoConfig.recordDuration;
        maxDurationMs = VideoConfig.recordDuration;
    }
}
