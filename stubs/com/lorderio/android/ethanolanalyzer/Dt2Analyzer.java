package com.lorderio.android.ethanolanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/*
 * Stand-in for a DT2 ethanol analyzer, a Bluetooth LE device (not part of the
 * app). It plays the device's part to Robolectric's Bluetooth shadows and no
 * more: it advertises to LE scans, offers its GATT service to a connection,
 * obeys the send/stop commands and answers reads with frames built from the
 * readings it holds. Like a radio, it answers on the main looper.
 */
public class Dt2Analyzer {

	public final String name;
	public final String address;
	// Readings as the device sends them: ASCII text
	public String id, ethanol, in6, in7;
	// What reached the command characteristic, in order
	public final List<String> commands = new ArrayList<String>();

	private boolean sending;
	private BluetoothGatt gatt;
	private final Handler radio = new Handler(Looper.getMainLooper());

	public Dt2Analyzer(String name, String address, String id, String ethanol, String in6, String in7) {
		this.name = name;
		this.address = address;
		this.id = id;
		this.ethanol = ethanol;
		this.in6 = in6;
		this.in7 = in7;
	}

	/** Comes in range: advertises every 100 ms and accepts GATT connections. */
	public void comeInRange() {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		radio.post(new Runnable() {
			public void run() {
				for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
					scan.onLeScan(device, -60, new byte[0]);
				}
				radio.postDelayed(this, 100);
			}
		});
	}

	/** Drops the link, as when the device goes out of range. */
	public void drop() {
		sending = false;
		shadowOf(gatt).notifyDisconnection(address);
	}

	/** A frame as the device sends it: 2 plain bytes, length, text, 8-bit sum, end. */
	public static byte[] frame(String text) {
		byte[] value = text.getBytes(StandardCharsets.US_ASCII);
		byte[] frame = new byte[value.length + 5];
		frame[0] = '$';
		frame[1] = 'D';
		frame[2] = (byte) frame.length;
		System.arraycopy(value, 0, frame, 3, value.length);
		for (int i = 0; i < frame.length - 2; i++) {
			frame[frame.length - 2] += frame[i];
		}
		frame[frame.length - 1] = '\n';
		return frame;
	}

	private void accept(BluetoothGatt connection) {
		gatt = connection;
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.setGattCallback(new Radio(shadow.getGattCallback()));
		BluetoothGattService service = new BluetoothGattService(BlueToothLeService.ANALYZER_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID uuid : new UUID[] { BlueToothLeService.ETHANOL_CHARACTERISTIC, BlueToothLeService.IN6_CHARACTERISTIC,
				BlueToothLeService.IN7_CHARACTERISTIC, BlueToothLeService.ID_CHARACTERISTIC }) {
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
					BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
			characteristic.setValue(new byte[0]); // Robolectric answers no read of a null value
			service.addCharacteristic(characteristic);
		}
		service.addCharacteristic(new BluetoothGattCharacteristic(BlueToothLeService.COMMAND_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadow.addDiscoverableService(service);
		shadow.notifyConnection(address);
	}

	private byte[] reading(UUID uuid) {
		if (!sending) {
			return new byte[0];
		}
		String text = uuid.equals(BlueToothLeService.ETHANOL_CHARACTERISTIC) ? ethanol
				: uuid.equals(BlueToothLeService.IN6_CHARACTERISTIC) ? in6
				: uuid.equals(BlueToothLeService.IN7_CHARACTERISTIC) ? in7 : id;
		return frame(text);
	}

	// Sits between Robolectric's GATT and the app's callback: answers reads,
	// obeys writes, and hands each event to the app on the main looper.
	private class Radio extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Radio(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int state) {
			radio.post(() -> app.onConnectionStateChange(g, status, state));
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, final int status) {
			radio.post(() -> app.onServicesDiscovered(g, status));
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, byte[] v,
				final int status) {
			final byte[] value = reading(c.getUuid());
			c.setValue(value);
			radio.post(() -> app.onCharacteristicRead(g, c, value, status));
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
			String command = new String(c.getValue(), StandardCharsets.US_ASCII);
			commands.add(command);
			if (command.equals("---+++---S\n")) {
				sending = true;
			} else if (command.equals("---+++---s\n")) {
				sending = false;
			}
			radio.post(() -> app.onCharacteristicWrite(g, c, status));
		}
	}
}
