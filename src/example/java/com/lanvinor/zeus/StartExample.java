/*
 * Runs the whole app under Robolectric as a device and its user would, and prints what the user
 * would see. It first prepares the device: automatic time, a step-counter sensor, a signed-in
 * account with Fit read scope and the notification switched on. It then launches MainActivity so
 * the React host builds TPodCustomModule, and calls that module as JavaScript would. The service
 * that startGFitService asks for is taken from the recorded start request and run by hand. Once
 * the service has applied its first Fit total, counter readings and a Fit data point are fed in,
 * and the notification, the JavaScript events and today's steps are printed.
 */
package com.lanvinor.zeus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.lanvinor.zeus.rncustom.SensorListener;
import com.lanvinor.zeus.rncustom.TPodCustomModule;
import com.lanvinor.zeus.rncustom.Util;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: does the host's part (the device, the user's sign-in, JavaScript's calls) and prints
 * what a user would see. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The device: automatic time, a step counter, and a Google account signed in for Fit.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
    // The counter has to be in the sensor manager before the service is created, because the
    // service looks for it at start and registers its listener then.
    SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    shadowOf(sensorManager).addSensor(stepCounter);
    // Without this account, GoogleFitService.authorize returns false and the service shows the
    // "not authorised" notification.
    GoogleSignIn.signIn(new GoogleSignInAccount("walker@example.com",
        new Scope(Scopes.EMAIL), new Scope(Scopes.FITNESS_ACTIVITY_READ)));
    // The settings screen in JavaScript turns the step notification on.
    app.getSharedPreferences("pedometer", Context.MODE_PRIVATE).edit().putString("pedometerStopped", "false").commit();

    // setup() runs create, start and resume, and the React context exists only after that, so the
    // module can't be looked up before this line.
    Robolectric.buildActivity(MainActivity.class).setup();
    TPodCustomModule module = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
        .getCurrentReactContext().getNativeModule(TPodCustomModule.class);

    // startGFitService only asks for the service; the idle() below runs that request so that it
    // shows up as a started-service intent.
    module.startGFitService();
    idle();
    Intent asked = shadowOf(app).getNextStartedService();
    // Robolectric records start requests but doesn't run them, so the service is built from the
    // recorded intent; startCommand(0, 1) passes flags 0 and start id 1.
    ServiceController<SensorListener> service = Robolectric.buildService(SensorListener.class, asked).create().startCommand(0, 1);
    // The Fit read runs on its own thread, and a non-null date shows that the first total has been
    // applied.
    waitFor(() -> SensorListener.androidPedometer.getFitStepsDate() != null);

    module.observePedometerSteps(true, promise("observePedometerSteps"));
    WritableNativeMap goal = new WritableNativeMap();
    goal.putDouble("goal", 1000);
    goal.putDouble("date", System.currentTimeMillis());
    // With a goal of 1000, the notification text reports how many steps remain until the goal, or
    // that it has been reached.
    module.setStepNotificationValue(goal);
    idle();

    // The first reading, 1000, becomes the day's starting value; 1600 then stores a row of -1000
    // and a counter of 1600, which gives 600 steps for today.
    for (float counter : new float[] {1000, 1600}) {
      shadowOf(sensorManager).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[] {counter}).build());
    }
    // A step delta from the Play services package on a phone stream is counted in the daily total;
    // points from a user_input stream or from listed apps are not.
    DataSource phone = new DataSource.Builder().setAppPackageName("com.google.android.gms")
        .setDataType(DataType.TYPE_STEP_COUNT_DELTA).setStreamName("phone_steps").build();
    Fitness.record(new DataPoint(phone, 300, System.currentTimeMillis()));
    // 300 is the Fit total alone, kept apart from the 600 counter steps.
    waitFor(() -> SensorListener.androidPedometer.getFitSteps() == 300);
    // startGFitService's "sendSteps" request goes out two seconds after the start.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    System.out.println("Notification title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    System.out.println("Notification text:  " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    // The app's emits to JavaScript are logged under the ReactNativeJS tag, for example "emit
    // on_low_memory null".
    for (ShadowLog.LogItem event : ShadowLog.getLogsForTag("ReactNativeJS")) {
      System.out.println("Event to JavaScript: " + event.msg);
    }
    // Today is midnight in the app timezone, the same key that the Database rows use.
    module.getPedometerSteps(Util.getToday(Util.getAppTimezone(app)), promise("Today's steps"));
  }

  /**
   * Resolve and reject only print the result under the given label, so no call here can fail the
   * run.
   */
  private static Promise promise(String name) {
    return new Promise() {
      @Override
      public void resolve(Object value) {
        System.out.println(name + ": " + value);
      }

      @Override
      public void reject(Throwable throwable) {
        System.out.println(name + " failed: " + throwable);
      }
    };
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The Fit total is read on its own thread, as on a phone. */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 500 times at 10 ms, about five seconds in all, and idles the main looper each
    // time so that work posted from the Fit thread runs; on timeout it returns without error.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    // The last idle runs anything posted just as the condition turned true.
    idle();
  }
}
