// Stand-in for the Google Fit client: one in-memory history of recorded step points, shared by
// its sensors and history clients. A test or a run records points through record(), as the phone
// and other apps feed the real service.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataPoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Fitness {
  static final List<DataPoint> history = new CopyOnWriteArrayList<>();

  /**
   * The context and account are ignored, and nothing checks sign-in or permissions, unlike Google
   * Fit.
   */
  public static SensorsClient getSensorsClient(Context context, GoogleSignInAccount account) {
    return new SensorsClient();
  }

  @Deprecated
  public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
    return new HistoryClient();
  }

  /** Stores the point and hands it to every listener registered for its type. */
  public static void record(DataPoint point) {
    history.add(point);
    SensorsClient.deliver(point);
  }

  /** Forgets every point and listener. */
  public static void reset() {
    history.clear();
    SensorsClient.registrations.clear();
  }
}
