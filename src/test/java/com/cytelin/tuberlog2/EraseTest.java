/*
 * Tests erasing the logger's memory from the read-out list: with the default password, with a
 * refused password followed by the right one, and backing out of the password and confirm dialogs
 * to the list. eraseFromList stores one measurement, connects, opens the list and confirms the
 * erase; the tests then check the progress dialog and the logger's stored count.
 */
package com.cytelin.tuberlog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 7: erasing the logger's memory from the measurement list.
 */
public class EraseTest extends AppDriver {

	private AlertDialog waitForDialog(String what, Dialog before) {
		// Waits for a showing AlertDialog other than before; with null any showing AlertDialog
		// qualifies.
		waitFor(what, () -> ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Read out, Erase logger, Continue: the app sends the erase password esys. Returns the
	 * dialog that asked to continue.
	 */
	private Dialog eraseFromList() {
		logger.store(new Date(), "Feld_A", new float[] { 100f, 20f });
		connect();
		click(main, R.id.button_2);
		AlertDialog list = waitForDialog("list", null);
		// The neutral button starts the erase; the positive button of the next dialog confirms it.
		list.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return confirm;
	}

	private void assertErased() {
		// Erasing is done once the latest dialog is a progress dialog that has closed and read-out
		// is enabled again; the bar must have reached its maximum of 1024.
		waitFor("erased", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing() && main.findViewById(R.id.button_2).isEnabled());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(1024, progress.getMax());
		assertEquals(1024, progress.getProgress());
		assertEquals(0, logger.getStoredCount());
	}

	@Test
	public void eraseWithTheDefaultPassword() {
		eraseFromList();
		assertErased();
	}

	@Test
	public void aRefusedPasswordAsksForTheRightOne() {
		// The logger refuses the password the app sends first, so the app must ask for another.
		logger.setPassword("geheim");
		Dialog confirm = eraseFromList();
		AlertDialog password = waitForDialog("password dialog", confirm);
		// Nothing is erased while the password dialog is open.
		assertEquals(1, logger.getStoredCount());
		((EditText) password.findViewById(R.id.pwd_field)).setText("geheim");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertErased();
	}

	@Test
	public void backFromTheEraseDialogsShowsTheListAgain() {
		logger.setPassword("geheim");
		Dialog confirm = eraseFromList();
		AlertDialog password = waitForDialog("password dialog", confirm);
		// Cancelling the password dialog must bring back the list with its single entry.
		password.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(list.isShowing());
		assertEquals(1, list.getListView().getAdapter().getCount());

		// Erase again, then cancel the confirm dialog: the same list dialog must show again and
		// the measurement remain.
		list.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertSame(list, ShadowDialog.getLatestDialog());
		assertTrue(list.isShowing());
		assertEquals(1, logger.getStoredCount());
	}
}
