/*
 * Puts measurement tables in place with AppDriver's storeTable and checks what the app draws and
 * writes from them: the line and bar tabs of GraphicsActivity, the pie chart intent, the XML
 * export service and the CSV export of FileWriterThread. storeReadOut sets up the shared case of
 * five samples and two negative-numbered rows; other tests use one-row, empty, extra-label and
 * support-less tables, and one blocks the export file paths to check that no thread throws.
 */
package com.cytelin.tuberlog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.cytelin.tuberlog2.diagramm.PieChart;
import com.cytelin.tuberlog2.service.XmlExportService;
import com.cytelin.tuberlog2.util.FileWriterThread;
import com.cytelin.tuberlog2.util.MyDBHelper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.achartengine.GraphicalActivity;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Jobs 9 and 12: the line and bar charts of a stored table; the pie chart and the CSV export,
 * which no screen calls; the exports of a one-row table.
 */
public class StoredTableTest extends AppDriver {

	private static final String TABLE = "Tuber_01_1__16_12_26_09_30_00";

	/**
	 * Forces in load classes 1 (0-50), 2, 3, 3 and none of the four checked, a repeat and a marker.
	 */
	private void storeReadOut() {
		// The default load classes, as MainActivity sets them at its first start.
		PreferenceManager.setDefaultValues(app, R.xml.preferences, true);
		// Samples 20, 70, 120, 130 and 400 fall in classes 1, 2, 3, 3 and outside all four.
		storeTable(TABLE, "16.12.26", "Feld_A", new float[] { 20f, 70f, 120f, 130f, 400f }, new int[] { -1, 1 },
				new int[] { -2, 3 });
	}

	private static String describe(XYSeries series) {
		// Gives the title and each y value cut to a whole number, so a series can be compared as
		// one string.
		StringBuilder text = new StringBuilder(series.getTitle()).append(':');
		for (int i = 0; i < series.getItemCount(); i++) {
			text.append(' ').append((long) series.getY(i));
		}
		return text.toString();
	}

	@Test
	public void lineAndBarChartsOfAStoredTable() {
		// The charts of another measurement were open before.
		storeTable("Tuber_01_2__17_12_26_09_30_00", "17.12.26", "Feld_B", new float[] { 80f });
		// Opening charts without a table extra shows the table already current, here Feld_B's,
		// which the next opening must not keep.
		Robolectric.buildActivity(GraphicsActivity.class).setup();
		storeReadOut();
		Intent intent = new Intent(app, GraphicsActivity.class).putExtra(app.getString(R.string.current_db_table), TABLE);
		GraphicsActivity graphics = Robolectric.buildActivity(GraphicsActivity.class, intent).setup().get();

		GraphicalView line = ((GraphicalActivity) graphics.getLocalActivityManager().getCurrentActivity()).getChartView();
		XYMultipleSeriesDataset values = (XYMultipleSeriesDataset) line.getDataset();
		// Force, repeat and marker each get a series; repeat and marker each hold a single point.
		assertEquals(3, values.getSeriesCount());
		assertEquals("Force (g): 20 70 120 130 400", describe(values.getSeriesAt(0)));
		assertEquals("Repeat: 600", describe(values.getSeriesAt(1)));
		assertEquals("Marker: 600", describe(values.getSeriesAt(2)));
		assertEquals("Tuber-01 1 16.12.26 09:30:00", line.getRenderer().getChartTitle());
		assertEquals(Color.BLUE, line.getRenderer().getSeriesRendererAt(2).getColor());

		graphics.getTabHost().setCurrentTab(1);
		GraphicalView bars = ((GraphicalActivity) graphics.getLocalActivityManager().getCurrentActivity()).getChartView();
		XYMultipleSeriesDataset shares = (XYMultipleSeriesDataset) bars.getDataset();
		assertEquals(4, shares.getSeriesCount());
		// Shares are percentages of the five samples: one in 0-50 gives 20, one in 50-100 gives
		// 20, two in 100-150 give 40; 400 is in no class, so the four add up to 80.
		assertEquals("[0 - 50]: 20", describe(shares.getSeriesAt(0)));
		assertEquals("[50 - 100]: 20", describe(shares.getSeriesAt(1)));
		assertEquals("[100 - 150]: 40", describe(shares.getSeriesAt(2)));
		assertEquals("[150 - 200]: 0", describe(shares.getSeriesAt(3)));
		assertEquals("Tuber-01 1 16.12.26 09:30:00", bars.getRenderer().getChartTitle());
	}

	private void exportXml(String table) {
		Intent export = new Intent(app, XmlExportService.class).putExtra("db_table", table);
		// startCommand runs the service's command directly, so the file is written without a
		// running system service.
		Robolectric.buildService(XmlExportService.class, export).create().startCommand(0, 1);
	}

