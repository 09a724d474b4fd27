/*
 * Keeps the daily step rows and the one saved counter value in SQLite behind a single shared
 * helper that counts its users. Every read and write locks on Database.class, so the service and
 * other callers can use it from any thread. insertNewDay is what closes a day: for example,
 * yesterday stored at -1000 gets the 1600 counter added and becomes 600, and today is then stored
 * at -1600. getSteps returns Integer.MIN_VALUE for a missing day, so callers must check for it
 * before adding.
 */
package com.lanvinor.zeus.rncustom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.TimeZone;

/**
 * The step store: one row a day (midnight in the app timezone, ms). Today's row holds minus the
 * step-counter value at the day's start, so today's total is getSteps(today) + getCurrentSteps();
 * a past day's row holds that day's total. The last saved counter value is kept in its own table.
 */
public class Database extends SQLiteOpenHelper {

  /**
   * The same name serves as the database file and as the daily table.
   */
  private final static String DB_NAME = "steps";
  private final static int DB_VERSION = 1;

  private static Database instance;
  /**
   * The number of getInstance calls that have not yet been matched by close().
   */
  private static int openCount = 0;

  private Database(final Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  /**
   * The shared instance. Each call must be matched by close(); operations are synchronized and
   * reopen the database when needed, so no caller's close() cuts off another caller.
   */
  public static synchronized Database getInstance(final Context context) {
    if (instance == null) {
      // The application context is kept, so the singleton never holds on to an activity or a
      // service.
      instance = new Database(context.getApplicationContext());
    }
    openCount++;
    return instance;
  }

  @Override
  public void close() {
    synchronized (Database.class) {
      // A second close() from one caller must not drive the count below zero.
      openCount = Math.max(openCount - 1, 0);
      if (openCount == 0) {
        // Only the last close() reaches SQLiteOpenHelper, which opens the database again on the
        // next get*Database call, so a later call on a closed helper still works.
        super.close();
      }
    }
  }

  @Override
  public void onCreate(final SQLiteDatabase db) {
    // date is the primary key, so there can be only one row per day; insertNewDay checks for the
    // row before inserting.
    db.execSQL("CREATE TABLE " + DB_NAME + " (date INTEGER PRIMARY KEY, steps INTEGER NOT NULL)");
    // Only id 0 is ever written, so this table holds one value at most.
    db.execSQL("CREATE TABLE current_steps (id INTEGER PRIMARY KEY, steps INTEGER NOT NULL)");
  }

  @Override
  public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * That day's value, Integer.MIN_VALUE when the day has no row.
   */
  public int getSteps(final long date) {
    synchronized (Database.class) {
      try (Cursor c = getReadableDatabase().rawQuery("SELECT steps FROM " + DB_NAME + " WHERE date = ?",
          new String[]{String.valueOf(date)})) {
        // The sentinel keeps "no row" apart from stored values, which can be 0 or negative.
        return c.moveToFirst() ? c.getInt(0) : Integer.MIN_VALUE;
      }
    }
  }

  /**
   * When the date has no row yet: closes the latest day at its total by adding steps to it, then
   * starts the new day at -steps. Nothing happens when the row exists.
   */
  public void insertNewDay(final long date, final int steps) {
    synchronized (Database.class) {
      SQLiteDatabase db = getWritableDatabase();
      // The lock on Database.class can be taken again by the same thread, so calling getSteps and
      // addToLastEntry here does not block, and the transaction keeps the check, the update and
      // the insert together.
      db.beginTransaction();
      try {
        if (getSteps(date) == Integer.MIN_VALUE) {
          // This has to run before the insert, while MAX(date) is still the previous latest day;
          // after the insert it would add to the new row.
          addToLastEntry(steps);
          ContentValues values = new ContentValues();
          values.put("date", date);
          values.put("steps", -steps);
          db.insert(DB_NAME, null, values);
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Adds steps to the latest day row.
   */
  public void addToLastEntry(final int steps) {
    synchronized (Database.class) {
      // On an empty table the subquery gives NULL and no row changes; the latest date may be a
      // future day if one was stored.
      getWritableDatabase().execSQL("UPDATE " + DB_NAME + " SET steps = steps + ? WHERE date = (SELECT MAX(date) FROM " + DB_NAME + ")",
          new Object[]{steps});
    }
  }

  /**
   * The last saved step-counter value, 0 when none was saved.
   */
  public int getCurrentSteps() {
    synchronized (Database.class) {
      try (Cursor c = getReadableDatabase().rawQuery("SELECT steps FROM current_steps WHERE id = 0", null)) {
        // A stored 0 and a missing row both give 0.
        return c.moveToFirst() ? c.getInt(0) : 0;
      }
    }
  }

  public void saveCurrentSteps(final int steps) {
    synchronized (Database.class) {
      // INSERT OR REPLACE overwrites the row with id 0, so saving again replaces the value rather
      // than adding a second row.
      getWritableDatabase().execSQL("INSERT OR REPLACE INTO current_steps (id, steps) VALUES (0, ?)", new Object[]{steps});
    }
  }

  public void removeNegativeEntries() {
    synchronized (Database.class) {
      // Today's row holds minus its starting counter, so it is deleted too whenever that start was
      // above 0; only a row at exactly 0 survives.
      getWritableDatabase().delete(DB_NAME, "steps < ?", new String[]{"0"});
    }
  }

  /**
   * Deletes the rows of days after today in the given zone.
   */
  public void removeFutureEntries(final TimeZone timeZone) {
    synchronized (Database.class) {
      // Strictly later than midnight today, so today's own row stays.
      getWritableDatabase().delete(DB_NAME, "date > ?", new String[]{String.valueOf(Util.getToday(timeZone))});
    }
  }

  /**
   * Deletes all step data, the saved counter value included.
   */
  public void logout() {
    synchronized (Database.class) {
      SQLiteDatabase db = getWritableDatabase();
      db.delete(DB_NAME, null, null);
      db.delete("current_steps", null, null);
    }
  }
}
