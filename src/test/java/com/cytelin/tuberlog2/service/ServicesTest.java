/*
 * Drives services and helpers directly under Robolectric: DbCleanService is run on the marker and
 * iteration tables while the stored cleanDate preference is moved back, NotificationService gets a
 * ping and a different action, Converter and LabelFormatter are given table names, and the
 * preference helper of TuberBackupAgent is read by reflection.
 */
package com.cytelin.tuberlog2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.backup.BackupHelper;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cytelin.tuberlog2.R;
import com.cytelin.tuberlog2.util.LabelFormatter;
import com.cytelin.tuberlog2.util.MyDBHelper;
import com.cytelin.tuberlog2.util.TuberBackupAgent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 11, the monthly clean of the marker and iteration tables; the ping notification; how the
 * XML export names a measurement; the backup of the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * In milliseconds: 2,628,000,000 / 86,400,000 is 30.42 days, a twelfth of a 365-day year.
	 */
	private static final long MONTH = 2_628_000_000L;
	private final Application app = RuntimeEnvironment.getApplication();

	private int count(String table) {
		MyDBHelper helper = new MyDBHelper(app);
		helper.openDB(false);
		// Counts the rows straight from the table without reading them.
		int count = (int) android.database.DatabaseUtils.queryNumEntries(helper.getDB(), table);
		helper.close();
		return count;
	}

	private void clean() {
		Intent intent = new Intent(app, DbCleanService.class)
				.putExtra("tables_to_clean", new String[] { "marker_table", "iterattion_table" });
		// onHandleIntent is called on the test thread, so the clean is done when it returns.
		Robolectric.buildService(DbCleanService.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void markerAndIterationRowsAreCleanedOnceAMonth() {
		MyDBHelper helper = new MyDBHelper(app);
		helper.openDB(true);
		// The first four column names of the marker and iteration tables come from this resource
		// array.
		String[] columns = app.getResources().getStringArray(R.array.insert_add_table);
		for (String table : new String[] { "marker_table", "iterattion_table" }) {
			ContentValues row = new ContentValues();
			row.put(columns[0], "Tuber-01");
			row.put(columns[1], "16.12.26 09:30:00");
			row.put(columns[2], "2026-12-16 09:31:00.000");
			row.put(columns[3], 1);
			helper.insertEntry(table, row);
		}
		helper.close();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		// The first run only notes the day.
		clean();
		// The first run stores the current time as cleanDate and deletes nothing.
		long first = prefs.getLong("cleanDate", -1);
		assertTrue(first > 0);
		assertEquals(1, count("marker_table"));

		// Less than a month later nothing goes.
		prefs.edit().putLong("cleanDate", System.currentTimeMillis() - MONTH + 60_000).commit();
		clean();
		assertEquals(1, count("iterattion_table"));

		// A full month back: rows go and cleanDate is set to now.
		prefs.edit().putLong("cleanDate", System.currentTimeMillis() - MONTH).commit();
		clean();
		assertEquals(0, count("marker_table"));
		assertEquals(0, count("iterattion_table"));
		assertTrue(prefs.getLong("cleanDate", -1) > System.currentTimeMillis() - 60_000);
	}

	@Test
	public void pingPostsANotification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent other = new Intent(app, NotificationService.class).setAction("other");
		Robolectric.buildService(NotificationService.class, other).create().get().onHandleIntent(other);
		// An action other than the ping posts nothing.
		assertEquals(0, shadowOf(manager).getAllNotifications().size());

		Intent ping = new Intent(app, NotificationService.class).setAction("com.cytelin.tuberlog.ACTION_PING");
		Robolectric.buildService(NotificationService.class, ping).create().get().onHandleIntent(ping);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.notification_ping_text),
				shadowOf(notification).getContentText().toString());
	}

	@Test
	public void exportNamesTheLoggerAndStartFromTheTableName() {
		Converter converter = new Converter(app);
		// The first ';' of "1;2;3" is at index 1.
		assertEquals(1, converter.getNthIndexOf(';', 1, "1;2;3".toCharArray()));
		assertEquals(2, converter.getNthIndexOf(';', 20, "1;2;3".toCharArray()));
		String[] split = converter.getTableNameSplit("Tuber_07_4__03_02_27_14_05_31");
		assertEquals("Tuber_07", split[0]);
		// The day, month and year of "03_02_27" are turned round to the ISO form 2027-02-03.
		assertEquals("2027-02-03T14:05:31", split[1]);
		assertEquals("Tuber_07  Messreihe 4  Zeitpunkt 03.02.27 14:05:31",
				LabelFormatter.getInstance().createLabel("Tuber_07_4__03_02_27_14_05_31"));
	}

	@Test
	public void theBackupHoldsTheSettingsFile() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("online_yellow_value", "120").commit();
		TuberBackupAgent agent = new TuberBackupAgent();
		agent.onCreate();
		// getDispatcher and mHelpers are framework internals of BackupAgent, reached by reflection
		// as nothing public lists the helpers.
		Map<String, BackupHelper> helpers = ReflectionHelpers.getField(
				ReflectionHelpers.callInstanceMethod(agent, "getDispatcher"), "mHelpers");
		// The names of the preference files the helper stored under "prefs" backs up.
		String[] files = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
		assertEquals(1, files.length);
		// The single file is the default preferences file, as it holds the value just written.
		assertEquals("120", app.getSharedPreferences(files[0], Context.MODE_PRIVATE).getString("online_yellow_value", null));
	}
}
