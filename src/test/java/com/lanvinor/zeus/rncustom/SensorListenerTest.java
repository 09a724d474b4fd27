/*
 * Drives SensorListener, the step service that runs in the foreground, through Robolectric. The
 * tests cover start with and without automatic time, counter readings turned into day rows, when a
 * reading is saved, the check after a reboot, Fit failures and retries, and the notification
 * texts. They also cover the broadcast commands, timezone change, the midnight reset, task removal
 * and destroy. Results are read back from the Database, the static androidPedometer and prefs.
 * Tests call addStepCounter or signIn before startService where needed, because the service looks
 * for both when it starts.
 */
package com.lanvinor.zeus.rncustom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.lanvinor.zeus.AppTestCase;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

public class SensorListenerTest extends AppTestCase {

  private int steps(long day) {
    Database db = Database.getInstance(app);
    int steps = db.getSteps(day);
    db.close();
    // Today's total is its row plus the saved counter, for example -1000 + 1600 = 600; other days
    // hold their total. getCurrentSteps after close() works because the helper opens the database
    // again.
    return day == today() ? steps + db.getCurrentSteps() : steps;
  }

  private int currentSteps() {
    // There is no close() here; the raised count is cleared before the next test.
    return Database.getInstance(app).getCurrentSteps();
  }

  private void showNotification() {
    // The string "false" under pedometerStopped means the step notification is shown.
    prefs().edit().putString("pedometerStopped", "false").apply();
  }

