/*
 * Bridges the React Native app to a background step-counting service and its step store. JS calls
 * start, stop and restart the SensorListener service, write goal and timezone values into the
 * "pedometer" shared preferences, and signal the service with StepGoalsListener broadcasts whose
 * "type" extra names the request. Step totals are read directly from Database, and today's live
 * count is added to them. In the other direction, a receiver registered in the constructor
 * forwards SensorListenerSteps broadcasts to JS as device events. Host lifecycle callbacks
 * unregister and re-register that receiver and drop the cached AndroidPedometer, which
 * getAndroidPedometer rebuilds on demand with the stored app timezone.
 */
package com.lanvinor.zeus.rncustom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TPodCustomModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

  public static final String TAG = TPodCustomModule.class.getSimpleName();
  /**
   * Action of broadcasts sent to the step service; the "type" extra selects the request:
   * sendSteps, setSteps, changeTimezone, observeSteps, onHostResume or onHostPause.
   */
  public static final String BROADCAST_LISTENER = "StepGoalsListener";
  public static final String BROADCAST_ACTION = "SensorListenerSteps";
  /**
   * Static, so once getReactPackageHash succeeds, the value is shared by every instance of this
   * module for the rest of the process.
   */
  private static String packageHash;

  private ReactContext reactContext;
  /**
   * Built on demand by getAndroidPedometer; set to null on timezone change, pause and destroy so
   * that the next use reads the stored timezone again.
   */
  private AndroidPedometer androidPedometer;
  /**
   * Set only after a successful unregister, so that onHostResume registers the receiver once and
   * never on top of an existing registration.
   */
  private boolean receiverUnregistered;
  
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (BROADCAST_ACTION.equalsIgnoreCase(intent.getAction())) {

        // Events arriving while no activity is attached are dropped rather than queued.
        if (reactContext == null || reactContext.getCurrentActivity() == null) {
          return;
        }

        Bundle extras = intent.getExtras();
        // Only intents with a non-null "source" string are forwarded, and the JS event payload is
        // a map holding just that string.
        if (extras != null && extras.getString("source", null) != null) {
          WritableNativeMap writableNativeMap = new WritableNativeMap();
          writableNativeMap.putString("source", extras.getString("source"));
          sendEvent(reactContext, BROADCAST_ACTION, writableNativeMap);
        }
      }
    }
  };


  /**
   * If no activity is current at construction, startGFitService returns without starting anything,
   * and JS has to call it again later.
   */
  public TPodCustomModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
    reactContext.addLifecycleEventListener(this);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BROADCAST_ACTION);
    context.registerReceiver(receiver, intentFilter);
    startGFitService();
  }

  // initializes native android services
  @ReactMethod
  public void startGFitService() {
    // Steps: read the "pedometerEnabled" flag, start the service on the UI thread, then post a
    // sendSteps broadcast 2000 ms later on the main looper. Failures are logged and reported to
    // Bugsnag, and nothing is returned to JS.
    try {
      Bugsnag.leaveBreadcrumb("startGFitService");
      Activity activity = reactContext.getCurrentActivity();
      if (activity == null) {
        return;
      }

      SharedPreferences settings = activity.getSharedPreferences("pedometer", Context.MODE_PRIVATE);
      // A missing key counts as enabled; any stored value other than "true" (case ignored), for
      // example "false", stops the method here.
      String pedometerEnabled = settings.getString("pedometerEnabled", "true");
      if (!"true".equalsIgnoreCase(pedometerEnabled)) {
        return;
      }

      activity.runOnUiThread(() -> {
                try {
                  Intent sensorListener = new Intent(activity, SensorListener.class);
                  activity.getApplicationContext().startService(sensorListener);
                } catch (Exception e) {
                  Log.w(TPodCustomModule.class.getName(), e.getMessage());
                  e.printStackTrace();
                }
              }
      );
      Handler handler = new Handler(activity.getMainLooper());
      handler.postDelayed(() -> {
        try {
          Intent intent = new Intent();
          intent.setAction(BROADCAST_LISTENER);
          intent.putExtra("type", "sendSteps");
          activity.sendBroadcast(intent);
        } catch (Exception e) {
          Log.w(TPodCustomModule.class.getName(), e.getMessage());
          e.printStackTrace();
        }
      }, 2000L);
    } catch (Exception e) {
      Log.w(TPodCustomModule.class.getName(), e.getMessage());
      e.printStackTrace();
      Bugsnag.notify(e);
    }
  }

  @ReactMethod
  public void changeStepNotificationStatus(boolean enabled) {

    try {
      // The stored preference comes from "pedometerStopped". It is written here before the restart
      // below, which happens only when JS passes a value that differs from the stored one.
      boolean shownPreference = Util.getShouldShowPedometerNotification(reactContext);
      // Example: with enabled true and "false" stored, the call returns here without stopping the
      // service.
      if (enabled == shownPreference) {
        return;
      }
      // The stored value is the negation of the argument, so enabled true writes "false".
      reactContext.getSharedPreferences("pedometer", Context.MODE_PRIVATE).edit()
              .putString("pedometerStopped", String.valueOf(!enabled)).apply();

      // The service is stopped now and started again on the UI thread 2000 ms later, after the new
      // value has been stored.
      Activity activity = reactContext.getCurrentActivity();
      if (activity != null) {
        Intent sensorListener = new Intent(activity, SensorListener.class);
        activity.stopService(sensorListener);
      }

      // Restart SensorListener after a delay
      Handler handler = new Handler(activity.getMainLooper());
      handler.postDelayed(() -> {
        activity.runOnUiThread(() -> {
          try {
            Intent intent = new Intent(activity, SensorListener.class);
            activity.getApplicationContext().startService(intent);
          } catch (Exception e) {
            Log.w(TPodCustomModule.class.getName(), e.getMessage());
            e.printStackTrace();
          }
        });
      }, 2000L);

    } catch (Exception e) {
      Log.w(TPodCustomModule.class.getName(), e.getMessage());
      e.printStackTrace();
    }
  }

  @ReactMethod
  public void changeAppTimezone(String momentTimezoneString, final Promise promise) {
    // The comparison ignores case, so "utc" matches a stored "UTC", and the promise resolves
    // without any change.
    TimeZone timezone = Util.getAppTimezone(reactContext);
    if (timezone.getID().equalsIgnoreCase(momentTimezoneString)) {
      promise.resolve(true);
      return;
    }

    // Unload current pedometer instance
    androidPedometer = null;

    // setAppTimezone stores the ID only when TimeZone knows it. An unknown ID leaves the stored
    // zone as it was, but the steps below still run and the promise still resolves true.
    Util.setAppTimezone(reactContext, momentTimezoneString);
    // Compares the zone that is now stored with the previous ID by raw offset, and clears step
    // data when they differ. Example: UTC to Asia/Tokyo clears it, while two zones with the same
    // raw offset keep it. The returned zone is ignored.
    Util.validateAndGetAppTimezone(reactContext, timezone.getID());

    Intent intent = new Intent();
    intent.setAction(BROADCAST_LISTENER);
    intent.putExtra("type", "changeTimezone");
    reactContext.sendBroadcast(intent);

    promise.resolve(true);
  }

  @ReactMethod
  public void logoutUser(final Promise promise) {
    try {
      // Stop SensorListener and clear step data
      Activity activity = reactContext.getCurrentActivity();
      // Step data is cleared and the service is stopped, but it is not restarted, unlike
      // clearStepData.
      Util.clearStepData(activity);
      if (activity != null) {
        Intent sensorListener = new Intent(activity, SensorListener.class);
        activity.stopService(sensorListener);
      }
    } catch (Exception e) {
      Log.w(TPodCustomModule.class.getName(), e.getMessage());
      e.printStackTrace();
      Bugsnag.notify(e);
    }

    // The promise resolves true even when the cleanup threw.
    if (promise != null) {
      promise.resolve(true);
    }
  }

  @ReactMethod
  public void clearStepData(final Promise promise) {
    try {
      // Stop SensorListener and clear step data
      Activity activity = reactContext.getCurrentActivity();
      // Same cleanup as logoutUser, followed by a service restart 2000 ms later on the UI thread.
      // The promise resolves true whatever happens.
      Util.clearStepData(activity);
      if (activity != null) {
        Intent sensorListener = new Intent(activity, SensorListener.class);
        activity.stopService(sensorListener);
      }

      // Reinitialize SensorListener
      Handler handler = new Handler(activity.getMainLooper());
      handler.postDelayed(() -> {
        activity.runOnUiThread(() -> {
          try {
            Intent intent = new Intent(activity, SensorListener.class);
            activity.getApplicationContext().startService(intent);
          } catch (Exception e) {
            Log.w(TPodCustomModule.class.getName(), e.getMessage());
            e.printStackTrace();
          }
        });
      }, 2000L);

    } catch (Exception e) {
      Log.w(TPodCustomModule.class.getName(), e.getMessage());
      e.printStackTrace();
      Bugsnag.notify(e);
    }

    promise.resolve(true);
  }

  @ReactMethod
  public void setStepNotificationValue(ReadableMap goalData) {
    try {
      Activity activity = reactContext.getCurrentActivity();
      if (activity == null) {
        return;
      }

      // "date" arrives from JS as a double of epoch milliseconds and is truncated to long. It is
      // formatted with the pedometer's date format so that it can be stored as the "goalDate"
      // string.
      SimpleDateFormat simpleDateFormat = getAndroidPedometer().getSimpleDateFormat();
      String date = simpleDateFormat.format(new Date((long) goalData.getDouble("date")));
      SharedPreferences.Editor editor = activity.getSharedPreferences("pedometer",
              Context.MODE_PRIVATE).edit();
      // A missing "goal" or "date" key throws before anything is written, and the error is
      // reported to Bugsnag instead of being returned to JS.
      editor.putInt("currentGoal", goalData.getInt("goal"));
      editor.putString("goalDate", date);
      editor.apply();

      Intent intent = new Intent();
      intent.setAction(BROADCAST_LISTENER);
      // Tells the service that new goal values are stored under "currentGoal" and "goalDate".
      intent.putExtra("type", "setSteps");
      activity.sendBroadcast(intent);

    } catch (Exception e) {
      Log.w(TPodCustomModule.class.getName(), e.getMessage());
      e.printStackTrace();
      Bugsnag.notify(e);
    }
  }

  @ReactMethod
  public void isPedometerAvailable(final Promise promise) {
    // Starts as true and turns false when there is no SensorManager, the step-counter list is
    // empty, or there is no default step counter.
    boolean isPedometerAvailable = true;
    try {

      SensorManager sensorManager = (SensorManager) reactContext
              .getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager == null) {
        isPedometerAvailable = false;
      } else {
        Log.d(TAG, "step sensors: " + sensorManager.getSensorList(Sensor.TYPE_STEP_COUNTER).size());
      }

      if (sensorManager != null && sensorManager.getSensorList(Sensor
              .TYPE_STEP_COUNTER).size() < 1) {
        isPedometerAvailable = false;
      }

      if (sensorManager != null && isPedometerAvailable) {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor == null) {
          isPedometerAvailable = false;
        } else {
          Log.d(TAG, "default: " + sensor.getName());
        }
      }

      promise.resolve(isPedometerAvailable);
    } catch (Exception e) {
      e.printStackTrace();
      Bugsnag.notify(e);
      // Errors resolve false instead of rejecting, so JS only ever receives a boolean.
      promise.resolve(false);
    }
  }

  @ReactMethod
  public void getPedometerSteps(double startDateMillis, final Promise promise) {
    try {
      // When automatic time is off, the method rejects instead of returning steps.
      boolean timeAutomatic = Util.isTimeAutomatic(reactContext);
      if (!timeAutomatic) {
        throw new Exception("Invalid time settings. Time should be set to automatic");
      }

      // The live count is added only when this value exactly equals the start of today in the app
      // timezone, as Util.getToday computes it.
      long startDate = (long) startDateMillis;
      Database db = Database.getInstance(reactContext);
      int currentSteps = 0;
      int pastSteps;
      // Example: for today, stored 1200 plus current 300 gives 1500; for a past day, only the
      // stored value is used.
      if (Util.getToday(getAndroidPedometer().getAppTimezone()) == startDate) {
        pastSteps = db.getSteps(startDate);
        currentSteps = db.getCurrentSteps();
      } else {
        pastSteps = db.getSteps(startDate);
      }
      db.close();

      // Integer.MIN_VALUE from getSteps is treated as no entry for that day, and the result
      // becomes 0 even if there is a live count.
      if (pastSteps != Integer.MIN_VALUE) {
        pastSteps = pastSteps + currentSteps;
      } else {
        pastSteps = 0;
      }

      // Negative sums are clamped: a stored -500 plus current 200 gives -300, which is returned as
      // 0.
      if (pastSteps < 0) {
        pastSteps = 0;
      }

      promise.resolve(pastSteps);
    } catch (Exception e) {
      e.printStackTrace();
      Bugsnag.notify(e);
      promise.reject(e);
    }
  }

  @ReactMethod
  public void observePedometerSteps(boolean shouldObserve, Promise promise) {
    try {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_LISTENER);
      intent.putExtra("type", "observeSteps");
      // The promise resolves once the broadcast has been sent, without waiting for the service to
      // react.
      intent.putExtra("shouldObserve", shouldObserve);
      reactContext.sendBroadcast(intent);

      promise.resolve(true);
    } catch (Exception e) {
      e.printStackTrace();
      Bugsnag.notify(e);
      promise.reject(e);
    }
  }

  @ReactMethod
  public void disconnectPedometer() {
    try {
      // Same broadcast as observePedometerSteps with shouldObserve false, and without a promise.
      Intent intent = new Intent();
      intent.setAction(BROADCAST_LISTENER);
      intent.putExtra("type", "observeSteps");
      intent.putExtra("shouldObserve", false);
      reactContext.sendBroadcast(intent);
    } catch (Exception e) {
      e.printStackTrace();
      Bugsnag.notify(e);
    }
  }

  @ReactMethod
  public void getReactPackageHash(final Promise promise) {
    // The first successful call computes the hash on a new thread. Calls made before it finishes
    // start threads of their own, because packageHash is still null.
    if (packageHash == null) {
      new Thread(() -> {
        try {
          String fileName = "index.android.bundle";
          String result = "";
          // The uppercase MD5 hex of the bundle and of each js-modules asset, in the order
          // AssetManager.list returns them, are concatenated, lowercased and hashed again. An
          // asset that fails to read adds an empty string.
          result += getMd5OfFile(fileName);

          AssetManager am = reactContext.getAssets();
          String folder = "js-modules";
          String[] values = am.list(folder);

          for (String v : values) {
            result += getMd5OfFile(folder + "/" + v);
          }

          result = result.toLowerCase();
          packageHash = getMD5HashOfString(result);
          promise.resolve(packageHash);
        } catch (Exception e) {
          e.printStackTrace();
          Bugsnag.notify(e);
          // On failure, packageHash stays null, so the next call tries again.
          promise.resolve("failed");
        }
      }).start();
    } else {
      promise.resolve(packageHash);
    }
  }

  @Override
  public void onHostResume() {
    // A reopened activity gets step events again after onHostDestroy unregistered the receiver.
    if (receiverUnregistered) {
      reactContext.registerReceiver(receiver, new IntentFilter(BROADCAST_ACTION));
      receiverUnregistered = false;
    }
    // Tells the service the host resumed; on pause, the service gets onHostPause and the cached
    // pedometer is dropped.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LISTENER);
    intent.putExtra("type", "onHostResume");
    reactContext.sendBroadcast(intent);
  }

  @Override
  public void onHostPause() {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LISTENER);
    intent.putExtra("type", "onHostPause");
    reactContext.sendBroadcast(intent);

    // Unload current pedometer instance
    androidPedometer = null;
  }

  @Override
  public void onHostDestroy() {
    try {
      // Unload current pedometer instance
      androidPedometer = null;

      // If the receiver is not registered, this throws and is logged. receiverUnregistered then
      // keeps its old value.
      reactContext.unregisterReceiver(receiver);
      receiverUnregistered = true;
    } catch (Exception e) {
      Log.w(TPodCustomModule.class.getName(), e.getMessage());
      e.printStackTrace();
    }
  }

  @Override
  public String getName() {
    return "TPodCustomModule";
  }

  private void sendEvent(ReactContext ctx, String eventName, WritableNativeArray params) {
    ctx
            .getJSModule(RCTDeviceEventEmitter.class)
            .emit(eventName, params);
  }

  /**
   * Emits to JS listeners through RCTDeviceEventEmitter under eventName.
   */
  private void sendEvent(ReactContext ctx, String eventName, WritableNativeMap params) {
    ctx.getJSModule(RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  private void sendEvent(ReactContext ctx, String eventName) {
    ctx.getJSModule(RCTDeviceEventEmitter.class).emit(eventName, null);
  }

  /**
   * Builds the pedometer with the timezone stored at the time of the call. The lifecycle methods
   * and changeAppTimezone reset the field so that a changed zone is picked up.
   */
  private AndroidPedometer getAndroidPedometer() {
    if (androidPedometer == null) {
      androidPedometer = new AndroidPedometer();
      androidPedometer.setAppTimezone(Util.getAppTimezone(reactContext));
    }

    return androidPedometer;
  }

  /**
   * Each byte is masked to 0..255 and offset by 0x100 to force three hex digits, and then the
   * leading one is dropped. Example: 0x0A gives 266, which is "10a" and becomes "0a". The result
   * is uppercase, 32 characters for MD5.
   */
  private static String convertHashToString(byte[] md5Bytes) {
    String returnVal = "";
    for (int i = 0; i < md5Bytes.length; i++) {
      returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
    }
    return returnVal.toUpperCase();
  }

  /**
   * Reads the asset in 1024-byte chunks into an MD5 digest. Any error returns an empty string.
   */
  private String getMd5OfFile(String fileName) {
    String returnVal = "";
    InputStream input = null;
    try {
      input = reactContext.getAssets().open(fileName);
      byte[] buffer = new byte[1024];

      MessageDigest md5Hash = MessageDigest.getInstance("MD5");
      int numRead = 0;

      // The loop ends when read returns -1, and zero-length reads update nothing.
      while (numRead != -1) {
        numRead = input.read(buffer);
        if (numRead > 0) {
          md5Hash.update(buffer, 0, numRead);
        }
      }

      byte[] md5Bytes = md5Hash.digest();
      returnVal = convertHashToString(md5Bytes);
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      try {
        if (input != null) {
          input.close();
        }
      } catch (Exception e) {
      }
    }
    return returnVal.toUpperCase();
  }

  /**
   * Hashes the bytes from getBytes in the platform default charset. Each byte becomes two
   * lowercase hex digits from its high and low nibbles, so 0x0A gives "0a". On failure, it returns
   * whatever was appended so far, which is empty if the digest failed.
   */
  public static String getMD5HashOfString(String s) {
    StringBuffer stringBuffer = new StringBuffer();
    try {
      MessageDigest msgDigest = MessageDigest.getInstance("md5");
      msgDigest.reset();
      msgDigest.update(s.getBytes());
      byte[] byteArray = msgDigest.digest();
      for (int i = 0; i < byteArray.length; i++) {
        stringBuffer.append(Integer.toHexString((byteArray[i] & 0xF0) >> 4));
        stringBuffer.append(Integer.toHexString(byteArray[i] & 0x0F));
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return stringBuffer.toString();
  }
}
