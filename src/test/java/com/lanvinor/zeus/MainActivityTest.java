/*
 * Checks MainActivity through Robolectric, each test starting from the state AppTestCase resets.
 * Launch is checked for Bugsnag, the splash dialog, the React root view, the module and the stored
 * signature hash. The lifecycle tests cover the foreground flag and the commands broadcast on each
 * change. Further tests check the back button, the configuration broadcast and trim-memory
 * handling.
 */
package com.lanvinor.zeus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.util.Base64;
import android.view.ViewGroup;

import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestCase {

  /**
   * Writes into the package info that the package manager returns, which the activity reads at
   * launch.
   */
  private void sign(byte[] certificate) {
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
        new Signature[] {new Signature(certificate)};
  }

  @Test
  public void startShowsTheSplashMakesTheModuleAndStoresTheSignatureOnce() throws Exception {
    sign(new byte[] {1, 2, 3});
    MainActivity activity = launch().get();

    assertTrue(logs("Bugsnag").get(0).startsWith("started"));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertTrue(content.getChildAt(0) instanceof RNGestureHandlerEnabledRootView);
    assertNotNull(module());
    // Flag 0 is Base64.DEFAULT, which ends the text with a line break, so the stored value has to
    // be compared in that same form.
    String expected = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2, 3}), 0);
    assertEquals(expected, app.getSharedPreferences("signature", 0).getString("appSignature", null));

    // A second launch with different signature bytes leaves the first hash in place: the value is
    // written only when none is stored yet.
    sign(new byte[] {9});
    launch();
    assertEquals(expected, app.getSharedPreferences("signature", 0).getString("appSignature", null));
  }

  @Test
  public void lifecycleTracksForegroundHidesSplashAndTellsTheService() {
    ActivityController<MainActivity> controller = launch();
    assertTrue(MainActivity.isInForeground);

    controller.pause();
    assertFalse(MainActivity.isInForeground);
    // Pausing hides the splash dialog.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    controller.resume();
    assertTrue(MainActivity.isInForeground);
    controller.pause().stop().destroy();
    assertFalse(MainActivity.isInForeground);
    // One command for each resume and each pause; the final stop and destroy add none.
    assertEquals("[onHostResume, onHostPause, onHostResume, onHostPause]", commandsSent().toString());
  }

  @Test
  public void backButtonMovesTheTaskToTheBack() {
    MainActivity activity = launch().get();
    activity.onBackPressed();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    // The task goes to the back and the activity keeps running.
    assertFalse(activity.isFinishing());
  }

  @Test
  public void configurationChangeIsBroadcast() {
    MainActivity activity = launch().get();
    Configuration config = new Configuration(activity.getResources().getConfiguration());
    config.orientation = Configuration.ORIENTATION_LANDSCAPE;
    activity.onConfigurationChanged(config);

    // The new configuration is forwarded as the latest broadcast, with the configuration in the
    // "newConfig" extra.
    Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    assertEquals("onConfigurationChanged", sent.getAction());
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, ((Configuration) sent.getParcelableExtra("newConfig")).orientation);
  }

  @Test
  public void lowMemoryTellsJavaScriptLeavesABreadcrumbAndClearsImageCaches() {
    MainActivity activity = launch().get();
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

    // A RUNNING_LOW trim emits on_low_memory to JavaScript, leaves a breadcrumb with the level
    // number and clears the image caches once.
    assertTrue(logs("ReactNativeJS").contains("emit on_low_memory null"));
    assertTrue(logs("Bugsnag").contains("breadcrumb: TrimMemoryLevel: " + ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW));
    assertEquals(1, logs("Fresco").size());

    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    // UI_HIDDEN clears the caches again and sends a second event; the count of 2 depends on launch
    // logging nothing under ReactNativeJS.
    assertEquals(2, logs("Fresco").size());
    assertEquals(2, logs("ReactNativeJS").size());
  }
}
