/*
 * Checks Util's day boundaries, its zone comparison and its Fit data-point parsing, plus
 * AndroidPedometer's reboot check. The day tests build zones from the current UTC time, so the
 * edge case always falls on the day the test runs: a daylight-saving start today, or offsets that
 * put local time just before or after midnight.
 */
package com.lanvinor.zeus.rncustom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.lanvinor.zeus.AppTestCase;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class UtilTest extends AppTestCase {
  private static final int HOUR = 60 * 60 * 1000;

  @Test
  public void todayAndTomorrowAreMidnightsAcrossADaylightSavingChange() {
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    int month = now.get(Calendar.MONTH);
    int day = now.get(Calendar.DAY_OF_MONTH);
    // Clocks go forward at 01:00 today in this zone, so today is 23 hours long.
    TimeZone zone = new SimpleTimeZone(0, "Test", month, day, 0, HOUR, (month + 6) % 12, 1, 0, HOUR);
    long today = Util.getToday(zone);
    long tomorrow = Util.getTomorrow(zone);
    // The result is 23 hours, not 24, and it lands on HOUR_OF_DAY 0; adding a fixed day to today's
    // midnight would give 01:00.
    assertEquals(23 * HOUR, tomorrow - today);
    Calendar midnight = Calendar.getInstance(zone);
    midnight.setTimeInMillis(tomorrow);
    assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY));
    // The last millisecond of today maps back to today's midnight.
    assertEquals(today, Util.getStartOfDayForTime(tomorrow - 1, zone));
  }

  @Test
  public void isTodayComparesDatesInTheGivenZone() {
    long now = System.currentTimeMillis();
    long msOfDay = now % DAY;
    // msOfDay is the UTC time of day, so Late reads 23:00 now and Early reads 01:00; two hours on,
    // Early is at 03:00 the same day, while Late is at 01:00 the next day.
    TimeZone late = new SimpleTimeZone((int) (23 * HOUR - msOfDay), "Late");
    TimeZone early = new SimpleTimeZone((int) (HOUR - msOfDay), "Early");
    assertTrue(Util.isToday(now + 2 * HOUR, early));
    assertFalse(Util.isToday(now + 2 * HOUR, late));
  }

  @Test
  public void appTimezoneIgnoresUnknownIdsAndWipesStepsOnlyOnAnOffsetChange() {
    Util.setAppTimezone(app, "Asia/Kolkata");
    // An ID that TimeZone does not know is ignored, keeping Kolkata.
    Util.setAppTimezone(app, "Mars/Olympus_Mons");
    assertEquals("Asia/Kolkata", Util.getAppTimezone(app).getID());

    Database db = Database.getInstance(app);
    db.saveCurrentSteps(300);
    // Colombo shares Kolkata's offset, so the steps survive; Paris does not, so they are zeroed.
    // Either way the stored zone is returned, not the argument.
    assertEquals("Asia/Kolkata", Util.validateAndGetAppTimezone(app, "Asia/Colombo").getID());
    assertEquals(300, db.getCurrentSteps());
    assertEquals("Asia/Kolkata", Util.validateAndGetAppTimezone(app, "Europe/Paris").getID());
    assertEquals(0, db.getCurrentSteps());
  }

  @Test
  public void fitDataPointsGiveTheirPositiveStepCount() {
    DataSource.Builder source = new DataSource.Builder().setAppPackageName("com.example");
    DataSource delta = source.setDataType(DataType.TYPE_STEP_COUNT_DELTA).build();
    // The builder is shared; the second setDataType changes only the type of the second build.
    DataSource cumulative = source.setDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE).build();
    assertEquals(120, Util.processFitDataPoint(new DataPoint(delta, 120, 0)));
    assertEquals(4000, Util.processFitDataPoint(new DataPoint(cumulative, 4000, 0)));
    // A negative count gives 0.
    assertEquals(0, Util.processFitDataPoint(new DataPoint(delta, -3, 0)));
  }

  @Test
  public void rebootIsSeenOnlyForASaveBeforeBootInTheSameZoneWithAutomaticTime() {
    AndroidPedometer pedometer = new AndroidPedometer();
    assertFalse(pedometer.isRebootedSinceLastSave(app));
    // A save made an hour back counts as made before the boot, so a reboot is reported.
    pedometer.setPedometerLastSavedSteps(app, 10, System.currentTimeMillis() - HOUR);
    assertTrue(pedometer.isRebootedSinceLastSave(app));

    // An app zone that differs from the device zone, or AUTO_TIME off, suppresses the check.
    pedometer.setAppTimezone(TimeZone.getTimeZone("Asia/Tokyo"));
    assertFalse(pedometer.isRebootedSinceLastSave(app));
    pedometer.setAppTimezone(TimeZone.getDefault());
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
    assertFalse(pedometer.isRebootedSinceLastSave(app));
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
    // After two more hours of simulated time, the same save no longer precedes the boot.
    ShadowSystemClock.advanceBy(2, TimeUnit.HOURS);
    assertFalse(pedometer.isRebootedSinceLastSave(app));
  }
}
