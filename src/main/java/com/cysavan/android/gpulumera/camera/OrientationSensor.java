package com.cysavan.android.gpulumera.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer for the phone being moved away from where it was when the last focus
 * ended. The first reading after start or reset becomes the reference; when a later reading is
 * farther from it than the threshold, the listener hears onOrientationChanged once (the camera
 * then focuses again) and the position is taken as the new reference. While locked, readings only
 * refresh the reference.
 */
public class OrientationSensor implements SensorEventListener {

    /** Distance (m/s^2, summed over the three axes) that counts as a move. */
    private static final float MOVE_THRESHOLD = 1.5f;

    public interface OrientationListener {
        void onOrientationChanged();
    }

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private OrientationListener listener;
    private boolean started;
    private boolean locked;
    private boolean hasReading;
    private boolean hasReference;
    private final float[] current = new float[3];
    private final float[] reference = new float[3];

    public OrientationSensor(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        // With no manager or no accelerometer, start never registers, and isReady stays false.
        this.accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (started || sensorManager == null || accelerometer == null) {
            return;
        }
        // started holds the registration result, so a failed registration leaves the sensor
        // stopped and a later start tries again.
        started = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        // Each start drops the old reference, so the first new reading becomes it.
        reset();
    }

    public void stop() {
        if (!started) {
            return;
        }
        sensorManager.unregisterListener(this);
        started = false;
        // Clearing hasReading keeps isReady false after a restart until a fresh reading arrives.
        hasReading = false;
    }

    /** The next reading becomes the reference. */
    public void reset() {
        hasReference = false;
    }

    /** True once a reading has arrived since start. */
    public boolean isReady() {
        return started && hasReading;
    }

    /** Takes the current position as the reference and stops reporting moves. */
    public void lockOrientation() {
        locked = true;
        takeReference();
    }

    public void unlockOrientation() {
        locked = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        current[0] = event.values[0];
        current[1] = event.values[1];
        current[2] = event.values[2];
        hasReading = true;
        // While locked, every reading only moves the reference, so after unlocking, moves are
        // measured from the last position seen while locked.
        if (!hasReference || locked) {
            takeReference();
            return;
        }
        // Example: a reference of (0, 9.8, 0) and a reading of (1.0, 9.0, 0.2) give 1.0 + 0.8 +
        // 0.2 = 2.0, which is above 1.5 and counts as a move.
        float moved = Math.abs(current[0] - reference[0]) + Math.abs(current[1] - reference[1]) + Math.abs(current[2] - reference[2]);
        if (moved > MOVE_THRESHOLD) {
            // The reference moves before the listener is called, so one move is reported once and
            // the next move is measured from here.
            takeReference();
            if (listener != null) {
                listener.onOrientationChanged();
            }
        }
    }

    private void takeReference() {
        System.arraycopy(current, 0, reference, 0, 3);
        // Before any reading, the copied values are no position, so no reference counts and the
        // first reading takes one.
        hasReference = hasReading;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
