/*
 * Holds step state for two sources, a pedometer count and a fit count, each with the value and
 * time of its last save, plus a notification count and listener flags. Only the pedometer's
 * last-saved steps and time are written to the "pedometer" preferences, along with the timezone
 * ID. isRebootedSinceLastSave reads them back to tell whether the device booted after that save.
 * The timezone is shared with the date formatter, which always uses the same zone.
 */
package com.lanvinor.zeus.rncustom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class AndroidPedometer {

  private int pedometerSteps = 0;
  private int pedometerLastSavedSteps = 0;

  private int fitSteps = 0;
  private int fitLastSavedSteps = 0;
  private long fitLastSavedTime;
  private String fitStepsDate;

  private TimeZone appTimezone = TimeZone.getDefault();
  private long pedometerLastSavedTime;

  private int fitErrorCount = 0;

  private int notificationSteps;

  /**
   * Its timezone is set in the constructor and in setAppTimezone, so it always matches
   * appTimezone.
   */
  private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

  private boolean shouldShowNotification;
  private boolean observeSteps = false;
  private boolean pausedFitListener = false;

  public static final int NOTIFICATION_ID = 4242;

  /**
   * 15 * 60 * 1000 = 900,000 ms, i.e. 15 minutes.
   */
  public static final long SAVE_OFFSET_TIME = 15 * 60 * 1000;
  public static final int SAVE_OFFSET_STEPS = 10;

  public static final long SAVE_OFFSET_TIME_FIT = 15 * 60 * 1000;
  public static final int SAVE_OFFSET_STEPS_FIT = 10;

  public AndroidPedometer() {
    this.simpleDateFormat.setTimeZone(this.appTimezone);
  }

  public void persistPedometerSteps(Context context) {
    SharedPreferences settings = context.getSharedPreferences("pedometer", Context.MODE_PRIVATE);
    // apply() writes asynchronously; the fields are already updated in memory.
    settings.edit()
        .putInt("pedometerLastSavedSteps", getPedometerLastSavedSteps())
        .putLong("pedometerLastSavedTime", getPedometerLastSavedTime())
        .putString("pedometerTimezone", getAppTimezone().getID()).apply();
  }

  public TimeZone getAppTimezone() {
    return appTimezone;
  }

  public void setAppTimezone(TimeZone appTimezone) {
    // Null falls back to the device default, so appTimezone is never null.
    this.appTimezone = appTimezone == null ? TimeZone.getDefault() : appTimezone;
    this.simpleDateFormat.setTimeZone(this.appTimezone);
  }

  public boolean isShouldShowNotification() {
    return shouldShowNotification;
  }

  public void setShouldShowNotification(boolean shouldShowNotification) {
    this.shouldShowNotification = shouldShowNotification;
  }

  public int getPedometerSteps() {
    return pedometerSteps;
  }

  public void setPedometerSteps(int pedometerSteps) {
    this.pedometerSteps = pedometerSteps;
  }

  public int getPedometerLastSavedSteps() {
    return pedometerLastSavedSteps;
  }

  /**
   * Updates both saved values together and persists them at once, so the stored time always
   * belongs to the stored steps.
   */
  public void setPedometerLastSavedSteps(Context context, int pedometerLastSavedSteps, long dateTime) {
    this.pedometerLastSavedSteps = pedometerLastSavedSteps;
    this.pedometerLastSavedTime = dateTime;
    persistPedometerSteps(context);
  }

  public long getPedometerLastSavedTime() {
    return pedometerLastSavedTime;
  }

  public boolean isRebootedSinceLastSave(Context context) {
    boolean result = false;
    SharedPreferences settings = context.getSharedPreferences("pedometer", Context.MODE_PRIVATE);
    long pedometerLastSavedTime = settings.getLong("pedometerLastSavedTime", 0);
    String pedometerTimezone = settings.getString("pedometerTimezone", null);
    // Returns false unless a save time exists, the stored timezone equals the current one
    // (ignoring case), and Util.isTimeAutomatic(context) is true.
    if (pedometerLastSavedTime > 0 && (pedometerTimezone != null && pedometerTimezone.equalsIgnoreCase(this.appTimezone.getID())) && Util.isTimeAutomatic(context)) {
        long timeSinceReboot = SystemClock.elapsedRealtime();
        if (timeSinceReboot > 0) {
            // Boot moment in wall-clock ms. Example: now 10,000,000 and elapsed 4,000,000 give
            // boot at 6,000,000; a save at 5,000,000 yields true, a save at 7,000,000 false.
            long timeSinceRebootTimeMillis = System.currentTimeMillis() - timeSinceReboot;
            result = timeSinceRebootTimeMillis > pedometerLastSavedTime;
        }
    }
    return result;
}

  public int getFitSteps() {
    return fitSteps;
  }

  public void setFitSteps(int fitSteps) {
    this.fitSteps = fitSteps;
    // Also sets the notification count; setPedometerSteps does not.
    setNotificationSteps(fitSteps);
  }

  public int getFitLastSavedSteps() {
    return fitLastSavedSteps;
  }

  public void setFitLastSavedSteps(int fitLastSavedSteps) {
    this.fitLastSavedSteps = fitLastSavedSteps;
  }

  public long getFitLastSavedTime() {
    return fitLastSavedTime;
  }

  public void setFitLastSavedTime(long fitLastSavedTime) {
    this.fitLastSavedTime = fitLastSavedTime;
  }

  public String getFitStepsDate() {
    return fitStepsDate;
  }

  public void setFitStepsDate(String fitStepsDate) {
    this.fitStepsDate = fitStepsDate;
  }

  public int getFitErrorCount() {
    return this.fitErrorCount;
  }

  public void setFitErrorCount(int fitErrorCount) {
    this.fitErrorCount = fitErrorCount;
  }

  public SimpleDateFormat getSimpleDateFormat() {
    // Returns the shared instance, so callers format dates in appTimezone.
    return this.simpleDateFormat;
  }

  public int getNotificationSteps() {
    return notificationSteps;
  }

  public void setNotificationSteps(int notificationSteps) {
    this.notificationSteps = notificationSteps;
  }

  public boolean isObserveSteps() {
    return observeSteps;
  }

  public void setObserveSteps(boolean observeSteps) {
    this.observeSteps = observeSteps;
  }

  public boolean isPausedFitListener() { return pausedFitListener; }

  public void setPausedFitListener(boolean pausedFitListener) { this.pausedFitListener = pausedFitListener; }
}
