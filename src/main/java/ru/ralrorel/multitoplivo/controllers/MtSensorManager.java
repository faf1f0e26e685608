/*
 * Turns rotation-vector sensor readings into a compass azimuth in whole degrees and publishes it
 * as a local broadcast with action ACTION_SENSOR_CHANGED and an int extra EXTRA_AZIMUTH. resume
 * registers a fresh listener with the system SensorManager, and pause removes it. Events flow from
 * EventListener into onSensorChanged, which throttles by time and by angle, and then into
 * updateAzimuth, which normalises the value and sends it. mContext doubles as the active flag:
 * resume sets it, pause clears it, and no broadcast is sent while it is null.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ru.ralrorel.multitoplivo.app.MultiToplivo;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MtSensorManager {
    public static final String ACTION_SENSOR_CHANGED = "action_sensor_changed";
    public static final String EXTRA_AZIMUTH = "extra_azimuth";
    private static final String TAG = MtSensorManager.class.getSimpleName();
    private static boolean DEBUG = MultiToplivo.SHOW_LOGS;
    private static final int AZIMUTH_THRESHOLD = 10;
    private static final float FULL_CIRCLE = 360;
    /**
     * Sentinel in mLastAzimuth meaning nothing has been sent since the last resume, so the first
     * accepted reading is always broadcast.
     */
    private static final int AZIMUTH_HAS_NOT_BEEN_SENT = -1;
    /**
     * Minimum gap in milliseconds between processed readings, measured with
     * System.currentTimeMillis().
     */
    private static final int SENSOR_DELAY = 500;

    private Context mContext;
    private int mLastAzimuth;
    private float[] mRotationMatrix;
    private boolean isAvailable;
    private EventListener mEventListener;
    private long mSensorLastFix = 0;

    private float[] mValues;
    public MtSensorManager() {
        mRotationMatrix = new float[9];
        mValues = new float[3];
        // On older platform levels all sensor work is skipped; both resume and pause check this
        // flag.
        isAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Pair each call with pause(). Every call registers a new listener and resets mLastAzimuth, so
     * the next reading is always sent.
     */
    public void resume(Context context) {
        if (DEBUG) Log.v(TAG, "resume");
        if (isAvailable) {
            mContext = context;
            mEventListener = new EventListener();
            mLastAzimuth = AZIMUTH_HAS_NOT_BEEN_SENT;
            SensorManager sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(mEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void pause() {
        if (DEBUG) Log.v(TAG, "pause");
        // Has no effect unless resume ran since the last pause, so a repeated pause call does
        // nothing.
        if (mContext != null && isAvailable) {
            SensorManager sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(mEventListener);
            mEventListener = null;
            mContext = null;
        }
    }

    private void onSensorChanged(SensorEvent event) {
        // Unreliable readings are dropped before the time check, so they do not move
        // mSensorLastFix forward.
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return;
        }

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                long fix = System.currentTimeMillis();
                // Readings that arrive within 500 ms of the last processed one are ignored. The
                // timestamp is updated before the length check, so a rejected short event still
                // starts a new window.
                if (fix - mSensorLastFix > SENSOR_DELAY) {
                    mSensorLastFix = fix;
                    if (event.values.length < 3) {
                        FuelAnalytics.logException(new IllegalStateException(String.format("onSensorChanged event.values.length=%d", event.values.length)));
                        return;
                    }
                    try {
                        SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
                    } catch (IllegalArgumentException e) {
                        // retry with only the first three vector components
                        float[] newVector = new float[3];
                        newVector[0] = event.values[0];
                        newVector[1] = event.values[1];
                        newVector[2] = event.values[2];

                        SensorManager.getRotationMatrixFromVector(mRotationMatrix, newVector);
                    }

                    SensorManager.getOrientation(mRotationMatrix, mValues);
                    // getOrientation gives the azimuth in radians in about -π..π, so this is
                    // roughly -180..180 degrees, truncated toward zero.
                    int azimuth = (int) Math.toDegrees(mValues[0]);

                    // A new value is sent only when it differs from the last sent one by more than
                    // AZIMUTH_THRESHOLD degrees: after 20 has been sent, a reading of 31 is sent
                    // and a reading of 30 is not. The comparison uses the raw, unnormalised
                    // values.
                    if (mLastAzimuth == AZIMUTH_HAS_NOT_BEEN_SENT
                            || Math.abs(azimuth - mLastAzimuth) > AZIMUTH_THRESHOLD) {
                        updateAzimuth(azimuth);
                        mLastAzimuth = azimuth;
                    }
                }
                break;
        }
    }

    private void updateAzimuth(int azimuth) {
        if (mContext != null) {
            // Maps negative angles into 0..360, so -90 becomes 270; the compound assignment with a
            // float converts the result back to int.
            if (azimuth < 0) {
                azimuth += FULL_CIRCLE;
            } else if (azimuth > FULL_CIRCLE) {
                azimuth -= FULL_CIRCLE;
            }

            if (DEBUG) Log.v(TAG, String.format("updateAzimuth azimuth=%d", azimuth));

            Intent intent = new Intent(ACTION_SENSOR_CHANGED);
            intent.putExtra(EXTRA_AZIMUTH, azimuth);
            // LocalBroadcastManager delivers this only to receivers inside the app's own process.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Inner class so it can forward to the outer instance; accuracy changes are ignored because
     * each event's own accuracy is checked in onSensorChanged.
     */
    private class EventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            MtSensorManager.this.onSensorChanged(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
