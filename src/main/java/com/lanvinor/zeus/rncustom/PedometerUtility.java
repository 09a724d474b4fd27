/*
 * Static helpers for a pedometer: re-registering a listener on the hardware step counter, and
 * registering broadcast receivers for device shutdown and for the "StepGoalsListener" action.
 */
package com.lanvinor.zeus.rncustom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import com.bugsnag.android.Bugsnag;

public class PedometerUtility {
    private static final String TAG = "AndroidPedometer";
    /**
     * 60,000,000 microseconds make one minute, the unit the sensor report latency expects.
     */
    public static final long MICROSECONDS_IN_ONE_MINUTE = 60000000;

    public static void reRegisterSensor(Context activeContext, SensorEventListener listener) {
        SensorManager sensorManager = (SensorManager) activeContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            Log.d(TAG, "sensor manager not available");
            return;
        }
        try {
            // Unregistering first keeps the same listener from being registered twice when this is
            // called again.
            sensorManager.unregisterListener(listener);
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            Sensor stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            // On devices without a step counter, the listener is left unregistered.
            if (stepCounter == null) {
                Log.d(TAG, "step counter not available");
                return;
            }

            // The latency is 5 × 60,000,000 = 300,000,000 µs, or 5 minutes, which fits in an int.
            // The system may batch step events and deliver them up to that late.
            sensorManager.registerListener(listener, stepCounter, SensorManager.SENSOR_DELAY_NORMAL, (int) (5 * MICROSECONDS_IN_ONE_MINUTE));
        } catch (Exception e) {
            e.printStackTrace();
            Bugsnag.notify(e);
        }
    }

    public static void addShutdownReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);

        // The caller owns the receiver and must unregister it with the same context.
        context.registerReceiver(receiver, filter);
    }

    public static void addTPodReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("StepGoalsListener");

        // On Android 13 and later, the receiver is registered as not exported, so other apps'
        // broadcasts of this action are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
