// Stand-in for React Native's ReactInstanceManager: no JavaScript runs; it makes the React
// context with the packages' native modules and passes the activity's lifecycle on to it.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
  private final Context applicationContext;
  private final List<ReactPackage> packages;
  private ReactApplicationContext currentReactContext;

  ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
    this.applicationContext = applicationContext;
    this.packages = packages;
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  void createReactContext() {
    // React Native builds the context on a background thread; this stub builds it synchronously,
    // and repeat calls do nothing.
    if (currentReactContext != null) return;
    ReactApplicationContext context = new ReactApplicationContext(applicationContext);
    currentReactContext = context;
    for (ReactPackage reactPackage : packages) {
      context.addNativeModules(reactPackage.createNativeModules(context));
    }
  }

  void onHostResume(Activity activity) {
    if (currentReactContext != null) currentReactContext.onHostResume(activity);
  }

  void onHostPause() {
    if (currentReactContext != null) currentReactContext.onHostPause();
  }

  void onHostDestroy() {
    if (currentReactContext != null) currentReactContext.onHostDestroy();
  }
}
