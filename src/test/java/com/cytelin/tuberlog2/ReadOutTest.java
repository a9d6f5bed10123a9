/*
 * Drives the read-out of stored measurements through the app with the logger object from
 * AppDriver: the test stores measurements in the logger, connects, taps Read out, then taps a row
 * of the list dialog to download that measurement. The helpers wait for that list dialog, read a
 * row's background colour and catch the activity a download starts; they build on AppDriver's
 * main, app, click, waitFor, rows and exported. The checks cover the stored table and support row,
 * the progress dialog, the XML export, a cancelled transfer, and how rows are coloured and refused
 * once downloaded.
 */
package com.cytelin.tuberlog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cytelin.tuberlog2.service.XmlExportService;
import com.cytelin.tuberlog2.util.MeasureDataWriter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 6: reading measurements out of the logger.
 */
public class ReadOutTest extends AppDriver {

	/**
	 * The first measurement's start time, given both to the logger and to MeasureDataWriter so
	 * that the repeat and marker rows carry the same start and are joined into that measurement's
	 * table.
	 */
	private static final String START = "16.12.26 09:30:00";

	private static Date date(String text) throws Exception {
		// The two-digit yy year is read by SimpleDateFormat within a window around the current
		// date, so "26" gives 2026 as the expected strings assume; the default time zone applies.
		return new SimpleDateFormat("dd.MM.yy HH:mm:ss").parse(text);
	}

	/**
	 * Taps Read out and waits for the list of the logger's measurements.
	 */
	private AlertDialog readOut() {
		click(main, R.id.button_2);
		// With null, any showing list dialog matches, since the latest dialog is then never equal
		// to before.
		return seriesList(null);
	}

