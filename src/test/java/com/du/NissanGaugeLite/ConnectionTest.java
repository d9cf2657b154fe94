/*
 * Tests BluetoothChatService against a Robolectric Bluetooth device, and tests how
 * SimpleMainActivity reacts to Bluetooth and fuel broadcasts. reports collects every handler
 * message in order, so a test can compare the whole sequence of state changes and toasts. Host.run
 * advances the main looper while giving the service's threads real time to run.
 */
package com.du.NissanGaugeLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import elm327.AdapterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	/** What the service reports: "what:arg1", or the toast's text. */
	private final List<String> reports = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// State messages become "1:<state>", so "1:2" is connecting and "1:0" is none; toasts
			// (what 5) are stored as their text alone.
			reports.add(msg.what == 5 ? msg.getData().getString("toast") : msg.what + ":" + msg.arg1);
		}
	};
	/**
	 * The context argument is not kept by the service, so any context will do.
	 */
	private final BluetoothChatService service = new BluetoothChatService(
			RuntimeEnvironment.getApplication(), handler);

	@Test
	public void failedConnectIsReportedAndFallsBack() throws Exception {
		BluetoothDevice device = Host.pairedAdapter();
		// Robolectric's socket refuses to connect once closed.
		device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
		service.connect(device, true);
		Host.run(Duration.ofSeconds(2));
		// connect posts "1:2" at once on the calling thread; the failing ConnectThread then calls
		// linkDown, which posts the toast and then "1:0".
		assertEquals(Arrays.asList("1:2", "Unable to connect device", "1:0"), reports);
		assertEquals(0, service.getState());
	}

	@Test
	public void lostConnectionIsReportedAndFallsBack() throws Exception {
		BluetoothDevice device = Host.pairedAdapter();
		AdapterStandIn adapter = new AdapterStandIn(device).start();
		service.connect(device, true);
		Host.run(Duration.ofSeconds(2));
		// 3 is STATE_CONNECTED, which is set once ConnectThread hands its socket to connected().
		assertEquals(3, service.getState());
		service.write("ATI\r".getBytes());
		Host.run(Duration.ofSeconds(2));
		assertEquals(Arrays.asList("ATI"), adapter.commands);
		adapter.powerOff();
		Host.run(Duration.ofSeconds(2));
		// Only the last two reports are checked, so any what=2 read reports that come before them
		// do not matter.
		assertEquals("Device connection was lost", reports.get(reports.size() - 2));
		assertEquals("1:0", reports.get(reports.size() - 1));
		assertEquals(0, service.getState());
	}

	@Test
	public void disconnectBroadcastsPromptOnlyMidSessionAndSaveTheReadings() {
		Host.pairedAdapter();
		SimpleMainActivity main = Host.openMain();
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		// With no session under way, a disconnect only updates the status line and starts no
		// dialog.
		assertEquals("not connected", main.statusText.getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());

		// Setting notConnected to false and zeroCounter to 7 puts main mid-session, so a
		// disconnect request now prompts and saves TimeKeyLite.
		main.notConnected = false;
		main.zeroCounter = 7;
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("BLUETOOTH Disconnected", Host.nextPrompt(main));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main)
				.getString("TimeKeyLite", "").isEmpty());
		// once disconnected, another Bluetooth broadcast is not prompted again
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());
		// an empty tank is prompted all the same
		main.sendBroadcast(new Intent("FUEL_OFF"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Fuel empty", main.statusText.getText().toString());
		assertEquals("FUEL Empty", Host.nextPrompt(main));
	}
}
