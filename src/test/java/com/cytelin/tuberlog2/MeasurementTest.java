/*
 * Tests a measurement from start to stop: setting the logger's clock, the countdown, repeat and
 * marker buttons and the rows they store, the hour picker's upper bound, storing on the logger
 * after stop, and the online gauges with their acoustic alerts and colours. Each test connects
 * through AppDriver and fills the start dialog; the logger's clock, samples and state are set and
 * read on StandInLogger, while rows are read from the app's database.
 */
package com.cytelin.tuberlog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.cytelin.tuberlog2.view.DigitalStyleTimePicker;
import com.cytelin.tuberlog2.view.RollingDigitPicker;
import com.cytelin.tuberlog2.view.VerticalGaugeView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 3, 4 and 5: start a measurement, stop it, and follow it online.
 */
public class MeasurementTest extends AppDriver {

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Connects and taps Start: the start dialog.
	 */
	private Dialog startDialog() {
		connect();
		click(main, R.id.button_1);
		// The start dialog is the one holding start_m_button; it is polled so it is still found if
		// shown only after later looper work.
		waitFor("start dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.start_m_button) != null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Fills the start dialog and starts: one hour, the comment, online output.
	 */
	private void startMeasurement(String comment, boolean online) {
		Dialog dialog = startDialog();
		((EditText) dialog.findViewById(R.id.comment_editor)).setText(comment);
		((CheckBox) dialog.findViewById(R.id.measure_dialog_checkbox)).setChecked(online);
		dialog.findViewById(R.id.start_m_button).performClick();
		// Measuring is shown by button_1 switching to its second label.
		waitFor("measuring", () -> text(R.id.button_1).equals(main.getString(R.string.action_bar_measure_label2)));
	}

	@Test
	public void startSetsTheClockCountsDownAndRecordsRepeatsAndMarkers() {
		// The logger's clock starts two days behind, so a timestamp starting with today's date
		// shows the start set it from the phone.
		logger.passTime(-2 * 24 * 3_600_000L);
		startMeasurement("", false);
		assertTrue(logger.isMeasuring());
		String started = PreferenceManager.getDefaultSharedPreferences(app)
				.getString(main.getString(R.string.measure_timestamp), "");
		assertTrue(started, started.startsWith(new SimpleDateFormat("dd.MM.yy").format(new Date())));

		// idleFor advances the paused looper's clock by 60 s, running the countdown's delayed
		// ticks; one hour minus 60 s is 3540 s, and 3539 allows for a tick falling just past the
		// boundary.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		String[] left = text(R.id.coutn_down_view).split(":");
		int seconds = Integer.parseInt(left[0]) * 3600 + Integer.parseInt(left[1]) * 60 + Integer.parseInt(left[2]);
		assertTrue(text(R.id.coutn_down_view), seconds >= 3539 && seconds <= 3540);

		click(main, R.id.increment_button);
		// After one repeat the label shows the next number, 2, while the first repeat row stores
		// counter 1.
		assertEquals(main.getString(R.string.action_bar_read_label2) + " (2)", text(R.id.increment_button));
		waitFor("repeat row", () -> rows("SELECT counter FROM iterattion_table").size() == 1);
		click(main, R.id.mark_button);
		// After one marker the label shows 1, while its row stores counter 0.
		assertEquals(main.getString(R.string.action_bar_open_label2) + " (1)", text(R.id.mark_button));
		waitFor("marker row", () -> rows("SELECT counter FROM marker_table").size() == 1);
		assertEquals("Tuber-01|" + started + "|1",
				rows("SELECT logger, ref_created, counter FROM iterattion_table").get(0));
		assertEquals("Tuber-01|" + started + "|0",
				rows("SELECT logger, ref_created, counter FROM marker_table").get(0));
	}

	@Test
	public void aDurationTypedTooLongIsCutToTheLongest() {
		RollingDigitPicker hours = ((DigitalStyleTimePicker) startDialog().findViewById(R.id.time_picker)).getHour();
		// Child 1 of the hour picker is its text field.
		EditText field = (EditText) hours.getChildAt(1);
		// The value is beyond even the int range; it must end at 15, the largest hour.
		field.setText("99999999999");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(15, hours.getValue());
	}

	@Test
	public void stopStoresTheMeasurementOnTheLogger() {
		startMeasurement("", false);
		// One sample is recorded, so stopping leaves exactly one measurement stored.
		logger.sample(120f, 21f);
		click(main, R.id.button_1);
		waitFor("stopped", () -> text(R.id.button_1).equals(main.getString(R.string.action_bar_measure_label1)));
		assertFalse(logger.isMeasuring());
		assertEquals(1, logger.getStoredCount());
		assertTrue(main.findViewById(R.id.button_2).isEnabled());

		// The radio reports the link down; the app scans again.
		Intent down = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		down.putExtra(BluetoothDevice.EXTRA_DEVICE, logger.getDevice());
		app.sendBroadcast(down);
		idle();
		// A link-down broadcast for the logger sends the app back to scanning.
		assertEquals(main.getString(R.string.work_status_scanning), text(R.id.work_status));

		// Read out lists it, with the comment that an empty field gives.
		click(main, R.id.button_2);
		waitFor("list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, list.getListView().getAdapter().getCount());
		assertTrue(list.getListView().getAdapter().getItem(0).toString().contains("\"no_comment\""));
	}

	@Test
	public void onlineGaugesAlertAtTheirThresholds() {
		// Yellow from 200 and red from 350, with sound on: force 350 is red, 250 lies in 200..349
		// and is yellow, 100 is below 200 and green.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.online_yellow_val_key), "200")
				.putString(app.getString(R.string.online_red_val_key), "350")
				.putBoolean(app.getString(R.string.online_acoustic_key), true).commit();
		for (int raw : new int[] { R.raw.audio_1, R.raw.audio_2, R.raw.audio_3 }) {
			// ShadowMediaPlayer needs media info for each data source, here 200 ms long, so the
			// alert sounds can be prepared and played.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ app.getPackageName() + "/" + raw), new ShadowMediaPlayer.MediaInfo(200, 0));
		}
		startMeasurement("Feld A", true);
		SignalStrengthActivity tab = signalTab();
		// Online output adds two gauges to the frame.
		assertEquals(2, ((TableRow) tab.findViewById(R.id.online_trekking_layout_frame)).getChildCount());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String[] expected = { "online_acoustic_red", "online_acoustic_yellow", "online_acoustic_green" };
		int[] colours = { Color.RED, Color.YELLOW, Color.GREEN };
		float[] forces = { 350f, 250f, 100f };
		for (int i = 0; i < forces.length; i++) {
			logger.sample(forces[i], 21f);
			final String hits = Integer.toString(i + 1);
			// txt_left counts samples received, so sample i is handled once it reads i+1.
			waitFor("online sample", () -> hits.equals(((TextView) tab.findViewById(R.id.txt_left)).getText().toString()));
			// Notification 1010 is posted on the channel of the alert level the sample reached.
			assertEquals(expected[i], shadowOf(notifications).getNotification(1010).getChannelId());
			// The force gauge draws its background, then its bar, in the colour that it alerts.
			List<Integer> drawn = new ArrayList<Integer>();
			((VerticalGaugeView) ((TableRow) tab.findViewById(R.id.online_trekking_layout_frame)).getChildAt(1))
					.onDraw(new Canvas() {
						@Override
						public void drawRect(float left, float top, float right, float bottom, Paint paint) {
							drawn.add(paint.getColor());
						}
					});
			assertEquals(colours[i], (int) drawn.get(1));
		}

		// Closing the app lets the screen's lock go.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause().stop().destroy();
		controller = null;
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
