package com.cytelin.tuberlog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import com.cytelin.tuberlog2.bluetooth.BluetoothConnector;
import com.cytelin.tuberlog2.standin.StandInLogger;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1 and 2: the start up to the device list; connect, battery and memory, disconnect; a link
 * that fails or is lost.
 */
public class ConnectionTest extends AppDriver {

	private String status() {
		return ((TextView) main.findViewById(R.id.work_status)).getText().toString();
	}

	@Test
	public void startScansAndListsTheLogger() {
		startApp();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(main.getString(R.string.work_status_scanning), status());
		discover();
		assertEquals(1, deviceList().getAdapter().getCount());
		assertEquals("-58\t\t" + StandInLogger.NAME, deviceList().getAdapter().getItem(0).toString());
	}

	@Test
	public void connectShowsBatteryAndMemoryThenDisconnects() {
		logger.store(new java.util.Date(), "Feld_A", new float[] { 100f, 20f }, new float[] { 120f, 20f });
		connect();
		assertTrue(BluetoothConnector.isConnected());
		assertEquals(87, progress(R.id.battery_widget));
		assertEquals(2, progress(R.id.memory_widget));
		assertEquals(StandInLogger.NAME,
				((TextView) main.findViewById(R.id.infobar_current_device)).getText().toString());
		assertEquals(main.getString(R.string.info_action_value_connected), status());

		tapDevice();
		waitFor("disconnect", () -> main.getString(R.string.disconnected).equals(status()));
		waitFor("link closed", () -> !BluetoothConnector.isConnected());
	}

	@Test
	public void aLoggerOutOfReachFailsAndScanningGoesOn() throws Exception {
		logger.stop();
		// Its socket refuses to connect.
		logger.getDevice().createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		startApp();
		discover();
		tapDevice();
		waitFor("failure", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.toast_connection_failed1) + "\t " + StandInLogger.NAME + "\t "
				+ main.getString(R.string.toast_connection_failed2), ShadowToast.getTextOfLatestToast());
		assertFalse(BluetoothConnector.isConnected());
		assertTrue(main.findViewById(R.id.button_2).isEnabled());
		assertEquals(main.getString(R.string.disconnected), status());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void aLostLinkIsShown() throws Exception {
		connect();
		logger.stop();
		waitFor("link lost", () -> main.getString(R.string.disconnected).equals(status()));
		assertFalse(BluetoothConnector.isConnected());
	}
}
