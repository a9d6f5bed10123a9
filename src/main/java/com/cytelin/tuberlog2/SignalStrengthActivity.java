/*
 * Lists nearby Bluetooth devices whose names contain "Tuber" and keeps the list fresh by
 * restarting discovery each time a round finishes. Tapping a row connects, disconnects or switches
 * device, and the choice is announced by broadcast intents. Two receivers drive the screen:
 * mAdapterStateReceiver takes adapter and discovery events and is registered only between onResume
 * and onPause, while mAppStatusReceiver takes the app's own intents from onCreate until onDestroy.
 * Found devices pass through GuiUpdateByIntentsTask.foundDevice into the list adapter, and at the
 * end of each round finalListCleaning drops devices not seen in that round. Online trekking
 * intents swap the layout for one or two gauges fed from a float array.
 */
package com.cytelin.tuberlog2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.cytelin.tuberlog2.util.MyBluetoothDevice;
import com.cytelin.tuberlog2.view.VerticalGaugeView;

import java.util.Vector;

public class SignalStrengthActivity extends Activity {

	// Debugging
	private static final String TAG = "SignalStrengthActivity";
	private static final boolean D = false;

	/**
	 * Of these actions, mAppStatusReceiver handles the gui ones, while the three
	 * BLUETOOTH_DEVICE_* actions are only sent by this activity.
	 */
	public static final String START_DISCOVERY_TASK = "com.cytelin.gui.START_DISCOVERY_TASK";
	public static final String CANCEL_DISCOVERY_TASK = "com.cytelin.gui.CANCEL_DISCOVERY_TASK";
	public static final String START_ONLINE_TREKKING = "com.cytelin.gui.START_ONLINE_TREKKING";
	public static final String STOP_ONLINE_TREKKING = "com.cytelin.gui.STOP_ONLINE_TREKKING";
	public static final String ONLINE_EVENT_OCCURES = "com.cytelin.gui.ONLINE_EVENT_OCCURES";
	public static final String BLUETOOTH_DEVICE_CONNECT = "com.cytelin.bluetooth.BLUETOOTH_DEVICE_CONNECT";
	public static final String BLUETOOTH_DEVICE_DISCONNECT = "com.cytelin.bluetooth.BLUETOOTH_DEVICE_DISCONNECT";
	public static final String BLUETOOTH_DEVICE_RECONNECT = "com.cytelin.bluetooth.BLUETOOTH_DEVICE_RECONNECT";
	public static final String CLEAR_VIEW = "com.cytelin.gui.CLEAR_VIEW";

	/**
	 * While false, mAdapterStateReceiver ignores every event, so discovery stops restarting
	 * itself; it is read and written only through the synchronized accessors.
	 */
	private boolean discovering;

	private boolean mAdapterReceiverRegistered;
	private boolean isConnecting;

	private BluetoothAdapter bAdapter;

	private ArrayAdapter<MyBluetoothDevice> devDistanceList;
	private GuiUpdateByIntentsTask mGuiUpdater;
	private MyBluetoothDevice mConnectedDevice;

