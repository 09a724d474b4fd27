/*
 * Runs the boot, shutdown and app-update receivers directly with an empty intent, then checks what
 * they leave in Database and which services they start; it also checks the API23 and API26
 * wrappers. stored() seeds the rows, and todayAfter() runs a receiver and returns today's total;
 * every step-saving receiver must leave the saved counter at 0. The start rules hinge on the
 * string preferences pedometerStopped and pedometerEnabled.
 */
package com.lanvinor.zeus.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.lanvinor.zeus.AppTestCase;
import com.lanvinor.zeus.rncustom.Database;
import com.lanvinor.zeus.rncustom.SensorListener;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReceiversTest extends AppTestCase {
  private Database db;

  /** Today's row and the saved counter, as the service left them. */
  private void stored(Integer todayRow, int current) {
    db = Database.getInstance(app);
    // Logout comes first so that rows from an earlier call in the same test don't carry over;
    // yesterday's row is then the last entry whenever todayRow is null.
    db.logout();
    db.insertNewDay(today() - DAY, 0);
    if (todayRow != null) {
      db.insertNewDay(today(), 0);
      // addToLastEntry fills the row just inserted, so todayRow is today's stored total, negative
      // values included.
      db.addToLastEntry(todayRow);
    }
    db.saveCurrentSteps(current);
  }

  private int todayAfter(BroadcastReceiver receiver, Integer todayRow, int current) {
    stored(todayRow, current);
    receiver.onReceive(app, new Intent());
    assertEquals(0, db.getCurrentSteps());
    return db.getSteps(today());
  }

  private boolean startsTheService(BroadcastReceiver receiver) {
    receiver.onReceive(app, new Intent());
    Intent started = shadowOf(app).getNextStartedService();
    return started != null && SensorListener.class.getName().equals(started.getComponent().getClassName());
  }

  private void assertStartRules(BroadcastReceiver receiver) {
    // The service is not started by default and starts once pedometerStopped is "false"; it is not
    // started once pedometerEnabled is "false", which overrides the other preference.
    assertFalse(startsTheService(receiver));
    prefs().edit().putString("pedometerStopped", "false").apply();
    assertTrue(startsTheService(receiver));
    prefs().edit().putString("pedometerEnabled", "false").apply();
    assertFalse(startsTheService(receiver));
  }

  @Test
  public void bootAfterAnUncleanShutdownAddsTheLastCounterToToday() {
    // With no today row, the 700 goes to yesterday's row and today reads 0; otherwise the counter
    // is added to today: −500 + 800 = 300, and 12000 + 1000 = 13000.
    assertEquals(0, todayAfter(new BootReceiver(), null, 700));
    assertEquals(700, db.getSteps(today() - DAY));
    assertEquals(300, todayAfter(new BootReceiver(), -500, 800));
    assertEquals(13000, todayAfter(new BootReceiver(), 12000, 1000));
  }

  @Test
  public void bootAfterACleanShutdownOnlyResetsTheCounter() {
    prefs().edit().putBoolean("correctShutdown", true).apply();
    // After a clean shutdown the counter was already saved, so the 1000 is dropped, today keeps 50
    // and the flag is removed.
    assertEquals(50, todayAfter(new BootReceiver(), 50, 1000));
    assertFalse(prefs().contains("correctShutdown"));
  }

  @Test
  public void bootStartsTheServiceWhenEnabledAndShown() {
    assertStartRules(new BootReceiver());
  }

  @Test
  public void shutdownSavesTheCounterIntoTodayAndMarksACleanShutdown() {
    assertEquals(0, todayAfter(new ShutdownRecevier(), null, 700));
    assertTrue(prefs().getBoolean("correctShutdown", false));
    // Shutdown also adds the counter into today: 12000 + 40 = 12040, and 1000 + 4000 = 5000.
    assertEquals(300, todayAfter(new ShutdownRecevier(), -500, 800));
    assertEquals(12040, todayAfter(new ShutdownRecevier(), 12000, 40));
    assertEquals(5000, todayAfter(new ShutdownRecevier(), 1000, 4000));
  }

  @Test
  public void shutdownStartsTheServiceUnlessDisabledAndLeavesOtherUsersTheDatabase() {
    Database service = Database.getInstance(app);
    // Unlike boot, shutdown starts the service without pedometerStopped being "false"; the
    // instance obtained before it runs still saves and reads afterwards.
    assertTrue(startsTheService(new ShutdownRecevier()));
    service.saveCurrentSteps(42);
    assertEquals(42, service.getCurrentSteps());
    prefs().edit().putString("pedometerEnabled", "false").apply();
    assertFalse(startsTheService(new ShutdownRecevier()));
  }

  @Test
  public void appUpdateStartsTheServiceWhenEnabledAndShown() {
    assertStartRules(new AppUpdatedReceiver());
  }

  @Test
  public void wrappersOpenChannelSettingsRequestPermissionsAndSetIdleAlarms() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    API26Wrapper.launchNotificationSettings(activity);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals("StepNotification", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

    API23Wrapper.requestPermission(activity, new String[] {Manifest.permission.ACTIVITY_RECOGNITION});
    // Permission requests use request code 42.
    assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);

    AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    PendingIntent operation = PendingIntent.getService(app, 1, new Intent(app, SensorListener.class), 0);
    API23Wrapper.setAlarmWhileIdle(alarmManager, AlarmManager.RTC, 12345L, operation);
    // getNextScheduledAlarm removes what it returns, so the null that follows shows there was
    // exactly one alarm, marked allow-while-idle.
    assertTrue(shadowOf(alarmManager).getNextScheduledAlarm().allowWhileIdle);
    assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
  }
}
