/*
 * Hosts the React Native screen as the app's main activity and keeps a static flag for whether it
 * is in the foreground. On first creation it stores a Base64 SHA-256 digest of the app's first
 * signing certificate in private preferences. It forwards configuration changes as a broadcast,
 * and turns memory-trim callbacks into a JavaScript "on_low_memory" event plus clearing Fresco's
 * in-memory image caches. The back button moves the task to the background rather than finishing.
 */
package com.lanvinor.zeus;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.security.MessageDigest;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity implements ComponentCallbacks2 {

  /**
   * Static so other classes can read it without an instance; true only between onResume and the
   * next onPause or onDestroy.
   */
  public static boolean isInForeground = false;
  private static final String TAG = "getAppSignature";

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Shown before super.onCreate; in this class the splash is hidden only in onPause.
    SplashScreen.show(this, true);

    super.onCreate(savedInstanceState);

    // Runs on every creation, but returns early once a digest is stored.
    getAppSignature();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onResume() {
    isInForeground = true;
    super.onResume();
  }

  @Override
  protected void onPause() {
    isInForeground = false;
    SplashScreen.hide(this);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    isInForeground = false;
    super.onDestroy();
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    // send the task to the back instead of finishing the activity
    moveTaskToBack(true);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // The Configuration is attached as a Parcelable extra under "newConfig".
    Intent intent = new Intent("onConfigurationChanged");
    intent.putExtra("newConfig", newConfig);
    this.sendBroadcast(intent);
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is
   * used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "Lanvinor";
  }

  /**
   * Returns a {@link ReactActivityDelegate} whose root view is a
   * {@link RNGestureHandlerEnabledRootView}.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // Anonymous delegate whose only change is the root view type, so gesture handling works in the
    // React tree.
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
        return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }
    };
  }

  private void getAppSignature() {
    try {
      Log.d(TAG, "checkpoint 1");
      SharedPreferences settings = getSharedPreferences("signature", Context.MODE_PRIVATE);
      // A stored value means the digest was already computed; preferences survive restarts, so it
      // is computed once per install.
      String appSignatureTest = settings.getString("appSignature", null);
      if (appSignatureTest != null) {
        // if there is a saved value stop
        return;
      }

      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
      // Only the first signature is hashed; an empty array throws, which the catch below absorbs.
      Signature signature = info.signatures[0];

      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(signature.toByteArray());
      // Base64.DEFAULT ends the text with a newline. A 32-byte digest becomes 44 characters plus
      // that newline.
      String response = new String(Base64.encode(md.digest(), Base64.DEFAULT));
      settings.edit().putString("appSignature", response).apply();
    } catch (Exception e) {
      // On any failure nothing is stored, so the next onCreate tries again.
      Log.d(TAG, "checkpoint fail" + e.getMessage());
    }
  }

  private void sendLowMemoryEvent(ReactContext reactContext) {
    // No event without a live React context; the payload is always null.
    if (reactContext != null) {
      reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("on_low_memory", null);
    }
  }

  @Override
  public void onTrimMemory(int level) {

    super.onTrimMemory(level);

    ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();

    // With no React context the whole switch is skipped, so the Fresco cache is not cleared
    // either.
    if (reactContext != null) {
      // The three RUNNING levels fall through, so they emit the event twice. For example,
      // TRIM_MEMORY_RUNNING_LOW emits at the first call, then adds a breadcrumb, clears the cache
      // and emits again. UI_HIDDEN and unknown levels only clear the cache.
      switch (level) {
        case TRIM_MEMORY_RUNNING_CRITICAL:
        case TRIM_MEMORY_RUNNING_LOW:
        case TRIM_MEMORY_RUNNING_MODERATE:
          sendLowMemoryEvent(reactContext);
          // falls through
        case TRIM_MEMORY_COMPLETE:
        case TRIM_MEMORY_MODERATE:
        case TRIM_MEMORY_BACKGROUND:
          Bugsnag.leaveBreadcrumb("TrimMemoryLevel: " + level);
          clearFrescoCache();
          sendLowMemoryEvent(reactContext);
          break;
        case TRIM_MEMORY_UI_HIDDEN:
          clearFrescoCache();
          break;
        default:
          clearFrescoCache();
      }
    }

  }

  public void clearFrescoCache() {
    // Clears memory caches only; disk caches are left as they are.
    Fresco.getImagePipeline().clearMemoryCaches();
  }
}
