package com.dravenix.rtk.bridge.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Device heading in degrees clockwise from magnetic north (0..360), from the rotation-vector
 * sensor, low-pass filtered across the 359/0 wrap. Readings are delivered on the thread that
 * called start() (the main thread for views and fragments).
 */
public class CompassHeadingProvider implements SensorEventListener {

    public interface Listener {
        void onHeadingChanged(float headingDegrees);
    }

    private static final float SMOOTHING = 0.2f;

    private final SensorManager sensorManager;
    private final Sensor rotationSensor;
    private final Listener listener;
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private boolean started;
    private float smoothedHeading = Float.NaN;

    public CompassHeadingProvider(Context context, Listener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.rotationSensor = sensorManager != null
                ? sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
        this.listener = listener;
    }

    public boolean isAvailable() {
        return rotationSensor != null;
    }

    /** Repeated calls register once. */
    public void start() {
        if (started || rotationSensor == null) {
            return;
        }
        started = sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        if (!started) {
            return;
        }
        sensorManager.unregisterListener(this);
        started = false;
    }

    /** Drops the filter state, so the next reading is taken as it is. */
    public void reset() {
        smoothedHeading = Float.NaN;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, orientation);
        float heading = (float) ((Math.toDegrees(orientation[0]) + 360.0) % 360.0);
        if (Float.isNaN(smoothedHeading)) {
            smoothedHeading = heading;
        } else {
            // The shortest signed difference, so 359 -> 1 moves by +2 rather than -358.
            float delta = ((heading - smoothedHeading + 540f) % 360f) - 180f;
            smoothedHeading = (smoothedHeading + SMOOTHING * delta + 360f) % 360f;
        }
        listener.onHeadingChanged(smoothedHeading);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
