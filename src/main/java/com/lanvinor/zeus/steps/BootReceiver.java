package com.lanvinor.zeus.steps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.lanvinor.zeus.rncustom.Database;
import com.lanvinor.zeus.rncustom.SensorListener;
import com.lanvinor.zeus.rncustom.Util;

import java.util.TimeZone;

/**
 * Listens for phone restarts/unexpected shutdowns and restarts the SensorListener if enabled in settings.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent currentIntent) {
        SharedPreferences prefs = context.getSharedPreferences("pedometer", Context.MODE_PRIVATE);

        final Database db = Database.getInstance(context);

        // Only ShutdownRecevier sets correctShutdown. Without it the phone went down uncleanly, so
        // today's count is patched from the last saved sensor value.
        if (!prefs.getBoolean("correctShutdown", false)) {
            TimeZone tz = Util.getAppTimezone(context);
            /* We could've missed some steps during the shutdown/boot-up.
             * The best guess is the last value from the pedometer before the shutdown.
             */
            int steps = db.getCurrentSteps();
            steps = Math.max(0, steps); // make sure we don't add a negative number
            // Integer.MIN_VALUE means there is no row for today.
            int fromDb = db.getSteps(Util.getToday(tz));
            if (fromDb == Integer.MIN_VALUE) {
                // no entry for today
                db.insertNewDay(Util.getToday(tz), steps);
                db.addToLastEntry(steps);
            } else if (fromDb <= 0) {
                db.addToLastEntry(db.getCurrentSteps());
            } else {
                // A positive count holds the steps before an earlier boot today; the last saved
                // value is added to it.
                db.addToLastEntry(db.getCurrentSteps());
            }
        }
        db.removeNegativeEntries();
        // Runs on every boot. The hardware step counter restarts from zero after a reboot, so the
        // saved value is reset to match.
        db.saveCurrentSteps(0);
        db.close();
        // Removed so that the next boot without a clean shutdown is detected again.
        prefs.edit().remove("correctShutdown").apply();

        // start service if enabled in settings
        String pedometerEnabled = prefs.getString("pedometerEnabled", "true");
        if ("true".equalsIgnoreCase(pedometerEnabled)) {
            String pedometerStopped = prefs.getString("pedometerStopped", "true");
            try {
                // Same start rules as AppUpdatedReceiver.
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
