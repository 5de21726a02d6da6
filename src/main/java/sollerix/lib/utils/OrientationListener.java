/*
 * Combines accelerometer and magnetic-field readings into a compass azimuth and passes it on only
 * after a large enough turn. start registers this listener for both sensors, and stop unregisters
 * it. Between the two calls, onSensorChanged keeps the latest vector from each sensor and
 * recomputes the angle on every reading once both have arrived. getLastAngle returns the newest
 * angle, even one too close to the last reported angle to be passed on.
 */
package sollerix.lib.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows the compass heading of the device (degrees from north, 0 to 360) from the
 * accelerometer and the magnetic sensor, and reports it once it has moved by at least
 * minChange degrees.
 */
public class OrientationListener implements SensorEventListener {

    public interface OrientationCallback {
        void onOrientationChanged(float angle);
    }

    private final SensorManager sensorManager;
    private final OrientationCallback callback;
    private final float minChange;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;
    private float lastAngle;
    /**
     * NaN until the first report, so the first angle computed is always passed on.
     */
    private float reportedAngle = Float.NaN;

    public OrientationListener(Context context, OrientationCallback callback, float minChange) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.callback = callback;
        this.minChange = minChange;
    }

    public void start() {
        if (sensorManager == null) return;
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer != null) sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        if (magnetic != null) sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    public float getLastAngle() {
        return lastAngle;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        // A rotation matrix needs both vectors, so nothing is computed until each sensor has sent
        // at least one reading.
        if (!hasGravity || !hasGeomagnetic) return;
        float[] rotation = new float[9];
        // getRotationMatrix returns false when the readings give no usable matrix, for example in
        // free fall, and the reading is then dropped.
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return;
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        // The azimuth comes in radians from -π to π; adding 360 before the remainder maps it into
        // 0 up to 360, so -90° becomes 270°.
        lastAngle = ((float) Math.toDegrees(orientation[0]) + 360f) % 360f;
        float change = Math.abs(lastAngle - reportedAngle);
        // The shorter way round counts: from a reported 350 to 5 the raw change is 345, and
        // min(345, 15) gives 15.
        if (Float.isNaN(reportedAngle) || Math.min(change, 360f - change) >= minChange) {
            reportedAngle = lastAngle;
            if (callback != null) callback.onOrientationChanged(lastAngle);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
