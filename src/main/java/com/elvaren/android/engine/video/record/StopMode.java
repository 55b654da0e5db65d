package com.elvaren.android.engine.video.record;

/**
 * How a recording ends: FINISH keeps the file, CANCEL drops it.
 */
public enum StopMode {
    FINISH, CANCEL
}
