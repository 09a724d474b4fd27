/*
 * Drives the React Native step module through a launched MainActivity and checks what each call
 * leaves behind: SensorListener starts and stops in Robolectric's shadow application, Database
 * rows, shared preferences, the commands listed by commandsSent() and the values given to the
 * promise. The promise appends every resolved value and rejected throwable to answers, so tests
 * compare the whole list in call order. Deferred work is reached by idling the main looper: idle()
 * runs what is already due, and idleFor moves the clock on by whole seconds.
 */
package com.lanvinor.zeus.rncustom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanvinor.zeus.AppTestCase;
import com.lanvinor.zeus.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class TPodCustomModuleTest extends AppTestCase {
  private final List<Object> answers = new ArrayList<>();
  private final Promise promise = new Promise() {
    @Override
    public void resolve(Object value) {
      answers.add(value);
    }

    @Override
    public void reject(Throwable throwable) {
      answers.add(throwable);
    }
  };

  private void idleFor(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /**
   * getNextStartedService removes the intent it returns, so each check consumes one start and a
   * later check sees only newer ones; serviceStopped works the same way on the stop queue.
   */
  private boolean serviceStarted() {
    Intent started = shadowOf(app).getNextStartedService();
    return started != null && SensorListener.class.getName().equals(started.getComponent().getClassName());
  }

  private boolean serviceStopped() {
    Intent stopped = shadowOf(app).getNextStoppedService();
    return stopped != null && SensorListener.class.getName().equals(stopped.getComponent().getClassName());
  }

  /**
   * Seeds today's row from insertNewDay with 100, a saved counter of 150 and a last-save time of 5
   * ms; getPedometerSteps later turns this into 50, and logout is expected to remove the time.
   */
  private void storeSteps() {
    Database db = Database.getInstance(app);
    db.insertNewDay(today(), 100);
    db.saveCurrentSteps(150);
    db.close();
    prefs().edit().putLong("pedometerLastSavedTime", 5).apply();
  }

  @Test
  public void startGFitServiceStartsTheServiceThenAsksForSteps() {
    launch();
    // The start shows after one idle, but the sendSteps request shows only after two more seconds,
    // so it is posted with a delay.
    module().startGFitService();
    idle();
    assertTrue(serviceStarted());
    assertFalse(commandsSent().contains("sendSteps"));
    idleFor(2);
    assertTrue(commandsSent().contains("sendSteps"));

    // The preference is the string "false", not a boolean; with it the same call starts nothing.
    prefs().edit().putString("pedometerEnabled", "false").apply();
    module().startGFitService();
    idleFor(2);
    assertFalse(serviceStarted());
  }

  @Test
  public void changeStepNotificationStatusRestartsTheServiceOnlyOnAChange() {
    launch();
    module().changeStepNotificationStatus(false);
    idleFor(2);
    assertFalse(serviceStopped());

    // On a change the stop is immediate, while the restart appears only after a two-second delay,
    // not after a bare idle.
    module().changeStepNotificationStatus(true);
    assertTrue(serviceStopped());
    idle();
    assertFalse(serviceStarted());
    idleFor(2);
    assertTrue(serviceStarted());
    assertTrue(Util.getShouldShowPedometerNotification(app));
  }

  @Test
  public void changeAppTimezoneStoresTheZoneAndWipesStepsOnAnOffsetChange() {
    launch();
    Util.setAppTimezone(app, "Asia/Kolkata");
    storeSteps();
    module().changeAppTimezone("asia/kolkata", promise);
    assertFalse(commandsSent().contains("changeTimezone"));

    // Colombo has Kolkata's UTC offset, so the zone is stored but the 150 steps stay; London's
    // offset differs, so the counter is zeroed.
    module().changeAppTimezone("Asia/Colombo", promise);
    assertEquals("Asia/Colombo", Util.getAppTimezone(app).getID());
    assertEquals(150, Database.getInstance(app).getCurrentSteps());

    module().changeAppTimezone("Europe/London", promise);
    assertEquals("Europe/London", Util.getAppTimezone(app).getID());
    assertEquals(0, Database.getInstance(app).getCurrentSteps());
    // Index 0 holds the onHostResume command from launch, so 1 and 2 are the two real changes; the
    // unchanged call still resolves true.
    assertEquals("[changeTimezone, changeTimezone]", commandsSent().subList(1, 3).toString());
    assertEquals("[true, true, true]", answers.toString());
  }

  @Test
  public void logoutUserClearsStepDataAndStopsTheService() {
    launch();
    storeSteps();
    module().logoutUser(promise);

    // This test expects Integer.MIN_VALUE from getSteps for today once logout has cleared the
    // rows.
    assertEquals(Integer.MIN_VALUE, Database.getInstance(app).getSteps(today()));
    assertFalse(prefs().contains("pedometerLastSavedTime"));
    assertTrue(serviceStopped());
    assertEquals("[true]", answers.toString());
  }

  @Test
  public void clearStepDataClearsAndRestartsTheService() {
    launch();
    storeSteps();
    // Unlike logout, this restarts the service: the counter reads 0, the stop is immediate and the
    // start follows two seconds later.
    module().clearStepData(promise);

    assertEquals(0, Database.getInstance(app).getCurrentSteps());
    assertTrue(serviceStopped());
    idleFor(2);
    assertTrue(serviceStarted());
    assertEquals("[true]", answers.toString());
  }

  @Test
  public void setStepNotificationValueStoresTheGoalForItsDay() {
    launch();
    Util.setAppTimezone(app, "Pacific/Kiritimati");
    WritableNativeMap goal = new WritableNativeMap();
    goal.putDouble("goal", 8000);
    goal.putDouble("date", 1700000000000.7); // 2023-11-14 22:13 UTC is the 15th in Kiritimati
    module().setStepNotificationValue(goal);

    assertEquals(8000, prefs().getInt("currentGoal", 0));
    assertEquals("2023-11-15", prefs().getString("goalDate", null));
    assertEquals("[setSteps]", commandsSent().subList(1, 2).toString());
  }

  @Test
  public void isPedometerAvailableNeedsAStepCounter() {
    launch();
    module().isPedometerAvailable(promise);
    addStepCounter();
    // Robolectric offers no step counter until addStepCounter registers one, so the same call
    // gives false, then true.
    module().isPedometerAvailable(promise);
    assertEquals("[false, true]", answers.toString());
  }

  @Test
  public void getPedometerStepsAddsTheLiveCountOnlyForToday() {
    launch();
    Database db = Database.getInstance(app);
    db.insertNewDay(today() - 2 * DAY, 100);
    db.addToLastEntry(300);
    db.close();
    storeSteps();
    // today holds -100 with the counter at 150; two days ago closed at -100 + 300 + 100; yesterday has no row
    module().getPedometerSteps(today(), promise);
    // Only today's answer adds the live counter; a past day gives its stored total, and a day with
    // no row gives 0.
    module().getPedometerSteps(today() - 2 * DAY, promise);
    module().getPedometerSteps(today() - DAY, promise);
    assertEquals("[50, 300, 0]", answers.toString());

    // With automatic time off, a query for today rejects, so the fourth answer is an exception,
    // not a number.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
    module().getPedometerSteps(today(), promise);
    assertTrue(answers.get(3) instanceof Exception);
  }

  @Test
  public void observeAndDisconnectTellTheService() {
    launch();
    module().observePedometerSteps(true, promise);
    module().disconnectPedometer();
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // Each getBooleanExtra default is the opposite of the expected value, so a missing extra fails
    // the check.
    assertTrue(sent.get(sent.size() - 2).getBooleanExtra("shouldObserve", false));
    assertFalse(sent.get(sent.size() - 1).getBooleanExtra("shouldObserve", true));
    assertEquals("[onHostResume, observeSteps, observeSteps]", commandsSent().toString());
    assertEquals("[true]", answers.toString());
  }

  @Test
  public void getReactPackageHashHashesTheBundleOnceAndCachesIt() throws Exception {
    launch();
    module().getReactPackageHash(promise);
    waitFor(() -> !answers.isEmpty());
    // No bundle or js-modules assets here: the hash is that of an empty text.
    assertEquals(TPodCustomModule.getMD5HashOfString(""), answers.get(0));
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", answers.get(0));
    // No waitFor here: the second call must resolve at once from the cached hash.
    module().getReactPackageHash(promise);
    assertEquals(answers.get(0), answers.get(1));
  }

  @Test
  public void stepBroadcastsReachJavaScriptWhileAnActivityIsCurrent() {
    ActivityController<MainActivity> controller = launch();
    // Only a broadcast with a source extra reaches JavaScript, emitted with its extras as the
    // event map.
    app.sendBroadcast(new Intent("SensorListenerSteps").putExtra("source", "pedometer"));
    app.sendBroadcast(new Intent("SensorListenerSteps").putExtra("other", "x"));
    idle();
    assertEquals("[emit SensorListenerSteps {source=pedometer}]", logs("ReactNativeJS").toString());

    // Once the activity is destroyed, broadcasts are dropped until a new launch makes an activity
    // current again.
    controller.pause().stop().destroy();
    app.sendBroadcast(new Intent("SensorListenerSteps").putExtra("source", "googlefit"));
    idle();
    assertEquals(1, logs("ReactNativeJS").size());

    launch();
    app.sendBroadcast(new Intent("SensorListenerSteps").putExtra("source", "googlefit"));
    idle();
    assertEquals(2, logs("ReactNativeJS").size());
  }
}
