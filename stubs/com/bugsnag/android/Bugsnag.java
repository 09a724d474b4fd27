// Stand-in for Bugsnag, an error-reporting service: nothing is sent; each call is written to
// the log ("Bugsnag").
package com.bugsnag.android;

import android.content.Context;
import android.util.Log;

public class Bugsnag {
  private static final String TAG = "Bugsnag";

  /**
   * Needs no API key, unlike Bugsnag's own start.
   */
  public static void start(Context context) {
    Log.i(TAG, "started for " + context.getPackageName());
  }

  public static void leaveBreadcrumb(String message) {
    Log.i(TAG, "breadcrumb: " + message);
  }

  public static void notify(Throwable exception) {
    Log.w(TAG, "notify: " + exception);
  }
}
