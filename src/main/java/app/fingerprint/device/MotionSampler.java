/*
 * Samples accelerometer and magnetometer events into two shared static lists of up to ten strings
 * each, every entry being three values rounded to thousandths and joined by commas. Each
 * accelerometer event adds a reading and, once a magnetic reading has arrived, an orientation
 * triple derived from both. Magnetic events only update the latest values. One instance is created
 * lazily through getInstance, its sensors resolved from the application context in
 * AppContextHolder, and it unregisters itself when both lists hold ten entries.
 */
package app.fingerprint.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import fingerprint.AppContextHolder;

import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

public class MotionSampler implements SensorEventListener {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile MotionSampler sInstance = null;
    public SensorManager sensorManager = null;
    public Sensor magneticSensor;
    public Sensor accelerometer;
    public Sensor gyroscope;
    public float[] magneticValues;
    public float[] rotationMatrix = null;
    public float[] orientationAngles = null;


    /**
     * Static, so samples outlive any one instance; the capacity of ten drops the oldest entry once
     * exceeded.
     */
    public static BoundedList<String> accelSamples = new BoundedList<>(10);
    public static BoundedList<String> orientationSamples = new BoundedList<>(10);

    /**
     * Example: 9.80665 becomes 9806.65, rounds to 9807 and divides back to 9.807.
     */
    public static float roundToThousandth(float x) {
        return Math.round(x * 1000f) / 1000f;
    }

    public static MotionSampler getInstance() {
        if (sInstance == null) {
            synchronized (MotionSampler.class) {
                if (sInstance == null) {
                    sInstance = new MotionSampler();
                }
            }
        }
        return sInstance;
    }

    public MotionSampler() {

        // With no application context, the sensor manager and all sensors stay null, and stop()
        // returns without unregistering.
        Context context = AppContextHolder.appContext;
        if (context != null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager != null) {
            if (this.magneticSensor == null) {
                this.magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
            if (this.accelerometer == null) {
                this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (this.gyroscope == null) {
                this.gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            }
        }
        if (rotationMatrix == null) {
            rotationMatrix = new float[9];
        }
        if (orientationAngles == null) {
            orientationAngles = new float[3];
        }
    }


    public void stop() {
        FpDebugLog.log("============stopCollect==============");
        if (sensorManager == null) return;
        FpDebugLog.log("============unregisterListener==============");
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Accelerometer entries keep arriving until orientation also reaches ten, with the
            // bounded list holding only the latest ten readings.
            if (accelSamples.size() == 10 && orientationSamples.size() == 10) {
                stop();
                return;
            }
            int sensorType = event.sensor.getType();
            if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = event.values;
            } else if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                float[] values = event.values;
                accelSamples.add(roundToThousandth(values[0]) + "," + roundToThousandth(values[1]) + "," + roundToThousandth(values[2]));
                if (magneticValues != null && rotationMatrix != null && orientationAngles != null) {
                    try {
                        SensorManager.getRotationMatrix(rotationMatrix, null, values, magneticValues);
                        SensorManager.getOrientation(rotationMatrix, orientationAngles);
                        double azimuth = Math.toDegrees(orientationAngles[0]);
                        double pitch = Math.toDegrees(orientationAngles[1]);
                        double roll = Math.toDegrees(orientationAngles[2]);
                        // Stored in degrees in the order pitch, roll, azimuth, although
                        // getOrientation fills azimuth first.
                        orientationSamples.add(roundToThousandth((float) pitch) + "," + roundToThousandth((float) roll) + "," + roundToThousandth((float) azimuth));
                    } catch (Exception e) {
                        FpDebugLog.log(e);
                    }
                }
            } else if (sensorType == Sensor.TYPE_GYROSCOPE) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
            }
        } catch (Exception e) {
            FpDebugLog.log(e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
