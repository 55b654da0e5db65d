package com.elvaren.android.engine.video.record;

/**
 * The options of one recording (paths, output rect, rotation, flip). Only the type so far: its
 * members come with the recording path (CandyPreviewRecorder).
 */
public class RecordOption {
}
