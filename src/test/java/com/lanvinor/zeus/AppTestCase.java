/*
 * Base class for the Robolectric tests, which run many tests in one JVM where static fields
 * outlive each test. Before each test it clears the static state the app keeps: the service, the
 * pedometer, the database singleton and its count, the channel flag, the package hash and the
 * foreground flag. It also signs out, clears the recorded Fit data and turns automatic time on.
 * After each test it waits for threads that are still inside GoogleFitService. The helpers set up
 * the step counter and the account, launch the activity or service, feed in readings and commands,
 * and read back broadcasts and logs.
 */
package com.lanvinor.zeus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.ReactApplication;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.lanvinor.zeus.rncustom.AndroidPedometer;
import com.lanvinor.zeus.rncustom.Database;
import com.lanvinor.zeus.rncustom.GoogleFitService;
import com.lanvinor.zeus.rncustom.SensorListener;
import com.lanvinor.zeus.rncustom.TPodCustomModule;
import com.lanvinor.zeus.rncustom.Util;
import com.lanvinor.zeus.steps.API26Wrapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** Runs each test on a fresh app: the static state of the app and of the stand-ins is reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
  /**
   * One day in milliseconds, which tests add to or subtract from today() to reach the dates of
   * neighbouring rows.
   */
  protected static final long DAY = 24 * 60 * 60 * 1000L;
  protected Application app;

  @Before
  public void resetApp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // The fields are private, so they are set by reflection; if one is renamed, getDeclaredField
    // throws NoSuchFieldException and every test fails in setup.
    setStatic(SensorListener.class, "service", null);
    setStatic(SensorListener.class, "androidPedometer", null);
    setStatic(SensorListener.class, "pIntentStopNow", null);
    // A test that lowers accuracy would otherwise stop later tests' readings from updating the
    // pedometer.
    setStatic(SensorListener.class, "pedometerAccuracy", SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
    // Both have to be reset together: a fresh instance paired with an old count would keep close()
    // from ever reaching zero.
    setStatic(Database.class, "instance", null);
    setStatic(Database.class, "openCount", 0);
    setStatic(API26Wrapper.class, "channelCreated", false);
    setStatic(TPodCustomModule.class, "packageHash", null);
    MainActivity.isInForeground = false;
    // Each test starts signed out, so authorize is false until signIn() is called.
    GoogleSignIn.signIn(null);
    Fitness.reset();
    // The service clears all step data when it starts with automatic time off, as
    // startWithoutAutomaticTimeClearsStepData shows.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
  }

  /** A Fit read still running would reach the next test's state. */
  @After
  public void awaitFitReads() throws InterruptedException {
    // The stack snapshot shows only threads that are already running, so a Fit read that starts
    // after the scan is not waited for; join returns early once a thread ends.
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement frame : thread.getValue()) {
        // Each thread waits at most two seconds, so one that hangs slows the suite but never
        // blocks it.
        if (frame.getClassName().equals(GoogleFitService.class.getName())) thread.getKey().join(2000);
      }
    }
  }

  /**
   * getDeclaredField looks only at the owner's own fields; Field.set unboxes an Integer or Boolean
   * for primitive fields.
   */
  protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /**
   * The "pedometer" file, the same one StartExample writes pedometerStopped to.
   */
  protected SharedPreferences prefs() {
    return app.getSharedPreferences("pedometer", Context.MODE_PRIVATE);
  }

  /**
   * Midnight in the app timezone, which is the date key the Database uses.
   */
  protected long today() {
    return Util.getToday(Util.getAppTimezone(app));
  }

  /**
   * Runs every task that is due now on the main looper without moving the clock forward.
   */
  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Google Fit totals are read on their own thread. */
  protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    idle();
  }

  /** Waits for the service's first Fit total to be applied in full. */
  protected void awaitFitTotal() throws InterruptedException {
    // The date is set before the rest of the result has been handled, so the Fit thread is joined
    // and its posted work is run before the test goes on.
    waitFor(() -> SensorListener.androidPedometer.getFitStepsDate() != null);
    awaitFitReads();
    idle();
  }

  protected static void signIn() {
    GoogleSignIn.signIn(new GoogleSignInAccount("walker@example.com",
        new Scope(Scopes.EMAIL), new Scope(Scopes.FITNESS_ACTIVITY_READ)));
  }

  /**
   * Must be called before startService so that the service finds a counter to listen to.
   */
  protected Sensor addStepCounter() {
    Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepCounter);
    return stepCounter;
  }

  protected ActivityController<MainActivity> launch() {
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** The module that MainApplication's package made, as JavaScript reaches it. */
  protected TPodCustomModule module() {
    return ((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
        .getCurrentReactContext().getNativeModule(TPodCustomModule.class);
  }

  /**
   * An explicit intent with flags 0 and start id 1; tests call startCommand again with id 2 to
   * send a second start.
   */
  protected ServiceController<SensorListener> startService() {
    return Robolectric.buildService(SensorListener.class, new Intent(app, SensorListener.class)).create().startCommand(0, 1);
  }

  protected AndroidPedometer pedometer() {
    return SensorListener.androidPedometer;
  }

  /**
   * The event carries one float, the sensor's running count since boot, not a step delta.
   */
  protected void sendCounter(Sensor stepCounter, float counter) {
    shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[] {counter}).build());
  }

  protected void broadcast(String type) {
    // The service takes its commands from this action, with the command in the "type" extra; the
    // idle() lets the receiver run before this returns.
    app.sendBroadcast(new Intent("StepGoalsListener").putExtra("type", type));
    idle();
  }

  /** The "type" of each StepGoalsListener broadcast sent so far. */
  protected List<String> commandsSent() {
    List<String> types = new ArrayList<>();
    // The list holds every broadcast sent since the app started, including those sent by
    // MainActivity's lifecycle.
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if ("StepGoalsListener".equals(intent.getAction())) types.add(intent.getStringExtra("type"));
    }
    return types;
  }

  protected int stepsBroadcasts() {
    int count = 0;
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      // The service sends step updates with this action, so the count shows how many updates went
      // out.
      if ("SensorListenerSteps".equals(intent.getAction())) count++;
    }
    return count;
  }

  protected static List<String> logs(String tag) {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
    return messages;
  }
}
