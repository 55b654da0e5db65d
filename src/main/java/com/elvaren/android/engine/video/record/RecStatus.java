package com.elvaren.android.engine.video.record;

/**
 * The states of one recording, in the order a recording goes through them; getValue() keeps that
 * order so states can be compared as ranges.
 */
public enum RecStatus {
    /**
     * The values must rise in declaration order; a state put in the middle needs the later values
     * moved up, or range comparisons break.
     */
    RECORDING_OFF(0),
    SIGNAL_START(1),
    INIT_CALLED(2),
    INIT_CALLED_HW_READY(3),
    INIT_DONE_AND_TIMER_NOT_SET(4),
    INIT_DONE_AND_TIMER_SET(5),
    RECORDING_IN_LOOP(6),
    SIGNAL_END(7);

    private final int value;

    RecStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
