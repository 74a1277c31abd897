/*
 * Tracks how much the device's accelerometer reading changes between consecutive events. A single
 * shared instance looks up the default accelerometer when first created. startListening and
 * stopListening attach and detach the inner listener, which hands each reading to
 * processSensorEvent. That method updates the public lastX/lastY/lastZ and deltaSum fields for
 * other code to read.
 */
package com.evdavan.control;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Random;

public class AccelerometerHelper {
    private static AccelerometerHelper instance;

    private SensorManager sensorManager;
    private Sensor sensor;
    private AccelerometerHelper.SensorListener listener;

    /**
     * Previous reading per axis; all start at zero, so the first event's change is measured
     * against zero.
     */
    public float lastX = 0, lastY = 0, lastZ = 0;

    public float deltaSum = 0;

    private AccelerometerHelper(Context context) {
        initSensor(context);
    }

    private void processSensorEvent(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                final float dx = Math.abs(lastX - x);
                final float dy = Math.abs(lastY - y);
                final float dz = Math.abs(lastZ - z);

                // Sum of the absolute per-axis changes; for example, last (0, 0, 9.8) and new (1,
                // -2, 9.8) give 1 + 2 + 0 = 3.
                deltaSum = dx + dy + dz;

                final float max = Math.max(dx, Math.max(dy, dz));

                Random random = new Random();
                int rand = random.nextInt(4);

                lastX = x;
                lastY = y;
                lastZ = z;
                break;
        }


    }


    /**
     * The context from the first call is kept; later calls return that instance and ignore their
     * argument.
     */
    public static AccelerometerHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AccelerometerHelper(context);
        }
        return instance;
    }

    private void initSensor(Context context) {
        listener = new AccelerometerHelper.SensorListener();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    protected void startListening() {
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
    }


    protected void stopListening() {
        sensorManager.unregisterListener(listener);
    }

    class SensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
            Log.i("AccelerometerHelper", "acc::onAccuracyChanged");
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            processSensorEvent(event);
        }
    }
}
