/*
 * Checks GoogleFitService against recorded Fit data points. One test covers which points the daily
 * total counts; the other covers how listeners receive points until they are removed. authorize()
 * is checked before and after sign-in.
 */
package com.lanvinor.zeus.rncustom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.lanvinor.zeus.AppTestCase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GoogleFitServiceTest extends AppTestCase {

  /**
   * Each point is a step delta tagged with the app package and the stream name that the filters
   * test.
   */
  private static void record(String appPackage, String stream, int steps, long time) {
    Fitness.record(new DataPoint(new DataSource.Builder().setAppPackageName(appPackage)
        .setDataType(DataType.TYPE_STEP_COUNT_DELTA).setStreamName(stream).build(), steps, time));
  }

  /**
   * Turns the callback API into a call that blocks for up to five seconds; a failure comes out as
   * an ExecutionException, and no callback at all gives a TimeoutException.
   */
  private int dailyTotal() throws Exception {
    CompletableFuture<Integer> total = new CompletableFuture<>();
    new GoogleFitService(app).getDailyTotal(new GoogleFitService.HistoryResponse() {
      @Override
      public void onSuccess(String dateKey, int steps) {
        total.complete(steps);
      }

      @Override
      public void onFailure(Exception exception) {
        total.completeExceptionally(exception);
      }
    }, new AndroidPedometer());
    return total.get(5, TimeUnit.SECONDS);
  }

  @Test
  public void dailyTotalLeavesOutManualAndListedAppStepsAndOtherDays() throws Exception {
    assertFalse(new GoogleFitService(app).authorize());
    signIn();
    long now = System.currentTimeMillis();
    // Only the 1000 counts: the 200 comes from a user_input stream, the 300 from a listed app and
    // the 5000 from two days ago.
    record("com.google.android.gms", "phone", 1000, now);
    record("com.google.android.apps.fitness", "user_input", 200, now);
    record("com.sampledev.fakesync", "sync", 300, now);
    record("com.google.android.gms", "phone", 5000, now - 2 * DAY);
    assertEquals(1000, dailyTotal());

    // 1000 - 1500 = -500 on today's counted points, and the total comes back as 0, never below it.
    record("com.google.android.gms", "correction", -1500, now);
    assertEquals(0, dailyTotal());
  }

  @Test
  public void recordedPointsReachAddedListenersUntilRemoved() {
    signIn();
    List<DataPoint> received = new ArrayList<>();
    OnDataPointListener listener = received::add;
    GoogleFitService service = new GoogleFitService(app);
    service.findFitnessDataSources(listener);
    // The idle lets the listener registration run on the main looper before any point is recorded.
    idle();
    record("com.google.android.gms", "phone", 12, System.currentTimeMillis());
    assertEquals(1, received.size());
    assertEquals(12, received.get(0).getValue(DataType.TYPE_STEP_COUNT_DELTA.getFields().get(0)).asInt());

    // Once removed, the listener gets no further points, so the size stays at 1.
    service.unregisterFitnessDataListener(listener);
    record("com.google.android.gms", "phone", 5, System.currentTimeMillis());
    assertEquals(1, received.size());
    assertTrue(service.authorize());
  }
}
