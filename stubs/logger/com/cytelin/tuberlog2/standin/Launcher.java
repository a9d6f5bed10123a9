/*
 * The start: runs the app under Robolectric, its host here. It grants the permissions and turns
 * location and Bluetooth on as a user would, creates MainActivity through its lifecycle, plays the
 * radio whose discovery finds the stand-in logger (holding two stored measurements), and prints
 * what the screen then shows: the device list and the status line.
 * Run by: mvn -q test-compile exec:exec@start
 */
package com.cytelin.tuberlog2.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cytelin.tuberlog2.MainActivity;
import com.cytelin.tuberlog2.R;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setLocationEnabled(true);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);

		StandInLogger logger = new StandInLogger();
		long hour = 3_600_000L;
		logger.store(new Date(System.currentTimeMillis() - 48 * hour), "Feld_A",
				new float[] { 120.5f, 21.0f }, new float[] { 310.0f, 21.5f });
		logger.store(new Date(System.currentTimeMillis() - 24 * hour), "Feld_B",
				new float[] { 80.0f, 19.5f });
		logger.start();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		if (!adapter.isDiscovering()) {
			throw new AssertionError("the app did not start discovery");
		}
		// The radio reports what its scan finds.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		found.putExtra(BluetoothDevice.EXTRA_DEVICE, logger.getDevice());
		found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -58);
		app.sendBroadcast(found);
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.ss_list);
		System.out.println(main.getString(R.string.app_name) + " is running.");
		System.out.println("Status: " + ((TextView) main.findViewById(R.id.work_status)).getText());
		System.out.println("Loggers found (signal in dBm, name):");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}
		logger.stop();
	}
}
