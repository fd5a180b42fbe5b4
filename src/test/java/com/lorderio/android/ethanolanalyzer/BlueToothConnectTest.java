/*
 * Robolectric tests drive BlueToothConnect with Phone's helpers against a Dt2Analyzer in range.
 * Each test gets a freshly launched screen with Bluetooth on, then taps, picks and advances the
 * main looper clock with Phone.run. The assertions check on-screen text, toasts, list rows, the
 * commands the analyzer received and the service's queue state. The frames helpers skip the
 * service and broadcast frames straight to the screen, so the parsing can be tested in isolation.
 */
package com.lorderio.android.ethanolanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BlueToothConnectTest {

	private static final String ACTION = "com.lorderio.android.ethanolanalyzer.";
	private static final String START = "---+++---S\n";

	private Dt2Analyzer analyzer;
	private ActivityController<BlueToothConnect> screen;
	private BlueToothConnect activity;

	@Before
	public void launch() {
		// The screen keeps these in statics, which outlive one test
		ReflectionHelpers.setStaticField(BlueToothConnect.class, "address", "00:00:00:00:00:00");
		// Both statics are reset because a value left by one test would otherwise carry into the
		// next.
		BlueToothConnect.receivingData = false;
		// The later assertions expect these readings to show as "85.0 %  | 40.0 psi" and the WRX
		// DIT status once connected.
		analyzer = new Dt2Analyzer("DT2-0042", "00:11:22:33:44:55", "SUB-WRX003-MK1+", "425", "0", "200");
		screen = Phone.launch(analyzer, true);
		activity = screen.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private List<String> rows() {
		ListView list = (ListView) activity.findViewById(R.id.listViewPaired);
		List<String> rows = new ArrayList<String>();
		// The adapter is null until a search has filled the list, so rows() then returns an empty
		// list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add((String) list.getAdapter().getItem(i));
		}
		return rows;
	}

	/**
	 * The steps are: one second for scan results, pick the first row, then two seconds for the
	 * connection, discovery and the first reads to arrive.
	 */
	private void connect() {
		Phone.tap(activity, "Search");
		Phone.run(1);
		Phone.pick(activity, 0);
		Phone.tap(activity, "Connect");
		Phone.run(2);
	}

	// Hands the screen four frames as the service would, and lets it parse them.
	private void frames(byte[] id, byte[] ethanol, byte[] in6, byte[] in7) {
		String[] actions = { "ID", "ETHANOL", "IN6", "IN7" };
		byte[][] frames = { id, ethanol, in6, in7 };
		for (int i = 0; i < 4; i++) {
			activity.sendBroadcast(new Intent(ACTION + "ACTION_" + actions[i] + "_DATA_AVAILABLE")
					.putExtra(ACTION + "EXTRA_DATA", frames[i]));
		}
		// The broadcasts are delivered on the main looper, so the clock must run before the screen
		// shows the parsed values.
		Phone.run(0.2);
	}

	// The screen starts parsing when the service says the analyzer is ready
	private void startParsing() {
		activity.sendBroadcast(new Intent(ACTION + "DATA_TRANSFER_READY"));
		Phone.run(0.2);
		// This baseline shows as "80.0 %  | 60.0 psi" with the BRZ status, and later tests compare
		// against it.
		frames("SUB-BRZ001-MK1+", "400", "300", "100");
	}

	private void frames(String id, String ethanol, String in6, String in7) {
		frames(Dt2Analyzer.frame(id), Dt2Analyzer.frame(ethanol), Dt2Analyzer.frame(in6), Dt2Analyzer.frame(in7));
	}

	@Test
	public void startShowsTheEmptyScreen() {
		assertEquals("Bluetooth Disconnected", text(R.id.status));
		assertEquals("-.- %  |  -.- psi", text(R.id.label));
		assertTrue(activity.findViewById(R.id.Connect).isEnabled());
		// The count stays at 1 after the second screen is built and destroyed, which shows that a
		// screen torn down this way leaves no binding of its own.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		// A screen left before its service is bound
		Robolectric.buildActivity(BlueToothConnect.class).create().start().resume().pause().stop().destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void searchListsEachDt2DeviceOnceForFiveSeconds() {
		// This device advertises but lacks the DT2 name, so it must not appear in the list.
		new Dt2Analyzer("Phone-7", "00:11:22:33:44:66", "", "", "", "").comeInRange();
		Phone.tap(activity, "Search");
		Phone.run(2);
		// The DT2 device advertises every 100 ms for two seconds yet is expected in exactly one
		// row.
		assertEquals(Arrays.asList("DT2-0042\n   00:11:22:33:44:55"), rows());
		assertFalse(activity.findViewById(R.id.Connect).isEnabled());
		Phone.run(3);
		// After five seconds in all, the scan callback must have been removed.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void searchWithBluetoothOffAsksToTurnItOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Phone.tap(activity, "Search");
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertEquals("Please enable your BT and re-run this program.", ShadowToast.getTextOfLatestToast());
		assertTrue(rows().isEmpty());
	}

	@Test
	public void pickTakesTheAddressAndEnablesConnect() {
		Phone.tap(activity, "Search");
		Phone.run(1);
		Phone.pick(activity, 0);
		assertEquals("MAC Address :00:11:22:33:44:55", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.Connect).isEnabled());
	}

	@Test
	public void connectWithNothingPickedSaysSo() {
		Phone.tap(activity, "Connect");
		Phone.run(1);
		assertEquals("No Bluetooth Device Selected,\nPlease Select A Device", ShadowToast.getTextOfLatestToast());
		assertEquals("Bluetooth Disconnected", text(R.id.status));
	}

	@Test
	public void connectAsksTheAnalyzerToSendAndShowsTheVehicle() {
		connect();
		// The first command the analyzer receives after connecting is the start command.
		assertEquals(START, analyzer.commands.get(0));
		assertEquals("Subaru WRX DIT - Mk1+", text(R.id.status));
		assertFalse(activity.findViewById(R.id.Connect).isEnabled());
		Phone.run(5.5);
		// Connect is disabled while connected and becomes enabled again once 5.5 seconds have
		// passed.
		assertTrue(activity.findViewById(R.id.Connect).isEnabled());
	}

	@Test
	public void liveReadingsFollowTheAnalyzerWithMinAndMax() {
		connect();
		assertEquals("85.0 %  | 40.0 psi", text(R.id.label));
		analyzer.ethanol = "300";
		analyzer.in7 = "250";
		Phone.run(1);
		assertEquals("60.0 %  | 50.0 psi", text(R.id.label));
		assertEquals("60.0 & 85.0 | 40.0 & 50.0", text(R.id.fuel_minmax));
	}

	@Test
	public void vehicleIdPicksStatusAndPressureInput() {
		startParsing();
		assertEquals("BRZ/FR-S/86 - Mk1+", text(R.id.status));
		assertEquals("80.0 %  | 60.0 psi", text(R.id.label));
		// The ids differ here only in their in7 values; the assertions fix which status and
		// pressure each id gives.
		frames("SUB-WRX003-MK1+", "400", "300", "7");
		assertEquals("Subaru WRX DIT - Mk1+", text(R.id.status));
		assertEquals("80.0 %  | 0.0 psi", text(R.id.label));
		frames("SUB-WRX002-MK2", "400", "300", "100");
		assertEquals("Subaru WRX - Mk2", text(R.id.status));
		assertEquals("80.0 %  | 0.0 psi", text(R.id.label));
		frames("XYZ-UNKNOWN", "250", "300", "100");
		assertEquals("Bluetooth Connected", text(R.id.status));
		assertEquals("50.0 %  | 0.0 psi", text(R.id.label));
	}

	@Test
	public void badFramesLeaveTheReadingAsItWas() {
		startParsing();
		byte[] badSum = Dt2Analyzer.frame("250");
		// The second-to-last byte is the 8-bit sum, so adding one makes the checksum fail.
		badSum[badSum.length - 2]++;
		frames(Dt2Analyzer.frame("SUB-BRZ001-MK1+"), badSum, Dt2Analyzer.frame("300"), Dt2Analyzer.frame("100"));
		assertEquals("80.0 %  | 60.0 psi", text(R.id.label));
		byte[] badLength = Dt2Analyzer.frame("250");
		// Byte 2 holds the whole frame length: "250" gives 3 text bytes + 5 = 8, so 21 does not
		// match.
		badLength[2] = 21;
		frames(Dt2Analyzer.frame("SUB-BRZ001-MK1+"), badLength, Dt2Analyzer.frame("300"), Dt2Analyzer.frame("100"));
		assertEquals("80.0 %  | 60.0 psi", text(R.id.label));
		// Min/max is still the baseline, which shows neither bad frame was counted.
		assertEquals("80.0 & 80.0 | 60.0 & 60.0", text(R.id.fuel_minmax));
	}

	@Test
	public void linkLostShowsProgressAndForgetsDevices() {
		connect();
		analyzer.drop();
		Phone.run(1);
		assertEquals("Connection In Progress", text(R.id.status));
		// The reset label is expected with single spaces around the bar, unlike the double-spaced
		// text at launch.
		assertEquals("-.- % | -.- psi", text(R.id.label));
		assertTrue(rows().isEmpty());
		assertEquals(0, ((ListView) activity.findViewById(R.id.listViewPaired)).getCount());
		// The status changes to "Please Wait" 3.5 seconds after the drop, and to "Please Wait..."
		// 7.5 seconds after that.
		Phone.run(2.5);
		assertEquals("Please Wait", text(R.id.status));
		Phone.run(7.5);
		assertEquals("Please Wait...", text(R.id.status));
	}

	@Test
	public void rotateSwitchesLayoutsAndTheJobsWorkInLandscape() {
		RuntimeEnvironment.setQualifiers("+land");
		screen.configurationChange();
		connect();
		assertEquals("Subaru WRX DIT - Mk1+", text(R.id.status_landscape));
		assertEquals("85.0 %  | 40.0 psi", text(R.id.label_landscape));
		RuntimeEnvironment.setQualifiers("+port");
		screen.configurationChange();
		assertNotNull(activity.findViewById(R.id.Search));
	}

	@Test
	public void leaveStopsTheAnalyzerReturnRestartsAndBackDisconnects() {
		connect();
		screen.pause().stop();
		Phone.run(1);
		// Leaving the screen sends the stop command; returning sends the start command again.
		assertEquals("---+++---s\n", analyzer.commands.get(analyzer.commands.size() - 1));
		screen.restart().resume();
		Phone.run(1);
		assertEquals(START, analyzer.commands.get(analyzer.commands.size() - 1));
		assertEquals("Subaru WRX DIT - Mk1+", text(R.id.status));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		screen.pause().stop().destroy();
		Phone.run(0.5);
		assertEquals("Bluetooth Disconnected", text(R.id.status));
		BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(analyzer.address))
				.getBluetoothGatts().get(0);
		// The GATT is still open right after destroy and closed one second later.
		assertFalse(shadowOf(gatt).isClosed());
		Phone.run(1);
		assertTrue(shadowOf(gatt).isClosed());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void gattQueueServesOneOperationAtATimeAndRestartsAfterClearing() {
		connect();
		BlueToothLeService service = ReflectionHelpers.getField(activity, "mBlueToothLeService");
		int written = analyzer.commands.size();
		service.writeSendData(START);
		service.writeSendData(START);
		service.readIdCharacteristic();
		// Only the first write reaches the analyzer at once; the second write and the read wait in
		// the queue.
		assertEquals(written + 1, analyzer.commands.size());
		assertEquals(2, service.bleQueue.size());
		// The screen clears the queue while an operation is in flight
		service.bleQueue.clear();
		service.bleQueueProcessing = false;
		service.writeSendData(START);
		assertEquals(written + 2, analyzer.commands.size());
		Phone.run(0.1);
		assertTrue(service.bleQueue.isEmpty());
		// Once the posted callbacks have run, operationDone leaves nothing queued and nothing in
		// flight.
		assertFalse(service.bleQueueProcessing);
	}
}
