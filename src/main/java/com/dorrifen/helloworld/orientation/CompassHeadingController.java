/*
 * Turns rotation-vector sensor events into a compass heading relative to the screen and passes it
 * to the Listener. Each event becomes a rotation matrix, which is remapped for the current display
 * rotation into a second matrix. That matrix is then turned into orientation angles, and the
 * azimuth is normalized to [0, 360) degrees. The three arrays are reused for every event instead
 * of being allocated each time. Sensor registration follows the active flag, because setActive and
 * stop both re-run updateRegistration.
 */
package com.dorrifen.helloworld.orientation;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import com.dorrifen.helloworld.AppDebugLog;

public class CompassHeadingController implements SensorEventListener {
    public interface Listener {
        void onHeadingChanged(float headingDegrees);
    }

    private static final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_GAME;

    private final Activity activity;
    private final SensorManager sensorManager;
    private final Sensor rotationVectorSensor;
    private final Listener listener;
    private final float[] sensorRotationMatrix = new float[9];
    private final float[] sensorAdjustedRotationMatrix = new float[9];
    private final float[] sensorOrientationAngles = new float[3];

    private boolean active;

    public CompassHeadingController(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Null when the service or the rotation-vector sensor is missing; hasSupport then reports
        // false and updateRegistration never registers.
        rotationVectorSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public boolean hasSupport() {
        return sensorManager != null && rotationVectorSensor != null;
    }

    public void setActive(boolean active) {
        this.active = active;
        updateRegistration();
    }

    public void stop() {
        active = false;
        updateRegistration();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from any other sensor type are ignored.
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
            return;
        }

        SensorManager.getRotationMatrixFromVector(sensorRotationMatrix, event.values);
        // Must run between building the matrix and getOrientation, because getOrientation reads
        // only the adjusted matrix that this call fills.
        remapForDisplayRotation();
        SensorManager.getOrientation(sensorAdjustedRotationMatrix, sensorOrientationAngles);
        // getOrientation yields azimuth in radians, which can be negative; for example, -90
        // degrees becomes 270 after normalize.
        float azimuth = AngleMath.normalize((float) Math.toDegrees(sensorOrientationAngles[0]));
        listener.onHeadingChanged(azimuth);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void updateRegistration() {
        if (sensorManager == null) {
            return;
        }
        // Unregistering first means repeated setActive(true) calls leave a single registration,
        // and setActive(false) or stop leaves none.
        sensorManager.unregisterListener(this);
        if (active && hasSupport()) {
            AppDebugLog.log("COMPASS", "register listener");
            sensorManager.registerListener(this, rotationVectorSensor, SENSOR_DELAY);
        } else {
            AppDebugLog.log("COMPASS", "unregister listener");
        }
    }

    // Aligns the device rotation matrix with the current screen orientation.
    private void remapForDisplayRotation() {
        // The display rotation is read on every event, so turning the screen takes effect on the
        // next reading.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(
                        sensorRotationMatrix,
                        SensorManager.AXIS_Y,
                        SensorManager.AXIS_MINUS_X,
                        sensorAdjustedRotationMatrix
                );
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(
                        sensorRotationMatrix,
                        SensorManager.AXIS_MINUS_X,
                        SensorManager.AXIS_MINUS_Y,
                        sensorAdjustedRotationMatrix
                );
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(
                        sensorRotationMatrix,
                        SensorManager.AXIS_MINUS_Y,
                        SensorManager.AXIS_X,
                        sensorAdjustedRotationMatrix
                );
                break;
            case Surface.ROTATION_0:
            default:
                // ROTATION_0 and any unknown value copy the matrix unchanged, so getOrientation
                // still reads a filled, current matrix.
                System.arraycopy(
                        sensorRotationMatrix,
                        0,
                        sensorAdjustedRotationMatrix,
                        0,
                        sensorRotationMatrix.length
                );
                break;
        }
    }
}
