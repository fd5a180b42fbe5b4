/*
 * Drives a Bluetooth LE analyzer screen. It scans for nearby devices with a fixed name prefix,
 * lets the user pick one from a list, and connects through a bound BlueToothLeService. Service
 * events arrive as broadcasts at mGattUpdateReceiver. That receiver sets the connection flags,
 * sends the start command and starts three Handler polling loops once transfer is ready, and
 * copies each incoming frame into one of four 20-byte buffers. The parser loop checks every
 * buffer's checksum and turns the ASCII payloads into an ethanol percentage and a fuel pressure,
 * picked by the device ID, then tracks min and max and shows the result. Lifecycle methods stop,
 * restart and tear down these loops and the service binding.
 */
package com.lorderio.android.ethanolanalyzer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

@SuppressWarnings({ "deprecation", "unused" })
public class BlueToothConnect extends Activity implements View.OnClickListener {

	private static final String TAG = "THINBTCLIENT";
	private static final boolean D = true;
	// Static, so it outlives one activity instance. Only the data-available broadcast sets it
	// true; onStop and the disconnect broadcast clear it. onResume and the Connect handlers read
	// it to decide whether to resend the start command.
	public static boolean receivingData = false;

	private BluetoothAdapter mBluetoothAdapter = null;

	// Record the state of connection and sending data
	private boolean connected = false;
	// Static, so the chosen device survives recreation of the activity. It keeps the default value
	// until a list row is tapped, and both Connect handlers refuse to connect while it still holds
	// that value.
	private static String address = "00:00:00:00:00:00";
	private static String old_address = "00:00:00:00:00:00";

	private BluetoothManager mBluetoothManager = null;

	// Null until onServiceConnected runs, and null again after onServiceDisconnected, which is why
	// onPause and the Connect handlers check it first.
	private BlueToothLeService mBlueToothLeService;

	private TextView myLabel;
	private TextView myStatus;
	private TextView myMinMax;
	private String connectionStatus;

	private Handler mHandler; // handler for Bluetooth Scanner
	// Set and cleared by scanLeDevice; the Connect handlers stop a running scan when it is true.
	private boolean mScanning; // boolean var to check if scanning

	// bluetooth scanner and ListView ArrayAdapter arguments
	private ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
	// Rows shown by the list adapter, each "name\n   address"; filled in step with foundDevices by
	// mLeScanCallback and cleared together with it on a new search or a disconnect.
	private ArrayList list = new ArrayList();
	private ArrayAdapter adapter = null;
	private ListView lv;

	// Set by any of the four frame broadcasts and cleared by the parser after each pass, so the
	// parser only works when at least one buffer has changed.
	private boolean frameReceived = false;
	// Set when the first ID frame arrives; it enables the data reads and slows ID polling from 100
	// ms to 2000 ms. The disconnect path does not clear it.
	private boolean firstID = false;
	// Each buffer keeps the last frame from one characteristic. Their 20-byte size is the upper
	// bound checksumCalc accepts for the length byte and the largest payload the receiver will
	// copy.
	private byte[] ethanolFrame = new byte[20];
	private byte[] in6Frame = new byte[20];
	private byte[] in7Frame = new byte[20];
	private byte[] idFrame = new byte[20];

	// Volatile flag shared by the polling loops. onStop, closeBT and the disconnect broadcast set
	// it; beginCharacteristicRunnables clears it.
	volatile boolean stopWorker;

	// Request code passed with the system enable-Bluetooth request.
	private int REQUEST_ENABLE_BT = 1;

