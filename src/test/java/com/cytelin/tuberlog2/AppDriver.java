/*
 * Base for Robolectric tests that drive MainActivity through its views while a StandInLogger
 * answers at the other end of the Bluetooth link. Before each test, permissions are granted,
 * location and Bluetooth are switched on and the logger is started; after it, the activity is torn
 * down and the logger stopped. Helpers run the main looper, poll for a condition while the app's
 * worker threads post results, simulate discovery and taps on the device list, and write or query
 * the app's SQLite database directly. A test calls startApp or connect before the helpers that
 * read main.
 */
package com.cytelin.tuberlog2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cytelin.tuberlog2.standin.StandInLogger;
import com.cytelin.tuberlog2.util.MyDBHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as a user and the radio would, with the stand-in logger at the other end.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {

	protected Application app;
	protected StandInLogger logger;
	/**
	 * Kept so tearDownDevice can close the activity; a test that destroys the activity itself sets
	 * this to null so it is not destroyed twice.
	 */
	protected ActivityController<MainActivity> controller;
	protected MainActivity main;

	@Before
	public void setUpDevice() {
		app = RuntimeEnvironment.getApplication();
		// Granted before the activity is built, so the app's permission checks succeed from its
		// first start.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setLocationEnabled(true);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Bluetooth must already report as enabled when startApp builds the activity.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// A new logger per test, so stored measurements, password and clock set by one test never
		// reach the next.
		logger = new StandInLogger();
		logger.start();
	}

	@After
	public void tearDownDevice() throws InterruptedException {
		// Null when the test never started the app or already destroyed it.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		logger.stop();
	}

	protected void startApp() {
		// setup() takes the activity through create, start and resume; idle then runs what those
		// steps posted.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle();
	}

	protected static void idle() {
		// Runs every task due now on the paused main looper; delayed tasks stay queued until the
		// looper's clock is advanced.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds; the app's threads post to it meanwhile.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is 15 s of wall time; each pass idles the looper, tests the condition, then
		// sleeps 10 ms so the connector, parser and logger threads can progress and post results.
		long end = System.currentTimeMillis() + 15_000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Tested after the condition, so a last pass that succeeds near the deadline still
			// counts.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits until the export file in the app's folder is complete, and returns its text.
	 */
	protected static String exported(String name, Predicate<String> complete) {
		File file = new File(Environment.getExternalStorageDirectory(), "TuberLog/" + name);
		// A one-element array lets the lambda hand back the text it read, since a captured local
		// must be effectively final.
		String[] content = new String[1];
		waitFor(name, () -> {
			try {
				content[0] = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			} catch (IOException e) {
				// A file that does not exist yet or cannot be read counts as not complete, so the
				// wait goes on.
				return false;
			}
			// The predicate lets the caller wait until the writer has finished, not just until the
			// file appears.
			return complete.test(content[0]);
		});
		return content[0];
	}

	protected SignalStrengthActivity signalTab() {
		// The signal-strength screen is the tab activity currently shown by MainActivity's
		// LocalActivityManager; with another tab shown the cast throws ClassCastException.
		return (SignalStrengthActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	protected ListView deviceList() {
		return signalTab().findViewById(R.id.ss_list);
	}

	/**
	 * The radio's scan finds the stand-in logger.
	 */
	protected void discover() {
		// Discovery is reported as started before the device is found; the RSSI of -58 is what the
		// list row shows in front of the name.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		found.putExtra(BluetoothDevice.EXTRA_DEVICE, logger.getDevice());
		found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -58);
		app.sendBroadcast(found);
		idle();
	}

	protected void tapDevice() {
		ListView list = deviceList();
		// getView builds the row for position 0 directly, so a view to click exists without a
		// layout pass.
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		idle();
	}

	/**
	 * Starts the app, finds the logger and connects to it, up to its battery and memory.
	 */
	protected void connect() {
		startApp();
		discover();
		tapDevice();
		// Connected counts as done when the memory bar exists, its maximum equals
		// StandInLogger.MEMORY and the read-out button is enabled.
		waitFor("battery and memory", () -> progress(R.id.memory_widget) > -1
				&& ((ProgressBar) main.findViewById(R.id.memory_widget)).getMax() == StandInLogger.MEMORY
				&& main.findViewById(R.id.button_2).isEnabled());
	}

	protected int progress(int id) {
		ProgressBar bar = main.findViewById(id);
		// A missing bar gives -1, which a real progress of 0 cannot be mistaken for.
		return bar == null ? -1 : bar.getProgress();
	}

	protected void click(Activity activity, int id) {
		// performClick runs the listener at once; idle then runs the work it posted.
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Stores a table as a read-out leaves it: samples 1, 2, ... a second apart from 09:30:00
	 * with the given forces, the marker rows given as {nr, second}, and its support row for a
	 * measurement that started at day (dd.MM.yy) 09:30:00.
	 */
	protected void storeTable(String table, String day, String comment, float[] forces, int[]... markers) {
		MyDBHelper helper = new MyDBHelper(app);
		helper.openDB(true);
		helper.createTable(app.getString(R.string.support_table),
				app.getResources().getStringArray(R.array.support_table_column_name_create));
		helper.createTable(table, app.getResources().getStringArray(R.array.main_table_column_name_create));
		for (int i = 0; i < forces.length; i++) {
			// Sample i gets nr i+1 and the seconds field i: forces {120, 80} give nr 1 at 09:30:00
			// and nr 2 at 09:30:01.
			helper.insertEntry(table, row(i + 1, String.format("2026-12-16 09:30:%02d.000", i), forces[i]));
		}
		for (int[] marker : markers) {
			// Marker rows sit half a second after the sample of their second and carry null force,
			// which row() turns into a null temperature too.
			helper.insertEntry(table, row(marker[0], String.format("2026-12-16 09:30:%02d.500", marker[1]), null));
		}
		ContentValues support = new ContentValues();
		String[] columns = app.getResources().getStringArray(R.array.support_table_column_name_insert);
		// day as dd.MM.yy becomes 20yy-MM-dd for the created column.
		String created = "20" + day.substring(6) + "-" + day.substring(3, 5) + "-" + day.substring(0, 2);
		// Values pair with columns by index; columns may list no more than these seven entries, or
		// values[i] throws.
		String[] values = { created + "\t09:30:00.000", "Tuber-01 1 " + day + " 09:30:00.000", "\"" + comment + "\"",
				"Nr.\tDatum\tZeit\tms\tKraft (g)\tTemperatur (C)\t4c", table, "0" };
		for (int i = 0; i < columns.length; i++) {
			support.put(columns[i], values[i]);
		}
		helper.insertEntry(app.getString(R.string.support_table), support);
		helper.close();
		// commit writes synchronously, so the app finds this table as the current one when it
		// starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.current_db_table), table).commit();
	}

	/**
	 * Sample rows get a temperature of 21, marker rows none.
	 */
	private static ContentValues row(int nr, String created, Float force) {
		ContentValues row = new ContentValues();
		row.put("nr", nr);
		row.put("created", created);
		row.put("value", force);
		row.put("temperature", force == null ? null : 21f);
		return row;
	}

	/**
	 * Rows of a query on the app's database, each row's columns joined by '|'.
	 */
	protected List<String> rows(String sql, String... args) {
		MyDBHelper helper = new MyDBHelper(app);
		helper.openDB(false);
		SQLiteDatabase db = helper.getDB();
		List<String> rows = new ArrayList<String>();
		// try-with-resources closes the cursor before the helper; a null column is appended as the
		// text null, so nr 1 with no value gives 1|null.
		try (Cursor c = db.rawQuery(sql, args)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					row.append(i > 0 ? "|" : "").append(c.getString(i));
				}
				rows.add(row.toString());
			}
		}
		helper.close();
		return rows;
	}
}
