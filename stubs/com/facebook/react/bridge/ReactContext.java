// Stand-in for React Native's ReactContext: no JavaScript runs, so each event sent to
// JavaScript is written to the log ("ReactNativeJS") with its name and data.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.add(listener);
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          // Only the first two arguments are logged, which fits RCTDeviceEventEmitter.emit; React
          // Native instead passes the call to the JavaScript runtime.
          Log.i("ReactNativeJS", method.getName() + " " + args[0] + " " + args[1]);
          return null;
        }));
  }

  /** The way JavaScript reaches a module. */
  public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
    for (NativeModule module : nativeModules) {
      if (moduleInterface.isInstance(module)) return moduleInterface.cast(module);
    }
    return null;
  }

  /**
   * This is not part of React Native's context; it fills the module registry that getNativeModule
   * searches.
   */
  public void addNativeModules(List<NativeModule> modules) {
    nativeModules.addAll(modules);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : lifecycleEventListeners) listener.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleEventListeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : lifecycleEventListeners) listener.onHostDestroy();
    currentActivity = null;
  }
}