	/*
	 * Called when the activity is first created. Sets up the user interface.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D)
			Log.i(TAG, "+++ ON CREATE +++");
		// The portrait layout; onConfigurationChanged swaps layouts in place and looks the views
		// up again, so the view fields always point at the current layout.
		setContentView(R.layout.maps);

		findViewById(R.id.Search).setOnClickListener(this);
		findViewById(R.id.Connect).setOnClickListener(this);

		myStatus = (TextView) findViewById(R.id.status);
		myLabel = (TextView) findViewById(R.id.label);
		myMinMax = (TextView) findViewById(R.id.fuel_minmax);

		// Created on the main thread, so this Handler runs every posted runnable on the main
		// looper, the same thread as the receiver and the click handlers.
		mHandler = new Handler();

		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		Intent gattServiceIntent = new Intent(this, BlueToothLeService.class);
		// Bound through the application context, so every unbind must also go through the
		// application context, as onDestroy and closeBT do.
		getApplicationContext().bindService(gattServiceIntent,
				mServiceConnection, Context.BIND_AUTO_CREATE);

	}

	@Override
	public void onStart() {
		super.onStart();
		if (D)
			Log.i(TAG, "+ ON START +");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (D)
			Log.w(TAG, "+++ ON RESUME +++");
		// Paired with unregisterReceiver in onPause, so service broadcasts are handled only while
		// the activity is in the foreground.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		// Coming back connected but not streaming: the service queue is emptied first, then the
		// start command is sent and the polling loops are restarted.
		if (!receivingData && connected) {
			// Clear the BLE queue
			mBlueToothLeService.bleQueueProcessing = false;
			mBlueToothLeService.bleQueue.clear();

			mHandler.post(sendData);
			beginCharacteristicRunnables();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (D)
			Log.w(TAG, "- ON PAUSE -");
		unregisterReceiver(mGattUpdateReceiver);

		// Clear BLE queue, once the service is bound
		if (mBlueToothLeService != null) {
			mBlueToothLeService.bleQueue.clear();
			mBlueToothLeService.bleQueueProcessing = false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (D)
			Log.w(TAG, "-- ON STOP --");

		// While streaming, the queue is emptied and the stop command is posted 100 ms later;
		// receivingData is cleared at once.
		if (receivingData) {
			// Clear the BLE queue
			mBlueToothLeService.bleQueue.clear();
			mBlueToothLeService.bleQueueProcessing = false;
			mHandler.postDelayed(stopSendData, 100);
			if (D)
				Log.i(TAG, "Attempt to stop sending");
			receivingData = false;
		}

		// Set even when nothing was streaming, which stops the parser loop from reposting and
		// blocks further characteristic reads.
		stopWorker = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (D)
			Log.w(TAG, "--- ON DESTROY ---");
		// When connected, closeBT runs 250 ms later on the handler; it disconnects and then
		// unbinds a second after that. Otherwise the service is unbound right away.
		if (connected) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						closeBT();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, 250);
		} else
			getApplicationContext().unbindService(mServiceConnection);
	}

	@Override
	public void onBackPressed() {
		if (D)
			Log.w(TAG, "+++ BACK PRESSED +++");
		// Finishes directly; onDestroy then handles the disconnect and the unbinding.
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (D)
			Log.w(TAG, "+++ CONFIGURATION CHANGED: SCREEN ORIENTATION +++");

		// The landscape layout uses its own view ids, which onClick handles as separate cases. Any
		// other orientation value keeps the current views.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.maps_landscape);
			findViewById(R.id.Search_landscape).setOnClickListener(this);
			findViewById(R.id.Connect_landscape).setOnClickListener(this);
			myStatus = (TextView) findViewById(R.id.status_landscape);
			myLabel = (TextView) findViewById(R.id.label_landscape);
			myMinMax = (TextView) findViewById(R.id.fuel_minmax_landscape);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.maps);
			findViewById(R.id.Search).setOnClickListener(this);
			findViewById(R.id.Connect).setOnClickListener(this);
			// 255 is the fully opaque end of the 0-255 alpha range.
			findViewById(R.id.Search).getBackground().setAlpha(255); // 0 - 255
			myStatus = (TextView) findViewById(R.id.status);
			myLabel = (TextView) findViewById(R.id.label);
			myMinMax = (TextView) findViewById(R.id.fuel_minmax);
		}
	}

	/*
	 * Handles the search and connect buttons of both layouts.
	 */
	public void onClick(View v) {
		// The landscape and portrait cases run the same logic on different ids; only the portrait
		// Connect button is locked for 7.5 s after a press.
		switch (v.getId()) {

		case R.id.Connect_landscape:
			// Connect is refused until a tapped list row has replaced the default address.
			if (address == "00:00:00:00:00:00") {
				Toast.makeText(
						this,
						"No Bluetooth Device Selected,\nPlease Select A Device",
						Toast.LENGTH_SHORT).show();
			} else {
				// Initializes a Bluetooth adapter. For API level 18 and above,
				// get a reference to BluetoothAdapter through
				// bluetooth manager
				BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();

				// Ensures Bluetooth is available on the device.
				if (mBluetoothAdapter == null) {
					Toast.makeText(this, "Bluetooth is not available.",
							Toast.LENGTH_LONG).show();
					finish();
				} else {
					// Stops any scan in progress.
					if (mScanning) {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						mScanning = false;
					}
					// With the service bound, the first press starts the connection, and a press
					// while connected but not streaming resends the start command. A press while
					// already streaming, or before the service is bound, only shows the toast.
					if (mBlueToothLeService != null) {
						if (!connected) {
							mBlueToothLeService.connect(address);
						} else if (!receivingData) {
							mHandler.post(sendData);
						}
					}
					Toast.makeText(this, "Attempting connection, please wait.",Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.Search_landscape:
			// Searching is ignored while connected.
			if (!connected) {
				if (D)
					Log.i(TAG, "+++ ON CLICK +++");

				// Connect stays disabled until a row is tapped, so it is re-enabled only by
				// picking a device from this search.
				findViewById(R.id.Connect_landscape).setEnabled(false);// disable "CONNECT"
																// button

				// Initializes a Bluetooth adapter. For API level 18 and above,
				// get a reference to BluetoothAdapter through
				// bluetooth manager
				mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = mBluetoothManager.getAdapter();

				// Ensures Bluetooth is available on the device and it is
				// enabled. If not,
				// displays a dialog requesting user permission to enable
				// Bluetooth.
				if (mBluetoothAdapter == null) {
					Toast.makeText(this, "Bluetooth is not available.",
							Toast.LENGTH_LONG).show();
					finish();
				} else if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					Toast.makeText(this,
							"Please enable your BT and re-run this program.",
							Toast.LENGTH_LONG).show();
				} else {
					// finds devices so we have a bluetooth list of devices
					Toast.makeText(this,
							"Searching for devices, please wait.",
							Toast.LENGTH_SHORT).show();
					// Scan results reach the list through runOnUiThread. Since this handler
					// already runs on the UI thread, those rows are added only after the lists are
					// cleared and the new adapter is installed below.
					scanLeDevice(true);

					lv = (ListView) findViewById(R.id.listViewPaired);

					if (D)
						Log.i(TAG, "ON CLICK: Search all devices");
					list.clear();
					foundDevices.clear();

					// list found devices
					adapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_list_item_1, list);
					lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
					lv.setAdapter(adapter);
					lv.setSelector(new ColorDrawable(0xff666666));
					// sets the address selected as the devices mac address
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							String item = (String) lv
									.getItemAtPosition(position);
							// A row with name N and address A reads "N\n   A"; splitting on the
							// separator gives [N, A], and the last piece, A, becomes the address.
							String s[] = item.split("\n   ");
							old_address = address;
							address = s[s.length - 1];
							Toast.makeText(getApplicationContext(),
									"MAC Address :" + address,
									Toast.LENGTH_SHORT).show();
							findViewById(R.id.Connect_landscape).setEnabled(true); // enable
																				// "CONNECT"
																				// button

						}
					});
				}
			}
			break;