	private AlertDialog seriesList(Dialog before) {
		// Only a list-style AlertDialog has a non-null list view, so plain message dialogs shown
		// on the way are not taken for the list.
		waitFor("measurement list", () -> ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static int rowColour(AlertDialog list, int position) {
		ListView view = list.getListView();
		// Builds a fresh row view from the adapter rather than reading a laid-out child, so it
		// works before the list is drawn; a background that is not a ColorDrawable would fail the
		// cast.
		TextView row = view.getAdapter().getView(position, null, view).findViewById(android.R.id.text1);
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	private Intent download(AlertDialog list, int position) {
		shadowOf(list).clickOnItem(position);
		Intent[] graphics = new Intent[1];
		// The one-element array lets the lambda hand back the intent; getNextStartedActivity
		// removes it from the queue, so each started activity is seen once.
		waitFor("download", () -> (graphics[0] = shadowOf(app).getNextStartedActivity()) != null);
		return graphics[0];
	}

	@Test
	public void downloadRereadsADamagedLineStoresJoinsMarkersAndExports() throws Exception {
		// Three samples of value and temperature; the stored times below show them half a second
		// apart, 09:30:00.000, .500 and 01.000.
		logger.store(date(START), "Feld_A", new float[] { 120.5f, 21.0f }, new float[] { 310.0f, 21.5f },
				new float[] { 95.0f, 22.0f });
		logger.store(date("17.12.26 10:00:00"), "Feld_B", new float[] { 80.0f, 20.0f });
		// The download has to read one damaged line again and still store all three samples.
		logger.spoilChecksumOnce(2);
		MeasureDataWriter marks = new MeasureDataWriter(app, "Tuber-01", START);
		marks.incrementReplay();
		// Repeat and marker writes land asynchronously, so each row is awaited before the next
		// call and before stop.
		waitFor("repeat", () -> rows("SELECT * FROM iterattion_table").size() == 1);
		marks.incrementMarker();
		waitFor("marker", () -> rows("SELECT * FROM marker_table").size() == 1);
		marks.stop();

		connect();
		// The list is newest first, so row 1 is the older Feld_A measurement.
		Intent graphics = download(readOut(), 1);
		assertEquals(GraphicsActivity.class.getName(), graphics.getComponent().getClassName());
		// The logger name with '-' turned to '_', the series number 1, then the start time with
		// each separator as '_'.
		String table = "Tuber_01_1__16_12_26_09_30_00";
		assertEquals(table, graphics.getStringExtra(main.getString(R.string.current_db_table)));
		ProgressDialog progress = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) {
				progress = (ProgressDialog) d;
			}
		}
		// Max and progress both equal the three samples, so the bar ran to its end.
		assertEquals(3, progress.getMax());
		assertEquals(3, progress.getProgress());

		// The -2 and -1 rows joined from the marker and repeat tables keep only their nr here:
		// replaceAll cuts off their times, which depend on when the writer ran.
		assertEquals("[-2, -1, 1|2026-12-16 09:30:00.000|120.5|21, 2|2026-12-16 09:30:00.500|310|21.5, "
				+ "3|2026-12-16 09:30:01.000|95|22]",
				rows("SELECT nr, created, value, temperature FROM " + table + " ORDER BY nr, created").toString()
						.replaceAll("-2\\|[^,]*", "-2").replaceAll("-1\\|[^,]*", "-1"));
		assertEquals("[2026-12-16\t09:30:00.000|Tuber-01 1 16.12.26 09:30:00.000|\"Feld_A\"|0]",
				rows("SELECT created, top_line, komment, empty FROM support_table").toString());

		// The download also queued the export service; the test runs it by hand because
		// Robolectric does not start it.
		Intent export = shadowOf(app).getNextStartedService();
		assertEquals(table, export.getStringExtra("db_table"));
		Robolectric.buildService(XmlExportService.class, export).create().startCommand(0, 1);
		// Waits until the file ends with its closing tag, so a half-written file is not read.
		String x = exported(table + ".xml", text -> text.endsWith("</NewDataSet>"));
		assertTrue(x, x.contains("DataLoggerIdentifier=\"Tuber_01\""));
		assertTrue(x, x.contains("MeasurementSeriesIdentifier=\"Feld_A\""));
		assertTrue(x, x.contains("<SingleEvents><Event Id=\"1\" Time=\""));
		assertTrue(x, x.contains("<PeriodEvents><Event Id=\"1\" Start=\"2026-12-16T09:30:00\" End=\""));
		assertTrue(x, x.contains("End=\"2026-12-16T09:30:01.000\" /></PeriodEvents>"));
		// Only the three sample rows become ReadOut elements, not the -2 and -1 rows: the split
		// gives one piece more than there are tags.
		assertEquals(x, 3, x.split("<ReadOut>").length - 1);
		// The second sample: the date at midnight, the time of day as a duration, and its 500 ms
		// apart.
		assertTrue(x, x.contains("<ReadOut><Impact_x0020_No>2</Impact_x0020_No><Date>2026-12-16T00:00:00</Date>"
				+ "<Time>PT09H30M00S</Time><Milliseconds>500</Milliseconds>"
				+ "<Timestamp>2026-12-16T09:30:00.500</Timestamp>"));

		// The next read-out on the same link stores the next measurement in its own table.
		download(readOut(), 0);
		// The second measurement gets series number 2 and its own start time in its table name; nr
		// > 0 keeps only sample rows.
		assertEquals("[1|80]", rows("SELECT nr, value FROM Tuber_01_2__17_12_26_10_00_00 WHERE nr > 0").toString());
	}

	@Test
	public void aCancelledDownloadIsDroppedAndTheNextReadOutListsAgain() throws Exception {
		float[][] samples = new float[3000][];
		// One shared array in all 3000 places is enough, as the samples are only read; their
		// number makes the transfer take many progress steps.
		Arrays.fill(samples, new float[] { 100f, 20f });
		logger.store(date(START), "Lang", samples);
		connect();
		shadowOf(readOut()).clickOnItem(0);
		// Idling would run the progress messages until the transfer ends: run them one at a time.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				|| ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() == 0) {
			if (looper.isIdle()) {
				// The transfer runs on another thread, so an idle looper only means its next
				// message has not come yet.
				Thread.sleep(1);
			} else {
				looper.runOneTask();
			}
		}
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		progress.cancel();
		Thread.sleep(1000); // a user taps again later than that
		idle();
		assertFalse(progress.isShowing());
		// A progress below the 3000 samples shows the cancel came while the transfer was still
		// running.
		assertTrue(progress.getProgress() < 3000);
		assertEquals(0, rows("SELECT * FROM support_table").size());
		// Neither a support row nor any Tuber table is left behind.
		assertEquals(0, rows("SELECT name FROM sqlite_master WHERE name LIKE 'Tuber%'").size());
		// Even when the transfer ended before the cancel came, no charts open on the dropped table.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertEquals(1, readOut().getListView().getAdapter().getCount());
	}

	@Test
	public void emptyAndDownloadedMeasurementsAreColouredAndNotStoredTwice() throws Exception {
		logger.store(date(START), "Feld_A", new float[] { 120.5f, 21.0f });
		logger.store(date("17.12.26 10:00:00"), "Leer");
		connect();
		AlertDialog list = readOut();
		// The newest first: row 0 is the empty measurement 2.
		assertEquals(2, list.getListView().getAdapter().getCount());
		// 0xFF000000 is opaque black, the colour of a measurement not yet tried.
		assertEquals(0xFF000000, rowColour(list, 0));

		shadowOf(list).clickOnItem(0);
		waitFor("empty measurement", () -> main.getString(R.string.toast_empty_measurement)
				.equals(ShadowToast.getTextOfLatestToast()));
		// After the toast the list is shown again and has to be caught anew.
		list = seriesList(null);
		// Once found empty, the measurement's row turns opaque yellow.
		assertEquals(0xFFFFFF00, rowColour(list, 0));
		assertEquals(0xFF000000, rowColour(list, 1));

		download(list, 1);
		list = readOut();
		// The downloaded measurement is now opaque green, and tapping it only shows a toast.
		assertEquals(0xFF00FF00, rowColour(list, 1));
		shadowOf(list).clickOnItem(1);
		waitFor("refused", () -> main.getString(R.string.toast_already_exist)
				.equals(ShadowToast.getTextOfLatestToast()));
		// The refused tap added no second non-empty support row.
		assertEquals(1, rows("SELECT * FROM support_table WHERE empty = 0").size());
	}
}