  private String yesterday() {
    // The same yyyy-MM-dd form as the pedometer's Fit date, in the JVM's default zone.
    return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - DAY));
  }

  private void recordFitSteps(int steps) {
    DataSource phone = new DataSource.Builder().setAppPackageName("com.google.android.gms")
        .setDataType(DataType.TYPE_STEP_COUNT_DELTA).setStreamName("phone").build();
    Fitness.record(new DataPoint(phone, steps, System.currentTimeMillis()));
  }

  /** Moves everything that was saved one day into the past, as if a day had gone by. */
  private void aDayPasses() {
    // Today stays the same; the rows and the last-saved time move one day back instead.
    Database.getInstance(app).getWritableDatabase().execSQL("UPDATE steps SET date = date - " + DAY);
    pedometer().setPedometerLastSavedSteps(app, pedometer().getPedometerLastSavedSteps(), pedometer().getPedometerLastSavedTime() - DAY);
    ShadowSystemClock.advanceBy(2, TimeUnit.DAYS); // the phone has run since before then
  }

  private Notification notification(ServiceController<SensorListener> service) {
    return shadowOf(service.get()).getLastForegroundNotification();
  }

  private static String title(Notification notification) {
    return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  private static String text(Notification notification) {
    return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  @Test
  public void startWithAutomaticTimeRegistersNotifiesAndSetsTheRestartAlarm() throws Exception {
    Sensor stepCounter = addStepCounter();
    signIn();
    showNotification();
    ServiceController<SensorListener> service = startService();
    awaitFitTotal();

    SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    // The service registered itself with the counter while it started.
    assertTrue(shadowOf(sensorManager).hasListener(service.get(), stepCounter));
    // Before any steps, the title reads "0 steps".
    assertEquals("0 steps", title(notification(service)));
    ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    // The restart alarm may fire while the device is idle and is due within three hours.
    assertTrue(alarm.allowWhileIdle);
    assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 3 * 60 * 60 * 1000);
    recordFitSteps(40);
    waitFor(() -> pedometer().getFitSteps() == 40);
  }

  @Test
  public void startWithoutAutomaticTimeClearsStepData() {
    // With automatic time off, starting empties both tables, the same as logout().
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
    Database db = Database.getInstance(app);
    db.insertNewDay(today(), 100);
    db.saveCurrentSteps(150);
    startService();
    assertEquals(Integer.MIN_VALUE, db.getSteps(today()));
    assertEquals(0, db.getCurrentSteps());
  }

  @Test
  public void stepCounterDaysFromTheFirstReadingAndAcrossMidnight() {
    Sensor stepCounter = addStepCounter();
    startService();
    // The first reading opens today at -1000; 1600 is then saved, giving 600.
    sendCounter(stepCounter, 1000);
    sendCounter(stepCounter, 1600);
    assertEquals(600, steps(today()));

    aDayPasses();
    // After the shift, yesterday keeps its 600, and the reading that opens the new day counts 0
    // for today.
    sendCounter(stepCounter, 2000);
    assertEquals(600, steps(today() - DAY));
    assertEquals(0, steps(today()));
  }

  @Test
  public void stepCounterSavesOnTenStepsFifteenMinutesOrHighAccuracyOnly() {
    Sensor stepCounter = addStepCounter();
    ServiceController<SensorListener> service = startService();
    sendCounter(stepCounter, 1000);
    // 1010 is only 10 more than the last save and isn't saved; 1011 is 11 more and is.
    sendCounter(stepCounter, 1010);
    assertEquals(1000, currentSteps());
    sendCounter(stepCounter, 1011);
    assertEquals(1011, currentSteps());

    // The last save was 16 minutes ago, so even a single step is saved.
    pedometer().setPedometerLastSavedSteps(app, 1011, System.currentTimeMillis() - 16 * 60 * 1000);
    sendCounter(stepCounter, 1012);
    assertEquals(1012, currentSteps());
    // A lower reading is not saved, though the pedometer's live value becomes 900.
    sendCounter(stepCounter, 900);
    assertEquals(1012, currentSteps());

    service.get().onAccuracyChanged(stepCounter, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
    sendCounter(stepCounter, 1100);
    // After accuracy drops to low, a reading of 1100 leaves the live value at 900.
    assertEquals(900, pedometer().getPedometerSteps());
  }

  @Test
  public void aNewDayStartsAtThePauseCount() {
    Sensor stepCounter = addStepCounter();
    // With pauseCount at 900, the first reading 1000 gives 100 for today and moves pauseCount to
    // 1000.
    prefs().edit().putInt("pauseCount", 900).apply();
    startService();
    sendCounter(stepCounter, 1000);
    assertEquals(100, steps(today()));
    assertEquals(1000, prefs().getInt("pauseCount", 0));
  }

  @Test
  public void integrityCheckAfterARebootKeepsTheStepsBeforeIt() {
    // Yesterday holds 100, the counter saved a day ago was 5000 and the live counter is 300, below
    // that saved value.
    Database db = Database.getInstance(app);
    db.insertNewDay(today() - DAY, 0);
    db.addToLastEntry(100);
    db.saveCurrentSteps(5000);
    AndroidPedometer pedometer = new AndroidPedometer();
    pedometer.setPedometerLastSavedSteps(app, 5000, System.currentTimeMillis() - DAY);
    pedometer.setPedometerSteps(300);

    Util.checkPedometerIntegrity(app, pedometer);
    // The check adds the saved 5000 to the latest row, 100 + 5000 = 5100, creates no row for today
    // and resets the saved counter to 0.
    assertEquals(5100, db.getSteps(today() - DAY));
    assertEquals(Integer.MIN_VALUE, db.getSteps(today()));
    assertEquals(0, db.getCurrentSteps());
  }

  @Test
  public void fitFailuresRetryThenReportAndUnauthorisedFitIsDropped() throws Exception {
    showNotification();
    ServiceController<SensorListener> service = startService();
    // Without an account, a failure shows the not-authorised notification.
    service.get().onFailure(new Exception("no account"));
    assertEquals("Step tracking is not authorised", title(SensorListener.getNotification(app)));
    assertEquals("Connect Google Fit in the app to see your progress here", text(SensorListener.getNotification(app)));

    signIn();
    service.startCommand(0, 2);
    awaitFitTotal();
    pedometer().setFitStepsDate(null);
    // A failure below the error limit reads the Fit total again and reports nothing to Bugsnag.
    service.get().onFailure(new Exception("timeout"));
    awaitFitTotal();
    assertNotNull(pedometer().getFitStepsDate());
    assertTrue(logs("Bugsnag").stream().noneMatch(m -> m.startsWith("notify")));

    pedometer().setFitStepsDate(null);
    // At an error count of 3, one more failure raises it to 4, reports to Bugsnag and no read
    // follows; the sleep gives a read time to show up if one had been started.
    pedometer().setFitErrorCount(3);
    service.get().onFailure(new Exception("timeout"));
    Thread.sleep(100);
    assertNull(pedometer().getFitStepsDate());
    assertEquals(4, pedometer().getFitErrorCount());
    assertTrue(logs("Bugsnag").contains("notify: java.lang.Exception: timeout"));
  }

  @Test
  public void notificationTextsFollowStepsAndGoal() throws Exception {
    // The statics are set directly so getNotification can run without a service.
    setStatic(SensorListener.class, "service", new GoogleFitService(app));
    SensorListener.androidPedometer = new AndroidPedometer();
    Notification none = SensorListener.getNotification(app);
    assertEquals("0 steps", title(none));
    assertEquals("Your progress will be shown here soon", text(none));

    SensorListener.androidPedometer.setFitSteps(1234);
    // Thousands are grouped with a comma.
    assertEquals("1,234 steps", title(SensorListener.getNotification(app)));
    prefs().edit().putInt("currentGoal", 2000).apply();
    Notification progress = SensorListener.getNotification(app);
    // 2000 - 1234 = 766 to go, and the progress maximum is the goal.
    assertEquals("766 steps to go to reach your goal", text(progress));
    assertEquals(2000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    prefs().edit().putInt("currentGoal", 1234).apply();
    // A goal equal to the steps counts as reached.
    assertEquals("Goal reached: 1,234 steps today", text(SensorListener.getNotification(app)));

    Notification.Action stop = progress.actions[0];
    assertEquals("Stop", stop.title);
    // The first action is Stop, and it opens the app's notification-setting screen.
    assertEquals("thunderpodapp://Screen/NotificationSetting", shadowOf(stop.actionIntent).getSavedIntent().getDataString());
    // The service created three notification channels.
    assertEquals(3, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels().size());
  }

  @Test
  public void setStepsAndSendStepsSendTheCurrentStepsToAnObserver() throws Exception {
    signIn();
    startService();
    awaitFitTotal();
    broadcast("observeSteps");
    int before = stepsBroadcasts();
    // setSteps sends no steps broadcast while nobody is observing.
    broadcast("setSteps");
    assertEquals(before, stepsBroadcasts());

    pedometer().setObserveSteps(true);
    // Once observing, sendSteps and setSteps each send one steps broadcast.
    broadcast("sendSteps");
    assertEquals(before + 1, stepsBroadcasts());
    broadcast("setSteps");
    assertEquals(before + 2, stepsBroadcasts());
  }

  @Test
  public void observeStepsAndHostCommandsPauseAndResumeTheFitListener() throws Exception {
    signIn();
    ServiceController<SensorListener> service = startService();
    awaitFitTotal();
    app.sendBroadcast(new android.content.Intent("StepGoalsListener").putExtra("type", "observeSteps").putExtra("shouldObserve", true));
    idle();
    assertTrue(pedometer().isObserveSteps());
    // While steps are observed, a host pause keeps the Fit listener running.
    broadcast("onHostPause");
    assertFalse(pedometer().isPausedFitListener());

    pedometer().setObserveSteps(false);
    // Without an observer, pause stops the Fit listener and resume starts it again, and points
    // still arrive.
    broadcast("onHostPause");
    assertTrue(pedometer().isPausedFitListener());
    broadcast("onHostResume");
    assertFalse(pedometer().isPausedFitListener());
    recordFitSteps(25);
    waitFor(() -> pedometer().getFitSteps() == 25);
    assertEquals(25, pedometer().getFitSteps());

    broadcast("onHostPause");
    // Five minutes after a pause, the service stops itself.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void changeTimezoneReplacesThePedometer() {
    startService();
    AndroidPedometer before = pedometer();
    Util.setAppTimezone(app, "Asia/Tokyo");
    // changeTimezone replaces the pedometer with a new object that uses the zone now stored for
    // the app.
    broadcast("changeTimezone");
    assertNotSame(before, pedometer());
    assertEquals("Asia/Tokyo", pedometer().getAppTimezone().getID());
  }

  @Test
  public void midnightResetClearsTheEndedDaysGoal() throws Exception {
    signIn();
    showNotification();
    SensorListener service = startService().get();
    awaitFitTotal();
    String today = pedometer().getFitStepsDate();
    pedometer().setFitStepsDate(yesterday());
    prefs().edit().putInt("currentGoal", 5000).putString("goalDate", today).apply();
    // A total whose date matches goalDate keeps that day's goal.
    service.onSuccess(today, 1); // the new day's first total keeps the goal set for that day
    assertEquals(5000, prefs().getInt("currentGoal", -1));

    pedometer().setFitStepsDate(yesterday());
    prefs().edit().putInt("currentGoal", 5000).putString("goalDate", yesterday()).apply();

    // Moves the clock to one second past the next midnight in the app timezone; the goal dated
    // yesterday then drops to 0.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Util.getTomorrow(pedometer().getAppTimezone()) - System.currentTimeMillis() + 1000));
    assertEquals(0, prefs().getInt("currentGoal", -1));
  }

  @Test
  public void taskRemovalSetsAnHourAlarmAndDestroyCleansUp() throws Exception {
    Sensor stepCounter = addStepCounter();
    signIn();
    ServiceController<SensorListener> service = startService();
    awaitFitTotal();
    AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // This consumes the three-hour restart alarm, so the next alarm read is the one task removal
    // sets.
    shadowOf(alarmManager).getNextScheduledAlarm();
    service.get().onTaskRemoved(null);
    // After task removal, the alarm is due within one hour.
    assertTrue(shadowOf(alarmManager).getNextScheduledAlarm().triggerAtTime <= System.currentTimeMillis() + 60 * 60 * 1000);

    service.destroy();
    // Destroy removes the sensor listener and pauses the Fit listener.
    assertFalse(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(service.get()));
    assertTrue(pedometer().isPausedFitListener());
    pedometer().setObserveSteps(true);
    // After destroy, an observeSteps broadcast without the shouldObserve extra leaves the flag as
    // it was set.
    broadcast("observeSteps");
    assertTrue(pedometer().isObserveSteps());
  }
}
