/*
 * Starts the step-counting SensorListener service on any broadcast it receives, if the "pedometer"
 * preferences allow it.
 */
package com.lanvinor.zeus.steps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.lanvinor.zeus.rncustom.SensorListener;

public class AppUpdatedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent startupIntent) {
        SharedPreferences prefs = context.getSharedPreferences("pedometer", Context.MODE_PRIVATE);

        // start service if enabled in settings
        String pedometerEnabled = prefs.getString("pedometerEnabled", "true");
        // A missing key defaults to "true", so the pedometer counts as enabled unless it was set
        // otherwise.
        if ("true".equalsIgnoreCase(pedometerEnabled)) {
            // From API 26 the service starts only if this flag is not "true", and a missing key
            // counts as stopped; older versions ignore the flag.
            String pedometerStopped = prefs.getString("pedometerStopped", "true");
            try {
                // On API 26 and later, startService from the background is refused, so a
                // foreground start is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!"true".equalsIgnoreCase(pedometerStopped)) {
                        API26Wrapper.startForegroundService(context, new Intent(context, SensorListener.class));
                    }
                } else {
                    context.startService(new Intent(context, SensorListener.class));
                }
            } catch (Exception ignored) {
            }
        }
    }
}
