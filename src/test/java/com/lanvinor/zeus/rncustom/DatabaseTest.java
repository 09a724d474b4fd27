/*
 * Checks the Database row rules on SQLite under Robolectric: day closing, the saved counter and
 * the removals.
 */
package com.lanvinor.zeus.rncustom;

import static org.junit.Assert.assertEquals;

import com.lanvinor.zeus.AppTestCase;

import java.util.TimeZone;

import org.junit.Test;

public class DatabaseTest extends AppTestCase {

  @Test
  public void aNewDayClosesTheLatestDayAtItsTotalOnce() {
    Database db = Database.getInstance(app);
    assertEquals(Integer.MIN_VALUE, db.getSteps(today()));
    // Yesterday starts at -1000; the insert for today adds 1600 to it, giving 600, and stores
    // -1600; the third call finds today's row and does nothing, so 1900 is never added.
    db.insertNewDay(today() - DAY, 1000);
    db.insertNewDay(today(), 1600);
    db.insertNewDay(today(), 1900);
    assertEquals(600, db.getSteps(today() - DAY));
    assertEquals(-1600, db.getSteps(today()));

    db.saveCurrentSteps(1700);
    // Today is the latest date, so -1600 + 5 = -1595, and saving the counter changes no row.
    db.addToLastEntry(5);
    assertEquals(600, db.getSteps(today() - DAY));
    assertEquals(-1595, db.getSteps(today()));
    assertEquals(1700, db.getCurrentSteps());
  }

  @Test
  public void removalsKeepTodayAndTheCounterApart() {
    Database db = Database.getInstance(app);
    TimeZone zone = Util.getAppTimezone(app);
    // Yesterday ends at -100, because the two later inserts each add 0 to the previous latest day.
    db.insertNewDay(today() - DAY, 100);
    db.insertNewDay(today(), 0);
    db.insertNewDay(today() + DAY, 0);
    db.saveCurrentSteps(-5);
    db.removeFutureEntries(zone);
    db.removeNegativeEntries();
    // The future row goes by date and yesterday's -100 goes as negative; today's 0 remains, and
    // neither removal touches the counter table, so -5 stays.
    assertEquals(Integer.MIN_VALUE, db.getSteps(today() + DAY));
    assertEquals(Integer.MIN_VALUE, db.getSteps(today() - DAY));
    assertEquals(0, db.getSteps(today()));
    assertEquals(-5, db.getCurrentSteps());

    db.logout();
    assertEquals(Integer.MIN_VALUE, db.getSteps(today()));
    assertEquals(0, db.getCurrentSteps());
  }
}
