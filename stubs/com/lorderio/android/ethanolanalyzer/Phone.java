/*
 * Acts as the phone under Robolectric, both for the tests and for main. main passes its arguments
 * through a system property to the start test. Unlike a phone, time only passes when run idles the
 * main looper.
 */
package com.lorderio.android.ethanolanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Iterator;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/*
 * The start (not part of the app): under Robolectric it does the phone's part
 * and no more. It turns Bluetooth on (or leaves it off), puts the stand-in
 * analyzer in range, lets Android's bind reach the real BlueToothLeService,
 * launches BlueToothConnect, then performs the actions it is given, running
 * the main looper's clock for one second after each, and prints the screen.
 *
 * Arguments: [id=TEXT] [ethanol=N] [in6=N] [in7=N] [bluetooth=off] then the
 * actions search, pick N, connect, wait S, rotate, home, return, back, drop.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	public static void main(String[] args) {
		System.setProperty("phone.actions", String.join(" ", args));
		Result result = new JUnitCore().run(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** What Android and the phone do before the user sees the screen. */
	public static ActivityController<BlueToothConnect> launch(Dt2Analyzer analyzer, boolean bluetoothOn) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		analyzer.comeInRange();
		Application application = RuntimeEnvironment.getApplication();
		BlueToothLeService service = Robolectric.setupService(BlueToothLeService.class);
		// On Android, binding creates the service; here one instance is built by
		// Robolectric.setupService, and every bind to its component receives that instance's
		// binder.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, BlueToothLeService.class), service.onBind(null));
		ActivityController<BlueToothConnect> screen = Robolectric.buildActivity(BlueToothConnect.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Taps a button of the layout on screen, as a finger would: not when it is disabled. */
	public static void tap(BlueToothConnect activity, String button) {
		boolean landscape = activity.findViewById(R.id.Search) == null;
		View view = activity.findViewById(landscape
				? (button.equals("Search") ? R.id.Search_landscape : R.id.Connect_landscape)
				: (button.equals("Search") ? R.id.Search : R.id.Connect));
		if (view.isEnabled()) {
			view.performClick();
		}
	}

	public static void pick(BlueToothConnect activity, int row) {
		ListView list = (ListView) activity.findViewById(R.id.listViewPaired);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	public static void run(double seconds) {
		// idleFor runs the tasks due within this span of simulated time and returns without
		// waiting; fractional milliseconds are dropped, so run(0.0015) advances 1 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		Dt2Analyzer analyzer = new Dt2Analyzer("DT2-0042", "00:11:22:33:44:55", "SUB-WRX003-MK1+", "425", "0", "200");
		Iterator<String> words = new Scanner(System.getProperty("phone.actions", ""));
		boolean bluetoothOn = true;
		String word = words.hasNext() ? words.next() : "";
		for (; word.contains("="); word = words.hasNext() ? words.next() : "") {
			String value = word.substring(word.indexOf('=') + 1);
			if (word.startsWith("id=")) analyzer.id = value;
			else if (word.startsWith("ethanol=")) analyzer.ethanol = value;
			else if (word.startsWith("in6=")) analyzer.in6 = value;
			else if (word.startsWith("in7=")) analyzer.in7 = value;
			else if (word.startsWith("bluetooth=")) bluetoothOn = !value.equals("off");
		}
		ActivityController<BlueToothConnect> screen = launch(analyzer, bluetoothOn);
		show("launch", screen.get());
		boolean landscape = false;
		for (; !word.isEmpty(); word = words.hasNext() ? words.next() : "") {
			String action = word;
			BlueToothConnect activity = screen.get();
			if (word.equals("search") || word.equals("connect")) {
				tap(activity, word.equals("search") ? "Search" : "Connect");
			} else if (word.equals("pick")) {
				action += " " + words.next();
				pick(activity, Integer.parseInt(action.substring(5)));
			} else if (word.equals("wait")) {
				action += " " + words.next();
				run(Double.parseDouble(action.substring(5)));
			} else if (word.equals("rotate")) {
				landscape = !landscape;
				RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
				screen.configurationChange();
			} else if (word.equals("home")) {
				screen.pause().stop();
			} else if (word.equals("return")) {
				screen.restart().resume();
			} else if (word.equals("back")) {
				activity.onBackPressed();
				screen.pause().stop().destroy();
			} else if (word.equals("drop")) {
				analyzer.drop();
			} else {
				System.out.println("unknown action: " + word);
				continue;
			}
			run(1);
			show(action, activity);
		}
	}

	private static void show(String action, BlueToothConnect activity) {
		boolean landscape = activity.findViewById(R.id.Search) == null;
		String suffix = landscape ? "_landscape" : "";
		System.out.println("== after " + action + (landscape ? " (landscape)" : "")
				+ (activity.isFinishing() ? " (screen closed)" : ""));
		System.out.println("status:   " + text(activity, "status" + suffix));
		System.out.println("reading:  " + text(activity, "label" + suffix));
		System.out.println("min/max:  " + text(activity, "fuel_minmax" + suffix));
		ListAdapter rows = ((ListView) activity.findViewById(R.id.listViewPaired)).getAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			System.out.println("row " + i + ":    " + String.valueOf(rows.getItem(i)).replace("\n", " / "));
		}
		View connect = activity.findViewById(landscape ? R.id.Connect_landscape : R.id.Connect);
		System.out.println("Connect:  " + (connect.isEnabled() ? "enabled" : "disabled"));
		System.out.println("toast:    " + ShadowToast.getTextOfLatestToast());
	}

	private static CharSequence text(BlueToothConnect activity, String id) {
		return ((TextView) activity.findViewById(activity.getResources().getIdentifier(id, "id",
				activity.getPackageName()))).getText();
	}
}