		case R.id.Connect:
			if (address == "00:00:00:00:00:00") {
				Toast.makeText(
						this,
						"No Bluetooth Device Selected,\nPlease Select A Device",
						Toast.LENGTH_SHORT).show();
			} else {
				// Initializes a Bluetooth adapter. For API level 18 and above,
				// get a reference to BluetoothAdapter through
				// bluetooth manager
				BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();

				// Ensures Bluetooth is available on the device.
				if (mBluetoothAdapter == null) {
					Toast.makeText(this, "Bluetooth is not available.",
							Toast.LENGTH_LONG).show();
					finish();
				} else {
					// Stops any scan in progress.
					if (mScanning) {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						mScanning = false;
					}
					if (mBlueToothLeService != null) {
						if (!connected) {
							mBlueToothLeService.connect(address);
						} else if (!receivingData) {
							mHandler.post(sendData);
						}
					}
					Toast.makeText(this, "Attempting connection, please wait.",
							Toast.LENGTH_LONG).show();
					// The button is locked for 7500 ms, then re-enabled by the posted runnable
					// whatever the connection outcome.
					findViewById(R.id.Connect).setEnabled(false); // disable
																	// "CONNECT"
																	// button
					// enable "CONNECT" button 7.5s from now.
					findViewById(R.id.Connect).postDelayed(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.Connect).setEnabled(true); // enable
																			// "CONNECT"
																			// button
						}
					}, 7500);
				}
			}
			break;

		case R.id.Search:
			if (!connected) {
				if (D)
					Log.w(TAG, "+++ ON CLICK +++");

				findViewById(R.id.Connect).setEnabled(false);// disable "CONNECT"
																// button

				// Initializes a Bluetooth adapter. For API level 18 and above,
				// get a reference to BluetoothAdapter through
				// bluetooth manager
				mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = mBluetoothManager.getAdapter();

				// Ensures Bluetooth is available on the device and it is
				// enabled. If not,
				// displays a dialog requesting user permission to enable
				// Bluetooth.
				if (mBluetoothAdapter == null) {
					Toast.makeText(this, "Bluetooth is not available.",
							Toast.LENGTH_LONG).show();
					finish();
				} else if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					Toast.makeText(this,
							"Please enable your BT and re-run this program.",
							Toast.LENGTH_LONG).show();
				} else {
					// finds devices so we have a bluetooth list of devices
					Toast.makeText(this,
							"Searching for devices, please wait.",
							Toast.LENGTH_SHORT).show();
					scanLeDevice(true);

					lv = (ListView) findViewById(R.id.listViewPaired);

					if (D)
						Log.i(TAG, "ON CLICK: Search all devices");
					list.clear();
					foundDevices.clear();

					// list found devices
					adapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_list_item_1, list);
					lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
					lv.setAdapter(adapter);
					lv.setSelector(new ColorDrawable(0xff666666));
					// sets the address selected as the devices mac address
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							String item = (String) lv
									.getItemAtPosition(position);
							String s[] = item.split("\n   ");
							old_address = address;
							address = s[s.length - 1];
							Toast.makeText(getApplicationContext(),
									"MAC Address :" + address,
									Toast.LENGTH_SHORT).show();
							findViewById(R.id.Connect).setEnabled(true); // enable
																			// "CONNECT"
																			// button

						}
					});
				}
			}
			break;

		}

	}

	// Frame layout: byte 2 holds the frame length, the byte before the last
	// one holds the 8-bit sum of all preceding bytes.
	private boolean checksumCalc(byte[] frame, byte length) {
		// The checksum is the byte sum of frame[0] to frame[length-3], wrapping mod 256, compared
		// with frame[length-2]; the last byte is not checked. Example, length 7: bytes 0x10, 0x20,
		// 7, 0x34, 0x32 sum to 157, which as a signed byte is -99, so frame[5] must hold 0x9D.
		byte checksum = 0;
		boolean validChecksum = false;

		// The length comes from a signed byte, so values of 0x80 and up read as negative and fail
		// the first test. Below 5 there is no room for the header, the checksum and the last byte.
		// Above the buffer size the loop would read past the array.
		if (length < 5 || length > frame.length) {
			Log.e(TAG, "bad frame length: " + length);
			return false;
		}

		for (int currByteIndex = 0; currByteIndex < length - 2; currByteIndex++) {
			checksum += frame[currByteIndex];
		}

		// Both sides are signed bytes, so they match exactly when their bit patterns match.
		if (frame[length - 2] == checksum) {
			validChecksum = true;
			Log.i(TAG, "checksum: " + frame[length - 2] + " = " + checksum);
		} else {
			validChecksum = false;
			Log.e(TAG, "bad checksum");
		}

		return validChecksum;
	}

	// Creates a message runnable for the DataReader. This will trigger a read
	// operation on the Bluetooth device.
	private Runnable dataReaderRunnable = new Runnable() {
		public void run() {
			// Reads happen only after the first ID frame and while connected, yet the runnable
			// reposts itself every 250 ms whatever the flags are.
			if (!stopWorker && firstID && connected) {
				mBlueToothLeService.readDataCharacteristics();
			}

			// poll every 250ms
			mHandler.postDelayed(dataReaderRunnable, 250);
		}
	};

	// Creates a message runnable for the ID reader. This will trigger a read
	// operation on the Bluetooth device.
	private Runnable idReaderRunnable = new Runnable() {
		public void run() {
			// The ID is polled whenever connected; only the repost delay depends on firstID.
			if (!stopWorker && connected) {
				mBlueToothLeService.readIdCharacteristic();
			}
			if (firstID) {
				// read characteristic every 2000ms after id is found
				mHandler.postDelayed(idReaderRunnable, 2000);
			} else {
				// read characteristic every 100ms if no id is found
				mHandler.postDelayed(idReaderRunnable, 100);
			}
		}
	};

	private Runnable dataParserRunnable = new Runnable() {
		// These fields live inside the anonymous runnable, so the readings and the min/max persist
		// across passes for the life of this activity instance. Min starts at 100 and max at 0, so
		// any first reading between 0 and 100 replaces both; readings of 85 and then 70 leave min
		// 70 and max 85.
		double dataPressure = 0;
		double dataEthanol = 0;

		// Min / Max values
		double dataEthanolMax = 0;
		double dataEthanolMin = 100;
		double dataPressureMax = 0;
		double dataPressureMin = 100;

		public void run() {
			if (frameReceived) {
				String id = null;
				String in6 = null;
				String in7 = null;
				String ethanol = null;
				// New zero-filled buffers on each pass, so a payload shorter than the buffer is
				// followed by zeros.
				byte[] ethanolByte = new byte[20];
				byte[] in6Byte = new byte[20];
				byte[] in7Byte = new byte[20];
				byte[] idByte = new byte[20];

				boolean bad_checksum = false;

				// strip the frame data and checksum, then convert text to
				// string
				// and update screen
				if ((ethanolFrame[2] > 0)
						&& (checksumCalc(ethanolFrame, ethanolFrame[2]))) {
					// copy ethanol data
					System.arraycopy(ethanolFrame, 3, ethanolByte, 0,
							ethanolFrame[2] - 5);
				} else {
					bad_checksum = true;
				}
				if ((in6Frame[2] > 0)
						&& (checksumCalc(in6Frame, in6Frame[2]))) {
					// copy IN6 data
					System.arraycopy(in6Frame, 3, in6Byte, 0,
							in6Frame[2] - 5);

				} else {
					bad_checksum = true;
				}

				if ((in7Frame[2] > 0)
						&& (checksumCalc(in7Frame, in7Frame[2]))) {
					// copy IN7 data
					System.arraycopy(in7Frame, 3, in7Byte, 0,
							in7Frame[2] - 5);

				} else {
					bad_checksum = true;
				}
				if ((idFrame[2] > 0) && (checksumCalc(idFrame, idFrame[2]))) {
					// copy ID data
					System.arraycopy(idFrame, 3, idByte, 0,
							idFrame[2] - 5);
				} else {
					bad_checksum = true;
				}

				// All four frames must pass; one missing or bad frame skips the whole display
				// update, though frameReceived is still cleared below.
				if (!bad_checksum) {
					try {
						// Zero padding becomes NUL characters. Double.parseDouble trims characters
						// up to the space, so a payload like "85" plus padding still parses, and
						// contains on the ID ignores the padding.
						ethanol = new String(ethanolByte, "US-ASCII");
						in6 = new String(in6Byte, "US-ASCII");
						in7 = new String(in7Byte, "US-ASCII");
						id = new String(idByte, "US-ASCII");

						Log.i(TAG, "id: " + id);

						// Order matters: each MK1+ marker is tested before the plain MK1 marker
						// with the same prefix, because contains on the shorter marker would also
						// match the plus form. Each branch chooses whether pressure comes from
						// in7, from in6, or is fixed at 0.
						if (id.contains("SUB-WRX003-MK1+")) {
							// Example: in7 text "250" gives 250 / 5 = 50.0 psi, while "7" gives
							// 1.4, which the cutoff at 1.5 turns into 0. Ethanol text "425" gives
							// 85.0.
							dataPressure = (Double.parseDouble(in7) / 5);
							if ((dataPressure) <= 1.5)
								dataPressure = 0;
							connectionStatus = "Subaru WRX DIT - Mk1+";
							dataEthanol = (Double.parseDouble(ethanol) / 5);
						} else if (id.contains("SUB-FXT003-MK1+")) {
							dataPressure = (Double.parseDouble(in7) / 5);
							if ((dataPressure) <= 1.5)
								dataPressure = 0;
							connectionStatus = "Subaru FXT DIT - Mark 1+";
							dataEthanol = (Double.parseDouble(ethanol) / 5);
						} else if (id.contains("MIT-EVOX01-MK1+")) {
							dataPressure = (Double.parseDouble(in7) / 5);
							if ((dataPressure) <= 1.5)
								dataPressure = 0;
							connectionStatus = "Mitsubishi EVO X - Mk1+";
							dataEthanol = (Double.parseDouble(ethanol) / 5);
						} else if (id.contains("MIT-EVOX01-MK1")) {
							dataPressure = 0;
							connectionStatus = "Mitsubishi EVO X - Mk1";
							dataEthanol = (Double.parseDouble(ethanol) / 5);
						} else if (id.contains("SUB-BRZ001-MK1+")) {
							dataPressure = (Double.parseDouble(in6) / 5);
							if ((dataPressure) <= 1.5)
								dataPressure = 0;
							connectionStatus = "BRZ/FR-S/86 - Mk1+";
							dataEthanol = (Double.parseDouble(ethanol) / 5);
						} else if (id.contains("SUB-BRZ011-MK1+")) {
							dataPressure = (Double.parseDouble(in6) / 5);
							if ((dataPressure) <= 1.5)
								dataPressure = 0;
							connectionStatus = "BRZ/FR-S/86 - D-Box & Mk1+";
							dataEthanol = (Double.parseDouble(ethanol) / 5);
						} else if (id.contains("SUB-WRX103-MK2")) {
							dataPressure = (Double.parseDouble(in6) / 5);
							if ((dataPressure) <= 1.5)
								dataPressure = 0;
							connectionStatus = "Subaru WRX DIT - Mk2";

							dataEthanol = (Double.parseDouble(ethanol) / 5);
						} else if (id.contains("SUB-BRZ001-MK1")) {
							dataPressure = 0;
							connectionStatus = "BRZ/FR-S/86 - Mk1";

							dataEthanol = (Double.parseDouble(ethanol) / 5);
						} else if (id.contains("SUB-BRZ011-MK1")) {
							dataPressure = 0;
							connectionStatus = "BRZ/FR-S/86 - D-Box & Mk1";

							dataEthanol = (Double.parseDouble(ethanol) / 5);
						} else if (id.contains("SUB-WRX002-MK2")) {
							dataPressure = 0;
							connectionStatus = "Subaru WRX - Mk2";

							dataEthanol = (Double.parseDouble(ethanol) / 5);
						} else if (id.contains("SUB-STI002-MK2")) {
							dataPressure = 0;
							connectionStatus = "Subaru WRX STI - Mk2";

							dataEthanol = (Double.parseDouble(ethanol) / 5);
						} else if (id.contains("MAZ-MX5002-MK1+")) {
							dataPressure = (Double.parseDouble(in7) / 5);
							if ((dataPressure) <= 1.5)
								dataPressure = 0;
							connectionStatus = "Mazda MX5 ND - Mk1+";
							dataEthanol = (Double.parseDouble(ethanol) / 5);
						} else if (id.contains("SUB-WRX001-MK1")
								| id.contains("SUB-WRX101-MK1")) {
							dataPressure = 0;
							connectionStatus = "Subaru WRX/STI - Mk1";
							dataEthanol = (Double.parseDouble(ethanol) / 5);
						} else if (id.contains("SUB-STI001-MK1")
								| id.contains("SUB-STI101-MK1")) {
							dataPressure = 0;
							connectionStatus = "Subaru WRX/STI - Mk1";
							dataEthanol = (Double.parseDouble(ethanol) / 5);
						} else {
							dataPressure = 0;
							connectionStatus = "Bluetooth Connected";
							dataEthanol = (Double.parseDouble(ethanol) / 5);
						}

						// Update Min / Max values
						if (dataEthanolMax < dataEthanol)
							dataEthanolMax = dataEthanol;
						if (dataEthanolMin > dataEthanol)
							dataEthanolMin = dataEthanol;
						if (dataPressureMax < dataPressure)
							dataPressureMax = dataPressure;
						if (dataPressureMin > dataPressure)
							dataPressureMin = dataPressure;

						// String.format uses the default locale, so the decimal separator follows
						// the device settings.
						final String dataEthanolMsg = (String.format("%.1f",
								dataEthanol) + " % ");
						final String dataPressureMsg = (String.format("%.1f",
								dataPressure) + " psi");
						final String dataEthanolMaxMsg = (String.format(
								"%.1f", dataEthanolMax));
						final String dataEthanolMinMsg = (String.format(
								"%.1f", dataEthanolMin));
						final String dataPressureMaxMsg = (String.format(
								"%.1f", dataPressureMax));
						final String dataPressureMinMsg = (String.format(
								"%.1f", dataPressureMin));

						final String data_display_msg = (dataEthanolMsg
								+ " | " + dataPressureMsg);

						final String minmax_data_display_msg = (dataEthanolMinMsg
								+ " & "
								+ dataEthanolMaxMsg
								+ " | "
								+ dataPressureMinMsg
								+ " & " + dataPressureMaxMsg);

						Log.w(TAG, "\nethanol: " + dataEthanolMsg
								+ "\nfuelPressure:" + dataPressureMsg
								+ "\nmaxE: " + dataEthanolMaxMsg + "\nminE: "
								+ dataEthanolMinMsg + "\nmaxP: "
								+ dataPressureMaxMsg + "\nminP: "
								+ dataPressureMinMsg);

						// This runnable already runs on the main looper, so runOnUiThread runs the
						// update at once.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// update the connection status and data
								// displays
								myStatus.setText(connectionStatus); // update
																		// BT
																		// connection
																		// status
								myLabel.setText(data_display_msg); // update
																	// ethanol /
																	// pressure
																	// readings
								myMinMax.setText(minmax_data_display_msg);
							}
						});

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				// Cleared whether the parse succeeded or not, so a bad set of frames is not
				// retried until a new frame arrives.
				frameReceived = false;
			}

			// The only loop that stops on stopWorker; beginCharacteristicRunnables starts it
			// again.
			if (!stopWorker) {
				mHandler.postDelayed(dataParserRunnable, 100);
			}
		}
	};

	// Enabling schedules its own stop 5000 ms later, so every search scans for five seconds. The
	// menu is refreshed after each change of mScanning.
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scanLeDevice(false);
				}
			}, 5000);

			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);

		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		invalidateOptionsMenu();
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Devices without a name or without the prefix are skipped. foundDevices keeps
					// one entry per device, so repeated advertisements add no duplicate rows.
					if ((device.getName() != null)
							&& (device.getName().contains("DT2-"))
							&& !(foundDevices.contains(device))) {
						foundDevices.add(device);
						list.add(device.getName() + "\n   " + device.getAddress());
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The cast requires the service to return its LocalBinder; if initialize fails, the
			// screen closes.
			mBlueToothLeService = ((BlueToothLeService.LocalBinder) service)
					.getService();
			if (!mBlueToothLeService.initialize()) {
				Log.i(TAG, "Unable to initialize Bluetooth");
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBlueToothLeService = null;
		}
	};

	// Asks the device to start sending data.
	private Runnable sendData = new Runnable() {
		public void run() {
			// The start and stop commands differ only in the case of their final letter.
			String sendText = "---+++---S\n";
			mBlueToothLeService.writeSendData(sendText);
			// This text stays until the parser writes the connection status on its first good
			// pass.
			myStatus.setText("Retreiving Data");
		}
	};

	// Asks the device to stop sending data.
	private Runnable stopSendData = new Runnable() {
		public void run() {
			String stopText = "---+++---s\n";
			mBlueToothLeService.writeSendData(stopText);
		}
	};

	/*
	 * Disconnects from the device and closes the service connection one second
	 * later.
	 */
	void closeBT() throws IOException {
		if (D)
			Log.i(TAG, "+++ CLOSE BT +++");
		// Setting stopWorker halts the parser loop and blocks further reads before the disconnect
		// is requested.
		myStatus.setText("Bluetooth Disconnected"); // update BT connection
													// status
		myLabel.setText("-.- %  |  -.- psi");
		stopWorker = true;

		mBlueToothLeService.disconnect();
		// This local Handler hides the field and binds to the calling thread's looper; close and
		// unbind follow 1000 ms after the disconnect.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mBlueToothLeService.close();
				getApplicationContext().unbindService(mServiceConnection);
			}
		}, 1000);

	}

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_DATA_AVAILABLE: received data from the device.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Each action string here must match one added in makeGattUpdateIntentFilter, or it
			// will never be delivered.
			if ("com.lorderio.android.ethanolanalyzer.ACTION_GATT_CONNECTED".equals(action)) {
				connected = true;
				myStatus.setText("Bluetooth Connected");

			} else if ("com.lorderio.android.ethanolanalyzer.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// Every streaming flag is reset so a later Connect starts over, and the
				// found-device list is emptied. firstID is left set, so data reads resume without
				// waiting for a new ID.
				connected = false;

				frameReceived = false;
				receivingData = false;
				stopWorker = true;
				mBlueToothLeService.bleQueueProcessing = false;
				mBlueToothLeService.bleQueue.clear();
				list.clear();
				foundDevices.clear();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				// The status shows "Connection In Progress" at once, then "Please Wait" with zero
				// to three dots at 2.5, 5, 7.5 and 10 s; each nested delay counts from the
				// previous step.
				runOnUiThread(new Runnable() {
					public void run() {
						myStatus.setText("Connection In Progress"); // update BT
																	// connection
																	// status
						myLabel.setText("-.- % | -.- psi");

						Handler mHandler1 = new Handler();
						mHandler1.postDelayed(new Runnable() {
							public void run() {
								myStatus.setText("Please Wait");

								Handler mHandler2 = new Handler();
								mHandler2.postDelayed(new Runnable() {
									public void run() {
										myStatus.setText("Please Wait.");
										Handler mHandler3 = new Handler();
										mHandler3.postDelayed(new Runnable() {
											public void run() {
												myStatus.setText("Please Wait..");
												Handler mHandler4 = new Handler();
												mHandler4.postDelayed(new Runnable() {
													public void run() {
														myStatus.setText("Please Wait...");
													}
												}, 2500);
											}
										}, 2500);
									}
								}, 2500);
							}
						}, 2500);
					}
				});
			} else if ("com.lorderio.android.ethanolanalyzer.DATA_TRANSFER_READY".equals(action)) {
				Log.i(TAG, "data transfer ready");
				// send start byte
				mHandler.post(sendData);

				// start BLE data runnables
				beginCharacteristicRunnables();

			} else if ("com.lorderio.android.ethanolanalyzer.ACTION_ETHANOL_DATA_AVAILABLE"
					.equals(action)) {
				byte[] rxBuf = intent
						.getByteArrayExtra("com.lorderio.android.ethanolanalyzer.EXTRA_DATA");
				try {
					// System.arraycopy checks bounds before copying, so a payload over 20 bytes
					// throws, leaves the buffer untouched and does not set frameReceived. A
					// shorter payload overwrites only the start, but the length byte keeps the
					// checksum and the copy away from the stale tail.
					System.arraycopy(rxBuf, 0, ethanolFrame, 0, rxBuf.length);
					frameReceived = true;
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			} else if ("com.lorderio.android.ethanolanalyzer.ACTION_IN6_DATA_AVAILABLE"
					.equals(action)) {
				byte[] rxBuf = intent
						.getByteArrayExtra("com.lorderio.android.ethanolanalyzer.EXTRA_DATA");
				try {
					System.arraycopy(rxBuf, 0, in6Frame, 0, rxBuf.length);
					frameReceived = true;
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			} else if ("com.lorderio.android.ethanolanalyzer.ACTION_IN7_DATA_AVAILABLE"
					.equals(action)) {
				byte[] rxBuf = intent
						.getByteArrayExtra("com.lorderio.android.ethanolanalyzer.EXTRA_DATA");
				try {
					System.arraycopy(rxBuf, 0, in7Frame, 0, rxBuf.length);
					frameReceived = true;
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			} else if ("com.lorderio.android.ethanolanalyzer.ACTION_ID_DATA_AVAILABLE"
					.equals(action)) {
				byte[] rxBuf = intent
						.getByteArrayExtra("com.lorderio.android.ethanolanalyzer.EXTRA_DATA");
				try {
					System.arraycopy(rxBuf, 0, idFrame, 0, rxBuf.length);
					frameReceived = true;
					// The first ID frame turns on the data reads in dataReaderRunnable.
					firstID = true;
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			} else if ("com.lorderio.android.ethanolanalyzer.ACTION_DATA_AVAILABLE".equals(action)) {
				// The only place receivingData becomes true.
				receivingData = true;
			}
		}
	};

	// Intent filters for Intents processed by mGattUpdateReceiver.
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Eight actions, one for each branch of onReceive; a new action must be added both here
		// and there.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lorderio.android.ethanolanalyzer.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.lorderio.android.ethanolanalyzer.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.lorderio.android.ethanolanalyzer.DATA_TRANSFER_READY");
		intentFilter.addAction("com.lorderio.android.ethanolanalyzer.ACTION_DATA_AVAILABLE");
		intentFilter
				.addAction("com.lorderio.android.ethanolanalyzer.ACTION_ETHANOL_DATA_AVAILABLE");
		intentFilter.addAction("com.lorderio.android.ethanolanalyzer.ACTION_IN6_DATA_AVAILABLE");
		intentFilter.addAction("com.lorderio.android.ethanolanalyzer.ACTION_IN7_DATA_AVAILABLE");
		intentFilter.addAction("com.lorderio.android.ethanolanalyzer.ACTION_ID_DATA_AVAILABLE");
		return intentFilter;
	}

	// Begins runnables for data parsing. Should be started after send/receive
	// threads are up and running.
	void beginCharacteristicRunnables() {
		// Cleared before posting, so the first run of each loop is not blocked; each call posts
		// one more instance of all three loops.
		stopWorker = false;
		mHandler.post(dataReaderRunnable);
		mHandler.post(idReaderRunnable);
		mHandler.post(dataParserRunnable);
	}
}
