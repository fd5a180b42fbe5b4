/*
 * Keeps one GATT connection to the analyzer and turns its callbacks into broadcasts named from the
 * ACTION prefix. A binder hands the service to a caller, which must call initialize and then
 * connect. The callback asks for service discovery once connected and broadcasts
 * DATA_TRANSFER_READY when the analyzer service is found. Each read or write is added to bleQueue,
 * and nextOperation starts them one at a time. Every read or write callback calls operationDone,
 * which clears bleQueueProcessing and starts the next entry. Both fields are public, so a holder
 * of the service can clear them directly, as the test does.
 */
package com.lorderio.android.ethanolanalyzer;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
 * Bound service that talks GATT to the ethanol analyzer and broadcasts what
 * it reads to BlueToothConnect.
 */
@SuppressWarnings("deprecation")
public class BlueToothLeService extends Service {

	private static final String TAG = "BlueToothLeService";
	/**
	 * Every broadcast action and the data extra key is this prefix plus a name, so receivers must
	 * build exactly the same strings.
	 */
	private static final String ACTION = "com.lorderio.android.ethanolanalyzer.";

	// The analyzer's GATT service and its characteristics.
	public static final UUID ANALYZER_SERVICE = UUID.fromString("8e632829-b4a2-4e96-aa9b-c5452f4c0bfd");
	public static final UUID ETHANOL_CHARACTERISTIC = UUID.fromString("b517b3be-7495-47fb-b52b-563d45862ea1");
	public static final UUID IN6_CHARACTERISTIC = UUID.fromString("907d651b-7cdb-47b9-87d6-18387c4a9c5a");
	public static final UUID IN7_CHARACTERISTIC = UUID.fromString("04b53a71-1e44-45cd-ac02-c6204af046a6");
	public static final UUID ID_CHARACTERISTIC = UUID.fromString("7f470e85-7b14-475b-98d5-1dca30ddc071");
	public static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("bffb13c6-da10-4f71-bbc3-fab68b5bcc05");

	// Android runs one GATT operation at a time: each waits here as the
	// characteristic and the bytes to write (null to read) until the callback
	// of the one in flight comes back.
	public Queue<Map.Entry<UUID, byte[]>> bleQueue = new ConcurrentLinkedQueue<Map.Entry<UUID, byte[]>>();
	/**
	 * Set by nextOperation when an operation is handed to Android, and cleared by operationDone or
	 * by a start that fails.
	 */
	public volatile boolean bleQueueProcessing = false;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		BlueToothLeService getService() {
			return BlueToothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			return false;
		}
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// connect dereferences mBluetoothAdapter, so this must have returned true before connect
		// is called.
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		// A non-null result only means Android accepted the request; the link itself is reported
		// later through onConnectionStateChange.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// Nulling the field makes later disconnect and close calls do nothing, and makes
			// nextOperation drop every queued entry as having no characteristic.
			mBluetoothGatt = null;
		}
	}

	public void readDataCharacteristics() {
		// Because only one operation runs at a time, the three read callbacks come back in this
		// order.
		queue(ETHANOL_CHARACTERISTIC, null);
		queue(IN6_CHARACTERISTIC, null);
		queue(IN7_CHARACTERISTIC, null);
	}

	public void readIdCharacteristic() {
		queue(ID_CHARACTERISTIC, null);
	}

	public void writeSendData(String text) {
		// getBytes uses the platform default charset; the command strings used here are plain
		// ASCII.
		queue(COMMAND_CHARACTERISTIC, text.getBytes());
	}

	private void queue(UUID characteristic, byte[] value) {
		bleQueue.add(new AbstractMap.SimpleEntry<UUID, byte[]>(characteristic, value));
		// The entry is queued before the call, so an operation already in flight leaves it waiting
		// for operationDone to pick it up.
		nextOperation();
	}

	// Starts the next operation unless one is in flight; a callback that comes
	// back inside the call starts the one after it.
	private synchronized void nextOperation() {
		while (!bleQueueProcessing && !bleQueue.isEmpty()) {
			Map.Entry<UUID, byte[]> operation = bleQueue.poll();
			BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(ANALYZER_SERVICE);
			BluetoothGattCharacteristic characteristic = service == null ? null
					: service.getCharacteristic(operation.getKey());
			// There is no characteristic when there is no connection, discovery has not found the
			// analyzer service, or the UUID is unknown; the entry is discarded and the loop tries
			// the next one.
			if (characteristic == null) {
				Log.e(TAG, "no characteristic " + operation.getKey());
				continue;
			}
			// The flag is set before the call so that a callback arriving during the call finds
			// the operation marked in flight.
			bleQueueProcessing = true;
			boolean started;
			if (operation.getValue() == null) {
				started = mBluetoothGatt.readCharacteristic(characteristic);
			} else {
				characteristic.setValue(operation.getValue());
				started = mBluetoothGatt.writeCharacteristic(characteristic);
			}
			// When Android refuses to start the operation, no callback will follow, so the flag is
			// cleared here and the loop moves on; the refused entry is lost.
			if (!started) {
				bleQueueProcessing = false;
			}
		}
	}

	private void operationDone() {
		bleQueueProcessing = false;
		nextOperation();
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent(ACTION + "ACTION_GATT_CONNECTED"));
				// The readiness broadcast waits for discovery, because nextOperation cannot find
				// characteristics before it.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				sendBroadcast(new Intent(ACTION + "ACTION_GATT_DISCONNECTED"));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(ANALYZER_SERVICE) != null) {
				sendBroadcast(new Intent(ACTION + "DATA_TRANSFER_READY"));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			UUID uuid = characteristic.getUuid();
			byte[] data = characteristic.getValue();
			// Any UUID other than the three data characteristics is reported as ID data.
			String action = ETHANOL_CHARACTERISTIC.equals(uuid) ? "ACTION_ETHANOL_DATA_AVAILABLE"
					: IN6_CHARACTERISTIC.equals(uuid) ? "ACTION_IN6_DATA_AVAILABLE"
					: IN7_CHARACTERISTIC.equals(uuid) ? "ACTION_IN7_DATA_AVAILABLE"
					: "ACTION_ID_DATA_AVAILABLE";
			// A failed read or a null value sends nothing. An empty array still sends the
			// per-characteristic broadcast with a zero-length extra, but it does not send
			// ACTION_DATA_AVAILABLE.
			if (status == BluetoothGatt.GATT_SUCCESS && data != null) {
				Intent intent = new Intent(ACTION + action);
				intent.putExtra(ACTION + "EXTRA_DATA", data);
				sendBroadcast(intent);
				if (data.length > 0) {
					sendBroadcast(new Intent(ACTION + "ACTION_DATA_AVAILABLE"));
				}
			}
			// The queue is released even after a failed read; without this, every later operation
			// would wait forever.
			operationDone();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The write status is not checked; the callback only releases the queue.
			operationDone();
		}
	};
}