	@Test
	public void oneRowAndEmptyTablesExportWholeWithTheirFullStartTime() {
		// Non-zero seconds show the export keeps the full start time.
		String table = "Tuber_01_3__18_12_26_09_30_07";
		storeTable(table, "18.12.26", "Solo", new float[] { 150f });
		exportXml(table);
		String x = exported(table + ".xml", text -> text.endsWith("</NewDataSet>"));
		assertTrue(x, x.contains("MeasurementSeriesStart=\"2026-12-18T09:30:07\""));
		assertEquals(x, 1, x.split("<ReadOut>").length - 1);
		new FileWriterThread(app, table);
		assertEquals("1;2026.12.16;09:30:00;000;150.00;021.00;",
				exported(table + ".csv", text -> text.split("\r\n").length == 2).split("\r\n")[1]);

		String empty = "Tuber_01_4__19_12_26_09_30_00";
		storeTable(empty, "19.12.26", "Leer", new float[0]);
		exportXml(empty);
		// An empty table still gets a complete document, only without ReadOut elements.
		assertFalse(exported(empty + ".xml", text -> text.endsWith("</NewDataSet>")).contains("<ReadOut>"));
	}

	@Test
	public void anExportWhoseFileCannotBeMadeStopsQuietly() throws Exception {
		storeReadOut();
		File folder = new File(Environment.getExternalStorageDirectory(), "TuberLog");
		// Folders stand where the files would go.
		assertTrue(new File(folder, TABLE + ".xml").mkdirs() && new File(folder, TABLE + ".csv").mkdirs());
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions from any thread that dies, as the exports run off the test thread;
		// the old handler is put back in finally so later tests keep it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			exportXml(TABLE);
			new FileWriterThread(app, TABLE);
			// Gives the writer thread time to run and fail.
			Thread.sleep(1000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("[]", crashes.toString());
	}

	/**
	 * The line chart of the current table.
	 */
	private GraphicalView lineChart() {
		// No table extra: the activity shows the current table, the one stored last.
		GraphicsActivity graphics = Robolectric.buildActivity(GraphicsActivity.class).setup().get();
		return ((GraphicalActivity) graphics.getLocalActivityManager().getCurrentActivity()).getChartView();
	}

	@Test
	public void lineChartsOfSevenLabelsAndOfATableWithoutItsSupportRow() {
		String seven = "Tuber_01_5__20_12_26_09_30_00";
		storeTable(seven, "20.12.26", "Feld_C", new float[] { 60f, 90f });
		MyDBHelper helper = new MyDBHelper(app);
		helper.openDB(true);
		// A label line with more columns than the stored ones.
		helper.getDB().execSQL("UPDATE support_table SET raw_label = ? WHERE formatted_tableId = ?", new Object[] {
				"Nr.\tDatum\tZeit\tms\tKraft (g)\tTemperatur (C)\tFeuchte (%)\t4c", seven });
		helper.close();
		GraphicalView line = lineChart();
		// The chart still draws four series, each with its own renderer.
		assertEquals(4, ((XYMultipleSeriesDataset) line.getDataset()).getSeriesCount());
		assertEquals(4, line.getRenderer().getSeriesRendererCount());

		String unnamed = "Tuber_01_6__21_12_26_09_30_00";
		storeTable(unnamed, "21.12.26", "Feld_D", new float[] { 70f, 80f });
		helper.openDB(true);
		helper.getDB().delete("support_table", "formatted_tableId = ?", new String[] { unnamed });
		helper.close();
		// Without its support row the table still charts its force values.
		assertEquals("Force (g): 70 80", describe(((XYMultipleSeriesDataset) lineChart().getDataset()).getSeriesAt(0)));
	}

	@Test
	public void pieChartCountsValuesPerLoadClass() {
		storeReadOut();
		// execute hands back the intent that starts GraphicalActivity with the pie chart.
		Intent intent = new PieChart().execute(app);
		GraphicalActivity pie = Robolectric.buildActivity(GraphicalActivity.class, intent).setup().get();
		CategorySeries slices = (CategorySeries) pie.getChartView().getDataset();
		assertEquals("Verteilung", pie.getTitle().toString());
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < slices.getItemCount(); i++) {
			text.append(slices.getCategory(i)).append('=').append((long) slices.getValue(i)).append(' ');
		}
		// Counts per class for samples 20, 70, 120, 130 and 400: one, one, two, none, with 400 in
		// no class.
		assertEquals("Klasse 0=1 Klasse 1=1 Klasse 2=2 Klasse 3=0 ", text.toString());
	}

	@Test
	public void csvExportWritesHeaderAndRowsInOrder() {
		storeReadOut();
		new FileWriterThread(app, TABLE);
		// The header, the two negative rows and five samples make eight lines.
		String[] lines = exported(TABLE + ".csv", text -> text.split("\r\n").length == 8).split("\r\n");
		assertEquals("Nr.;Datum;Zeit;ms;Kraft (g);Temperatur (C)", lines[0]);
		// Negative rows come first, sorted by nr, with zero value and temperature.
		assertEquals("-2;2026.12.16;09:30:03;500;000.00;000.00;", lines[1]);
		assertEquals("-1;2026.12.16;09:30:01;500;000.00;000.00;", lines[2]);
		assertEquals("1;2026.12.16;09:30:00;000;020.00;021.00;", lines[3]);
		assertEquals("5;2026.12.16;09:30:04;000;400.00;021.00;", lines[7]);
	}
}
