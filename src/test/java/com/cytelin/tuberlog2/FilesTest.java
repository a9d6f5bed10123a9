/*
 * Tests the list of stored files opened by button_3, over two tables written straight into the
 * database by storeTable. Opening one starts GraphicsActivity and then XmlExportService with its
 * table name; a long press asks before deleting, and confirming removes both the table's support
 * row and the table itself.
 */
package com.cytelin.tuberlog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.cytelin.tuberlog2.service.XmlExportService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 8: the files stored on the phone: open one, delete one.
 */
public class FilesTest extends AppDriver {

	private static final String FIRST = "Tuber_01_1__16_12_26_09_30_00";
	private static final String SECOND = "Tuber_01_2__17_12_26_10_00_00";

	private AlertDialog openFiles() {
		// The second table starts a day after the first, which fixes the order in the list.
		storeTable(FIRST, "16.12.26", "Feld_A", new float[] { 120f });
		storeTable(SECOND, "17.12.26", "Feld_B", new float[] { 80f });
		startApp();
		click(main, R.id.button_3);
		AlertDialog files = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, files.getListView().getAdapter().getCount());
		return files;
	}

	@Test
	public void openingAFileShowsItsChartsAndExportsIt() {
		AlertDialog files = openFiles();
		// The newest first.
		shadowOf(files).clickOnItem(1);
		Intent graphics = shadowOf(app).getNextStartedActivity();
		assertEquals(GraphicsActivity.class.getName(), graphics.getComponent().getClassName());
		assertEquals(FIRST, graphics.getStringExtra(main.getString(R.string.current_db_table)));
		Intent[] export = new Intent[1];
		// The export service starts after the graphics screen, so it is polled; the assignment in
		// the condition keeps the intent found.
		waitFor("export", () -> (export[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(XmlExportService.class.getName(), export[0].getComponent().getClassName());
		assertEquals(FIRST, export[0].getStringExtra("db_table"));
	}

	@Test
	public void longPressDeletesAFile() {
		AlertDialog files = openFiles();
		ListView list = files.getListView();
		// The long-press listener is called directly with no row view; position 0 is SECOND.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		idle();
		AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(delete).getMessage().toString().contains("Tuber-01 1 17.12.26 09:30:00"));
		// The negative button cancels, so nothing is deleted before the second long press.
		delete.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		idle();
		delete = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(delete).getMessage().toString().contains("Tuber-01 1 16.12.26 09:30:00"));
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Only SECOND's support row remains, and sqlite_master no longer lists a table named
		// FIRST.
		assertEquals("[" + SECOND + "]", rows("SELECT formatted_tableId FROM support_table").toString());
		assertEquals(0, rows("SELECT name FROM sqlite_master WHERE name = ?", FIRST).size());
	}
}
