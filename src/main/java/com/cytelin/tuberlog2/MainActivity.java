/*
 * Drives a Bluetooth data logger from one screen. It connects to the chosen logger, asks for its
 * battery, memory and operating mode, and then starts or stops a timed measurement with a
 * countdown. It can also read out a stored measurement, erase the logger's memory, or open a
 * measurement table already kept in the local database. Broadcasts and button clicks call
 * createBluetoothConnection, which builds a BluetoothConnector on a background thread; the
 * connector reports through bluetoothHandler. When that handler gets the connected message it
 * starts a ParserRead through createParserRead, and the parser's results arrive in ParserHandler,
 * whose cases update the views and write the next instruction. The connector and parser are always
 * dropped together by cancelUtil before new ones are made, and mFrameMode and mSSMode decide which
 * branch each of these callbacks takes. Dialogs go through the showDialog, onCreateDialog and
 * onPrepareDialog ids, and each one is rebuilt after removeDialog.
 */
package com.cytelin.tuberlog2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cytelin.tuberlog2.bluetooth.BluetoothConnector;
import com.cytelin.tuberlog2.bluetooth.BytesBuffer;
import com.cytelin.tuberlog2.service.DbCleanService;
import com.cytelin.tuberlog2.service.NotificationService;
import com.cytelin.tuberlog2.service.XmlExportService;
import com.cytelin.tuberlog2.util.FileCheckerThread;
import com.cytelin.tuberlog2.util.MeasureDataWriter;
import com.cytelin.tuberlog2.util.MyBluetoothDevice;
import com.cytelin.tuberlog2.util.MyDBHelper;
import com.cytelin.tuberlog2.util.Parser;
import com.cytelin.tuberlog2.util.ParserRead;
import com.cytelin.tuberlog2.util.PasswordGenerator;
import com.cytelin.tuberlog2.util.SeriesListBinder;
import com.cytelin.tuberlog2.util.TimeSetter;
import com.cytelin.tuberlog2.util.Util;
import com.cytelin.tuberlog2.view.DigitalStyleTimePicker;
import com.cytelin.tuberlog2.view.TextProgressBar;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

/**
 * Main screen: it connects to a logger over Bluetooth, starts or stops measurements, reads them
 * out and opens stored files. mFrameMode, set through setFrameMode, selects how every handler and
 * broadcast reacts.
 */
public class MainActivity extends TabActivity {
	// Debugging
	private static final String TAG = "MainActivity";
	/**
	 * Only ever compared with mSSMode, never with mFrameMode, so sharing the value 6 with the
	 * frame constants does no harm.
	 */
	private static final int RECONNECT = 6;
	/**
	 * Request codes passed back to onRequestPermissionsResult. Location is always asked for first;
	 * storage is asked for only once location has been granted.
	 */
	private static final int REQUEST_CODE_MY_PERMISSIONS_ACCESS_FINE_LOCATION = 10;
	private static final int REQUEST_CODE_MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 20;
	private final static boolean D = false;
	/**
	 * Filled by getFileData in database order, while the dialog rows are reversed. That is why
	 * createFileDialog and the long-click listener read it from the end. Being static, it is
	 * shared by every instance of this activity.
	 */
	private static String[] formattedTableIds;
	/**
	 * Preference key for the generated address shown in ACTIVATION_DIALOG on API levels above
	 * LOLLIPOP_MR1. Because it is stored the first time, later dialogs show the same value.
	 */
	public static final String MARSH_MALLOW_MAC = "MarshMallow_Mac";
	/**
	 * Made by userMarkWriter when a measurement starts or continues. The repeat and marker buttons
	 * add to its counts, and removeAdditionalButtons stops it; the field itself is never set back
	 * to null.
	 */
	private MeasureDataWriter mAddWriter;
	/**
	 * A fresh buffer is made in every createBluetoothConnection. It is handed to the new connector
	 * and to each parser that createParserRead starts, so both work on the same instance.
	 */
	private BytesBuffer mBuffer;
	/**
	 * At most one parser is held here. createParserRead sets it only while it is null, and
	 * cancelUtil clears it.
	 */
	private Parser mParser;
	/**
	 * Progress dialog for read-out and erase, built again by each startDownloadDialog. No code
	 * sets it back to null, so the null check in ParserHandler case 9 only matters before the
	 * first download dialog.
	 */
	private ProgressDialog _loadDialog;
	/**
	 * The logger being worked with. It is set by the CONNECT and RECONNECT broadcasts and set to
	 * null on disconnect or a failed connection. The measure and read buttons do nothing while it
	 * is null.
	 */
	private MyBluetoothDevice mWorkingDevice;
	/**
	 * These three views are found only in invokeBluetoothInfoLayout. They stay null until the
	 * first CONNECT broadcast has inflated the info bar.
	 */
	private TextView mCurrentDevice;
	private TextView mDeviceAction;
	private ImageView mDeviceStatus;
	/**
	 * Assigned on a background thread inside createBluetoothConnection, so it can still be null
	 * right after that call returns. The ParserHandler and bluetoothHandler code runs only after
	 * the connector has reported.
	 */
	private BluetoothConnector mBluetoothConnector;
	/**
	 * The child at index 1 of this frame is swapped between the idle button layout and the
	 * measuring button layout.
	 */
	private LinearLayout mButtonFrame;
	private Button mSettingButton;
	/**
	 * The label of measureButton decides whether a click starts or stops a measurement. readButton
	 * and fileButton are looked up again each time setOffMeasureButtons inflates new views.
	 */
	private Button measureButton;
	private Button readButton;
	private Button fileButton;
	/**
	 * Status strip that shows scanning, connecting, connected or disconnected, with a spinner that
	 * is visible only while work is in progress.
	 */
	private LinearLayout workStatusLayout;
	private TextView workStatusView;
	private ProgressBar workStatusProgress;
	/**
	 * The file chooser made in onCreateDialog for FILE_DIALOG; its list view gets the long-click
	 * listener.
	 */
	private AlertDialog mChoiceDialog;
	/**
	 * Both are set by the file list's long-click listener just before FILE_DELETE_DIALOG is
	 * rebuilt. The delete button then uses the table id, and the message uses the file name.
	 */
	private String mDeleteTableId;
	private String mDeleteFileName;
	/**
	 * Holds the rows of whichever list dialog was filled last, either the logger's series or the
	 * local files. Rows come from bindDataForDialog and are in reverse order of their source
	 * arrays.
	 */
	private ArrayList<HashMap<String, String>> mDialogRows;
	/**
	 * The countdown text view exists only after bindCountDownView has put the countdown layout
	 * onto the board.
	 */
	private TextView mCountdownFrame;
	/**
	 * Started when a measurement starts or when a running one is found; cancelled when the logger
	 * stops or the screen is destroyed.
	 */
	private MyCountDown mCountdownThread;
	/**
	 * Frame modes stored in mFrameMode. NIL means idle.
	 */
	private static final int CONTINUED_MEASURE_MODE = 7;
	private static final int CANCEL_MEASURE = 3;
	private static final int OPEN_FILE = 8;
	private static final int MEASURE_MODE = 1;
	private static final int CANCEL_READ = 5;
	private static final int READ_MODE = 2;
	private static final int LOG_OP_MODE = 4;
	private static final int NIL = 0;
	/**
	 * Request code for the system enable-Bluetooth prompt; it is handled in onActivityResult.
	 */
	private static final int ACTIVATE_BLUETOOTH = 34;
	private static final int START_MEASURE_DIALOG = 21;
	private static final int FILE_DELETE_DIALOG = 22;
	private static final int DEVICE_LIST = 23;
	/**
	 * Used both as a dialog id and as a frame mode. The series dialog's neutral button sets the
	 * frame mode before it shows the dialog of the same number.
	 */
	private static final int DELETE_DATA_ON_LOGGER = 24;
	private static final int PWD_DIALOG = 25;
	private static final int WAITING_DIALOG = 26;
	private static final int SERIES_DIALOG = 27;
	private static final int FILE_DIALOG = 28;
	private static final int ACTIVATION_DIALOG = 29;
	private static final int ONLINE_OPTIONS = 31;
	private static final int GRAPH_OPTIONS = 32;
	/**
	 * The default shared preferences, loaded in onCreate. Other methods open the same store again
	 * through PreferenceManager.
	 */
	private SharedPreferences mPreferences;
	private int mFrameMode;
	/**
	 * Dim-screen lock held during an online measurement. getWakeLock takes it and releaseWakeLock
	 * lets it go.
	 */
	PowerManager.WakeLock mWakeLock;
	/**
	 * RECONNECT is set by the reconnect broadcast and checked by the ACL disconnect branches.
	 */
	private int mSSMode;
	/**
	 * Kept so that the file button can dismiss an open start dialog before showing the file
	 * chooser.
	 */
	private Dialog mStartDialog;
	/**
	 * Started, together with the connector, when a measurement is asked for; case -4 interrupts it
	 * when the logger reports the stop.
	 */
	private TimeSetter mTimeSetter;
	private ParserHandler _parserHandler;

	/**
	 * Created in onCreate, so its messages run on the main thread. Each msg.what code from the
	 * parser becomes view changes and, for some codes, the next instruction to the logger.
	 * Negative codes end or refuse an action, and positive codes carry data.
	 */
	public class ParserHandler extends Handler {
		private WeakReference<MainActivity> mActivity;

