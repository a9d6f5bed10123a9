/*
 * Tests the link to the logger through AppDriver: the scan at start-up and the device list, a
 * phone without Bluetooth, connecting and reading battery and memory, disconnecting by tapping the
 * device again, a link that comes up at once, highlighting in a long device list, a connect that
 * fails and a link that is lost. Each test builds the app itself, so it can set up the radio or
 * the logger before or after the activity starts.
 */
package com.cytelin.tuberlog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.cytelin.tuberlog2.bluetooth.BluetoothConnector;
import com.cytelin.tuberlog2.standin.StandInLogger;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1 and 2: the start up to the device list; connect, battery and memory, disconnect; a link
 * that fails or is lost.
 */
public class ConnectionTest extends AppDriver {

	private String status() {
		return ((TextView) main.findViewById(R.id.work_status)).getText().toString();
	}

	/**
	 * The radio finds another device, or reports that one dropped its link.
	 */
	private void radio(String action, String address, String name) {
		// getRemoteDevice gives a device for any address; its name is set so the list row can show
		// it.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Every device this helper reports has RSSI -70, unlike the -58 of discover.
		app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -70));
		idle();
	}

	@Test
	public void startScansAndListsTheLogger() {
		startApp();
		// Starting the app alone begins discovery and shows the scanning status.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(main.getString(R.string.work_status_scanning), status());
		discover();
		assertEquals(1, deviceList().getAdapter().getCount());
		// A row reads RSSI, two tabs, then the device name.
		assertEquals("-58\t\t" + StandInLogger.NAME, deviceList().getAdapter().getItem(0).toString());

		// Closed, the device list hears the app no more.
		controller.pause().stop().destroy();
		controller = null;
		// After destroy, no receiver may be left registered for the discovery task intent.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(SignalStrengthActivity.START_DISCOVERY_TASK)).isEmpty());
	}

	@Test
	public void aPhoneWithoutBluetoothSaysSoAndCloses() {
		// Makes the phone appear to have no Bluetooth adapter before the activity is built.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		startApp();
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.no_bluetooth_text), shadowOf(notice).getMessage().toString());
		// Confirming the notice must finish the activity; it is destroyed here, so teardown is
		// told to skip it.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();
		controller = null;
	}

	@Test
	public void connectShowsBatteryAndMemoryThenDisconnects() {
		// Two stored measurements make the memory bar read 2.
		logger.store(new java.util.Date(), "Feld_A", new float[] { 100f, 20f }, new float[] { 120f, 20f });
		connect();
		assertTrue(BluetoothConnector.isConnected());
		assertEquals(87, progress(R.id.battery_widget));
		assertEquals(2, progress(R.id.memory_widget));
		assertEquals(StandInLogger.NAME,
				((TextView) main.findViewById(R.id.infobar_current_device)).getText().toString());
		assertEquals(main.getString(R.string.info_action_value_connected), status());

		// Tapping the connected device again disconnects; the status changes first, then the
		// connector's static flag drops.
		tapDevice();
		waitFor("disconnect", () -> main.getString(R.string.disconnected).equals(status()));
		waitFor("link closed", () -> !BluetoothConnector.isConnected());
	}

	@Test
	public void aLinkThatComesUpAtOnceKeepsItsParser() throws Exception {
		// With no link setup delay the connector is up before the app's timer would kill the older
		// connector's parser.
		logger.setLinkSetup(0);
		logger.store(new java.util.Date(), "Feld_A", new float[] { 100f, 20f });
		connect();
		// Past the 600 ms after which the connector before this one has its parser killed.
		Thread.sleep(1000);
		click(main, R.id.button_2);
		waitFor("measurement list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
	}

	@Test
	public void pickingAnotherLoggerWhileTheConnectedOneIsOffScreen() {
		startApp();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		// Devices 02 to 30 fill positions 0 to 28, so the logger lands at position 29, below the
		// rows the list shows.
		for (int i = 2; i <= 30; i++) {
			radio(BluetoothDevice.ACTION_FOUND, String.format("00:1A:7D:DA:72:%02d", i), String.format("Tuber-%02d", i));
		}
		radio(BluetoothDevice.ACTION_FOUND, StandInLogger.ADDRESS, StandInLogger.NAME);
		ListView list = deviceList();
		list.performItemClick(list.getAdapter().getView(29, null, list), 29, 29);
		idle();
		// The list shows its top rows; the connected logger is the last.
		assertTrue(list.getLastVisiblePosition() < 29);
		// Picking position 0 must highlight its row in green and reset the off-screen logger row
		// to white.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		assertEquals(Color.GREEN, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
		assertEquals(Color.WHITE, ((ColorDrawable) list.getAdapter().getView(29, null, list).getBackground()).getColor());
	}

	@Test
	public void aLoggerOutOfReachFailsAndScanningGoesOn() throws Exception {
		logger.stop();
		// Its socket refuses to connect.
		logger.getDevice().createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		startApp();
		discover();
		tapDevice();
		// The failure toast names the logger between its two text parts, separated by a tab and a
		// space.
		waitFor("failure", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.toast_connection_failed1) + "\t " + StandInLogger.NAME + "\t "
				+ main.getString(R.string.toast_connection_failed2), ShadowToast.getTextOfLatestToast());
		assertFalse(BluetoothConnector.isConnected());
		// After the failure the app is back to disconnected with read-out enabled and discovery
		// running.
		assertTrue(main.findViewById(R.id.button_2).isEnabled());
		assertEquals(main.getString(R.string.disconnected), status());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void aLostLinkIsShown() throws Exception {
		connect();
		// A headset that drops its link is no concern of the logger's.
		radio(BluetoothDevice.ACTION_ACL_DISCONNECTED, "11:22:33:44:55:66", "Headset");
		// Status and current device are unchanged by the other device's drop.
		assertEquals(main.getString(R.string.info_action_value_connected), status());
		assertEquals(StandInLogger.NAME,
				((TextView) main.findViewById(R.id.infobar_current_device)).getText().toString());
		// Stopping the logger ends the link from its side: the connector's read ends without a
		// stop, so it clears its flag and reports the loss.
		logger.stop();
		waitFor("link lost", () -> main.getString(R.string.disconnected).equals(status()));
		assertFalse(BluetoothConnector.isConnected());
	}
}
