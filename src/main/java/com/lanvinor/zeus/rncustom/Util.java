/*
 * Static helpers for the pedometer code: day boundaries in a given time zone, the app time zone
 * stored as "appTimezoneString" in the "pedometer" preferences, step values from Google Fit data
 * points, repair of stored step counts after a day change or reboot, and reads of notification and
 * automatic-time settings. Day starts come from a Calendar set to the given zone with the
 * time-of-day fields zeroed, so results move with the zone passed in.
 */
package com.lanvinor.zeus.rncustom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class Util {
    private static final String TAG = "AndroidPedometer";

    /**
     * Returns midnight of the current day in timeZone as epoch milliseconds. Example: at 15:30 UTC
     * with zone UTC, it returns that day's 00:00:00.000 UTC.
     */
    public static long getToday(TimeZone timeZone) {
        Calendar today = Calendar.getInstance();
        today.setTimeZone(timeZone);
        today.setTimeInMillis(System.currentTimeMillis());
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        return today.getTimeInMillis();
    }

    public static long getTomorrow(TimeZone timeZone) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeZone(timeZone);
        tomorrow.setTimeInMillis(System.currentTimeMillis());
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        // One calendar day is added after zeroing, so on a daylight-saving change day the gap to
        // getToday can be 23 or 25 hours.
        tomorrow.add(Calendar.DATE, 1);
        return tomorrow.getTimeInMillis();
    }

    public static long getStartOfDayForTime(long timeInMillis, TimeZone timeZone) {
        Calendar time = Calendar.getInstance();
        time.setTimeZone(timeZone);
        time.setTimeInMillis(timeInMillis);
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);

        return time.getTimeInMillis();
    }

    public static boolean isToday(long timeInMillis, TimeZone timeZone) {
        // Compares yyyy-MM-dd strings in the given zone rather than millisecond ranges, so any
        // instant on the same local date counts as today.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormat.setTimeZone(timeZone);
        String todayDate = simpleDateFormat.format(new Date());
        String pedometerDate = simpleDateFormat.format(new Date(timeInMillis));
        return todayDate.equalsIgnoreCase(pedometerDate);
    }

    public static void setAppTimezone(Context context, String momentTimezone) {
        String[] availableTimeZones = TimeZone.getAvailableIDs();
        boolean timezoneStillAvailable = false;
        // Matching ignores case, and the string is stored as it was passed, not as the canonical
        // ID.
        for (int i = 0; i < availableTimeZones.length; i++) {
            if (availableTimeZones[i] != null && availableTimeZones[i].equalsIgnoreCase(momentTimezone)) {
                timezoneStillAvailable = true;
            }
        }
        SharedPreferences settings = context.getSharedPreferences("pedometer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (timezoneStillAvailable) {
            editor.putString("appTimezoneString", momentTimezone);
            editor.apply();
        }
    }

    public static TimeZone getAppTimezone(Context context) {
        SharedPreferences settings = context.getSharedPreferences("pedometer", Context.MODE_PRIVATE);
        // Falls back to the device default ID when nothing is stored. TimeZone.getTimeZone turns
        // an unrecognized ID into GMT.
        String timezoneString = settings.getString("appTimezoneString", TimeZone.getDefault().getID());
        TimeZone zone = TimeZone.getTimeZone(timezoneString);
        if (zone == null) {
            zone = TimeZone.getDefault();
        }
        return zone;
    }

    public static TimeZone validateAndGetAppTimezone(Context context, String momentTimezoneString) {
        TimeZone storedTimeZone = Util.getAppTimezone(context);
        TimeZone passedTimeZone = TimeZone.getTimeZone(momentTimezoneString);
        if (passedTimeZone == null) {
            passedTimeZone = TimeZone.getDefault();
        }

        // Only raw offsets are compared, so daylight saving is ignored. Example: Europe/London and
        // Africa/Abidjan both have offset 0, so no data is cleared.
        int storedTimeZoneOffset = storedTimeZone.getRawOffset();
        int passedTimeZoneOffset = passedTimeZone.getRawOffset();
        if (storedTimeZoneOffset != passedTimeZoneOffset) {
            clearStepData(context);
        }

        return storedTimeZone;
    }

    public static int processFitDataPoint(DataPoint dp) {
        int steps = 0;
        DataType type = dp.getDataType();

        for (Field f : type.getFields()) {
            Value value = dp.getValue(f);

            // Returns the largest value among the fields of a step-count data point. For other
            // types, or when no value is above 0, it returns 0. Example: fields 120 and 80 give
            // 120.
            if (type.equals(DataType.TYPE_STEP_COUNT_CUMULATIVE) || type.equals(DataType.TYPE_STEP_COUNT_DELTA)) {
                if (value.asInt() > steps) {
                    steps = value.asInt();
                }
            }
        }
        return steps;
    }

    public static void checkPedometerIntegrity(Context context, AndroidPedometer androidPedometer) {
        // Nothing happens unless the pedometer holds positive steps and its last save fell on
        // another day in the app zone.
        if (androidPedometer == null || androidPedometer.getPedometerSteps() <= 0) return;

        boolean isToday = isToday(androidPedometer.getPedometerLastSavedTime(), androidPedometer.getAppTimezone());
        if (isToday) {
            return;
        }

        Database db = Database.getInstance(context);
        db.removeFutureEntries(androidPedometer.getAppTimezone());
        int todayDatabaseSteps = db.getSteps(getToday(androidPedometer.getAppTimezone()));
        int lastSyncedSteps = db.getCurrentSteps();

        String todayDate = androidPedometer.getSimpleDateFormat().format(new Date());
        boolean isValidFitSteps = todayDate.equalsIgnoreCase(androidPedometer.getFitStepsDate());
        boolean didRestart = androidPedometer.isRebootedSinceLastSave(context);
        int fitSteps = isValidFitSteps ? androidPedometer.getFitSteps() : 0;

        // First case: the device rebooted since the last save and the sensor count is below the
        // last synced count.
        if (androidPedometer.getPedometerSteps() < lastSyncedSteps
                && lastSyncedSteps != 0
                && didRestart) {
            // Example with no row for today: last synced 5000, pedometer 300, fit 0 inserts 5000
            // and then adds 4700.
            if (todayDatabaseSteps == Integer.MIN_VALUE) {
                db.insertNewDay(getToday(androidPedometer.getAppTimezone()), lastSyncedSteps);
                db.addToLastEntry(lastSyncedSteps - androidPedometer.getPedometerSteps() + fitSteps);
            } else if (todayDatabaseSteps <= 0) {
                // Example: today -200, pedometer 300, fit 50 adds 200 - 300 + 50 = -50.
                db.addToLastEntry(todayDatabaseSteps * -1 - androidPedometer.getPedometerSteps() + fitSteps);
            }

            db.removeNegativeEntries();
            db.saveCurrentSteps(0);

        } else if (!isToday(androidPedometer.getPedometerLastSavedTime(), androidPedometer.getAppTimezone())
                && androidPedometer.getPedometerSteps() >= 0
                && lastSyncedSteps > 0
                && !didRestart
                && todayDatabaseSteps == Integer.MIN_VALUE) {
            db.insertNewDay(getToday(androidPedometer.getAppTimezone()), lastSyncedSteps);

            // Example: pedometer 6000, last synced 5000, fit 200 gives max(800, 0) + 5000 = 5800,
            // so -800 is added. When pedometer ≤ synced + fit, nothing is added.
            int accountedSteps = Math.max(androidPedometer.getPedometerSteps() - lastSyncedSteps - fitSteps, 0) + lastSyncedSteps;

            if (accountedSteps > lastSyncedSteps) {
                db.addToLastEntry(lastSyncedSteps - accountedSteps);
            }
        }

        // Reached on both branches and when neither applies.
        db.close();
    }

    public static boolean getShouldShowPedometerNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences("pedometer", Context.MODE_PRIVATE);
        // A missing key counts as stopped, so the method returns true only when a value other than
        // "true" has been stored.
        String pedometerStopped = settings.getString("pedometerStopped", "true");
        return !pedometerStopped.equalsIgnoreCase("true");
    }

    public static void clearStepData(Context context) {
        Database db = Database.getInstance(context);
        db.logout();
        db.close();
        SharedPreferences settings = context.getSharedPreferences("pedometer", Context.MODE_PRIVATE);
        // Only these three keys are removed; the goal and timezone preferences stay.
        settings.edit().remove("pedometerLastSavedSteps")
                .remove("pedometerLastSavedTime")
                .remove("pedometerTimezone")
                .apply();
    }

    public static boolean isTimeAutomatic(Context context) {
        // Reads Settings.Global on API 17 and later, and Settings.System below that. A missing
        // setting defaults to 0, which means not automatic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        } else {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1;
        }
    }
}
