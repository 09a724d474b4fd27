/*
 * Gives the React Native host a package list holding only TPodCustomPackage, which is how
 * TPodCustomModule gets registered, and starts Bugsnag when the process starts.
 */
package com.lanvinor.zeus;

import android.app.Application;

import com.bugsnag.android.Bugsnag;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.lanvinor.zeus.rncustom.TPodCustomPackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Collections.singletonList(new TPodCustomPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Started before any activity exists, so "started" is the first Bugsnag log that
    // MainActivityTest finds.
    Bugsnag.start(this);
  }
}
