// Stand-in for react-native-splash-screen: a dialog that shows the app's launch_screen layout.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
  private static Dialog splashDialog;

  public static void show(Activity activity, boolean fullScreen) {
    int theme = fullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar;
    // The dialog is built on the calling thread, unlike the library, which posts to the activity's
    // UI thread.
    splashDialog = new Dialog(activity, theme);
    splashDialog.setContentView(activity.getResources().getIdentifier("launch_screen", "layout", activity.getPackageName()));
    splashDialog.setCancelable(false);
    splashDialog.show();
  }

  public static void hide(Activity activity) {
    if (splashDialog != null && splashDialog.isShowing()) {
      splashDialog.dismiss();
    }
    splashDialog = null;
  }
}