	private TextView mHitCounterView;
	/**
	 * Devices seen in the current discovery round; it is recreated at each DISCOVERY_STARTED and
	 * stays null before the first one.
	 */
	private Vector<MyBluetoothDevice> mRemoteDevice;
	/**
	 * Holds two gauges when both channel preferences are on and one when only one is on.
	 */
	private VerticalGaugeView[] mGauge;
	private ListView mDeviceListView;
	private int mHitCounter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signal_strenght_layout);
		// Registered before the task starts and unregistered only in onDestroy, so app intents
		// still arrive while the activity is paused.
		setAppReceiver();
		prepareSignalView();
		bAdapter = BluetoothAdapter.getDefaultAdapter();
		mGuiUpdater = new GuiUpdateByIntentsTask();
		// The task waits until foundDevice, finalListCleaning or setQuit notifies it.
		mGuiUpdater.execute();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The flag stops the receiver from being registered twice, and onPause clears it after
		// unregistering.
		if (!this.isRegistered()) {
			setBluetoothReceiver();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (this.isRegistered()) {
			unregisterReceiver(mAdapterStateReceiver);
			this.setRegistered(false);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Wakes the waiting background loop so it sees running as false and returns.
		mGuiUpdater.setQuit();
		unregisterReceiver(mAppStatusReceiver);
	}

	public boolean isRegistered()
	{
		return mAdapterReceiverRegistered;
	}

	public void setRegistered(boolean bool)
	{
		mAdapterReceiverRegistered = bool;
	}

	private void setBluetoothReceiver()
	{
		IntentFilter iFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		iFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		iFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

		iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		this.registerReceiver(mAdapterStateReceiver, iFilter);
		this.setRegistered(true);
	}

	private void setAppReceiver()
	{
		IntentFilter iFilter = new IntentFilter(CANCEL_DISCOVERY_TASK);
		iFilter.addAction(START_DISCOVERY_TASK);
		iFilter.addAction(START_ONLINE_TREKKING);
		iFilter.addAction(STOP_ONLINE_TREKKING);
		iFilter.addAction(ONLINE_EVENT_OCCURES);
		iFilter.addAction(CLEAR_VIEW);
		iFilter.addAction("com.cytelin.bluetooth.BLUETOOHT_FAILED");

		this.registerReceiver(mAppStatusReceiver, iFilter);
	}

	private void prepareSignalView()
	{
		devDistanceList = new ArrayAdapter<MyBluetoothDevice>(getApplicationContext(), R.layout.list_item_1)
		{
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent)
			{
				// Reuses a recycled row when there is one; with no connected device the row keeps
				// whatever background it had. The name comparison ignores case.
				if (convertView == null)
				{
					convertView = getLayoutInflater().inflate(R.layout.list_item_1, null);
				}

				if (mConnectedDevice != null)
				{
					if (getItem(position).getName()
							.equalsIgnoreCase(mConnectedDevice.getName()))
					{
						convertView.setBackgroundColor(Color.GREEN);
					} else
					{
						convertView.setBackgroundColor(Color.WHITE);
					}
				}
				return super.getView(position, convertView, parent);
			}
		};

		mDeviceListView = findViewById(R.id.ss_list);

		// prepareSignalView also runs while the gauge layout is shown, for CLEAR_VIEW and the
		// failed action, and that layout may lack ss_list.
		if (mDeviceListView != null)
		{
			mDeviceListView.setBackgroundColor(0);
			mDeviceListView.setCacheColorHint(0);
			mDeviceListView.setBackgroundColor(Color.rgb(255, 255, 255));
			mDeviceListView.setAdapter(devDistanceList);
			mDeviceListView.setOnItemClickListener(mDeviceChoice);
		}

		setTheme(R.style.Theme_DarkText);
	}

	private void bindGauge()
	{
		setContentView(R.layout.online_trekking_layout);

		TableRow tableRowFrame = findViewById(R.id.online_trekking_layout_frame);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		boolean isChannel01 = prefs.getBoolean(
				this.getResources().getString(R.string.online_ch1_key), true);
		
		boolean isChannel02 = prefs.getBoolean(
				this.getResources().getString(R.string.online_ch2_key), true);

		String[] colLabels = getResources().getStringArray(
				R.array.online_bar_labels);

		mHitCounterView = findViewById(R.id.txt_left);
		// The hit counter starts again from zero each time the gauges are rebuilt.
		mHitCounter = 0;
		mHitCounterView.setText("0");

		// Both channels on gives two gauges labelled colLabels[0] and colLabels[1]; only channel 2
		// on gives one gauge labelled colLabels[1]; with neither on no gauge is added.
		if (isChannel01 && isChannel02)
		{
			mGauge = new VerticalGaugeView[2];

			for (int i = 0; i < mGauge.length; i++)
			{
				mGauge[i] = (VerticalGaugeView) getLayoutInflater().inflate(
						R.layout.vertical_gauge_view, null);
				mGauge[i].setLabel(colLabels[i]);
				tableRowFrame.addView(mGauge[i]);
			}
		}
		else if(isChannel01 || isChannel02)
		{
			mGauge = new VerticalGaugeView[1];
			
			mGauge[0] = (VerticalGaugeView) getLayoutInflater().inflate(
						R.layout.vertical_gauge_view, null);
			
			// The label records which channel the single gauge shows; ONLINE_EVENT_OCCURES
			// compares it with colLabels[0] to choose f[0] or f[1].
			if(isChannel01)
				mGauge[0].setLabel(colLabels[0]);
			
			if(isChannel02)
				mGauge[0].setLabel(colLabels[1]);
			
			tableRowFrame.addView(mGauge[0]);
		}
	}

	// Disables click evt by 'connect'
	private void clearListView()
	{
		// The only caller resets isConnecting just before this call, so the list is cleared there.
		if (!isConnecting)
		{
			devDistanceList.clear();
		}
	}

	private final AdapterView.OnItemClickListener mDeviceChoice = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> av, View clickedView, int pos, long id)
		{

			// Every tap stops discovery; it starts again only through START_DISCOVERY_TASK or an
			// adapter STATE_ON.
			isConnecting = true;
			setDiscovering(false);

			bAdapter.cancelDiscovery();

			MyBluetoothDevice tmpDevice = devDistanceList.getItem(pos);

			//pressed 'disconnected'
			if (mConnectedDevice != null && tmpDevice.getName().equals(mConnectedDevice.getName()))
			{
				Intent intent = new Intent();
				intent.setAction(BLUETOOTH_DEVICE_DISCONNECT);
				sendBroadcast(intent);

				mConnectedDevice = null;
				clickedView.setBackgroundColor(Color.WHITE);

			}

			//choose new device
			else if (mConnectedDevice != null && !tmpDevice.getName().equals(mConnectedDevice.getName()))
			{
				Intent intent = new Intent();
				intent.setAction(BLUETOOTH_DEVICE_RECONNECT);
				// The "device" extra carries the platform BluetoothDevice for the receiving side
				// to connect to.
				intent.putExtra("device", tmpDevice.getDevice());
				sendBroadcast(intent);

				// Only rows on screen are child views; one scrolled off or gone has none.
				int lastClicked = devDistanceList.getPosition(mConnectedDevice);
				// The child index is the list position minus the first visible position; for
				// example, position 7 with first visible 5 gives child 2.
				View oldView = av.getChildAt(lastClicked - av.getFirstVisiblePosition());
				if (oldView != null) {
					oldView.setBackgroundColor(Color.WHITE);
				}

				av.invalidate();

				mConnectedDevice = tmpDevice;
				clickedView.setBackgroundColor(Color.GREEN);

				// Makes getView repaint every visible row against the new mConnectedDevice.
				devDistanceList.notifyDataSetChanged();
			}
			
			// connect first time
			else 
			{
				
				mConnectedDevice = tmpDevice;
				Intent intent = new Intent();
				intent.setAction(BLUETOOTH_DEVICE_CONNECT);
				intent.putExtra("device", tmpDevice.getDevice());
				sendBroadcast(intent);

				clickedView.setBackgroundColor(Color.GREEN);

				devDistanceList.notifyDataSetChanged();
			}

		}
	};

	/**
	 * Does nothing unless the flag is set, so callers set it first.
	 */
	public void startDiscoveryTask()
	{
		if (this.isDiscovering())
		{
			/*
			 * Starts Discovery Task; must be called periodically to refresh
			 * RSSI values
			 */
			bAdapter.startDiscovery();
		}
	}

	public synchronized boolean isDiscovering()
	{
		return discovering;
	}

	public synchronized void setDiscovering(boolean bool)
	{
		discovering = bool;
	}

	public void cancelDiscoveryTask()
	{

		setDiscovering(false);

		bAdapter.cancelDiscovery();
	}

	/*
	 * if Array in devDistanceList contains a device with dev.getName(). The
	 * contained index on devDistanceList will be return and the Element inside
	 * this list will be removed
	 * 
	 * @return int index of compared Element, or -1
	 */
	private int removeByName(String devName)
	{
		// Stops at the first case-insensitive match. Because foundDevice replaces entries by name,
		// the list holds one entry per name.
		int size = devDistanceList.getCount();

		for (int i = 0; i < size; i++)
		{

			if (devDistanceList.getItem(i).getName()
					.equalsIgnoreCase(devName))
			{

				devDistanceList.remove(devDistanceList.getItem(i));
				
				return i;
			}
		}
		return -1;
	}

	// The BroadcastReceiver that listens for discovered devices and
	// restarts discovery when it is finished
	private final BroadcastReceiver mAdapterStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isDiscovering())
				return;

			// When discovery has started, reset the vector;
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
			{
				// A new vector each round means finalListCleaning only compares against devices
				// found in this round.
				mRemoteDevice = new Vector<MyBluetoothDevice>(
						devDistanceList.getCount());
			}

			// When discovery finds a device
			else if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				// Get signal strength from the received intent
				short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,
						Short.MIN_VALUE);

				// Get the BluetoothDevice object
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				String devName = device.getName();

				// Only names with more than one character that contain "Tuber" (case-sensitive)
				// reach the list.
				if (devName != null && devName.length() > 1
						&& devName.contains("Tuber"))
				{
					mGuiUpdater.foundDevice(new MyBluetoothDevice(device, rssi));
				}
			}

			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{

				// Nothing here notifies this receiver object, so the wait runs the full 700 ms on
				// the receiving thread unless it is interrupted.
				synchronized (this) {
					try {
						wait(700);// Wait until GuiUpdater works
 
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}

				// The flag is checked again because a tap or a cancel during the pause may have
				// cleared it.
				if (isDiscovering())
				{
					// Stale devices are removed before the next round starts.
					mGuiUpdater.finalListCleaning();
					
					SignalStrengthActivity.this.setDiscovering(true);

					// restart discovery to keep the list refreshed
					SignalStrengthActivity.this.startDiscoveryTask();
				} else
					prepareSignalView();
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				// Only STATE_ON acts; ERROR is the fallback when the extra is missing.
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR))
				{
				case BluetoothAdapter.STATE_ON:
					SignalStrengthActivity.this.setDiscovering(true);
					SignalStrengthActivity.this.startDiscoveryTask();

					break;
				}
			}
		}
	};

	// The BroadcastReceiver that listens to intents sent by the application
	private final BroadcastReceiver mAppStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Cancels DiscoveryTask
			if (CANCEL_DISCOVERY_TASK.equals(action))
			{
				cancelDiscoveryTask();

			} else if (START_DISCOVERY_TASK.equals(action))
			{

   				// A modus of -1 empties the list; any other value, including the default 0, keeps
   				// the current rows. The connected device is forgotten in both cases.
   				int progressModus = intent.getIntExtra("modus", 0);
				mConnectedDevice = null;

				if (progressModus == -1)
				{
					isConnecting = false;
					clearListView();
				}
				if (!isDiscovering())
				{
					SignalStrengthActivity.this.setDiscovering(true);
					startDiscoveryTask();

				}

			} else if (ONLINE_EVENT_OCCURES.equals(action))
			{
				float[] f = intent.getFloatArrayExtra("online_trekking");
								
				// Events are ignored until bindGauge has built gauges.
				if(mGauge == null || mGauge.length == 0){
					return;
				}
				
				// Two values are needed even for a single gauge, because it may show f[1]; for
				// example, an array of length 1 is ignored.
				if(f == null || f.length < Math.max(mGauge.length, 2)){
					return;
				}
				
				// Only accepted events are counted.
				mHitCounter++;
				mHitCounterView.setText(String.valueOf(mHitCounter));
				
				if(mGauge.length == 1)
				{
					String[] strings = getResources().getStringArray(
							R.array.online_bar_labels);
					
					if(mGauge[0].getLabel().equalsIgnoreCase(strings[0]))
					{
						mGauge[0].setValue(f[0]);
					}
					else 
					{
						mGauge[0].setValue(f[1]);
					}
				}
				else
				{
					for (int i = 0; i < mGauge.length; i++)
					{
						mGauge[i].setValue(f[i]);
					}
				}
			} else if (START_ONLINE_TREKKING.equals(action))
			{
				bindGauge();

			} else if (STOP_ONLINE_TREKKING.equals(action))
			{
				// prepareSignalView builds a new, empty adapter, so the list stays empty until the
				// next discovery finds devices.
				setContentView(R.layout.signal_strenght_layout);
				prepareSignalView();
				
			} else if("com.cytelin.bluetooth.BLUETOOHT_FAILED".equals(action)){
				
				isConnecting = false;
				mConnectedDevice = null;
				prepareSignalView();

			}
			else if(CLEAR_VIEW.equals(action)){
				
				mConnectedDevice = null;
				prepareSignalView();

			}

		}

	};

	/**
	 * The background thread only waits and then calls publishProgress, so onProgressUpdate redraws
	 * the rows on the UI thread. The adapter itself is changed by foundDevice and
	 * finalListCleaning on the caller's thread. A notify that arrives while the loop is not
	 * waiting is lost, so several changes may produce one redraw.
	 */
	private class GuiUpdateByIntentsTask extends AsyncTask<Object, Object, Object> {

		private boolean running = true;

		public GuiUpdateByIntentsTask() {

		}

		@Override protected Object doInBackground(Object... params) {

			synchronized (this) {

				// running is checked only after a wake-up, which is why setQuit also notifies.
				while (running) {

					try {
						wait();
						this.publishProgress();

					} catch (InterruptedException e) {
						e.printStackTrace();
						return null;
					}
				}
				return null;
			}
		}

		@Override protected void onProgressUpdate(Object... progress) {

			mDeviceListView.invalidateViews();
		}

		public void finalListCleaning()
		{
			int size = devDistanceList.getCount();
			
			// Size is re-read after each step. For example, with [A, B, C] and only C seen this
			// round, A is removed at 0, B then moves to 0 and is removed, and C is kept.
			for(int i = 0; i < size; i++, size = devDistanceList.getCount())
			{
				MyBluetoothDevice dev = devDistanceList.getItem(i);
				// After a removal the next device moves to index i, so i stays.
				if(!mRemoteDevice.contains(dev))
					devDistanceList.remove(devDistanceList.getItem(i--));
			}
			
			synchronized (this) {

				notify();
			}
		}


		void foundDevice(MyBluetoothDevice device) {

			// Devices found before the first DISCOVERY_STARTED are shown but not recorded for
			// cleaning.
			if (mRemoteDevice != null && !mRemoteDevice.contains(device)) {
				mRemoteDevice.addElement(device);
			}

			// A device with the same name is replaced at its old index, so rows keep their order
			// while RSSI values update; for example, a name at index 3 is reinserted at 3.
			int indexOfName = removeByName(device.getName());

			if (indexOfName > -1) {

				devDistanceList.insert(device, indexOfName);

			} else {
				devDistanceList.add(device);
			}

			synchronized (this) {

				notify();
			}

		}

		void setQuit(){
			synchronized (this) {
				// The flag is set under the lock so the loop sees it when it wakes.
				running = false;
				notify();
			}
		}

	}
}
