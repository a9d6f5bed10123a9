/*
 * Checks two things: how LoadClass reads load-class bounds from the default shared preferences,
 * and how repeat and marker rows are copied into a measurement table. The copying is done by
 * MyDBHelper.insertMarker directly, and by MeasureInfoJoiner threads that get their table before
 * or after they start waiting. The mark helper writes a row with a logger, a start and a creation
 * time. The joined helper reads a table back as nr and minute in insertion order, so a whole copy
 * can be compared as one string.
 */
package com.cytelin.tuberlog2.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.cytelin.tuberlog2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the load classes and of joining repeat and marker rows to a measurement.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void loadClassesAreCheckedInOrderAndHalfOpen() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Before any class is checked there is no array at all, not an empty one.
		assertNull(LoadClass.getLoadClasses(app));
		prefs.edit().putBoolean("load_class4_check", true).putBoolean("load_class2_check", true)
				.putString("load_class2_left", "10").putString("load_class2_right", "20")
				.putString("load_class4_left", "20").putString("load_class4_right", "35").commit();

		int[] classes = LoadClass.getLoadClasses(app);
		// Classes 2 and 4 come back as 1 and 3 in ascending order, although class 4 was put first.
		assertArrayEquals(new int[] { 1, 3 }, classes);
		LoadClass[] bounds = LoadClass.getBounds(app, classes);
		assertEquals("load_class4_right", bounds[1].getRightKey());
		// Bounds are half open: class 2 holds 10 up to 19.9 but not 20, and 20 falls into class 4.
		assertTrue(bounds[0].containsValue(10));
		assertTrue(bounds[0].containsValue(19.9));
		assertFalse(bounds[0].containsValue(20));
		assertTrue(bounds[1].containsValue(20));
		assertFalse(bounds[0].containsValue(9.9));
	}

	private static void mark(MyDBHelper helper, String table, String logger, String start, String created) {
		ContentValues row = new ContentValues();
		row.put("logger", logger);
		row.put("ref_created", start);
		row.put("created", created);
		// Each marked row starts with counter 0.
		row.put("counter", 0);
		helper.insertEntry(table, row);
	}

	@Test
	public void onlyRowsOfTheSameLoggerAndStartJoinAndTheyAlternate() {
		String start = "16.12.26 09:30:00";
		MyDBHelper helper = new MyDBHelper(app);
		helper.openDB(true);
		for (int i = 1; i <= 3; i++) {
			mark(helper, MyDBHelper.REP_TABLE, "Tuber-01", start, "2026-12-16 09:3" + i + ":00.000");
		}
		mark(helper, MyDBHelper.MARKER_TABLE, "Tuber-01", start, "2026-12-16 09:35:00.000");
		// A row of another logger with the same start must not be joined.
		mark(helper, MyDBHelper.REP_TABLE, "Tuber-02", start, "2026-12-16 09:36:00.000");
		// Nor must a row of the same logger with another start.
		mark(helper, MyDBHelper.MARKER_TABLE, "Tuber-01", "17.12.26 10:00:00", "2026-12-17 10:01:00.000");
		helper.createTable("joined", app.getResources().getStringArray(R.array.main_table_column_name_create));

		helper.insertMarker(start, "Tuber-01", "joined");

		String joined = joined(helper, "joined");
		helper.close();
		// Four of the six rows are copied. Repeats come out as -1 and the marker as -2, and the
		// marker lands second, although its time, 09:35, is later than all three repeats.
		assertEquals("-1 09:31, -2 09:35, -1 09:32, -1 09:33, ", joined);
	}

	/**
	 * The joined rows of a table: nr and the minute of created, in the order they were written.
	 */
	private static String joined(MyDBHelper helper, String table) {
		StringBuilder joined = new StringBuilder();
		// Ordering by rowid gives the order of writing, not of created.
		try (Cursor c = helper.getDB().rawQuery("SELECT nr, created FROM " + table + " ORDER BY rowid", null)) {
			while (c.moveToNext()) {
				// For "2026-12-16 09:31:00.000", characters 11 to 15 are "09:31".
				joined.append(c.getInt(0)).append(' ').append(c.getString(1).substring(11, 16)).append(", ");
			}
		}
		return joined.toString();
	}

	@Test
	public void theJoinerCopiesOnceWhetherItsTableComesBeforeOrAfterItWaits() throws Exception {
		String start = "16.12.26 09:30:00";
		MyDBHelper helper = new MyDBHelper(app);
		helper.openDB(true);
		mark(helper, MyDBHelper.REP_TABLE, "Tuber-01", start, "2026-12-16 09:31:00.000");
		mark(helper, MyDBHelper.MARKER_TABLE, "Tuber-01", start, "2026-12-16 09:35:00.000");
		String[] columns = app.getResources().getStringArray(R.array.main_table_column_name_create);
		helper.createTable("after", columns);
		helper.createTable("before", columns);
		helper.close();

		MeasureInfoJoiner waiting = new MeasureInfoJoiner(app, start, "Tuber-01");
		waiting.start();
		// Polls until the first joiner blocks, so its table id arrives while it waits; the second
		// joiner has its table before it starts.
		while (waiting.getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
		waiting.setTableId("after");
		MeasureInfoJoiner late = new MeasureInfoJoiner(app, start, "Tuber-01");
		late.setTableId("before");
		late.start();
		waiting.join(5000);
		late.join(5000);
		// The 5 s joins only bound the wait; this fails if either thread is still hanging.
		assertFalse(waiting.isAlive() || late.isAlive());

		helper.openDB(false);
		// Each table gets the repeat and the marker exactly once.
		assertEquals("-1 09:31, -2 09:35, ", joined(helper, "after"));
		assertEquals("-1 09:31, -2 09:35, ", joined(helper, "before"));
		helper.close();
	}
}
