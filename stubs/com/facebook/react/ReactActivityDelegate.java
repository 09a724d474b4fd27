// Stand-in for React Native's ReactActivityDelegate: shows the root view and reaches the
// instance manager.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(activity);
  }

  ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  void onCreate() {
    ReactRootView rootView = createRootView();
    // React Native starts the named JavaScript app here; this stub only tags the view with that
    // name.
    rootView.setTag(mainComponentName);
    activity.setContentView(rootView);
    getReactInstanceManager().createReactContext();
  }
}