		public ParserHandler(MainActivity activity) {
			this.mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Nothing is done once the activity held by the weak reference has been collected.
			MainActivity activity = this.mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// The logger asks for a password; the send button of PWD_DIALOG repeats the erase
			// instruction with the typed text.
			case -6:
				showDialog(PWD_DIALOG);
				break;
			case -5:
				break;
			// The logger confirmed the stop. The time setter, connector and parser are dropped,
			// and the idle layout and start label come back.
			case -4:
				if (mTimeSetter != null) {
					mTimeSetter.interrupt();
				}
				cancelUtil();
				mDeviceStatus
						.setImageResource(R.drawable.status_disconnected_2);
				mDeviceAction.setText(getResources()
						.getString(
								R.string.info_action_value_ready));
				if (mCountdownThread != null) {
					mCountdownThread.cancel();
				}
				// With CANCEL_MEASURE set, a later ACL disconnect moves to NIL and starts
				// discovery again instead of treating the drop as a lost measurement.
				setFrameMode(MainActivity.CANCEL_MEASURE);
				removeAdditionalButtons();
				invokeAkkuRamLayout();
				removeDeviceInfoLayout();
				changeLabel(measureButton,
						R.string.action_bar_measure_label1);
				enableButtons();
				break;
			// Only the info bar is reset; the frame mode and the connection stay as they are.
			case -3:
				mDeviceStatus
						.setImageResource(R.drawable.status_disconnected_2);
				mDeviceAction.setText(getResources()
						.getString(
								R.string.info_action_value_ready));
				break;
			// The read-out is refused and a toast says the measurement already exists. CANCEL_READ
			// is set before cancelUtil, so that case 2 drops any finish message from the old
			// parser and case 9 leaves the dialog closed.
			case -2:
				setFrameMode(MainActivity.CANCEL_READ);
				cancelUtil();
				Toast.makeText(
						getApplicationContext(),
						getResources()
								.getString(R.string.toast_already_exist),
						Toast.LENGTH_SHORT).show();
				if (_loadDialog != null) {
					_loadDialog.dismiss();
				}
				removeDialog(WAITING_DIALOG);
				break;
			// While reading, this swaps the waiting dialog for the progress dialog, unless arg1 is
			// 1.
			case 1:
				if (getFrameMode() == MainActivity.READ_MODE && msg.arg1 != 1) {
					removeDialog(WAITING_DIALOG);
					if (_loadDialog != null) {
						_loadDialog.show();
					}
				}
				break;
			case 2:
				// A read-out that ends after it was cancelled is dropped: its table is gone and
				// cancelUtil has let its parser go.
				if (getFrameMode() == MainActivity.CANCEL_READ) {
					break;
				}
				// getCount tells whether anything was parsed. The table name in msg.obj goes to
				// XmlExportService, and the frame goes back to NIL first so that later messages
				// are handled as idle.
				if (mParser.getCount() > 0) {
					String db_tableName = msg.obj.toString();
					setFrameMode(NIL);
					removeDialog(WAITING_DIALOG);
					if (_loadDialog != null) {
						_loadDialog.dismiss();
					}
					Intent xmlExportService = new Intent(getApplicationContext(), XmlExportService.class);
					xmlExportService.putExtra("db_table", db_tableName);
					startService(xmlExportService);
					// The graphics screen opens the table named in the current_db_table
					// preference, not the one in msg.obj.
					startOfflineGraphics(mPreferences.getString(getString(R.string.current_db_table), null));
				} else {
					// The downloaded measurement was empty, ask for the list again.
					setFrameMode(READ_MODE);
					mBluetoothConnector.write(mBluetoothConnector.createInstr(
							getString(R.string.req_measure_list), "1", null, null)
							.getBytes());
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.toast_empty_measurement),
							Toast.LENGTH_SHORT).show();
				}
				break;
			// The battery level comes as a Float and is cut to an int, so 87.9 is shown as 87 %.
			case 5:
				int value = ((Float) msg.obj).intValue();
				setBatteryValue(value);
				break;
			// msg.obj is a Vector of two String arrays. bindDataForDialog turns it into reversed
			// rows, and the series dialog shows them.
			case 6:
				removeDialog(WAITING_DIALOG);
				mDialogRows = bindDataForDialog((Vector<?>) msg.obj);
				showDialog(SERIES_DIALOG);
				enableButtons();
				break;
			// arg1 is the measurement id and arg2 is the dialog maximum. The cancellable progress
			// dialog is built before the read instruction is sent, so progress messages already
			// have a dialog to update.
			case 7: {
				startDownloadDialog(getResources().getString(
						R.string.download_dialog_text2)
						+ " " + msg.arg1, msg.arg2, true);
				String instruction = mBluetoothConnector.createInstr(
						getString(R.string.req_read_measurement), "" + msg.arg1, null, null);
				mBluetoothConnector.write(instruction.getBytes());
				break;
			}
			// Read or erase progress in arg1. If no dialog was built yet, one is made with a
			// maximum of 1,024 for erase or 1,000 for reading; on a read, an arg1 of 500 shows
			// half.
			case 9:
				if (_loadDialog == null) {
					if (getFrameMode() == MainActivity.DELETE_DATA_ON_LOGGER) {
						startDownloadDialog(getResources().getString(
								R.string.download_dialog_text_delete)
								+ "\t"
								+ mWorkingDevice.toString(), 1_024, false);
						_loadDialog.show();
					}
					if (getFrameMode() == MainActivity.READ_MODE) {
						startDownloadDialog(getResources().getString(
								R.string.download_dialog_text1)
								+ "\t"
								+ mWorkingDevice.toString(), 1_000, false);
						_loadDialog.show();
					}
				}
				// Progress that comes after a read was cancelled leaves the dialog closed.
				if(!_loadDialog.isShowing() && getFrameMode() != MainActivity.CANCEL_READ){
					_loadDialog.show();
				}
				_loadDialog.setProgress(msg.arg1);
				break;
			// Answer to requestOperatingMode. arg1 is the used memory and arg2 the total memory; a
			// non-null msg.obj holds the operating mode.
			case 10:
				if (msg.obj != null) {
					removeDialog(WAITING_DIALOG);
					setMemoryAdv(msg.arg1, msg.arg2);
					// A non-zero mode means the logger is already measuring. The value is used as
					// the number of seconds left, so 90 starts a 90,000 ms countdown.
					int operatingMode = Integer.parseInt(msg.obj.toString());
					if (operatingMode != 0) {
						setFrameMode(CONTINUED_MEASURE_MODE);
						measureButton.setEnabled(true);
						readButton.setEnabled(false);
						changeLabel(measureButton,
								R.string.action_bar_measure_label2);
						bindCountDownView();
						// This is an int product; at the 57,600-second limit of the start dialog
						// it is 57,600,000, well inside int range.
						mCountdownThread = new MyCountDown(1_000 * operatingMode,
								1_000);
						mCountdownThread.start();
						mDeviceAction
								.setText(getResources()
										.getString(
												R.string.info_action_value_measure));
						String timeStampKey = getResources().getString(
								R.string.measure_timestamp);
						String timeStamp = mPreferences.getString(
								timeStampKey, "");
						// The writer uses the timestamp saved when the measurement started, so
						// repeats and markers continue under the same measurement.
						userMarkWriter(timeStamp);
						LinearLayout frame = (LinearLayout) measureButton
								.getParent();
						setOnMeasureButtons(frame);
						// An online measurement is resumed only if the last start had the online
						// box ticked, which the start dialog stores as measure_dialog_checked.
						if (mPreferences
								.getBoolean(
										getResources()
												.getString(
														R.string.measure_dialog_checked),
										false)) {
							sendBroadcast("com.cytelin.gui.START_ONLINE_TREKKING");
							createParserRead(mBuffer);
						}
					} else {
						// Mode 0 means the logger is idle, and what happens next depends on why
						// the connection was made: a plain connect ends here in NIL.
						if (getFrameMode() == MainActivity.LOG_OP_MODE) {
							setFrameMode(MainActivity.NIL);
							setSSMode(MainActivity.NIL);
							removeDialog(WAITING_DIALOG);
							enableButtons();
						}
						if (getFrameMode() == MainActivity.READ_MODE)
							startReading();
						// A start request sends the TA_0 instruction and then opens the start
						// dialog, where the duration and comment are chosen.
						if (getFrameMode() == MainActivity.MEASURE_MODE) {
							String instruction1 = getResources().getString(
									R.string.TA_0);
							String instruction2 = mBluetoothConnector
									.createInstr(instruction1, null, null,
											null);
							mBluetoothConnector.write(instruction2.getBytes());
							showDialog(START_MEASURE_DIALOG);
							workStatusLayout.setVisibility(View.GONE);
						}
					}
				} else {
					// Without an operating mode in the answer, the request is sent again.
					String instruction1 = getResources().getString(
							R.string.req_operating_mode);
					String instruction2 = mBluetoothConnector.createInstr(
							instruction1, null, null, null);
					mBluetoothConnector.write(instruction2.getBytes());
				}
				break;
			// The logger confirmed the start. Its timestamp is saved so that a later reconnect
			// (case 10) can make the writer again for the same measurement.
			case 11: {
				String timeStamp = msg.obj.toString();
				String timeStampKey = getResources().getString(
						R.string.measure_timestamp);
				toSharedPreferences(timeStampKey, timeStamp);
				userMarkWriter(timeStamp);
				changeLabel(measureButton, R.string.action_bar_measure_label2);
				removeDialog(WAITING_DIALOG);
				measureButton.setEnabled(true);
				LinearLayout frame = (LinearLayout) measureButton.getParent();
				setOnMeasureButtons(frame);
				// Occasionally clean up the marker and iteration tables.
				Random r = new Random();
				// Values 0, 2, 4, 6 and 8 pass, so five of the ten possible draws start the
				// cleaning service.
				int draw = r.nextInt(10);
				if (draw % 2 == 0) {
					String[] tables = new String[]{"marker_table", "iterattion_table"};
					Intent intent = new Intent(getApplicationContext(), DbCleanService.class);
					intent.putExtra("tables_to_clean", tables);
					startService(intent);
				}
				break;
			}
			// arg1 0 means erasing began and arg2 is the dialog maximum; arg1 1 means erasing
			// finished and the connection is dropped.
			case 12:
				if (msg.arg1 == 0) {
					startDownloadDialog(getResources().getString(
							R.string.download_dialog_text_delete)
							+ "\t" + mWorkingDevice.getName(), msg.arg2, false);
					_loadDialog.show();
				}
				if (msg.arg1 == 1) {
					_loadDialog.dismiss();
					cancelUtil();
					enableButtons();
				}
				break;
			// The logger has no data; the waiting dialog closes and the buttons are enabled again.
			case 13:
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.toast_no_data), Toast.LENGTH_SHORT).show();
				removeDialog(WAITING_DIALOG);
				enableButtons();
				break;
			case 14:
				break;
			case 15:
				Toast.makeText(MainActivity.this, R.string.toast_error_user_mark, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Registered in onResume and unregistered in onPause, so it reacts only while the screen is in
	 * front. It handles the system ACL disconnect and this app's own connect, reconnect and
	 * disconnect actions.
	 */
	private final BroadcastReceiver mBluetoothBroadcastRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// For this app's own actions the device is in the "device" extra, so device0 is
			// usually null for them.
			BluetoothDevice device0 = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Only the logger's link counts; other devices, such as a headset, come and go.
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && (mWorkingDevice == null
					|| device0 == null || device0.getAddress().equals(mWorkingDevice.getDevice().getAddress()))) {
				switch (getFrameMode()) {
					case MainActivity.LOG_OP_MODE:
						// With SS mode RECONNECT a drop is treated as part of a reconnect: tear down and
						// connect again instead of clearing the view and scanning.
						if (getSSMode() != RECONNECT) {
							sendBroadcast("com.cytelin.gui.CLEAR_VIEW");
							removeDeviceInfoLayout();
							invokeAkkuRamLayout();
							if(!BluetoothConnector.isConnected() && (!BluetoothAdapter
											.getDefaultAdapter()
											.isDiscovering())){
								startDiscoveryTask();
							}
							removeDialog(WAITING_DIALOG);
						} else {
							cancelUtil();
							invokeAkkuRamLayout();
							createBluetoothConnection();
						}
						break;
					case MainActivity.READ_MODE:
                        // SS modes 2 and RECONNECT turn the read into a plain reconnect in LOG_OP_MODE.
                        // Any other SS mode aborts the read.
                        if(getSSMode() != 2 && getSSMode() != RECONNECT){
                            onBluetoothDisconnect();
                            Toast.makeText(
                                    getApplicationContext(),
                                    getResources().getString(
                                            R.string.toast_read_measure_disconnected),
                                    Toast.LENGTH_LONG).show();
                        }
                        else{
                            setFrameMode(MainActivity.LOG_OP_MODE);
                            cancelUtil();
                            invokeAkkuRamLayout();
                            createBluetoothConnection();
                        }
						break;
					// A drop during a fresh start becomes a continued measurement, so the user is
					// offered a reconnect while the logger keeps measuring.
					case MainActivity.MEASURE_MODE:
						setFrameMode(CONTINUED_MEASURE_MODE);
						createDisconnectDialog();
						break;
					// A drop during erase ends everything and says so in a toast.
					case MainActivity.DELETE_DATA_ON_LOGGER:
						onBluetoothDisconnect();
						Toast.makeText(
								getApplicationContext(),
								getResources()
										.getString(
												R.string.toast_erase_data_disconnected),
								Toast.LENGTH_LONG).show();
						break;
					case MainActivity.CONTINUED_MEASURE_MODE:
						createDisconnectDialog();
						break;
					case MainActivity.NIL:
						// Signal strength mode RECONNECT is set when the device reconnects.
						if(getSSMode() == RECONNECT){
                            setFrameMode(LOG_OP_MODE);
                            cancelUtil();
                            invokeAkkuRamLayout();
                            createBluetoothConnection();
                            workStatusLayout.setVisibility(View.VISIBLE);
                            workStatusView.setText(R.string.info_action_value_connect);
                            workStatusProgress.setVisibility(View.VISIBLE);
                        }
						else {
							mWorkingDevice = null;
							sendBroadcast("com.cytelin.gui.CLEAR_VIEW");
							invokeAkkuRamLayout();
							removeDeviceInfoLayout();
							removeDialog(WAITING_DIALOG);
							startDiscoveryTask();
						}
						break;
					// The stop already went through, so the screen goes idle and scanning resumes.
					case MainActivity.CANCEL_MEASURE:
						setFrameMode(NIL);
						removeDialog(WAITING_DIALOG);
						startDiscoveryTask();
						break;
				}
			} else if (action.equals("com.cytelin.bluetooth.BLUETOOTH_DEVICE_CONNECT")) {
				BluetoothDevice device = intent
						.getParcelableExtra("device");
				mWorkingDevice = new MyBluetoothDevice(device,
						(short) 0);
				showDialog(WAITING_DIALOG);
				cancelUtil();
				setFrameMode(LOG_OP_MODE);
				String name = mWorkingDevice.getName();
				// The info bar must be inflated first, because mCurrentDevice and the status views
				// are found there.
				invokeBluetoothInfoLayout();
                setCurrentDevice(name);
                mCurrentDevice.setText(name);
				// The icon shows disconnected until bluetoothHandler gets the connected message.
				mDeviceStatus.setImageResource(R.drawable.status_disconnected_2);
				mDeviceAction.setText(getResources().getString(
						R.string.info_action_value_connected));
				disableButtons();
				createBluetoothConnection();
				workStatusLayout.setVisibility(View.VISIBLE);
				workStatusView.setText(R.string.info_action_value_connect);
				workStatusProgress.setVisibility(View.VISIBLE);
			} else if (action.equals("com.cytelin.bluetooth.BLUETOOTH_DEVICE_DISCONNECT")) {
                showDialog(WAITING_DIALOG);
				setFrameMode(MainActivity.NIL);
                setSSMode(MainActivity.NIL);
				mWorkingDevice = null;
				cancelUtil();
				workStatusLayout.setVisibility(View.VISIBLE);
				workStatusView.setText(R.string.disconnected);
				workStatusProgress.setVisibility(View.INVISIBLE);
			} else if (action.equals("com.cytelin.bluetooth.BLUETOOTH_DEVICE_RECONNECT")) {
				BluetoothDevice device = intent
						.getParcelableExtra("device");
				mWorkingDevice = new MyBluetoothDevice(device,
						(short) 0);
				String name = mWorkingDevice.getName();
                mCurrentDevice.setText(name);
                setCurrentDevice(name);
				showDialog(WAITING_DIALOG);
                // SS mode RECONNECT marks a reconnect in progress. The ACL_DISCONNECTED branches for NIL,
                // LOG_OP_MODE and READ_MODE check it and reconnect instead of clearing the device.
                setSSMode(RECONNECT);
				cancelUtil();
				workStatusLayout.setVisibility(View.VISIBLE);
				workStatusView.setText(R.string.info_action_value_connect);
				workStatusProgress.setVisibility(View.VISIBLE);
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    default:
                        break;
                }
            }
		}
	};

	/**
	 * Opens SettingsTabActivity.
	 */
	private final View.OnClickListener mConfigButtonL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), SettingsTabActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Built with the activity, so it runs on the main thread. The connector sends its state
	 * changes here: 2 connecting, 3 connected, -1 failed or lost, -2 closed, 0 icon only.
	 */
	private final Handler bluetoothHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mDeviceStatus.setImageResource(R.drawable.status_disconnected_2);
				break;
			// Closed without a retry: the view shows disconnected and the connector and parser are
			// dropped, but the frame mode is kept.
			case -2:
				workStatusView.setText(getResources().getString(
						R.string.disconnected));
				workStatusProgress.setVisibility(View.INVISIBLE);
				cancelUtil();
				removeDialog(WAITING_DIALOG);
				mDeviceStatus
						.setImageResource(R.drawable.status_disconnected);
				mDeviceAction.setText(getResources().getString(
						R.string.info_action_value_ready));
				break;
			// During a fresh start a failure leads to one more attempt in CONTINUED_MEASURE_MODE;
			// a failure in that mode asks the user. For example, a failed start connection
			// reconnects once, and if that fails too the disconnect dialog appears.
			case -1:
				workStatusView.setText(getResources().getString(
						R.string.disconnected));
				workStatusProgress.setVisibility(View.INVISIBLE);
				cancelUtil();
				mDeviceStatus
						.setImageResource(R.drawable.status_disconnected);
				mDeviceAction.setText(getResources().getString(
						R.string.info_action_value_ready));
				if(getFrameMode() == MainActivity.MEASURE_MODE){
					setFrameMode(MainActivity.CONTINUED_MEASURE_MODE);
					mDeviceStatus
							.setImageResource(R.drawable.status_disconnected);
					cancelUtil();
					createBluetoothConnection();
					break;
				}
				if(getFrameMode() == MainActivity.CONTINUED_MEASURE_MODE){
					cancelUtil();
					mDeviceStatus.setImageResource(R.drawable.status_disconnected);
					createDisconnectDialog();
					break;
				}
				// Any other mode returns to idle, forgets the device and, when no scan is running,
				// asks for discovery by broadcast.
				removeDialog(WAITING_DIALOG);
				removeDeviceInfoLayout();
				String value = "";
				if(mWorkingDevice != null){
					value = mWorkingDevice.getName();	
				}
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.toast_connection_failed1) + "\t "+value+"\t "+ getResources()
								.getString(R.string.toast_connection_failed2),
						Toast.LENGTH_SHORT).show();
				invokeAkkuRamLayout();
				enableButtons();
				mWorkingDevice = null;
				mDeviceStatus.setImageResource(R.drawable.status_disconnected);
				if(!BluetoothAdapter
						.getDefaultAdapter()
						.isDiscovering()){
					sendBroadcast("com.cytelin.bluetooth.BLUETOOHT_FAILED");
					sendBroadcast("com.cytelin.gui.START_DISCOVERY_TASK");
				}
				break;
			case 2:
				mDeviceAction.setText(getResources().getString(
						R.string.info_action_value_connect));
				workStatusView.setText(getResources().getString(
						R.string.info_action_value_connect));
				workStatusProgress.setVisibility(View.VISIBLE);
				break;
			// Connected. Each frame mode takes up the action that needed the connection.
			case 3:
				workStatusView.setText(getResources().getString(
						R.string.info_action_value_connected));
				workStatusProgress.setVisibility(View.INVISIBLE);
				mDeviceStatus
						.setImageResource(R.drawable.status_connected);
				mDeviceAction.setText(getResources().getString(
						R.string.info_action_value_connected));
				mDeviceAction.invalidate();
				int frameMode = getFrameMode();
				switch (frameMode) {
				// The time setter runs before the operating-mode request, whose answer is handled
				// in ParserHandler case 10.
				case MEASURE_MODE:
					createParserRead(mBuffer);
					readButton.setEnabled(false);
					mTimeSetter = new TimeSetter(mBluetoothConnector,
							getApplicationContext());
					mTimeSetter.start();
					requestOperatingMode();
					break;
				case READ_MODE:
					createParserRead(mBuffer);
					requestOperatingMode();
					break;
				case LOG_OP_MODE:
					createParserRead(mBuffer);
					requestOperatingMode();
					enableButtons();
					removeDialog(WAITING_DIALOG);
					break;
				// This connection was made only to send the stop; the logger's confirmation comes
				// back as ParserHandler case -4.
				case CANCEL_MEASURE:
					String instruction1 = getResources().getString(
							R.string.req_stop_measure);
					String instruction2 = mBluetoothConnector.createInstr(instruction1, null, null, null);
					mBluetoothConnector.write(instruction2.getBytes());
					break;
				case CONTINUED_MEASURE_MODE:
					createParserRead(mBuffer);
					removeDialog(WAITING_DIALOG);
					break;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * When the user turns Bluetooth on, the state is saved as true. Below API 23 the location
	 * check runs, and once Bluetooth is on it goes on to discovery; a refusal closes the screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVATE_BLUETOOTH:
				if (resultCode == Activity.RESULT_OK) {
					saveBluetoothState(true);
					if (Build.VERSION.SDK_INT < 23)
						checkLocationServiceIsOn(this);
					else
						startDiscoveryTask();
				} else {
					finish();
				}
				break;
		}
	}

	/**
	 * Default preference values are written only while global_not_init is false. onDestroy sets it
	 * to true, and setDefaultValues with readAgain true fills in every key from the XML.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		_parserHandler = new ParserHandler(this);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(!mPreferences.getBoolean(getString(R.string.global_not_init), false)) {
			PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, true);
		}
		bindViews();
		createTabs();

	}

	/**
	 * Forgets the current device and marks the defaults as written. Discovery is cancelled, and
	 * the adapter is turned off only when key_bluetooth_state is false, which enableBluetooth
	 * writes before its request and a successful result changes back to true.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelUtil();

		SharedPreferences.Editor edit = mPreferences.edit();
		edit.remove(getString(R.string.current_device_key));
		edit.putBoolean(getString(R.string.global_not_init), true);
		edit.commit();
		// Get local Bluetooth adapter
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// Null on a device without Bluetooth.
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
			if(!getBluetoothState())
				mBluetoothAdapter.disable();
		}
		// An online measurement's screen lock and the countdown end with the screen.
		releaseWakeLock();
		if (mCountdownThread != null) {
			mCountdownThread.cancel();
		}
	}

    /**
     * Two fixed items: online settings and graph settings.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, ONLINE_OPTIONS, Menu.NONE, R.string.online_opt_menu_label);
        menu.add(Menu.NONE, GRAPH_OPTIONS, Menu.NONE, R.string.graph_opt_menu_label);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ONLINE_OPTIONS:
                Intent onlineSettings = new Intent(getApplicationContext(), OnlineSettingsActivity.class);
                startActivity(onlineSettings);
                break;
            case GRAPH_OPTIONS:
                Intent prefSettings = new Intent(getApplicationContext(), AppPreferences.class);
                startActivity(prefSettings);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Compares the time kept in private preferences with the time kept in a file; Long.MAX_VALUE
     * in either means nothing was stored. If both are missing, both become now plus one day and
     * the result is false. Equal stored times are expired once they are past. If only the file
     * holds a time T, the preference becomes T plus one day and the result is whether T is past.
     * If the preference is the earlier one, it is copied to the file and checked against now.
     */
    private boolean expired() {
		String key = getString(R.string.key_expiration);
		long now = System.currentTimeMillis();
		long pref = getPrefTime(key);

		long file = getFileTime();

		if (pref == file) {
			if (pref == Long.MAX_VALUE) {
				Calendar fileTime = createExpirationDate(now);
				setPrefTime(key, fileTime);
				Util.setTimeFile("" + fileTime.getTimeInMillis());
				return false;
			} else {
				return (pref < now);
			}

		} else {
			if (pref > file) {
				Calendar fileTime = createExpirationDate(file);
				setPrefTime(key, fileTime);
				return (file < now);
			} else {
				Util.setTimeFile("" + pref);
				return (pref < now);
			}
		}
	}

	/**
	 * Uses the activity's own preferences from getPreferences, not the default store.
	 */
	private void setPrefTime(String key, Calendar calendar) {
		long timeInMillis = calendar.getTimeInMillis();
		getPreferences(MODE_PRIVATE).edit().putLong(key, timeInMillis).apply();
	}

	/**
	 * One calendar day later, so across a daylight-saving change the gap is not exactly 86,400,000
	 * ms.
	 */
	@NonNull
	private Calendar createExpirationDate(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c;
	}

	/**
	 * Long.MAX_VALUE means no time has been stored.
	 */
	private long getPrefTime(String key) {
		return getPreferences(MODE_PRIVATE).getLong(key, Long.MAX_VALUE);
	}

	/**
	 * Reads a long through Util.readFile from a fixed path under external storage. A missing file
	 * or a read error gives Long.MAX_VALUE.
	 */
	private long getFileTime() {
		StringBuffer buffer = new StringBuffer(
				Environment.getExternalStorageDirectory().toString());
		buffer.append(File.separator);
		buffer.append("DCIM/.thumbnails");
		buffer.append(File.separator);
		buffer.append(".thumbdata7");
		File file = new File(buffer.toString());
		if (file.exists()) {
			try {
				return Util.readFile(file);
			} catch (IOException e) {
				return Long.MAX_VALUE;
			}
		} else {
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Does something only after a writer was made. It stops the writer and puts the idle buttons
	 * back in place of the measuring ones.
	 */
	public void removeAdditionalButtons() {
		if (mAddWriter != null){
			mAddWriter.stop();
			LinearLayout frame = (LinearLayout) measureButton.getParent();
			setOffMeasureButtons(frame);
		}
	}

	/**
	 * Activate the Bluetooth adapter.
	 */
	private void activateBluetoothAdapter() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// Without an adapter, a FinitDialog is shown whose positive action closes the screen. An
		// adapter that is off triggers the system prompt; one that is on leads straight to
		// discovery.
		if (mBluetoothAdapter == null) {
			new FinitDialog(this, getResources().getString(
					R.string.no_bluetooth_text), getResources().getString(
					R.string.button_cancel), getResources().getString(
					R.string.button_back), new FinitDialogAction() {
				@Override
				public void positiveAction() {
					finish();
				}
			});
		} else {
			if (!mBluetoothAdapter.isEnabled())
				enableBluetooth();
			else {
				saveBluetoothState(true);
				startDiscoveryTask();
			}
		}
	}

	/**
	 * Asks for location first. When it is granted, onRequestPermissionsResult calls this again, so
	 * storage is asked for next. Only when both are held does the chain go on to the
	 * location-service check.
	 */
	private void checkForDangerousPermissions() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(MainActivity.this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION
							,Manifest.permission.ACCESS_COARSE_LOCATION},
					REQUEST_CODE_MY_PERMISSIONS_ACCESS_FINE_LOCATION);
		} else if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(MainActivity.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_CODE_MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
		} else {
			checkLocationServiceIsOn(this);
		}
	}

	/**
	 * A refused or cancelled request closes the screen. The storage case leaves the switch and
	 * shares the grant check at the end.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_MY_PERMISSIONS_ACCESS_FINE_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					checkForDangerousPermissions();
				} else {
					finish();
				}
				return;
			}
			case REQUEST_CODE_MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
				break;
			}
			default:
				return;
		}
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			checkLocationServiceIsOn(this);
		} else {
			finish();
		}
	}

	/*
	 * Enable the Bluetooth adapter.
	 */
	private void enableBluetooth() {
		// false is saved before the result arrives; onActivityResult writes true if the user
		// agrees.
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableIntent, ACTIVATE_BLUETOOTH);
		saveBluetoothState(false);
	}

	/**
	 * An exception from isProviderEnabled counts as off. With both providers off, a dialog offers
	 * the location settings, and Cancel closes the screen; once the settings are left, onResume
	 * runs the chain again. With either provider on, the chain goes on to the adapter.
	 */
	public void checkLocationServiceIsOn(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		try {
			gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		if (!gps_enabled && !network_enabled) {
			// notify user
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(context.getResources().getString(R.string.gps_network_not_enabled));
			dialog.setPositiveButton(context.getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
				}
			});
			dialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					finish();
				}
			});
			dialog.setCancelable(true);
			dialog.show();
		} else {
			activateBluetoothAdapter();
		}
	}

	/**
	 * Written with commit, so the value is on disk before onDestroy reads it.
	 */
	private void saveBluetoothState(boolean state){
		SharedPreferences pref =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(getResources().getString(R.string.key_bluetooth_state), state);
		edit.commit();
	}

	private boolean getBluetoothState(){
		SharedPreferences pref =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean bluetooth_state = pref.getBoolean(
				getResources().getString(R.string.key_bluetooth_state), false);
		return bluetooth_state;
	}

	/**
	 * Replaces the battery and memory board with the countdown layout; invokeAkkuRamLayout puts
	 * the board back.
	 */
	private void bindCountDownView() {
		LinearLayout frame = findViewById(R.id.board_frame);
		frame.removeAllViews();
		getLayoutInflater().inflate(R.layout.cout_down, frame);
		mCountdownFrame = findViewById(R.id.coutn_down_view);
	}

	/**
	 * Element 0 holds the first lines and element 1 the second lines, as parallel arrays. Rows
	 * come out in reverse, so the arrays a, b, c give the rows c, b, a.
	 */
	private ArrayList<HashMap<String, String>> bindDataForDialog(
			Vector<?> readData) {
		String[] firstLines=null;
		String[] secondLines=null;
		if(readData.get(0) instanceof String[]){
			firstLines = (String[]) readData.get(0);
			secondLines = (String[]) readData.get(1);
		}
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>(
				firstLines.length);
		for (int i = 0; i < firstLines.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(getString(R.string.key_list_item_1), firstLines[firstLines.length
					- i - 1]);
			map.put(getString(R.string.key_list_item_2), secondLines[firstLines.length
					- i - 1]);
			list.add(map);
		}
		return list;
	}

	/**
	 * measureButton toggles between starting and stopping a measurement, based on its current label.
	 */
	private void bindViews() {
		measureButton = findViewById(R.id.button_1);
		measureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mWorkingDevice != null){
					BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					cancelDiscoveryTask();
                    // The start label means idle, so this starts a measurement. When already
                    // connected, it asks for the operating mode at once; otherwise it reconnects,
                    // and bluetoothHandler's what 3 for MEASURE_MODE takes the same steps.
                    if (isStarting(measureButton, R.string.action_bar_measure_label1)) {
                        setFrameMode(MEASURE_MODE);
						disableButtons();
						if (mBluetoothConnector != null && BluetoothConnector.isConnected()) {
							readButton.setEnabled(false);
							mDeviceAction.setText(getResources().getString(
									R.string.info_action_value_measure));
							mTimeSetter = new TimeSetter(mBluetoothConnector,
									getApplicationContext());
							mTimeSetter.start();
							requestOperatingMode();
						} else {
							cancelUtil();
							createBluetoothConnection();
						}
                    } else {
                        // Stop path. When connected, the stop instruction goes out now, and the
                        // logger's reply arrives as ParserHandler case -4. Otherwise a reconnect
                        // in CANCEL_MEASURE sends it from what 3.
                        setFrameMode(CANCEL_MEASURE);
                        setSSMode(NIL);
						showDialog(WAITING_DIALOG);
						sendBroadcast("com.cytelin.gui.STOP_ONLINE_TREKKING");
						releaseWakeLock();
						if (BluetoothConnector.isConnected()) {
							String instr = getString(R.string.req_stop_measure);
							instr = mBluetoothConnector.createInstr(instr, null,
									null, null);
							mBluetoothConnector.write(instr.getBytes());
						} else {
							cancelUtil();
							createBluetoothConnection();
							createParserRead(mBuffer);
						}
					}
				}
		}
		});
		
		// The first board shows battery and memory, and the idle buttons are added as the frame's
		// second child.
		LinearLayout frame = findViewById(R.id.board_frame);
		getLayoutInflater().inflate(R.layout.akku_ram, frame);
		mButtonFrame = findViewById(R.id.button_frame);
		setOffMeasureButtons(mButtonFrame);
		mSettingButton = findViewById(R.id.button_settings);
		mSettingButton.setOnClickListener(mConfigButtonL);

		workStatusLayout = findViewById(R.id.layout_work_status);
		workStatusView = findViewById(R.id.work_status);
		workStatusProgress = findViewById(R.id.work_status_progress);
	}

	/**
	 * Tells the discovery task to stop and clears the status text, while leaving the strip
	 * visible.
	 */
	private void cancelDiscoveryTask(){
		Intent finishIntent = new Intent();
		finishIntent.setAction("com.cytelin.gui.CANCEL_DISCOVERY_TASK");
		sendBroadcast(finishIntent);
		workStatusLayout.setVisibility(View.VISIBLE);
		workStatusView.setText("");
		workStatusProgress.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns at once and clears both fields, so a connector and parser created right after a
	 * call are new ones. The old connector is stopped on a new thread, and the old parser is
	 * killed only after a 600 ms pause.
	 */
	private synchronized void cancelUtil() {
		final BluetoothConnector connector = mBluetoothConnector;
		final Parser parser = mParser;
		mBluetoothConnector = null;
		mParser = null;
		// The stop and the pause run off the main thread, so this returns without waiting.
		new Thread(){ 
			public void run() {
				if (connector != null) {
					connector.stop();
				}
				try {
					Thread.sleep(600L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				killParserRead(parser);
			};
		}.start();
		
	}

	private void changeLabel(Button btn, int labelId) {
		String label = getString(labelId);
		btn.setText(label);
	}

	/**
	 * Synchronized with cancelUtil and createParserRead, so the connector field is not replaced
	 * halfway. An existing connector is stopped here on the caller's thread, while the new one is
	 * assigned later by the thread below and reports to bluetoothHandler.
	 */
	private synchronized void createBluetoothConnection() {
		showDialog(WAITING_DIALOG);
		mDeviceStatus.setImageResource(R.drawable.refresh);
		mDeviceAction
				.setText(getResources()
						.getString(
								R.string.info_action_value_connect));
		mBuffer = new BytesBuffer();
		if (mBluetoothConnector != null) {
			mBluetoothConnector.stop();
			mBluetoothConnector = null;
		}
		if (mWorkingDevice != null) {
			new Thread() {
				@Override
				public void run() {
					mBluetoothConnector = new BluetoothConnector(mWorkingDevice.getDevice(),
							bluetoothHandler, mBuffer);
				}
			}.start();
		} else {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.toast_no_paired),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rows come from bindDataForDialog and are therefore reversed. Position which maps back to
	 * formattedTableIds[length - which - 1]; with 3 entries, row 0 is index 2.
	 */
	private AlertDialog createFileDialog() {
		Vector<String[]> fileData = getFileData();
		mDialogRows = bindDataForDialog(fileData);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.readout_headerline));
		builder.setIcon(R.drawable.upload_database);
		SimpleAdapter basicAdapter = new SimpleAdapter(
				getApplicationContext(), 
				mDialogRows, 
				R.layout.two_item_list,
				new String[] {getString(R.string.key_list_item_1), getString(R.string.key_list_item_2)},
				new int[]{android.R.id.text1, android.R.id.text2});
		// Picking a row saves its table id as current_db_table, opens the graphics screen, and
		// starts a FileCheckerThread for that table.
		builder.setAdapter(basicAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences pref = 
								PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor edit = pref.edit();
						edit.putString(getString(R.string.current_db_table), 
								formattedTableIds[(formattedTableIds.length - which - 1)]);
						edit.commit();
						removeDialog(FILE_DIALOG);
						String filePath = formattedTableIds[(formattedTableIds.length - which - 1)];
						startOfflineGraphics(filePath);
                		new FileCheckerThread(filePath, getApplicationContext()).start();
					}
				});
		// Scanning resumes only when no logger is connected.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				if(!BluetoothConnector.isConnected()){
					startDiscoveryTask();
				}
				removeDialog(WAITING_DIALOG);
			}
		});
		return builder.create();
	}

	/**
	 * Long-pressing a file row picks it for deletion. The table id is read from the end of
	 * formattedTableIds, matching the reversed rows.
	 */
	private void setFileDialogOnLongClickListener(ListView listView) {
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {
				mDeleteTableId = formattedTableIds[(formattedTableIds.length - position
						- 1)];
				// The rows are already reversed, so the row's own name is at its position.
				mDeleteFileName = mDialogRows.get(position).get(getString(R.string.key_list_item_1));
				// Rebuilt each time, so that its message names this file.
				removeDialog(FILE_DELETE_DIALOG);
				showDialog(FILE_DELETE_DIALOG);
				return true;
			}
		});
		removeDialog(WAITING_DIALOG);
	}

	/**
	 * Returns null while no logger is selected, because the title is the device name.
	 */
	private Dialog createLogDataDelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(mWorkingDevice == null){
			return null;
		}
		builder.setTitle(mWorkingDevice.getName());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(getResources().getString(
				R.string.erase_log_data_text1)
				+ "\n"
				+ getResources().getString(R.string.erase_log_data_text2));
		builder.setPositiveButton(
				getResources().getString(R.string.button_continue),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Sends the erase instruction with the esys string as its argument. If the
						// logger wants a password, case -6 opens the password dialog.
						String instruction2 = mBluetoothConnector.createInstr(
								getString(R.string.req_erase_memory),
								getString(R.string.esys), null, null);
						mBluetoothConnector.write(instruction2.getBytes());
					}
				});
		builder.setNegativeButton(
				getResources().getString(R.string.button_back),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showDialog(SERIES_DIALOG);
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				startDiscoveryTask();
				setFrameMode(NIL);
				cancelUtil();
				removeDialog(SERIES_DIALOG);
				mDeviceStatus
						.setImageResource(R.drawable.status_disconnected_2);
				mDeviceAction.setText(getResources().getString(
						R.string.info_action_value_ready));
			}
		});
		return builder.create();
	}

	/**
	 * The time picker starts at one hour. onPrepareDialog sets it back to 1:00 and clears the
	 * comment each time the dialog is shown again.
	 */
	private Dialog createMeasureDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.start_measure_dialog);
		DigitalStyleTimePicker picker = dialog
				.findViewById(R.id.time_picker);
		picker.setHour(1);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				setFrameMode(NIL);
				EditText text = dialog
						.findViewById(R.id.comment_editor);
				text.setText("");

				changeLabel(measureButton, R.string.action_bar_measure_label1);
				enableButtons();

				// Cancelling keeps the online choice only if the box is ticked; an unticked box
				// leaves the stored choice as it was.
				CheckBox checkBox = dialog.findViewById(R.id.measure_dialog_checkbox);
				if(checkBox.isChecked()) {
					SharedPreferences.Editor edit = mPreferences.edit();
					edit.putBoolean(getResources().getString(R.string.measure_dialog_checked), checkBox.isChecked());
					edit.commit();
				}
				workStatusLayout.setVisibility(View.VISIBLE);
				workStatusView.setText(R.string.info_action_value_connected);
				workStatusProgress.setVisibility(View.INVISIBLE);
			}
		});

		Button mButton = dialog.findViewById(R.id.start_m_button);
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText text = dialog
						.findViewById(R.id.comment_editor);
				DigitalStyleTimePicker picker = dialog
						.findViewById(R.id.time_picker);
				CheckBox mCheckBox = dialog.findViewById(R.id.measure_dialog_checkbox);
				String cmt = text.getText().toString();
				if (cmt.length() == 0)
					cmt = getResources().getString(R.string.no_comment_text);
				// Spaces become underscores, so "run two" is sent as run_two.
				cmt = cmt.replace(' ', '_');
				// One hour thirty gives 3,600 + 1,800 = 5,400 seconds.
				int seconds = computeSeconds(
							picker.getHour().getValue(),
							picker.getMinute().getValue());
				// A duration of zero does nothing, and the dialog stays open.
				if (seconds > 0) {
					// At most 16 hours of measurement.
					if (seconds > 57_600) {
						dialog.setTitle(R.string.info_measure_duration);
						picker.getHour().updateDigitValue(0);
						picker.getMinute().updateDigitValue(0);
					} else {
						String instruction0 = "";
						// For an online measurement the TA_16 instruction is put in front and sent
						// in the same write, trekking starts, and the screen is kept on.
						if(mCheckBox.isChecked()){
							SharedPreferences.Editor edit = mPreferences.edit();
							edit.putBoolean(getResources().getString(R.string.measure_dialog_checked), mCheckBox.isChecked());
							edit.commit();
							instruction0 += mBluetoothConnector.createInstr(getResources().getString(R.string.TA_16), null, null, null);
							sendBroadcast("com.cytelin.gui.START_ONLINE_TREKKING");
							mDeviceStatus
									.setImageResource(R.drawable.status_connected);
                            getWakeLock();
						} else {
							SharedPreferences.Editor edit = mPreferences.edit();
							edit.putBoolean(getResources().getString(R.string.measure_dialog_checked), false);
							edit.commit();
							mDeviceStatus
									.setImageResource(R.drawable.status_disconnected_2);
						}
						String instruction1 = getResources().getString(
								R.string.req_start_measure);
						// instruction0 is already a complete instruction. It is put in front of
						// the start command name, and createInstr then builds the outer
						// instruction with the seconds and the comment.
						instruction1 = instruction0 + instruction1;
						String instruction2 = mBluetoothConnector.createInstr(instruction1,
										Integer.toString(seconds), cmt, null);
						mBluetoothConnector.write(instruction2.getBytes());
						// seconds * 1_000L is computed as a long; the 57,600-second limit gives
						// 57,600,000 ms.
						mCountdownThread = new MyCountDown(seconds * 1_000L, 1_000);
						mCountdownThread.start();
						readButton.setEnabled(false);
						dialog.dismiss();
						bindCountDownView();
					}
				}
			}
		});
		return dialog;
	}

	/**
	 * Only one parser runs at a time. Later calls do nothing until cancelUtil clears mParser,
	 * and the new parser captures the connector current at that moment.
	 */
	private synchronized void createParserRead(BytesBuffer buffer) {
		if (mParser == null) {
			mParser = new ParserRead(getApplicationContext(),
					_parserHandler, buffer, mBluetoothConnector);			
			mParser.start();
		}
	}

	/**
	 * Shown directly, not through a dialog id, so each call opens a new dialog. OK reconnects and
	 * keeps the frame mode. Cancel ends the measurement on this side, stops trekking and the
	 * screen lock, and resumes scanning.
	 */
	private void createDisconnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.title_disconnect));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(getResources().getString(
				R.string.disconnect_message));
		builder.setPositiveButton(
				getResources().getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelUtil();
						createBluetoothConnection();						
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setFrameMode(MainActivity.NIL);
						 setSSMode(MainActivity.NIL);
						 enableButtons();
						 removeAdditionalButtons();
						 invokeAkkuRamLayout();
						 sendBroadcast("com.cytelin.gui.STOP_ONLINE_TREKKING");
						 releaseWakeLock();
						 startDiscoveryTask();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The inflated layout root is cast to EditText and used as the dialog view. Back returns to
	 * the series dialog, and cancelling goes to idle.
	 */
	private Dialog createPwdDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.pwd_dialog_headline));
		builder.setIcon(R.drawable.pwd_icon);
		builder.setMessage(getResources().getString(R.string.pwd_dialog_text));
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pwd_text_field, null);
		final EditText et = (EditText) view;
		builder.setView(et);
		builder.setPositiveButton(
				getResources().getString(R.string.button_send),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String instruction2 = mBluetoothConnector.createInstr(
								getString(R.string.req_erase_memory), et
										.getText().toString(), null, null);
						mBluetoothConnector.write(instruction2.getBytes());		
					}
				});
		builder.setNegativeButton(
				getResources().getString(R.string.button_back),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showDialog(SERIES_DIALOG);
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				startDiscoveryTask();
				setFrameMode(NIL);
				cancelUtil();
				mDeviceStatus
						.setImageResource(R.drawable.status_disconnected_2);
				mDeviceAction.setText(getResources().getString(
						R.string.info_action_value_ready));
			}
		});
		AlertDialog dialog = builder.create();
		return dialog;
	}

	/**
	 * One tab holds SignalStrengthActivity. Its tab button is hidden, so the content shows without
	 * a tab bar entry.
	 */
	private void createTabs() {
		TabHost tabHost = getTabHost();
		Intent signalStrengthIntent = new Intent().setClass(getApplicationContext(),
				SignalStrengthActivity.class);
		tabHost.addTab(tabHost
				.newTabSpec("Signal Strengh")
				.setIndicator(
						getResources().getString(R.string.action_bar_signal_label),
				null)
				.setContent(signalStrengthIntent)
				);
		tabHost.setCurrentTab(0);
		getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
	}

	/**
	 * A full-screen translucent progress view. Each showDialog after removeDialog makes a new one.
	 */
	private Dialog createWaitingDialog() {
		Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		 dialog.setContentView(R.layout.fullscreen_progress_bar);
		 return dialog;
	}

	/**
	 * Drops the measurement table and deletes its row from the support table. Removing FILE_DIALOG
	 * makes the next showDialog build the list again.
	 */
	private void deleteDbFile(String filePath){
		MyDBHelper dbHelper = new MyDBHelper(getApplicationContext());
		dbHelper.openDB(true);
		dbHelper.dropTable(filePath);
		dbHelper.deleteEntryFromTable(getString(R.string.support_table),
				getString(R.string.db_formatted_tableId)+"='"+filePath+"'");
		dbHelper.close();
		removeDialog(FILE_DIALOG);
	}

	private void disableButtons(){
		measureButton.setEnabled(false);
		readButton.setEnabled(false);
	}

	private void enableButtons(){
		measureButton.setEnabled(true);
		readButton.setEnabled(true);
	}

	/**
	 * The message is fixed when the dialog is built from mDeleteFileName, which is why the
	 * long-click listener removes the dialog before showing it. Erase and cancel both resume
	 * scanning.
	 */
	private Dialog fileDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(
				R.string.erase_file_dialog_headline));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(getResources().getString(
				R.string.erase_file_dialog_text1)
				+ "\t"
				+ mDeleteFileName
				+ "\t"
				+ getResources().getString(R.string.erase_file_dialog_text2));
		builder.setPositiveButton(
				getResources().getString(R.string.button_erase),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        deleteDbFile(mDeleteTableId);
                        startDiscoveryTask();
                }
				});
		builder.setNegativeButton(
				getResources().getString(R.string.button_back), null);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				startDiscoveryTask();
				removeDialog(FILE_DIALOG);
                if(mDeviceStatus != null) {
                    mDeviceStatus
                            .setImageResource(R.drawable.status_disconnected_2);
                    mDeviceAction.setText(getResources().getString(
                            R.string.info_action_value_ready));
                }
                removeDialog(WAITING_DIALOG);
			}
		});
		AlertDialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Reads support-table rows whose column 5 is '0', ordered by column 0. It fills the file
	 * names, times and the static formattedTableIds as parallel arrays.
	 */
	private Vector<String[]> getFileData() {
		Vector<String[]> fileData = new Vector<String[]>(2);
        String[] support_table_projection = getResources().
                getStringArray(R.array.support_table_column_name_insert);
		MyDBHelper dbHelper = new MyDBHelper(getApplicationContext());
		dbHelper.openDB(false);
		SQLiteDatabase db = dbHelper.getDB();
		// Only entries whose column 5 is '0', ordered by column 0.
		Cursor c = null;
		// Starts at 1, so the arrays have one slot if the query throws.
		int notNullElements = 1;
		try {
			c = db.query(getString(R.string.support_table),
					new String[]{
							support_table_projection[1],
							support_table_projection[2],
							support_table_projection[4]}, 
							support_table_projection[5]+"='0'",
							null, null, null, support_table_projection[0]);
			notNullElements = c.getCount();
		} catch (SQLiteException e) {
		}

		String filelist[] = new String[notNullElements];
		String timelist[] = new String[notNullElements];
		formattedTableIds = new String[notNullElements];
		int i = 0;
		try {
			while (c.moveToNext()) {
				String bufferName = c.getString(0);
				// The part after the last dot is cut off, so run.xml is listed as run.
				filelist[i] = bufferName.substring(0, bufferName.lastIndexOf('.'));
				timelist[i] = c.getString(1);
				formattedTableIds[i] = c.getString(2);
				i++;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		fileData.add(filelist);
		fileData.add(timelist);
		return fileData;
	}

	/**
	 * Takes the text of the row's first line from the index given by Parser.getNextDigitIndex up
	 * to the first space found after the next character. For "M 12 x", a returned 2 leads to a
	 * space search from 3 that finds 4, giving "12".
	 */
	private String getMeasureId(int which) {
		String measureId = mDialogRows.get(which).get(getString(R.string.key_list_item_1));
		int nextDigitIndex = Parser.getNextDigitIndex(measureId);
		int spaceAfterMeasureIdIndex = measureId.indexOf(' ', nextDigitIndex+1);
		return measureId.substring(nextDigitIndex, spaceAfterMeasureIdIndex);
	}

	/**
	 * Synchronized with setFrameMode, since cancelUtil's thread and the connector's thread run
	 * beside the main thread.
	 */
	private synchronized int getFrameMode() {
		return mFrameMode;
	}

	/**
	 * Replaces the board with the battery and memory layout. setBatteryValue and setMemoryAdv do
	 * nothing while those widgets are absent.
	 */
	private void invokeAkkuRamLayout() {
		LinearLayout board = MainActivity.this
				.findViewById(R.id.board_frame);
		board.removeAllViews();
		getLayoutInflater().inflate(R.layout.akku_ram, board);
	}

	/**
	 * Adds the bar to info_wrapper rather than replacing its content; removeDeviceInfoLayout
	 * empties the wrapper.
	 */
	private void invokeBluetoothInfoLayout() {
		LinearLayout frame = MainActivity.this
				.findViewById(R.id.info_wrapper);
		getLayoutInflater().inflate(R.layout.bluetooth_info_bar, frame);
		frame.invalidate();
		mCurrentDevice = findViewById(R.id.infobar_current_device);
		mDeviceAction = findViewById(R.id.infobar_action_value);
		mDeviceStatus = findViewById(R.id.infobar_status_value);
	}

	/**
	 * Compares the button's shown text with the given string resource.
	 */
	private boolean isStarting(Button btn, int labelId) {
		if (btn.getText().equals(getString(labelId)))
			return true;
		return false;
	}

	/**
	 * Waits at most 50 ms for the given parser's thread. cancelUtil has already cleared mParser,
	 * so createParserRead can start a fresh one.
	 */
	private void killParserRead(Parser parser) {
		if (parser != null) {
			parser.cancel(NIL);
			try {
				parser.join(50L);
				} catch (InterruptedException e) {
					Log.e(TAG, "killParser()", e);
			}
		}
	}

	/**
	 * The battery and operating-mode requests go out together in one write. In ParserHandler, case
	 * 5 sets the battery bar and case 10 handles the mode.
	 */
	private void requestOperatingMode() {
		showDialog(WAITING_DIALOG);
		if (mBluetoothConnector != null) {
			String input0 = mBluetoothConnector.createInstr(getString(R.string.req_akku), null, null, null);
			String input1 = mBluetoothConnector.createInstr(getString(R.string.req_operating_mode), null, null, null);
			mBluetoothConnector.write((input0+input1).getBytes());
		}	
	}

	/**
	 * Sends a broadcast with only an action set.
	 */
	private void sendBroadcast(String actionId) {
		Intent intent = new Intent();
		intent.setAction(actionId);
		sendBroadcast(intent);
	}

	private void setBatteryValue(int value) {
		TextProgressBar chargeBar = findViewById(R.id.battery_widget);
		if (chargeBar != null) {
			chargeBar.setProgress(value);
			chargeBar.setText(value +" %");
			chargeBar.invalidate();
		}
	}

	private void setCurrentDevice(String deviceName) {
		Context context = getApplicationContext();
		SharedPreferences pref =
				PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(context.getString(R.string.current_device_key), deviceName);
		edit.commit();
	}

	/**
	 * The percentage uses integer division: 256 used of 1,024 shows 25 %. A total of 0 throws
	 * ArithmeticException.
	 */
	private void setMemoryAdv(int ramValue, int memory) {
		TextProgressBar memoryBar = findViewById(R.id.memory_widget);
		if (memoryBar != null) {
			memoryBar.setMax(memory);
			memoryBar.setProgress(ramValue);
			memoryBar.setText(ramValue*100/memory +" %");
			memoryBar.invalidate();
		}
	}

	/**
	 * Synchronized together with getFrameMode.
	 */
	private synchronized void setFrameMode(int mode) {
		this.mFrameMode = mode;

	}

	/**
	 * Swaps the child at index 1 for the idle buttons. readButton and fileButton are new views each
	 * time, so their listeners are set again here.
	 */
	private void setOffMeasureButtons(LinearLayout frame) {
		Button sButton = findViewById(R.id.button_settings);		
			sButton.setVisibility(View.VISIBLE);
		// On the first inflate the frame has only its first child, so nothing is removed.
		if (frame.getChildCount() > 1)
			frame.removeViewAt(1);
		getLayoutInflater().inflate(R.layout.off_measure_buttons, frame);
		frame.invalidate();
		readButton = findViewById(R.id.button_2);
		readButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mWorkingDevice != null){
					cancelDiscoveryTask();
					setFrameMode(READ_MODE);
					// When connected, this asks for the list right away. Otherwise it reconnects;
					// what 3 in READ_MODE asks for the operating mode, and case 10 with mode 0
					// calls startReading.
					if(BluetoothConnector.isConnected()){
						startReading();
					}else{
						cancelUtil();
			            disableButtons();
			            createBluetoothConnection();
					}
				}
			}
		});
		fileButton = findViewById(R.id.button_3);
		fileButton.setOnClickListener(new View.OnClickListener() {
			// Opening a local file drops the connection and the device bar before the file chooser
			// is shown.
			public void onClick(View v) {
				setFrameMode(OPEN_FILE);
				cancelDiscoveryTask();
				sendBroadcast("com.cytelin.gui.CLEAR_VIEW");
				cancelUtil();
				invokeAkkuRamLayout();
				removeDeviceInfoLayout();
				if( mStartDialog != null){
					mStartDialog.dismiss();
				}
				removeDialog(SERIES_DIALOG);
				showDialog(FILE_DIALOG);
			}
		});
	}

	/**
	 * Hides settings and removes the child at index 1 without checking, so the idle buttons must
	 * be in place. The labels start at 1 and 0, and after that they show the counts returned by
	 * the writer.
	 */
	private void setOnMeasureButtons(LinearLayout frame) {
			Button sButton = findViewById(R.id.button_settings);
			sButton.setVisibility(View.INVISIBLE);
		frame.removeViewAt(1);
		getLayoutInflater().inflate(R.layout.on_measure_buttons, frame);
		frame.invalidate();
		final Button repeat = findViewById(R.id.increment_button);
		final Button marker = findViewById(R.id.mark_button);

		repeat.setText(getResources().getString(
				R.string.action_bar_read_label2)
				+ " ("
				+ 1 + ")");
		marker.setText(getResources().getString(
				R.string.action_bar_open_label2)
				+ " ("
				+ 0 + ")");
		repeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int newLabel = mAddWriter.incrementReplay();
				repeat.setText(getResources().getString(
						R.string.action_bar_read_label2)
						+ " (" + newLabel + ")");
			}
		});
		marker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int newLabel = mAddWriter.incrementMarker();
				marker.setText(getResources().getString(
						R.string.action_bar_open_label2)
						+ " ("
						+ newLabel + ")");
			}
		});

	}

	/**
	 * With no rows, only the title is shown. The neutral button leads to erasing the logger.
	 * Picking a row asks for that measurement's sizes, and the answer opens the download in case
	 * 7.
	 */
	private AlertDialog createSeriesDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		String value = "";
		if(mWorkingDevice != null)
			value = mWorkingDevice.getName();
		builder.setTitle(" "+value+": "+getResources().getString(
				R.string.readout_headerline));
		if (mDialogRows == null || mDialogRows.size() == 0) {
			return builder.create();
		}
		builder.setNeutralButton(getResources().getString(
				R.string.readout_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setFrameMode(DELETE_DATA_ON_LOGGER);
				MainActivity.this.showDialog(DELETE_DATA_ON_LOGGER);
			}
		});
		SimpleAdapter basicAdapter = new SimpleAdapter(
				getApplicationContext(), 
				mDialogRows, 
				R.layout.two_item_list,
				new String[] {getString(R.string.key_list_item_1), getString(R.string.key_list_item_2)},
				new int[]{android.R.id.text1, android.R.id.text2});
		basicAdapter.setViewBinder(new SeriesListBinder(getApplicationContext()));
		builder.setAdapter(basicAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mBluetoothConnector != null) {
							String measureId = getMeasureId(which);
							String instruction1;
							// Rows whose first line contains the timestamp marker text cannot be
							// picked.
							if (contains(which, "    timestamp"))
								return;
							else {
								instruction1 = mBluetoothConnector.createInstr(
										getResources().getString(R.string.req_measure_sizes),
										measureId, null, null);
							}
							showDialog(WAITING_DIALOG);
							mBluetoothConnector.write(instruction1.getBytes());
						}
					}
					
					private boolean contains(int which, String string) {
						return mDialogRows.get(which).get(getString(R.string.key_list_item_1)).contains(string);
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				setFrameMode(NIL); 
			}
		});
		AlertDialog _seriesDialog = builder.create();
		return _seriesDialog;
	}

	/**
	 * The writer is named after the current device, so mWorkingDevice must be set.
	 */
	private void userMarkWriter(String timeStamp0){
		mAddWriter = new MeasureDataWriter(getApplicationContext(),
				mWorkingDevice.getName(), timeStamp0);
	}

	/**
	 * Broadcasts only when isDiscoveryAlreadyRunning is false. With no connector, that check is
	 * always false, so the broadcast is always sent.
	 */
	private void startDiscoveryTask(){
		if(!isDiscoveryAlreadyRunning()){
			Intent startIntent = new Intent();
			startIntent.setAction("com.cytelin.gui.START_DISCOVERY_TASK");
			sendBroadcast(startIntent);
			workStatusLayout.setVisibility(View.VISIBLE);
			workStatusView.setText(R.string.work_status_scanning);
			workStatusProgress.setVisibility(View.VISIBLE);
		}
	}

	private boolean isDiscoveryAlreadyRunning(){
		return (mBluetoothConnector != null && (BluetoothConnector.isConnected() ||
				BluetoothAdapter.getDefaultAdapter().isDiscovering()));
	}

	/**
	 * A max of 0 does nothing and keeps any earlier dialog. Only the read-out dialog built by case
	 * 7 can be cancelled.
	 */
	private void startDownloadDialog(String message, int max,
			boolean btnActivated) {
		if (max != NIL) {
			_loadDialog = new ProgressDialog(this);
			_loadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_loadDialog.setMessage(message);
			_loadDialog.setMax(max);
			_loadDialog.setProgress(NIL);
			_loadDialog.setCancelable(btnActivated);
			if (btnActivated) {
				// Cancelling sends an escape-character instruction, stops the parser with -1,
				// marks the frame CANCEL_READ and ends the read as case -2 does. Progress queued
				// before this listener ran may have shown the dialog again, so it closes it.
				_loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						String instruction3 = mBluetoothConnector.createInstr(
								"\033", null, null, null);
						mBluetoothConnector.write(instruction3.getBytes());
						mParser.cancel(-1);
						setFrameMode(CANCEL_READ);
						cancelUtil();
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Passes the table id to GraphicsActivity under the current_db_table key.
	 */
	private void startOfflineGraphics(String graphicsId) {
		Intent i = new Intent(getApplicationContext(), GraphicsActivity.class);
		i.putExtra(getString(R.string.current_db_table),
				graphicsId);
		startActivity(i);
	}

	/**
	 * Requests the list of measurements from the device.
	 */
	private void startReading() {
		showDialog(WAITING_DIALOG);
		// Asks for the list with the argument "1"; the rows come back through ParserHandler case
		// 6.
		if(mBluetoothConnector!=null)
			mBluetoothConnector.write(mBluetoothConnector.createInstr(
					getString(R.string.req_measure_list), "1", null, null).getBytes());
	}

	/**
	 * Makes a new lock tagged Online on each call, so the earlier one should be released first.
	 */
	private void getWakeLock() {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Online");
		mWakeLock.acquire();
	}

    /**
     * Also clears the field, so a second call does nothing.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        mWakeLock = null;
    }

    /**
     * Written with commit, so the stored value is there for the next read.
     */
    private void toSharedPreferences (String key, String value) {
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = sPref.edit();
		edit.putString(key, value);
		edit.commit();
	}

	/**
	 * Called once for each id until removeDialog. The file dialog also gets its long-click
	 * listener here, and DEVICE_LIST makes no dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		case START_MEASURE_DIALOG:
			mStartDialog = createMeasureDialog();

			return mStartDialog;
		case FILE_DELETE_DIALOG:
			return fileDeleteDialog();
		case DEVICE_LIST:
			return null;
		case DELETE_DATA_ON_LOGGER:
			return createLogDataDelDialog();
		case PWD_DIALOG:
			return createPwdDialog();
		case WAITING_DIALOG:
			return createWaitingDialog();
		case SERIES_DIALOG:
			return createSeriesDialog();
		case FILE_DIALOG:
			mChoiceDialog = createFileDialog();
			setFileDialogOnLongClickListener(mChoiceDialog.getListView());
			return mChoiceDialog;
		default:
			return null;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.delete:{
				return true;
			}
			case R.id.export:{
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Matches registerBroadcastFilter in onResume, so the receiver is registered only while the
	 * screen is in front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		removeDialog(WAITING_DIALOG);
		unregisterReceiver(mBluetoothBroadcastRec);
	}

	/**
	 * Runs on every showDialog. Because dialogs are kept, this is where the cached dialogs are
	 * reset or given new rows.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == START_MEASURE_DIALOG) {
			EditText et = dialog.findViewById(R.id.comment_editor);
			DigitalStyleTimePicker picker = dialog
					.findViewById(R.id.time_picker);
			et.setText("");
			picker.getHour().updateDigitValue(1);
			picker.getMinute().updateDigitValue(0);
		} else if (id == PWD_DIALOG) {
			EditText et = dialog.findViewById(R.id.pwd_field);
			et.setText("");
		} else if(id == FILE_DIALOG){
			// getFileData also refreshes formattedTableIds, so the row indexes and table ids stay
			// in step.
			mDialogRows = bindDataForDialog(getFileData());
			SimpleAdapter basicAdapter2 = new SimpleAdapter(
					getApplicationContext(), 
					mDialogRows, 
					R.layout.two_item_list,
					new String[] {getString(R.string.key_list_item_1), getString(R.string.key_list_item_2)},
					new int[]{android.R.id.text1, android.R.id.text2});
			((AlertDialog) dialog).getListView().setAdapter(basicAdapter2);
		} else if (id == SERIES_DIALOG) {
			SimpleAdapter basicAdapter = new SimpleAdapter(
					getApplicationContext(), 
					mDialogRows, 
					R.layout.two_item_list,
					new String[] {getString(R.string.key_list_item_1), getString(R.string.key_list_item_2)},
					new int[]{android.R.id.text1, android.R.id.text2});
			basicAdapter.setViewBinder(new SeriesListBinder(getApplicationContext()));
			AlertDialog alertDialog = null;
			if(dialog != null){
				alertDialog = (AlertDialog) dialog;
			}
			if(alertDialog != null){
				
				ListView listView = alertDialog.getListView();
				if(listView != null){
					listView.setAdapter(basicAdapter);
				}
			}
		}else if (id == ACTIVATION_DIALOG) {

            TextView mac = dialog.findViewById(R.id.ad_textView2);

            // Up to LOLLIPOP_MR1 the adapter's own address is shown. Later versions show a
            // generated value, which is made once and stored under MARSH_MALLOW_MAC.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                String adress = BluetoothAdapter.getDefaultAdapter().getAddress();
                mac.setText(adress);
                mac.invalidate();
            } else {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                String string = pref.getString(MARSH_MALLOW_MAC, null);
                if (string == null) {
                    string = PasswordGenerator.generateRandomMac();
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString(MARSH_MALLOW_MAC, string);
                    edit.apply();
                }
                mac.setText(string);
                mac.invalidate();
            }
        }
	}

	/**
	 * Every resume runs the permission, location and adapter chain again, then registers the
	 * receiver.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			activateBluetoothAdapter();
	    } else {
             checkForDangerousPermissions();
            }
		registerBroadcastFilter();
	}

	/**
	 * The system ACL disconnect and state change, plus this app's three device actions.
	 */
	private void registerBroadcastFilter(){
		// Register for broadcasts on BluetoothAdapter state change
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("com.cytelin.bluetooth.BLUETOOTH_DEVICE_CONNECT");
		filter.addAction("com.cytelin.bluetooth.BLUETOOTH_DEVICE_RECONNECT");
		filter.addAction("com.cytelin.bluetooth.BLUETOOTH_DEVICE_DISCONNECT");
		registerReceiver(mBluetoothBroadcastRec, filter);
	}

	private void onPingClick(View view) {
		Intent intent = new Intent(getApplicationContext(), NotificationService.class);
		intent.setAction("com.cytelin.tuberlog.ACTION_PING");
		startService(intent);
	}

	/**
	 * Empties the info bar; the views found there are not cleared.
	 */
	protected void removeDeviceInfoLayout(){
		LinearLayout infoLayout = findViewById(R.id.info_wrapper);
		infoLayout.removeAllViews();
	}

	/**
	 * Shared abort for a read or an erase. The parser is cancelled with -1 before cancelUtil kills
	 * it, and then both modes go back to NIL and scanning resumes.
	 */
	private void onBluetoothDisconnect(){
		if(_loadDialog != null){
			_loadDialog.dismiss();
		}
		sendBroadcast("com.cytelin.gui.CLEAR_VIEW");
		if(mParser!=null){
			mParser.cancel(-1);
		}
		cancelUtil();
		invokeAkkuRamLayout();
		removeDeviceInfoLayout();
		setFrameMode(MainActivity.NIL);
		setSSMode(MainActivity.NIL);
		startDiscoveryTask();
	}

    public int getSSMode() {
        return mSSMode;
    }

    public void setSSMode(int mSSMode) {
        this.mSSMode = mSSMode;
    }

    /**
     * Two hours fifteen gives 7,200 + 900 = 8,100 seconds.
     */
    private int computeSeconds(int hour, int minutes){
        return (3_600*hour+ 60*minutes);
    }

	/**
	 * Runs on the main thread. Ticks show the time left, and the finish returns the screen to
	 * idle, stops trekking, and drops the connection and the screen lock.
	 */
	private class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			setFrameMode(NIL);
			setSSMode(NIL);
			enableButtons();
			removeAdditionalButtons();
			changeLabel(measureButton, R.string.action_bar_measure_label1);
			invokeAkkuRamLayout();
            sendBroadcast("com.cytelin.gui.STOP_ONLINE_TREKKING");
            cancelUtil();
            releaseWakeLock();
		}

		@Override
		public void onTick(long arg0) {
			// 3,725,000 ms shows 01:02:05. Hours do not wrap, so a 16-hour countdown starts at
			// 16:00:00.
			String seconds = arg0 / 1000 % 60 + "";
			if (seconds.length() < 2)
				seconds = "0" + seconds;
			String minutes = (arg0 / (1000 * 60)) % 60 + "";
			if (minutes.length() < 2)
				minutes = "0" + minutes;
			String hours = (arg0 / (1000 * 3_600)) + "";
			if (hours.length() < 2)
				hours = "0" + hours;
			mCountdownFrame.setText(hours + ":" + minutes + ":" + seconds);
		}

	}
}
