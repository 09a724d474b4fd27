package com.lanvinor.zeus.steps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanvinor.zeus.rncustom.Database;
import com.lanvinor.zeus.rncustom.SensorListener;
import com.lanvinor.zeus.rncustom.Util;

import java.util.TimeZone;

public class ShutdownRecevier extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent currentIntent) {
        SharedPreferences prefs = context.getSharedPreferences("pedometer", Context.MODE_PRIVATE);

        // start service to get sensor events and write them to the db
        String pedometerEnabled = prefs.getString("pedometerEnabled", "true");
        if ("true".equalsIgnoreCase(pedometerEnabled)) {
            context.startService(new Intent(context, SensorListener.class));
        }

        // commit() writes synchronously, so the flag is on disk before power-off. BootReceiver
        // reads it on the next start.
        prefs.edit().putBoolean("correctShutdown", true).commit();

        // steps will be saved by background thread but that might be too slow
        Database db = Database.getInstance(context);
        TimeZone tz = Util.getAppTimezone(context);
        // Integer.MIN_VALUE means there is no row for today.
        int steps = db.getSteps(Util.getToday(tz));
        if (steps == Integer.MIN_VALUE) {
            // no entry for today (should not happen when the shutdown did not cause corruption)
            steps = db.getCurrentSteps();
            db.insertNewDay(Util.getToday(tz), steps);
            db.addToLastEntry(steps);
            // TODO: maybe also check if sensor listener was running and if not, do what BootReceiver does...
        } else if (steps <= 0) {
            // user has not yet walked more than the offset - just increase offset by the number of steps taken
            db.addToLastEntry(db.getCurrentSteps());
        } else {
            // Today's positive count holds the steps before an earlier boot today, so the steps
            // walked since this boot are added to it.
            db.addToLastEntry(db.getCurrentSteps());
        }
        db.removeNegativeEntries();
        // Reset to 0, as BootReceiver also does, to match the counter restarting after a reboot.
        db.saveCurrentSteps(0);
        db.close();
        db.close();
    }
}
